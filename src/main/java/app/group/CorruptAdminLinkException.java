/*
 * Reports that a group's company-to-admin link could not be decrypted with the given company admin
 * keys, and keeps the link and the keys so its message can identify both.
 */
package app.group;

import app.codec2.Formats;
import app.crypto.EncryptedPayload;
import app.entity2.CompanyPowerKeys;

public final class CorruptAdminLinkException extends Exception {

    public CorruptAdminLinkException(EncryptedPayload linkKey, CompanyPowerKeys roleKey) {
        this.linkKey = linkKey;
        this.roleKey = roleKey;
    }

    @Override
    public final String getMessage() {
        // The message gives each public key in hex followed by its version, link first and role
        // second; the link's version is the one used to pick the company private key.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CorruptAdminLinkException: ");

        buffer.append("link public key: " + Formats.bytesToHex(linkKey.getPublicKey().toBytes()));
        buffer.append(", link key version: " + linkKey.getPublicKey().getVersion());

        buffer.append(", role public key: " + Formats.bytesToHex(roleKey.getPublicKey().toBytes()));
        buffer.append(", role version: " + roleKey.getPublicKey().getVersion());
        return buffer.toString();
    }

    private final EncryptedPayload linkKey;
    private final CompanyPowerKeys roleKey;
}
