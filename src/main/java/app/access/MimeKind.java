package app.access;

public class MimeKind {
}
