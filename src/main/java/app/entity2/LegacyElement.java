package app.entity2;

import errors.ElementException;
import app.access.AccessLevel;
import app.access.MachineId;
import app.codec2.Serializer;
import app.metadata.PeriodicSchedule;
import app.metadata.SyncHistory;
import app.metadata.SyncStatus;
import app.runtime.RuntimeContext;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

/**
 * A deprecated encrypted folder element that keeps a schedule, a sync
 * history and a legacy sync status. Without an owner key, its access
 * levels are restricted unless the current platform matches its machine id.
 */
@Deprecated
public class LegacyElement extends EncryptedFolder
{
	/**
	 * The machine id of the element.
	 */
	private MachineId scopeRef;

	/**
	 * Read from and written to the extra buffer only when non-null.
	 */
	private String nameKey;

	/**
	 * The owner key; null if the element has no owner.
	 */
	private String ownerKey;

	/**
	 * The schedule information.
	 */
	private PeriodicSchedule attributeRef;

	/**
	 * The legacy sync status.
	 */
	@Deprecated
	private SyncStatus legacyRef;

	/**
	 * The sync history.
	 */
	private SyncHistory elementRef;


	/**
	 * Creates a cloned copy.
	 */
	@Override
	public final EncryptedFolder copyWithCache()
	{
		final LegacyElement self = (LegacyElement) super.copyWithCache();
		// The schedule must be present. A missing history becomes a fresh one in the copy through
		// getElementRef, and the legacy status may stay null.
		self.attributeRef = this.attributeRef.copy();
		self.elementRef = this.getElementRef().deepCopy();
		self.legacyRef = this.legacyRef == null ? null : this.legacyRef.deepCopy();
		return self;
	}

	/**
	 * Restricts the inherited access level if the element has no owner
	 * and the current platform is not its machine.
	 */
	@Override
	public final AccessLevel getAccessLevel() throws ElementException
	{
		final AccessLevel level = super.getAccessLevel();
		// Only an element without an owner, seen on a platform other than its machine, is
		// restricted.
		return this.hasNoOwner() && !RuntimeContext.currentApp().getClientId().equals(this.scopeRef)
			? level.toFolderRestricted() : level;
	}

	@Override
	public final AccessLevel getEffectiveLevel() throws ElementException
	{
		// Starts from the parent element's level and applies the root restriction rather than the
		// folder restriction.
		final AccessLevel level = this.getParentElement().getAccessLevel();
		return this.hasNoOwner() && !RuntimeContext.currentApp().getClientId().equals(this.scopeRef)
			? level.toRootRestricted() : level;
	}

	/**
	 * Returns the schedule of this element.
	 *
	 * @return the schedule object
	 */
	public final PeriodicSchedule getSchedule()
	{
		return this.attributeRef;
	}

	/**
	 * Returns true if this element has no owner key.
	 *
	 * @return true if there is no owner key
	 */
	public final boolean hasNoOwner()
	{
		return this.ownerKey == null;
	}

	/**
	 * Returns the start time of the latest sync status.
	 *
	 * @return the start time of the latest sync status, or the
	 * 		 time of this folder if there is none
	 */
	public final long getLegacyId()
	{
		// A history takes precedence. The legacy status is used only when there is no history at
		// all, even if the history has no latest point.
		final SyncStatus status = this.elementRef == null ? this.legacyRef : this.elementRef.latestPoint();
		return status == null ? this.stamp : status.getStartTime();
	}

	/**
	 * Returns the sync history of this element.
	 *
	 * @return the sync history, or a fresh one if unavailable
	 */
	public final SyncHistory getElementRef()
	{
		// The fresh history is not stored, so changes made to it are lost.
		return this.elementRef == null ? new SyncHistory(this.elementKey) : this.elementRef;
	}

	/**
	 * Never caches this folder.
	 */
	@Override
	public final boolean shouldCache()
	{
		return false;
	}

	@Override
	public final short getTypeId()
	{
		return 26;
	}

	@Override
	public final int readFields(final ByteBuffer buf)
	{
		// The tags below must match those written by computeLength. Unknown tags go to
		// addExtraField.
		int SIZE = super.readFields(buf);

		final byte nF = buf.get();
		for (int i = 0; i < nF; i++)
		{
			final int _type = Serializer.readFieldType(buf);
			final int _tag = buf.getInt();

			final int markpos = buf.position();

			switch (_tag)
			{
			case -714650247:
			{
				this.elementRef = (SyncHistory) BaseMessage.deserialize(buf);
				break;
			}
			case -1311782875:
			{
				this.scopeRef = MachineId.read(buf);
				break;
			}
			case -218318990:
			{
				this.nameKey = Serializer.readString(buf);
				break;
			}
			case -70023844:
			{
				this.attributeRef = (PeriodicSchedule) BaseMessage.deserialize(buf);
				break;
			}
			case 109757599:
			{
				this.legacyRef = (SyncStatus) BaseMessage.deserialize(buf);
				break;
			}
			case -828174925:
			{
				this.ownerKey = Serializer.readString(buf);
				break;
			}
			default:
			{
				addExtraField(buf, _type, _tag, SIZE);
			}
			}

			readExtraField(buf, markpos, _type, _tag);
		}

		return SIZE + 1;
	}

	@Override
	public final int computeLength(final ByteBuffer base, final ByteBuffer extra)
	{
		// Only the machine id goes to the base buffer, all other fields
		// go to the extra buffer.
		int ckSum = 0;
		// Counts base buffer fields, while ckSum counts extra buffer fields. Each must equal what
		// is actually written.
		int xc = 0;

		int SIZE = super.computeLength(base, extra);
		int fieldsz0pos = writeLengthPlaceholder(base);
		int fielsz1pos = reserveLength(extra);
		int wpos;

		if (this.scopeRef != null)
		{
			wpos = writeHeaderPlaceholder(base, -1311782875);
			this.scopeRef.write(base);
			patchLength(base, wpos);
			++xc;
		}

		if (this.ownerKey != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -828174925);
			Serializer.writeString(this.ownerKey, extra);
			patchLength(extra, wpos);
		}

		if (this.attributeRef != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -70023844);
			this.attributeRef.toBytes(extra);
			patchLength(extra, wpos);
		}

		if (this.nameKey != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -218318990);
			Serializer.writeString(this.nameKey, extra);
			patchLength(extra, wpos);
		}

		if (this.legacyRef != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, 109757599);
			this.legacyRef.toBytes(extra);
			patchLength(extra, wpos);
		}

		if (this.elementRef != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -714650247);
			this.elementRef.toBytes(extra);
			patchLength(extra, wpos);
		}

		writeFieldGroup(base, (byte) xc, fieldsz0pos, SIZE);
		writeFields(extra, (byte) ckSum, fielsz1pos, SIZE);

		return SIZE + 1;
	}
}
