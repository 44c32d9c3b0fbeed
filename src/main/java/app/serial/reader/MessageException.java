/*
 * Checked failure raised while decrypting an EncryptedMessage. It keeps that message when one is
 * given; the no-argument constructor leaves it null.
 */
package app.serial.reader;

public final class MessageException extends Exception {
	private EncryptedMessage owner;

	public MessageException() {
		super();
	}

	public MessageException(String name, EncryptedMessage owner) {
		super(name);
		this.owner = owner;
	}

	public MessageException(Throwable cause, EncryptedMessage owner) {
		super(cause);
		this.owner = owner;
	}
}
