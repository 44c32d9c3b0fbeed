/*
 * Carries a contact record of twelve optional strings and one boolean, written after whatever the
 * parent AbstractMessage writes. writeFields emits the parent's part, then one tagged block for
 * each non-null string plus a block for verified that is always written, and passes the block
 * count to writeFieldGroup. readFields consumes the parent's part, then matches each block by its
 * int tag, so the order of blocks in the stream does not matter. Tags it does not recognise go to
 * addExtraField instead of being rejected.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ContactDetailsPacket extends AbstractMessage {

	private String email;
	private String city;
	private String street;
	private String phone;
	private String country;
	private String zip;
	private String displayName;
	private String note;
	private String tag;
	private String extra;
	private String alias;
	/**
	 * The only primitive field, so it is the only block writeFields emits regardless of what else
	 * is set.
	 */
	private boolean verified;
	private String summary;

	public ContactDetailsPacket() {
		super(true);
	}

	@Override
	public final short getTypeId() {
		return 2979;
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		// The block count is read as a single byte; writeFields here produces between 1 and 13
		// blocks because verified is always among them.
		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Position where this field's value starts; readExtraField receives it after every
			// field, whether or not the tag was recognised.
			final int offset = in.position();
			switch (tag) {
				case 106642798: {
					street = Serializer.readString(in);
					break;
				}
				case -508582744: {
					city = Serializer.readString(in);
					break;
				}
				case -1303097336: {
					// The explicit this. is required because the loop's local variable tag shadows
					// the field of the same name.
					this.tag = Serializer.readString(in);
					break;
				}
				case -1147692044: {
					phone = Serializer.readString(in);
					break;
				}
				case 120609: {
					displayName = Serializer.readString(in);
					break;
				}
				case 1068872658: {
					extra = Serializer.readString(in);
					break;
				}
				case 3367: {
					summary = Serializer.readString(in);
					break;
				}
				case -1143844164: {
					verified = Serializer.readBoolean(in);
					break;
				}
				case 96619420: {
					email = Serializer.readString(in);
					break;
				}
				case 3053931: {
					country = Serializer.readString(in);
					break;
				}
				case -575189396: {
					note = Serializer.readString(in);
					break;
				}
				case 40698571: {
					alias = Serializer.readString(in);
					break;
				}
				case 957831062: {
					zip = Serializer.readString(in);
					break;
				}
				default:
					// An unrecognised tag is passed on with the parent's index rather than treated
					// as an error.
					addExtraField(in ,type, tag, index);
			}
			readExtraField(in, offset, type, tag);
		}
		// Returns one more than the parent's result, the same value writeFields returns.
		return index + 1;
	}

	
	@Override
	public final int writeFields(ByteBuffer out) {
		final int index = super.writeFields(out);
		// The count is only known after every optional block is decided, so a slot is reserved
		// here and its position is handed to writeFieldGroup with the final count.
		final int fieldAmountPtr = writeLengthPlaceholder(out);

		byte fieldAmount = 0;
		// Each string block and its fieldAmount increment happen together, keeping the count equal
		// to the blocks written; with only email and zip set the count ends at 3, counting
		// verified.
		if (this.phone != null) {
			fieldAmount++;
			// The returned position is passed to patchLength once the value is written, bracketing
			// the block whose encoded size is not known beforehand.
			final int ptr = writeHeaderPlaceholder(out, -1147692044);
			Serializer.writeString(this.phone, out);
			patchLength(out, ptr);
		}
if (this.country != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3053931);
			Serializer.writeString(this.country, out);
			patchLength(out, ptr);
		}
if (this.city != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -508582744);
			Serializer.writeString(this.city, out);
			patchLength(out, ptr);
		}
if (this.note != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -575189396);
			Serializer.writeString(this.note, out);
			patchLength(out, ptr);
		}
if (this.alias != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 40698571);
			Serializer.writeString(this.alias, out);
			patchLength(out, ptr);
		}
if (this.zip != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 957831062);
			Serializer.writeString(this.zip, out);
			patchLength(out, ptr);
		}
if (this.email != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 96619420);
			Serializer.writeString(this.email, out);
			patchLength(out, ptr);
		}
if (this.extra != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1068872658);
			Serializer.writeString(this.extra, out);
			patchLength(out, ptr);
		}
if (this.summary != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3367);
			Serializer.writeString(this.summary, out);
			patchLength(out, ptr);
		}
// verified is counted unconditionally because a primitive cannot be null.
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, -1143844164);
			Serializer.writeBoolean(this.verified, out);
			patchLength(out, ptr);
		}
if (this.tag != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1303097336);
			Serializer.writeString(this.tag, out);
			patchLength(out, ptr);
		}
if (this.street != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 106642798);
			Serializer.writeString(this.street, out);
			patchLength(out, ptr);
		}
if (this.displayName != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 120609);
			Serializer.writeString(this.displayName, out);
			patchLength(out, ptr);
		}
		// Blocks are written in a different order from readFields' cases; the reader dispatches by
		// tag, so this is harmless.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);		return index + 1;
	}

	
}
