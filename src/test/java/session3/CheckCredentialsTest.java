package session3;

import static org.junit.Assert.fail;

import app.domain.FeedbackException;
import org.junit.Test;

public class CheckCredentialsTest {

  private static void assertRefused(String password, String retyped) {
    try {
      UserSession.checkCredentials(password, retyped);
      fail("accepted password '" + password + "' retyped as '" + retyped + "'");
    } catch (FeedbackException expected) {
    }
  }

  @Test
  public void refusesEmptyPasswordAndRetypeThatDiffers() throws Exception {
    assertRefused("", "");
    assertRefused(null, null);
    assertRefused("Secret", "secret");
    assertRefused("Secret", "");
    UserSession.checkCredentials("Secret", "Secret");
  }
}
