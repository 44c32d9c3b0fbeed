package validation;

public class InvalidNameException extends Exception {
}
