package errors;

public class ChildNotFoundException extends Exception {
}
