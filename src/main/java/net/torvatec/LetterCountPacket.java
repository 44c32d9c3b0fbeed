/*
 * A type-1805 packet that carries two ints, serial then letterCount. Both messages translate the
 * key Acceptor.letters with letterCount as the single argument.
 */
package net.torvatec;

import app.resources.CommonMessages;
import app.resources.Locales;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class LetterCountPacket
extends RemoteException {
	@Deprecated
	private int serial;
	private int letterCount;
	
	public LetterCountPacket(final ByteBuffer buf) {
		super(buf);
	}
	
	@Override
	public final short getTypeId() {
		return 1805;
	}
	
	@Override
	protected final void readCustomData(final ByteBuffer buf, final int p) {
		// This order must mirror writeCustomData: serial first, then letterCount, four bytes each.
		serial = buf.getInt();
		letterCount = buf.getInt();		
	}

	@Override
	protected final void writeCustomData(final ByteBuffer buf) {
		buf.putInt(serial);
		buf.putInt(letterCount);
	}

	@Override
	public final String getMessage() {
		final Object[] obj = new Object[] {letterCount};
		return CommonMessages.translate("Acceptor.letters", 
			Locales.DEFAULT_LOCALE, obj);
	}

	/**
	 * Unlike getMessage, which fixes Locales.DEFAULT_LOCALE, this passes no locale and leaves that
	 * choice to translate.
	 */
	@Override
	public final String getLocalizedMessage() {
		return CommonMessages.translate("Acceptor.letters",
			new Object[] {letterCount});
	}
}
