package app.access;

public class ElementRef {
}
