package app.access;

public class ElementState {
}
