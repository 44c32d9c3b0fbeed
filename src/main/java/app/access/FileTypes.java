package app.access;

public class FileTypes {
}
