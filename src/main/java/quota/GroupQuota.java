/*
 * Tracks storage for a group: three usage counters, a base amount, a collectiveExtra amount added
 * on top of the file sizes, and optional company name, voucher, subscription and purchases. When a
 * CompanyQuota delegate is present, reads and writes of purchases and reads of subscription go to
 * it instead of the local fields. readFields and writeFields move every field through a ByteBuffer
 * as numbered entries after Quota's own fields. The five long fields are written every time, and
 * the object fields only when non-null.
 */
package quota;

import app.access.DefaultName;
import app.billing.purchase.Purchase;
import app.billing.purchase.VoucherCode;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import subscription.Subscription;

public final class GroupQuota extends Quota {

	private long base;

	private DefaultName companyName;

	private long contentUse;

	private long fileUse;

	private long blobUse;

	private long collectiveExtra;

	/**
	 * When non-null, setPurchases, getPurchases and getSubscription forward to this object and
	 * bypass the local purchases and subscription fields.
	 */
	private CompanyQuota delegate;

	private VoucherCode attachment;

	@Deprecated
	private ArrayList<Purchase> purchases;

	private Subscription subscription;

	public GroupQuota() {
		// attachment is not assigned here and stays null, so writeFields omits it until readFields
		// reads one.
		base = 0L;
		companyName = null;
		contentUse = 0L;
		fileUse = 0L;
		blobUse = 0L;
		collectiveExtra = 0L;
		delegate = null;
		purchases = new ArrayList<>();
		subscription = null;
	}

	/**
	 * Leaves every field at its Java default, so purchases stays null and writeFields writes no
	 * purchases field until one is read or set.
	 */
	public GroupQuota(final byte unused) {
	}

	@Override
	public final long getFileSizes() {
		// Example: if the superclass reports 300 and collectiveExtra is 200, the result is 500;
		// toString prints the first value as individual use and the second as collective use.
		return super.getFileSizes() + this.collectiveExtra;
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected final void setPurchases(final ArrayList<Purchase> purchases) {
		// Purchases set while a delegate exists go to the delegate, so getPurchases still finds
		// them through the same delegate.
		if(this.delegate == null)
			this.purchases = purchases;
		else
			this.delegate.setPurchases(purchases);
	}

	/**
	 * Each update method stores the new size and reports whether it differed from the previous
	 * one: with contentUse at 5, updateContent(7) returns true, and a second updateContent(7)
	 * returns false. updateList and updateBlob follow the same rule for fileUse and blobUse.
	 */
	@Override
	public final boolean updateContent(final long size) {
		final boolean differs;

		if(this.contentUse != size)
			differs = true;
		else
			differs = false;

		this.contentUse = size;
		return differs;
	}

	@Override
	public final boolean updateList(final long size) {
		final boolean differs;

		if(this.fileUse != size)
			differs = true;
		else
			differs = false;

		this.fileUse = size;

		return differs;
	}

	@Override
	public final boolean updateBlob(final long size) {
		final boolean differs;

		if(this.blobUse != size)
			differs = true;
		else
			differs = false;

		this.blobUse = size;

		return differs;
	}

	@Override
	public final long getContentUsed() {
		return this.contentUse;
	}

	@Override
	public final long getListUsed() {
		return this.fileUse;
	}

	@Override
	public final long getBlobUsed() {
		return this.blobUse;
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected final List<Purchase> getPurchases() {
		return this.delegate == null ? this.purchases : this.delegate.getPurchases();
	}

	@Override
	public final Subscription getSubscription() {
		return this.delegate == null ? this.subscription : this.delegate.getSubscription();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final String toString() {
		// Prints the local subscription and purchases fields directly, so while a delegate is set
		// they can differ from what getSubscription and getPurchases return.
		return "GroupQuota: USED: individual: " + super.getFileSizes() + ", collective: " + getFileSizes() + "; AVAILABLE: subscription: " + subscription + ", purchases: " + purchases + "(company name: " + companyName + ")";
	}

	@Override
	public final short getTypeId() {
		return 325;
	}

	@Override
	public final int readFields(final ByteBuffer buf) {
		int currentIndex = super.readFields(buf);
		// One signed byte gives the number of fields that follow. Each field carries field info
		// and an int field number, and any number not in the switch goes to addExtraField.
		final int fieldCount = buf.get();

		for (int i = 0; i < fieldCount; i++) {
			final int info = Serializer.readFieldInfo(buf);
			final int fieldNum = buf.getInt();
			final int endOfBufferIndex = buf.position();

			switch(fieldNum) {
				case -516250454:
					attachment = VoucherCode.fromBuffer(buf);
					break;
				case 109270:
					this.base = Serializer.readLong(buf);
					break;
				case 822557864:
					this.contentUse = Serializer.readLong(buf);
					break;
				case 824416260:
					this.blobUse = Serializer.readLong(buf);
					break;
				case 1893363021:
					this.collectiveExtra = Serializer.readLong(buf);
					break;
				case 1417172987:
					// The delegate is read as a full nested message and cast, so a message of
					// another type in this field throws ClassCastException.
					this.delegate = (CompanyQuota) BaseMessage.deserialize(buf);
					break;
				case -1233350749:
					this.fileUse = Serializer.readLong(buf);
					break;
				case -600342982:
					this.companyName = DefaultName.read(buf);
					break;
				case -1791517806:
					// Deprecated
					{
						final int prchsSize = Serializer.readSize(buf);
						// Capping the initial capacity at the bytes remaining keeps a large
						// declared count from allocating a large array before any element is read;
						// the list still grows to the declared count.
						this.purchases = new ArrayList<>(Math.min(prchsSize, buf.remaining()));
						for (int j = 0; j < prchsSize; j++) {
							final Purchase p = (Purchase) BaseMessage.deserialize(buf);
							this.purchases.add(p);
						}
					}
					break;
				case 341203229:
					this.subscription = (Subscription) BaseMessage.deserialize(buf);
					break;
				default:
					addExtraField(buf, info, fieldNum, currentIndex);
			}

			// Called after every field with the position just past the field number, whether or
			// not the switch recognised it.
			readExtraField(buf, endOfBufferIndex, info, fieldNum);

		}

		return currentIndex + 1;
	}

	@Override
	public final int writeFields(final ByteBuffer buf) {
		final int currentIndex = super.writeFields(buf);
		final int sizeIndex = writeLengthPlaceholder(buf);

		// The five long fields are always written, so the count runs from 5 to 10 as the five
		// optional fields are added. The write order differs from the switch, which readFields
		// allows because it dispatches on field number.
		int fieldsCount = 1;
		int endIdx = writeHeaderPlaceholder(buf, 824416260);
		Serializer.writeLong(this.blobUse, buf);
		patchLength(buf, endIdx);

		if(this.delegate != null) {
			fieldsCount++;
			endIdx = writeHeaderPlaceholder(buf, 1417172987);
			this.delegate.toBytes(buf);
			patchLength(buf, endIdx);
		}

		if(this.companyName != null) {
			fieldsCount++;
			endIdx = writeHeaderPlaceholder(buf, -600342982);
			this.companyName.toBytes(buf);
			patchLength(buf, endIdx);
		}

		fieldsCount++;
		endIdx = writeHeaderPlaceholder(buf, 822557864);
		Serializer.writeLong(this.contentUse, buf);
		patchLength(buf, endIdx);

		fieldsCount++;
		endIdx = writeHeaderPlaceholder(buf, -1233350749);
		Serializer.writeLong(this.fileUse, buf);
		patchLength(buf, endIdx);

		fieldsCount++;
		endIdx = writeHeaderPlaceholder(buf, 109270);
		Serializer.writeLong(this.base, buf);
		patchLength(buf, endIdx);

		fieldsCount++;
		endIdx = writeHeaderPlaceholder(buf, 1893363021);
		Serializer.writeLong(this.collectiveExtra, buf);
		patchLength(buf, endIdx);

		if(this.purchases != null) {
			fieldsCount++;
			endIdx = writeHeaderPlaceholder(buf, -1791517806);
			int prchsSize = this.purchases.size();
			Serializer.writeSize(prchsSize, buf);
			for (Purchase purch : this.purchases) {
				purch.toBytes(buf);
				prchsSize--;
			}

			// Checks, only when assertions are enabled, that the loop wrote exactly the number of
			// elements recorded before it.
			assert prchsSize == 0;

			patchLength(buf, endIdx);
		}

		if(this.subscription != null) {
			fieldsCount++;
			endIdx = writeHeaderPlaceholder(buf, 341203229);
			this.subscription.toBytes(buf);
			patchLength(buf, endIdx);
		}

		if(this.attachment != null) {
			fieldsCount++;
			endIdx = writeHeaderPlaceholder(buf, -516250454);
			this.attachment.toBytes(buf);
			patchLength(buf, endIdx);
		}

		// The int counter is narrowed to a byte here to match the single-byte count that
		// readFields reads.
		writeFieldGroup(buf, (byte)fieldsCount, sizeIndex, currentIndex);

		return currentIndex + 1;
	}

}
