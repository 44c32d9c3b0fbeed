package session3;

import app.AppContext;
import app.access.LoginName;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.login.LoginTask;
import app.session.SessionManager;
import protocol.InvalidFileNameException;

import java.io.IOException;

/**
 * Signs a user in: builds the user's session from the account name and password, and makes it the
 * current user of the running application. Every failure the user can act on comes as a
 * FeedbackException.
 */
public final class LoginService {
	private final AppContext context;

	public LoginService(AppContext context) {
		this.context = context;
	}

	public UserSession login(String email, String password) throws FeedbackException, InterruptedException {
		final LoginName account;
		try {
			account = new LoginName(email);
		} catch (InvalidFileNameException e) {
			throw new FeedbackException(e.getLocalizedMessage(), e);
		}
		try {
			final UserSession session = new UserSession(context, DomainApplication.getPool(), new LoginTask(account, password));
			SessionManager.current().login(session);
			return session;
		} catch (IOException e) {
			throw new FeedbackException(e);
		}
	}
}
