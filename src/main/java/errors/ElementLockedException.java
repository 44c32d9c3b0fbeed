package errors;

public class ElementLockedException extends Exception {
}
