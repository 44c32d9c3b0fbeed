package errors;

public class MissingKeyException extends Exception {
}
