/*
 * Base subscription message holding a storage quota, group and user counts, a price, a VAT
 * registration, a start-stop window and an optional parent subscription that forms a chain.
 * isActiveAt tests the window, and findActive walks the parent chain against the server clock.
 * Subclasses extend the text form through describePrice and the wire form by appending their own
 * field groups after the group that readFields and writeFields handle here. Equality and hashing
 * cover only the counts, quota and window.
 */
package subscription;

import app.codec2.Formats;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import codec.ServerClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import session.TaggedDoubleValue;
import session.TaggedIntValue;
import vat.VatRegistration;

import java.nio.ByteBuffer;

public class Subscription extends BaseMessage {
   private static final Logger LOG = LoggerFactory.getLogger(Subscription.class);
   /**
    * Shared instance with every field at its default, so its start and stop are null.
    */
   public static final Subscription EMPTY = new Subscription();
   protected TimePoint start;
   protected TimePoint stop;
   protected TaggedIntValue price;
   /**
    * Package-private; subclasses in this package read it directly to print the VAT percent in
    * toString.
    */
   VatRegistration plan;

   @Deprecated
   private String legacyId;
   private String label;
   private long created;
   private long quota;
   private int groupCount;
   private int userCount;
   private String reference;
   /**
    * Previous subscription in the chain. findActive follows it, and writeFields serializes it as a
    * nested message that includes its own parent in turn.
    */
   private Subscription parent;
   private TaggedDoubleValue state;
   private TimePoint charged;

   public final long getQuota() {
      return quota;
   }

   /**
    * Price as tagged value.
    *
    * @return Price
    */
   @Deprecated
   public TaggedIntValue getPrice() {
      return price;
   }

   public final TimePoint getStart() {
      return start;
   }

   public final TimePoint getStop() {
      return stop;
   }

   /**
    * Without a start the subscription is never active. Otherwise the window includes start and
    * excludes stop.
    */
   public boolean isActiveAt(TimePoint timepoint) {
      return start == null ? false : timepoint.isBetween(start, stop);
   }

   /**
    * Get the first subscription in the chain that is active now.
    *
    * @return Active subscription
    */
   public final Subscription findActive() {
      // Takes one snapshot of the server time, so every link in the chain is judged at the same
      // instant.
      TimePoint now = new TimePoint(ServerClock.getServerTime());

      // Checks this subscription first, then each parent in turn, and returns null when none is
      // active.
      for (Subscription s = this; s != null; s = s.parent) {
         if (s.isActiveAt(now)) {
            return s;
         }
      }

      return null;
   }

   /**
    * Attached discount.
    *
    * @return Discount, may be <tt>null</tt>
    */
   public Discount getDiscount() {
      // Base subscriptions carry no discount; DiscountedSubscription and
      // LegacyDiscountedSubscription override this method.
      return null;
   }

   @Override
   public String toString() {
      // Integer division by 2^30 truncates, so a quota of 1610612736 prints as 1GB.
      StringBuilder sb = new StringBuilder(String.valueOf(quota / (1024 * 1024 * 1024)));
      sb.append("GB");
      // Both counts are printed when either one is positive.
      if (groupCount > 0 || userCount > 0) {
         sb.append("/").append(String.valueOf(groupCount)).append(" groups");
         sb.append("/").append(String.valueOf(userCount)).append(" users");
      }
      // describePrice is the hook that subclasses override, for example to add the billing
      // interval.
      sb.append(" for ").append(describePrice());
      if (plan != null) {
         sb.append("(").append(plan.getVatNumber().getPercent()).append("% included)");
      }
      sb.append(", started at ").append(Formats.formatDateTimeDefault(start.getMillis()));
      sb.append(" and paid for until ").append(Formats.formatDateTimeDefault(stop.getMillis()));
      return sb.toString();
   }

   protected String describePrice() {
      return price.toString();
   }

   @Override
   public short getTypeId() {
      return 326;
   }

   @Override
   public int hashCode() {
      // Nested form of the usual 31-multiplier hash over groupCount, userCount, stop and start,
      // followed by quota. It uses exactly the fields that equals compares, which keeps the two
      // consistent.
      int result = 31 * (31 * (31 * (31 + groupCount) + userCount) + (stop == null ? 0 : stop.hashCode())) + (start == null ? 0 : start.hashCode());
      result = 31 * result + (int) (this.quota ^ this.quota >>> 32);
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (getClass() != obj.getClass()) {
         return false;
      } else {
         // Only the counts, start, stop and quota decide equality; price, label, parent, plan and
         // the remaining fields are ignored.
         Subscription other = (Subscription) obj;
         if (groupCount != other.groupCount) {
            return false;
         } else if (userCount != other.userCount) {
            return false;
         } else {
            if (stop == null) {
               if (other.stop != null) {
                  return false;
               }
            } else if (!stop.equals(other.stop)) {
               return false;
            }

            if (start == null) {
               if (other.start != null) {
                  return false;
               }
            } else if (!start.equals(other.start)) {
               return false;
            }

            if (quota != other.quota) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   @Override
   public int readFields(ByteBuffer buffer) {
      int extraStartPos = super.readFields(buffer);
      // Entries are matched by id, so the order in which writeFields emits them does not need to
      // follow the case order here.
      byte tag = buffer.get();

      for (int i = 0; i < tag; ++i) {
         int num = Serializer.readType(buffer);
         int field = buffer.getInt();
         int pos = buffer.position();
         switch (field) {
            case -1884274053:
               this.quota = Serializer.readLong(buffer);
               break;
            case -1674114062:
               this.stop = TimePoint.read(buffer);
               break;
            case -1587147186:
               this.start = TimePoint.read(buffer);
               break;
            case -1273775369:
               // The parent is read as a full nested message, so the chain is rebuilt recursively.
               this.parent = (Subscription) BaseMessage.deserialize(buffer);
               break;
            case -1271535222:
               this.userCount = Serializer.readInt(buffer);
               break;
            case -1237460524:
               this.groupCount = Serializer.readInt(buffer);
               break;
            case -714635746:
               this.reference = Serializer.readString(buffer);
               break;
            case -164448693:
               this.created = Serializer.readLong(buffer);
               break;
            case 106934601:
               this.price = TaggedIntValue.read(buffer);
               break;
            case 237691767:
               this.plan = (VatRegistration) BaseMessage.deserialize(buffer);
               break;
            case 950398559:
               this.label = Serializer.readString(buffer);
               break;
            case 1006062793:
               this.charged = TimePoint.read(buffer);
               break;
            case 1721967464:
               this.legacyId = Serializer.readString(buffer);
               break;
            case 1812768908:
               this.state = TaggedDoubleValue.read(buffer);
               break;
            default:
               // Unrecognized ids are handed to addExtraField instead of being assigned to a
               // field.
               this.addExtraField(buffer, num, field, extraStartPos);
         }

         this.readExtraField(buffer, pos, num, field);
      }

      // Returns one more than BaseMessage's value, matching the return of writeFields.
      return extraStartPos + 1;
   }

   @Override
   public int writeFields(ByteBuffer buffer) {
      int offset = super.writeFields(buffer);
      int lenOffset = this.writeLengthPlaceholder(buffer);
      byte tag;
      int pos;
      if (this.label != null) {
         // The count starts at 1 or 0 depending on label and grows with each entry. groupCount,
         // created, quota and userCount are always written, so the count ends between 4 and 14.
         tag = 1;
         pos = this.writeHeaderPlaceholder(buffer, 950398559);
         Serializer.writeString(this.label, buffer);
         this.patchLength(buffer, pos);
      } else {
         tag = 0;
      }

      ++tag;
      pos = this.writeHeaderPlaceholder(buffer, -1237460524);
      Serializer.writeInt(this.groupCount, buffer);
      this.patchLength(buffer, pos);
      if (this.state != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 1812768908);
         this.state.writeTo(buffer);
         this.patchLength(buffer, pos);
      }

      if (this.legacyId != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 1721967464);
         Serializer.writeString(this.legacyId, buffer);
         this.patchLength(buffer, pos);
      }

      if (this.stop != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -1674114062);
         this.stop.write(buffer);
         this.patchLength(buffer, pos);
      }

      if (this.reference != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -714635746);
         Serializer.writeString(this.reference, buffer);
         this.patchLength(buffer, pos);
      }

      if (this.parent != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -1273775369);
         // Writes the whole parent message, which in turn includes its own parent if it has one.
         this.parent.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      if (this.price != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 106934601);
         this.price.writeTo(buffer);
         this.patchLength(buffer, pos);
      }

      if (this.charged != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 1006062793);
         this.charged.write(buffer);
         this.patchLength(buffer, pos);
      }

      ++tag;
      pos = this.writeHeaderPlaceholder(buffer, -164448693);
      Serializer.writeLong(this.created, buffer);
      this.patchLength(buffer, pos);
      if (this.start != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -1587147186);
         this.start.write(buffer);
         this.patchLength(buffer, pos);
      }

      ++tag;
      pos = this.writeHeaderPlaceholder(buffer, -1884274053);
      Serializer.writeLong(this.quota, buffer);
      this.patchLength(buffer, pos);
      ++tag;
      pos = this.writeHeaderPlaceholder(buffer, -1271535222);
      Serializer.writeInt(this.userCount, buffer);
      this.patchLength(buffer, pos);
      if (this.plan != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, 237691767);
         this.plan.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      // Closes the group with the final entry count.
      this.writeFieldGroup(buffer, tag, lenOffset, offset);
      return offset + 1;
   }
}
