/*
 * A message whose body is held as encrypted bytes until decrypt is called with a key; the
 * subclass's readFields then fills its fields from the decrypted data. When encoding, toBytes
 * writes the type id, the header and the optional 4-byte key id. After that it either encrypts
 * fresh content with the key or writes the stored encrypted bytes back unchanged. Extra fields
 * found in the decrypted data are marked optional, and writeEncryptedField writes them back apart
 * from those of the plain part. The decrypt step is synchronized on the instance.
 */
package app.serial.reader;

import app.codec2.Serializer;
import app.common.GrowableBuffer;
import app.protocol.UncheckedCryptoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.SneakyThrows;
import app.security.SymmetricKey;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A message whose content is stored encrypted with a symmetric key.
 */
public abstract class EncryptedMessage extends BaseMessage {

	private static final Logger LOG2 = LoggerFactory.getLogger(EncryptedMessage.class);

	/**
	 * The encrypted body read by readFrom. It is null before that and becomes null again after a
	 * successful decrypt.
	 */
	private byte[] encodedData;
	public SymmetricKey key;
	/**
	 * Four bytes, read when the header type is 3. While this is set, toBytes writes type 3
	 * followed by these bytes.
	 */
	private byte[] keyId;

	/**
	 * One static buffer shared by all instances, which toBytes uses as scratch space before
	 * encryption.
	 */
	private static GrowableBuffer bufferPool = new GrowableBuffer(1024);

	public EncryptedMessage() {
		super();
	}

	public EncryptedMessage(SymmetricKey key) {
		this.key = key;
	}

	@Override
	final public void readFrom(ByteBuffer data) {
		byte header = readHeader(data);

		int type = header & 7;
		int fCount = type >> 3;

		// Type 3 carries a 4-byte key id right after the header byte; types 1 and 2 have none.
		if (type == 3) {
			keyId = new byte[4];
			data.get(keyId);
		} else {
			assert type == 2 || type == 1;
		}

		int size = readFields(data);

		assert fCount == 0 || size == fCount;

		// Now read the all encrypted data
		int length = data.getInt();
		if (length < 0 || length > data.remaining()) {
			throw new BufferUnderflowException();
		}
		encodedData = new byte[length];
		data.get(encodedData);
	}

	@Override
	final protected boolean isValidType(byte type) {
		return super.isValidType(type) || type == 2;
	}

	final public SymmetricKey getKey() {
		return key;
	}

	/**
	 * Replaces the key with key.rotate(). This is asserted to happen only while no encrypted body
	 * is held.
	 */
	public void reduceKey() {
		assert encodedData == null;
		key = key.rotate();
	}

	/**
	 * Clearing keyId makes the next toBytes write header type 1 with no key id.
	 */
	public void setKey(SymmetricKey key) {
		assert key != null;
		assert encodedData == null;
		assert key.isSuccessorOf(this.key);
		this.key = key;
		this.keyId = null;
	}

	public final boolean hasContent() {
		return hasKey() || encodedData != null;
	}

	final public boolean hasKey() {
		return key != null;
	}

	/**
	 * Decrypts the stored data with the given key. Throws a SerializationException if there is no stored data and the key is missing or differs, a MessageException if decryption fails.
	 */
	@SneakyThrows
	public final void decrypt(SymmetricKey newKey) throws SerializationException, MessageException {
		synchronized (this) {
			// With no stored data, the call only checks that newKey equals the current key. It
			// then returns without calling afterDecrypt.
			if (encodedData == null) {
				if (newKey == null) {
					throw new SerializationException();
				} else if (!newKey.equals(key)) {
					throw new SerializationException();
				}
				return;
			} else if (newKey == null) {
				throw new MessageException();
			}

			ByteBuffer data;
			try {
				// An empty body skips decryption and field reading, but the key is still adopted.
				if (encodedData.length > 0) {
					boolean hasKeyId = hasKeyId();
					data = newKey.decrypt(ByteBuffer.wrap(encodedData), indexesFor(hasKeyId));
					// Extras present before decryption belong to the plain part, and those that
					// readFields adds beyond this count are marked optional. For example, with 2
					// extras before and 5 after, indexes 2 to 4 are marked.
					int count = extraFields == null ? 0 : extraFields.size();
					try {
						readFields(data);
						if (extraFields != null) {
							for (int i = count; i < extraFields.size(); i++) {
								extraFields.get(i).optional = true;
							}
						}
						if (data.remaining() > 0) {
							throw new MessageException("Could not read data completely: " + Serializer.describe(data), this);
						}
						assert data.remaining() == 0;
						// count moves to the new size only on success, so the finally block then
						// removes nothing. On any failure it removes the extras added during this
						// attempt.
						count = extraFields == null ? 0 : extraFields.size();
					} catch (BufferUnderflowException e) {
						throw new RuntimeException("Could not read " + data + ", " + Serializer.describe(data), e);
					} finally {
						if (extraFields != null) {
							while (count < extraFields.size()) {
								extraFields.remove(count);
							}
						}
					}
				}

				// The key and body change only after reading has succeeded, so a failed attempt
				// leaves the encrypted data in place to be tried with another key.
				this.key = newKey;
				encodedData = null;
			} catch (AssertionError e) {
				throw (AssertionError) new AssertionError("could not decrypt " + this).initCause(e);
			} catch (MessageException e) {
				throw e;
			} catch (UncheckedCryptoException e) {
				throw new MessageException(e, this);
			} catch (Exception e) {
				LOG2.error("Could not decrypt data!", e);
				throw new MessageException(e, this);
			}
		}

		// Runs outside the lock after stored data has been decrypted successfully. Subclasses
		// override it.
		afterDecrypt();
	}

	public void afterDecrypt() {
	}

	@Override
	public final void toBytes(ByteBuffer buffer) {
		final SymmetricKey key = this.key;

		assert key != null || encodedData != null;
		// When the message holds a key and no stored body, it is encrypted again, so the old key
		// id is dropped.
		if (hasKeyId() && key != null && encodedData == null) {
			keyId = null;// reset to null. 
		}
		boolean hasKeyId = hasKeyId();
		final short len = getTypeId();
		buffer.putShort(len);
		final int headerPosition = buffer.position();
		buffer.put((byte) ((hasKeyId ? 3 : 1)));
		if (hasKeyId) {
			assert keyId != null;
			buffer.put(keyId);
		}

		// encrypt into reusable buffer and use patchy length
		final int[] out = new int[1];
		// Content is first written into the shared pool through LengthWriter, which calls
		// computeLength. The pool is then flipped so that encrypt reads from its start.
		ByteBuffer pool = bufferPool.encodeWithGrowth(new LengthWriter(this, out, buffer), buffer);
		((Buffer) pool).flip();

		if (key != null) {
			// Reserves 4 bytes for the length, then patches them with the number of encrypted
			// bytes written after them.
			int lengthPosition = buffer.position();
			buffer.putInt(0);
			key.encrypt(pool, buffer, indexesFor(hasKeyId));
			buffer.putInt(lengthPosition, buffer.position() - lengthPosition - 4);
		} else if (encodedData != null) {
			buffer.putInt(encodedData.length);
			buffer.put(encodedData);
		}
	}

	private boolean hasKeyId() {
		return keyId != null;
	}

	@Deprecated
	protected int[] getFieldIndexes() {
		return null;
	}

	/**
	 * Field indexes are passed to the cipher only when a key id is present. getFieldIndexes
	 * returns null unless a subclass overrides it.
	 */
	@Deprecated
	private final int[] indexesFor(boolean hasKeyId) {
		if (hasKeyId) {
			return getFieldIndexes();
		} else {
			return null;
		}
	}

	/**
	 * toBytes does not call this method, and subclasses cannot override it.
	 */
	@Override
	public final int writeFields(ByteBuffer data) {
		return 0;
	}

	/**
	 * Receives the destination buffer and the buffer that LengthWriter is given. The base writes
	 * nothing and returns 1.
	 */
	public int computeLength(ByteBuffer encryptedData, ByteBuffer out) {
		return 1;
	}

	@Override
	public int readFields(ByteBuffer data) {
		return 1;
	}

	/**
	 * Works like writeField but copies only the extras marked optional, that is, those read from
	 * decrypted data. It stores the count at start.
	 */
	protected final void writeEncryptedField(ByteBuffer buffer, byte idx, int start, int length) {
		byte remaining = writeExtraFields(buffer, idx, length, true);
		writeByteAt(buffer, start, remaining);
	}

	// The helpers of the encrypted field group under the names that message classes call them by.

	protected static int beginSecondaryFieldGroup(ByteBuffer buffer) {
		// Each of these helpers reserves a one-byte count placeholder for a group that one of the
		// helpers below finishes.
		return writeLengthPlaceholder(buffer);
	}

	protected static int reserveSecondaryFieldCount(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int beginEncryptedFields(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int beginExtraSection(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int startBody(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int computeSectionSize(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int reserveLength(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	protected static int writeSecondaryPlaceholder(ByteBuffer buffer) {
		return writeLengthPlaceholder(buffer);
	}

	/**
	 * Each of these helpers finishes a group through writeEncryptedField.
	 */
	protected final void finishSecondaryFields(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void endEncryptedFields(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void endExtraSection(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void finishBody(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void writeBodyHeader(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void writeSecondaryFieldGroup(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	/**
	 * An overload of the base writeExtraFields that takes an int last parameter; it writes the
	 * optional extras.
	 */
	protected final void writeExtraFields(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	protected final void writeFields(ByteBuffer buffer, byte count, int position, int level) {
		writeEncryptedField(buffer, count, position, level);
	}

	@Override
	public abstract short getTypeId();
}
