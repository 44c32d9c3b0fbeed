/*
 * Stores when a recurring operation last ran and should run next, with its period and target, and
 * replans them in update. update may throw AbortException to signal that a request would not
 * change the schedule. Fields are written as tagged, length-patched entries; the two deprecated
 * times are still read and always written so the serialized form keeps them.
 */
package app.metadata;

import app.access.Period;
import app.codec2.ValueUtils;
import app.codec2.Serializer;
import app.fault.AbortException;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Configuration object used to store the next invocation for a series of operations.
 */
public final class PeriodicSchedule extends BaseMessage implements Cloneable
	{
	/**
	 * Delegates to copy, which uses Object.clone, so period and target references are shared with
	 * the copy.
	 */
	@Override
	public final Object clone()
		{
		return this.copy();
		}

	/** The time the operation last ran. */
	private long lastRun;

	/** The next time the operation should run. */
	private long nextRun;

	private Period period;

	private NameListMessage target;
	
	public PeriodicSchedule()
		{
		}
	
	public PeriodicSchedule(Period period, NameListMessage target, long nextRun)
		{
		this.lastRun = 0;
		this.period = period;
		this.target = target;
		this.nextRun = nextRun;
		}

	/** Only kept in the serialized form. */
	@Deprecated
	private long firstTime = -1;
	
	/** Only kept in the serialized form. */
	@Deprecated
	private long lastTime = -1;

	/**
	 * A null period is treated as a weekly one for scheduling calculations.
	 */
	private Period effectivePeriod()
		{
		return this.period == null ? Period.WEEK : this.period;
		}

	/**
	 * Replans the action.
	 * @throws AbortException if the configuration did not actually change.
	 */
	public final void update(final NameListMessage target, final Calendar time, final Period period) throws AbortException
		{
		final long wishedTime = time.getTimeInMillis();

		// Seeds nextRun: with neither time set it becomes now; with only lastRun set it starts
		// from lastRun.
		if(this.nextRun == 0 && this.lastRun == 0)
			{
			this.nextRun = System.currentTimeMillis();
			}
		else if(this.nextRun == 0)
			{
			this.nextRun = this.lastRun;
			}
		
		// Computes the next slot under the effective period from lastRun and nextRun; the result
		// is also used in the no-change check below.
		final Calendar nextScheduled = this.effectivePeriod().advanceUntil(this.lastRun, this.nextRun);
		
		// check if we would push the time forward when modifying:
		if(nextScheduled.getTimeInMillis() != this.nextRun)
			{
			// For monthly periods the slot is adopted only if it keeps the day of the month, e.g.
			// a schedule on the 31st that would land on the 30th keeps its old nextRun.
			if(this.effectivePeriod().equals(Period.MONTH))
				{
				// For months, only move the schedule if the day of the month stays the same.
				final Calendar oldSchedule = Calendar.getInstance();
				oldSchedule.setTimeInMillis(this.nextRun);
				
				if(nextScheduled.get(Calendar.DATE) == oldSchedule.get(Calendar.DATE))
					{
					this.nextRun = nextScheduled.getTimeInMillis();
					}
				}
			else
				{
				this.nextRun = nextScheduled.getTimeInMillis();
				}
			}
		
		// Aborts when the requested time is within 60000 ms of the computed slot, the period is
		// the same reference and the targets are equal; e.g. 10:00:30 against 10:00:00 differs by
		// 30000 ms. On abort the nextRun adjustments above stay in place.
		if((Math.abs(wishedTime - nextScheduled.getTimeInMillis()) < 60000) // ignore +1min 
				&& this.period == period 
				&& ValueUtils.equal(target, this.target))
			{
			throw new AbortException();
			}

		// Otherwise the requested values replace everything, overwriting the nextRun computed
		// above.
		this.nextRun = time.getTimeInMillis();
		this.period = period;
		this.target = target;
		}

	public final void setLastRun(final Calendar lastRun)
		{
		this.lastRun = lastRun.getTimeInMillis();
		}
	
	public final PeriodicSchedule copy()
		{
		try
			{
			// Succeeds because the class implements Cloneable, so the catch branch is unreachable.
			return (PeriodicSchedule) super.clone();
			}
		catch (CloneNotSupportedException e)
			{
			// can never happen
			throw new BaseRuntimeException(e);
			}
		}
	
	@Override
	public final short getTypeId()
		{
		return 1416;
		}
	@Override
	@SuppressWarnings({"unchecked", "fallthrough"})
	public final int readFields(final ByteBuffer buffer)
		{
		int index = super.readFields(buffer);
		final byte maxCount = buffer.get();
		for(int f = 0; f < maxCount; f++)
			{
			final int size = Serializer.readFieldLength(buffer);
			final int code = buffer.getInt();
			final int valueIndex = buffer.position();
			switch(code)
				{
			default:
				this.addExtraField(buffer, size, code, index);
				break;
			// Deprecated times are still accepted from older serialized data.
			case 1892025824:
				this.firstTime = Serializer.readLong(buffer);
				break;
			case 594009755:
				this.lastTime = Serializer.readLong(buffer);
				break;
			case -1255023449:
				this.period = Period.read(buffer);
				break;
			case -1274492040:
				// Target is deserialized through the generic message reader and cast, so a
				// different message type here fails with ClassCastException.
				this.target = (NameListMessage) BaseMessage.deserialize(buffer);
				break;
			case 1435053048:
				this.lastRun = Serializer.readLong(buffer);
				break;
			case 1600456089:
				this.nextRun = Serializer.readLong(buffer);
				break;
				}
				
			this.readExtraField(buffer, valueIndex, size, code);
			}
		return index + 1;
		}

	@Override
	public final int writeFields(final ByteBuffer buffer)
		{
		byte fields = 0;
		final int index = super.writeFields(buffer);
		final int fieldCountPos = this.writeLengthPlaceholder(buffer);

		// firstTime, lastTime, lastRun and nextRun are always written, so the field count is four
		// to six depending on period and target.
		final int firstTimeIndex = this.writeHeaderPlaceholder(buffer, 1892025824);
		Serializer.writeLong(this.firstTime, buffer);
		this.patchLength(buffer, firstTimeIndex);
		fields++;
		
		final int lastTimeIndex = this.writeHeaderPlaceholder(buffer, 594009755);
		Serializer.writeLong(this.lastTime, buffer);
		this.patchLength(buffer, lastTimeIndex);
		fields++;
		
		if(this.period != null)
			{
			final int periodIndex = this.writeHeaderPlaceholder(buffer, -1255023449);
			this.period.write(buffer);
			this.patchLength(buffer, periodIndex);
			fields++;
			}

		if(this.target != null)
			{
			final int targetIndex = this.writeHeaderPlaceholder(buffer, -1274492040);
			this.target.toBytes(buffer);
			this.patchLength(buffer, targetIndex);
			fields++;
			}
		
		final int lastRunIndex = this.writeHeaderPlaceholder(buffer, 1435053048);
		Serializer.writeLong(this.lastRun, buffer);
		this.patchLength(buffer, lastRunIndex);
		fields++;
		
		final int nextRunIndex = this.writeHeaderPlaceholder(buffer, 1600456089);
		Serializer.writeLong(this.nextRun, buffer);
		this.patchLength(buffer, nextRunIndex);
		fields++;
		
		this.writeFieldGroup(buffer, fields, fieldCountPos, index);
		return index + 1;
		}
	}
