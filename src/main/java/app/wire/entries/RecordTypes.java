/*
 * Holds the kind byte that BaseRecord reports for every request record.
 */
package app.wire.entries;

import net.jalriro.address.ServerType;

public final class RecordTypes {

	/**
	 * The value is taken from the enum ordinal, so reordering ServerType's constants changes this
	 * byte on the wire.
	 */
	public static final byte metaType = (byte)ServerType.META.ordinal();
	
}
