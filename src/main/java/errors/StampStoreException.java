package errors;

public class StampStoreException extends Exception {
}
