package errors;

public class DuplicateKeyException extends Exception {
}
