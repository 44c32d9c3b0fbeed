package app.access;

public class ElementReference {
}
