package errors;

public class DuplicateChildException extends Exception {
}
