package errors;

public class NotDeletedException extends Exception {
}
