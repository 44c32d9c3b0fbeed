/*
 * Carries one login's account, username and options, and runs the login against the GroupRoom that
 * ResponseHandler delivers. It either authenticates with a bound key or logs in by name,
 * optionally saving UserSettings.
 */
package app.login;

import app.access.LoginName;
import app.metadata.PasswordVerifier;
import app.profile.UserSettings;
import app.security.SymmetricKey;
import app.serial.reader.SerializationException;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.PartialKeyError;

import java.util.Collections;

public class LoginTask {
    private SymmetricKey binding;
    private LoginName account;
    private String username;
    private PasswordVerifier state;
    private LoginOptions options;
    private boolean persist;
    private boolean skipDuplicateCheck;
    
    public LoginTask(LoginName account, String username) {
        // Defaults to no persistence and to disabled, empty options.
        this(account, username, false, new LoginOptions(false, Collections.emptyList()));
    }

    public LoginTask(LoginName account, String username, boolean persist, LoginOptions options) {
        assert username != null;
        
        this.account = account;
        this.username = username;
        this.options = options;
        // Enabled options with entries force persistence even when persist is false.
        this.persist = persist || options.hasEntries();
        this.state = new PasswordVerifier(account, username);
        this.skipDuplicateCheck = false;
    }

    public final void process(GroupRoom room) throws ConnectionError {
        try {
            if (this.binding == null) {
                // Unless the check is skipped, a room with unset status whose settings already
                // verify this account and username aborts with PartialKeyError, which LoginHandler
                // turns into AccountLoginException.
                if (!this.skipDuplicateCheck && room.isStatusUnset() && room.getSettings().verifyCredentials(this.account, this.username)) {
                    throw new PartialKeyError(room.getKeyPair());
                }

                SymmetricKey key = room.login(this.account, this.username);
                // Saving with entries stores the new key, the verifier and the entries; otherwise
                // only the account is saved.
                if (this.persist) {
                    if (this.options.hasEntries()) {
                        UserSettings.saveDefault(new UserSettings(this.account, key, this.state, this.options.entries));
                    } else {
                        UserSettings.saveDefault(new UserSettings(this.account));
                    }
                }
            } else {
                room.authenticate(this.binding);
            }
        } catch (SerializationException e) {
            // Serialization failures are rethrown as a ConnectionError tied to the room, which is
            // expected to be locked by then.
            assert room.isLocked();
            throw new ConnectionError(room, e);
        }

    }

    public final LoginName getAccount() {
        return this.account;
    }

    public final PasswordVerifier getState() {
        return this.state;
    }
    
}
