package session3;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.domain.FeedbackException;
import org.junit.Test;
import protocol.InvalidFileNameException;

/**
 * A user name that no account can have is refused before anything is built, as feedback.
 */
public class LoginServiceTest {

	@Test
	public void anImpossibleUserNameIsFeedback() throws Exception {
		for (String name : new String[] {"ab", "someone@example.org"}) {
			try {
				new LoginService(null).login(name, "secret");
				fail(name + " is no login name");
			} catch (FeedbackException e) {
				assertTrue(e.getCause() instanceof InvalidFileNameException);
			}
		}
	}
}
