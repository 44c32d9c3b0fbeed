/*
 * Tracks a storage quota made of three additive amounts (base, friendEarned, given), three usage
 * counters, a purchase list and a subscription. getTotalUsed sums the additive amounts with
 * Quota's subscription and purchase sizes, plus a capped total taken from active purchases.
 * readFields and writeFields move the fields through a ByteBuffer as numbered entries after
 * Quota's own fields. The six longs are always written, and purchases and subscription only when
 * non-null.
 */
package quota;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import subscription.Subscription;
import app.billing.purchase.Purchase;
import app.codec2.Formats;

public class Quota2 extends Quota {

	/**
	 * getTotalUsed sums the first three; the last three are usage counters set by the update
	 * methods.
	 */
	private long base, friendEarned, given, contentUse, blobUse, fileUse;

	private ArrayList<Purchase> purchases;

	private Subscription subscription;

	/**
	 * Only base and purchases are set; the other longs already default to 0 and subscription stays
	 * null.
	 */
	public Quota2() {
		base = 0L;
		purchases = new ArrayList<>();
	}

	/**
	 * Leaves purchases null until readFields reads a purchases field or setPurchases is called.
	 */
	public Quota2(final byte unused) {
	}

	@Override
	protected final List<Purchase> getPurchases() {
		return purchases;
	}

	@Override
	public final long getTotalUsed() {
		// Only active purchases of type 3 count here, and their getDuration values are added as
		// sizes.
		long purchaseSize = 0L;

		for (Purchase purchase_i : purchases)
			if(purchase_i.isActive() && purchase_i.getType() == 3)
				purchaseSize += (purchase_i.getDuration());

		// 10GB limit for purchased storage
		purchaseSize = Math.min(10 * 1024L * 1024L * 1024L, purchaseSize);

		// Example: base 5 GiB, friendEarned 1 GiB, given 0, both Quota sizes 0, and type-3
		// purchases totalling 12 GiB give 5 + 1 + 0 + 0 + 0 + 10 = 16 GiB, because the purchase
		// part is capped first.
		return friendEarned + base + given + getSubscriptionSize() + getPurchaseSize() + purchaseSize;
	}

	@Override
	public final Subscription getSubscription() {
		return subscription;
	}

	@Override
	protected final void setPurchases(final ArrayList<Purchase> purchases) {
		this.purchases = purchases;
	}

	@Override
	public final boolean updateContent(final long size) {
		// The return value is computed before the finally block stores size, so it compares
		// against the old value: with contentUse at 5, updateContent(7) returns true and leaves
		// contentUse at 7. updateList and updateBlob work the same way.
		try {
			return contentUse != size;
		} finally {
			contentUse = size;
		}
	}

	@Override
	public final boolean updateList(final long size) {
		try {
			return fileUse != size;
		} finally {
			fileUse = size;
		}
	}

	@Override
	public final boolean updateBlob(final long size) {
		try {
			return blobUse != size;
		} finally {
			blobUse = size;
		}
	}

	@Override
	protected final long getContentUsed() {
		return contentUse;
	}

	@Override
	protected final long getListUsed() {
		return fileUse;
	}

	@Override
	protected final long getBlobUsed() {
		return blobUse;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Quota: ");
		// Each amount is widened to double for Formats.formatBytes and put on its own line.
		sb.append(Formats.formatBytes((double) getTotalUsed()));
		sb.append("\n");
		sb.append("File Sizes: ");
		sb.append(Formats.formatBytes((double) getFileSizes()));
		sb.append("\n");
		sb.append("Base: ");
		sb.append(Formats.formatBytes((double) base));
		sb.append("\n");
		sb.append("Friend earned: ");
		sb.append(Formats.formatBytes((double) friendEarned));
		sb.append("\n");
		sb.append("Given: ");
		sb.append(Formats.formatBytes((double) given));
		sb.append("\n");
		sb.append("Content use: ");
		sb.append(Formats.formatBytes((double) contentUse));
		sb.append("\n");
		sb.append("Blob use: ");
		sb.append(Formats.formatBytes((double) blobUse));
		sb.append("\n");

		return sb.toString();
	}

	@Override
	public final short getTypeId() {
		return 319;
	}

	@Override
	public final int readFields(final ByteBuffer buf) {
		int currentIndex = super.readFields(buf);
		// The field count is one signed byte. Each field is dispatched on its int number, so
		// fields may arrive in any order, and unrecognised numbers go to addExtraField.
		final int fieldCount = buf.get();

		for (int i = 0; i < fieldCount; i++) {
			final int info = Serializer.readFieldInfo(buf);
			final int fieldNum = buf.getInt();
			final int endOfBufferIndex = buf.position();

			switch(fieldNum) {

				case 824416260:
					this.blobUse = Serializer.readLong(buf);
					break;

				case 3016401:
					this.base = Serializer.readLong(buf);
					break;

				case -1233350749:
					this.fileUse = Serializer.readLong(buf);
					break;

				case 98367357:
					this.given = Serializer.readLong(buf);
					break;

				case 1881918572:
					this.friendEarned = Serializer.readLong(buf);
					break;

				case 822557864:
					this.contentUse = Serializer.readLong(buf);
					break;

				case -1791517806:
					{
						final int prchsSize = Serializer.readSize(buf);
						// The capacity is capped at the bytes remaining, so a large declared count
						// does not allocate a large array up front.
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

			// Runs after every field, with the position just past its field number.
			readExtraField(buf, endOfBufferIndex, info, fieldNum);

		}

		// Returns one more than the superclass's index, one step per class level.
		return currentIndex + 1;
	}

	@Override
	public final int writeFields(final ByteBuffer buf) {
		final int currentIndex = super.writeFields(buf);
		final int sizeIndex = writeLengthPlaceholder(buf);

		int endIdx = writeHeaderPlaceholder(buf, 3016401);
		Serializer.writeLong(this.base, buf);
		patchLength(buf, endIdx);

		endIdx = writeHeaderPlaceholder(buf, 824416260);
		Serializer.writeLong(this.blobUse, buf);
		patchLength(buf, endIdx);

		endIdx = writeHeaderPlaceholder(buf, 822557864);
		Serializer.writeLong(this.contentUse, buf);
		patchLength(buf, endIdx);

		endIdx = writeHeaderPlaceholder(buf, 1881918572);
		Serializer.writeLong(this.friendEarned, buf);
		patchLength(buf, endIdx);

		endIdx = writeHeaderPlaceholder(buf, 98367357);
		Serializer.writeLong(this.given, buf);
		patchLength(buf, endIdx);

		endIdx = writeHeaderPlaceholder(buf, -1233350749);
		Serializer.writeLong(this.fileUse, buf);
		patchLength(buf, endIdx);

		// The six longs above are written unconditionally, so the count starts at 6 and reaches at
		// most 8.
		byte f = 6;
		if(this.purchases != null) {
			f++;
			endIdx = writeHeaderPlaceholder(buf, -1791517806);
			int prchsSize = this.purchases.size();
			Serializer.writeSize(prchsSize, buf);
			for (Purchase purch : this.purchases) {
				purch.toBytes(buf);
				prchsSize--;
			}

			// Checks, only when assertions are enabled, that every element counted by size() was
			// written.
			assert prchsSize == 0;

			patchLength(buf, endIdx);
		}

		if(this.subscription != null) {
			f++;
			endIdx = writeHeaderPlaceholder(buf, 341203229);
			this.subscription.toBytes(buf);
			patchLength(buf, endIdx);
		}

		writeFieldGroup(buf, f, sizeIndex, currentIndex);

		return currentIndex + 1;
	}

}
