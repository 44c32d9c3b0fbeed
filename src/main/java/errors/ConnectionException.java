package errors;

public class ConnectionException extends Exception {
}
