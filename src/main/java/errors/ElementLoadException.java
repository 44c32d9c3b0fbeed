package errors;

public class ElementLoadException extends Exception {
}
