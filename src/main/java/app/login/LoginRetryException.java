/*
 * FeedbackException whose constructor also records whether the failed login may be tried again.
 */
package app.login;

import app.domain.FeedbackException;

public class LoginRetryException extends FeedbackException {
    private boolean retryable = false;
    
    public LoginRetryException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
    
}
