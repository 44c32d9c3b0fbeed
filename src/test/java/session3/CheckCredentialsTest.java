package session3;

import static org.junit.Assert.fail;

import app.domain.FeedbackException;
import org.junit.Test;

public class CheckCredentialsTest {

  private static void assertRefused(String password, String hint) {
    try {
      UserSession.checkCredentials(password, hint);
      fail("accepted password '" + password + "' with hint '" + hint + "'");
    } catch (FeedbackException expected) {
    }
  }

  @Test
  public void refusesEmptyPasswordAndHintContainingPassword() throws Exception {
    assertRefused("", "a hint");
    assertRefused(null, null);
    assertRefused("Secret", "my SECRET word");
    UserSession.checkCredentials("Secret", "my pet's name");
    UserSession.checkCredentials("Secret", "");
  }
}
