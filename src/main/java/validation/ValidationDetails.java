package validation;

public class ValidationDetails {
}
