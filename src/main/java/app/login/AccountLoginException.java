/*
 * Login failure tied to one account: both constructors mark it retryable, and the LoginName is
 * kept so handlers can see which account was refused.
 */
package app.login;

import app.access.LoginName;

public final class AccountLoginException extends LoginRetryException {
    private LoginName account;
    
    public AccountLoginException(LoginName account) {
        super(null, true);
        this.account = account;
    }

    public AccountLoginException(String message, LoginName account) {
        super(message, true);
        this.account = account;
    }

    public final LoginName getCauseMessage() {
        return this.account;
    }
}
