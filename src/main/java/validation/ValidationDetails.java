package validation;

/**
 * Further details of a validation result; results carry none so far.
 */
public final class ValidationDetails {
}
