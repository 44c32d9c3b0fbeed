package app.access;

public class ElementPath {
}
