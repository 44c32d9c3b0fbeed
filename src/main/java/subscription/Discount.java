/*
 * Models a subscription discount: a price, a duration counted from a caller-supplied start time,
 * and a description. isAvailable and endTime both treat a duration of 0 or Long.MAX_VALUE as
 * having no end. The discount is serialized as one tagged field group on top of BaseMessage, and
 * readFields and writeFields use the same field ids, so a written discount reads back with the
 * same values.
 */
package subscription;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import codec.ServerClock;
import session.TaggedIntValue;

import java.nio.ByteBuffer;

/**
 * A discount for a subscription.
 */
public final class Discount extends BaseMessage {
   /**
    * Shared end marker that endTime returns for discounts without an end; its millis are
    * Long.MAX_VALUE.
    */
   public static final TimePoint FOREVER = new Forever();
   /**
    * Discounted price
    */
   private TaggedIntValue price;
   /**
    * Duration of discount in milliseconds, or 0 or Long.MAX_VALUE to never expire.
    */
   private long duration;
   /**
    * Description.
    */
   private String description;

   /**
    * Create a discount to apply for the duration after the initial start of a subscription. After the duration
    * has passed the normal price will apply.
    *
    * @param price Price
    * @param duration Duration in milliseconds
    * @param description Description
    */
   protected Discount(TaggedIntValue price, long duration, String description) {
      this.price = price;
      this.duration = duration;
      this.description = description;
   }

   /**
    * Determine if this discount, applied from the given start time point, is still available now.
    *
    * @param timepoint Start time point
    * @return True if discount is available
    */
   public final boolean isAvailable(TimePoint timepoint) {
      assert timepoint != null;
      long start = timepoint.getMillis();
      long now = ServerClock.getServerTime();
      // A duration of 0 or Long.MAX_VALUE keeps the discount available at any time. Otherwise it
      // stays open while start + duration is strictly after now: with start 1000 and duration 500,
      // it is available at now 1499 and gone at 1500.
      return duration != 0 && duration != Long.MAX_VALUE ? start + duration > now : true;
   }

   /**
    * @return Description
    */
   public final String getDescription() {
      return description;
   }

   public final TimePoint endTime(TimePoint start) {
      // Only a positive duration below Long.MAX_VALUE gives a concrete end, for example start 1000
      // plus 500 gives 1500. Zero, negative and Long.MAX_VALUE durations all map to FOREVER.
      return duration > 0 && duration < Long.MAX_VALUE ? start.plusMillis(duration) : FOREVER;
   }

   public final TaggedIntValue getPrice() {
      return price;
   }

   @Override
   public final short getTypeId() {
      return 336;
   }

   @Override
   public final String toString() {
      // Open-ended durations print as "for ever"; all others go through the compact duration
      // formatter.
      return "Discount for '" + description + "' with price " + price + " for " + (duration != 0 && duration != Long.MAX_VALUE ? Formats.formatCompactDuration(duration) : "ever");
   }

   @Override
   public final int hashCode() {
      byte result = 1;
      // Uses the usual 31-multiplier hash over the same three fields that equals compares, folding
      // the high and low halves of the long duration together.
      int result1 = 31 * result + (int)(this.duration ^ this.duration >>> 32);
      result1 = 31 * result1 + (this.price == null?0:this.price.hashCode());
      result1 = 31 * result1 + (this.description == null?0:this.description.hashCode());
      return result1;
   }

   @Override
   public final boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(obj == null) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         Discount other = (Discount)obj;
         if(this.duration != other.duration) {
            return false;
         } else {
            if(this.price == null) {
               if(other.price != null) {
                  return false;
               }
            } else if(!this.price.equals(other.price)) {
               return false;
            }

            if(this.description == null) {
               if(other.description != null) {
                  return false;
               }
            } else if(!this.description.equals(other.description)) {
               return false;
            }

            return true;
         }
      }
   }

   /**
    * Leaves price and description null and duration 0 (never expiring) until readFields fills
    * them.
    */
   public Discount() {
   }

   @Override
   public final int readFields(ByteBuffer buffer) {
      int extraStartPos = super.readFields(buffer);
      // Number of entries in this class's group. Entries are matched by id, so their order within
      // the group does not matter.
      byte tag = buffer.get();

      for(int i = 0; i < tag; ++i) {
         int num = Serializer.readType(buffer);
         int field = buffer.getInt();
         int pos = buffer.position();
         switch(field) {
            case 106934601:
               this.price = TaggedIntValue.read(buffer);
               break;
            case -1992012396:
               this.duration = Serializer.readLong(buffer);
               break;
            case -799713412:
               this.description = Serializer.readString(buffer);
               break;
            default:
               // Ids not listed here are handed to addExtraField with the base position instead of
               // being assigned to a field.
               this.addExtraField(buffer, num, field, extraStartPos);
         }

         // Called after every entry, known or unknown, with the position where that entry's value
         // began.
         this.readExtraField(buffer, pos, num, field);
      }

      // Returns one more than the superclass's value, the same step writeFields takes.
      return extraStartPos + 1;
   }

   @Override
   public final int writeFields(ByteBuffer buffer) {
      int offset = super.writeFields(buffer);
      int lenOffset = this.writeLengthPlaceholder(buffer);
      // Starts at 1 because duration is always written. Price and description are counted only
      // when they are non-null, so the count ends between 1 and 3.
      byte tag = 1;
      // Each value is framed by a header placeholder that carries the field id and a length, which
      // is patched once the value is written. The ids match the cases in readFields.
      int pos = this.writeHeaderPlaceholder(buffer, -1992012396);
      Serializer.writeLong(this.duration, buffer);
      this.patchLength(buffer, pos);
      if(this.price != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 106934601);
         this.price.writeTo(buffer);
         this.patchLength(buffer, pos);
      }

      if(this.description != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -799713412);
         Serializer.writeString(this.description, buffer);
         this.patchLength(buffer, pos);
      }

      // Closes the group by passing the final entry count along with the reserved length slot and
      // the superclass offset.
      this.writeFieldGroup(buffer, tag, lenOffset, offset);
      return offset + 1;
   }
}
