/*
 * Holds the byte kind that BaseRecord.getKind reports, taken from the ordinal of
 * ServerType.IDENTITY, so reordering that enum changes it.
 */
package app.relation;

import net.jalriro.address.ServerType;

public final class RecordTypeCodes {

	public static final byte identityTypeCode = (byte) ServerType.IDENTITY.ordinal();

}
