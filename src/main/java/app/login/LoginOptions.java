/*
 * Option set for a login: hasEntries is true only when enabled and the entry list, which must not
 * be null, is non-empty.
 */
package app.login;

import java.util.List;

public final class LoginOptions {
    private final boolean enabled;
    protected final List<String> entries;
    public LoginOptions(boolean enabled, List<String> entries) {
        this.enabled = enabled;
        this.entries = entries;
    }

    public final boolean hasEntries() {
        return this.enabled && !this.entries.isEmpty();
    }
}
