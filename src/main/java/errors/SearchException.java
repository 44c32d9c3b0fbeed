package errors;

public class SearchException extends Exception {
}
