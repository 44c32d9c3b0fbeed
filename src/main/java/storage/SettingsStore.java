/*
 * Caches each settings group after its first fetch from the key-value store, falls back to a fresh
 * default object when the key is absent, and writes the groups back on save. Keys differ from the
 * class names: CacheSettings is kept under ConnectionSettings, RuleListSettings under DhtSettings
 * and ServerAddress under StatusMonitorSettings.
 */
package storage;

import app.platform.PlatformSettings;
import settings.CacheSettings;
import settings.LanguageSettings;
import settings.RuleListSettings;
import settings.ServerAddress;
import settings.StorageSettings;

public final class SettingsStore {

    private StorageSettings generalSettings = null;

    private CacheSettings connectionSettings = null;

    /**
     * Only load fills this field, and it stays null when no DhtSettings entry exists, since no
     * default is created for it.
     */
    private RuleListSettings dhtSettings = null;

    private LanguageSettings languageSettings = null;

    private ServerAddress statusMonitorSettings = null;

    private KeyValueStore store;

    private final PlatformSettings platform;

    /**
     * Without platform settings getAccountType always returns 0.
     */
    public SettingsStore(final KeyValueStore store) {
        this(store, null);
    }

    public SettingsStore(final KeyValueStore store, final PlatformSettings platform) {
        this.store = store;
        this.platform = platform;
    }

    /**
     * The account type new accounts are created with: the platform's "accountType" setting, 0 when
     * it is not set.
     */
    public final byte getAccountType() {
        // The value is trimmed before parsing, so " 3 " yields 3; a non-numeric value or one
        // outside -128 to 127 throws NumberFormatException.
        final String type = this.platform == null ? null : this.platform.getSetting("accountType");
        return type == null ? 0 : Byte.parseByte(type.trim());
    }

    /**
     * Synchronized, so two threads asking first still build and cache one object.
     */
    public final synchronized StorageSettings getGeneralSettings() {
        if (this.generalSettings == null) {
            // The cast throws ClassCastException if the key holds a different message type.
            this.generalSettings = (StorageSettings) this.store
                    .getValue("GeneralSettings");
            if (this.generalSettings == null) {
                this.generalSettings = new StorageSettings();
            }
        }
        return this.generalSettings;
    }

    public final synchronized CacheSettings getCacheSettings() {
        if (this.connectionSettings == null) {
            this.connectionSettings = (CacheSettings) this.store
                    .getValue("ConnectionSettings");
            if (this.connectionSettings == null) {
                this.connectionSettings = new CacheSettings();
            }
        }
        return this.connectionSettings;
    }

    public final synchronized LanguageSettings getLanguageSettings() {
        if (this.languageSettings == null) {
            this.languageSettings = (LanguageSettings) this.store
                    .getValue("LanguageSettings");
            if (this.languageSettings == null) {
                this.languageSettings = new LanguageSettings();
            }
        }
        return this.languageSettings;
    }

    public final synchronized ServerAddress getServerAddress() {
        if (this.statusMonitorSettings == null) {
            this.statusMonitorSettings = (ServerAddress) this.store
                    .getValue("StatusMonitorSettings");
            if (this.statusMonitorSettings == null) {
                this.statusMonitorSettings = new ServerAddress();
            }
        }
        return this.statusMonitorSettings;
    }

    /**
     * Reads every settings group now, so that the getters find them cached and a broken store
     * shows at startup.
     */
    public final synchronized void load() {
        getGeneralSettings();
        getCacheSettings();
        getLanguageSettings();
        getServerAddress();
        if (this.dhtSettings == null) {
            this.dhtSettings = (RuleListSettings) this.store.getValue("DhtSettings");
        }
    }

    /**
     * Writes only groups that were loaded or created; a group never fetched keeps its stored
     * value, and fresh defaults are stored once a getter has created them.
     */
    public final void save() {
        if (this.connectionSettings != null) {
            this.store.putValue("ConnectionSettings", this.connectionSettings);
        }

        if (this.dhtSettings != null) {
            // Skipped while load has not run or found nothing, so the stored rules then stay
            // untouched.
            this.store.putValue("DhtSettings", this.dhtSettings);
        }
        if (this.languageSettings != null) {
            this.store.putValue("LanguageSettings", this.languageSettings);
        }
        if (this.generalSettings != null) {
            this.store.putValue("GeneralSettings", this.generalSettings);
        }
        if (this.statusMonitorSettings != null) {
            this.store.putValue("StatusMonitorSettings",
                    this.statusMonitorSettings);
        }
    }

}
