/*
 * Subscription billed per Interval, adding a payment reference, a product label and a
 * PaymentStatus as a second field group that follows Subscription's group. Its activity check
 * extends the paid window by a five-day grace period unless payment is canceled. equals, hashCode
 * and toString each build on the base versions.
 */
package subscription;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import payment.PaymentReference;
import payment.ProductLabel;

import java.nio.ByteBuffer;

public class RecurringSubscription extends Subscription {
   /**
    * Package-private; describePrice here and in LegacyDiscountedSubscription reads it directly.
    */
   Interval interval;
   private PaymentReference billingAgreement;
   private ProductLabel profile;
   private PaymentStatus status;

   @Override
   protected String describePrice() {
      // getPrice is virtual, so a subclass that overrides it can change which price is shown here.
      return String.format("%s/%s", getPrice(), interval);
   }

   @Override
   public final boolean isActiveAt(TimePoint timepoint) {
      boolean standard = super.isActiveAt(timepoint);
      // A null status counts as not canceled, so it still gets the grace period.
      if (status != PaymentStatus.CANCELED && !standard) {
         // 5 days grace period after the paid period
         standard = timepoint.isBetween(getStart(), getStop().plusMillis(5 * 24 * 3600 * 1000L));
      }

      return standard;
   }

   @Override
   public short getTypeId() {
      return 332;
   }

   @Override
   public int hashCode() {
      // Extends the base hash, which covers only the counts, start, stop and quota, with the four
      // recurring fields.
      int result = super.hashCode();
      result = 31 * result + (this.billingAgreement == null ? 0 : this.billingAgreement.hashCode());
      result = 31 * result + (this.interval == null ? 0 : this.interval.hashCode());
      result = 31 * result + (this.profile == null ? 0 : this.profile.hashCode());
      result = 31 * result + (this.status == null ? 0 : this.status.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(!super.equals(obj)) {
         return false;
      } else if(this.getClass() != obj.getClass()) {
         return false;
      } else {
         RecurringSubscription other = (RecurringSubscription)obj;
         if(this.billingAgreement == null) {
            if(other.billingAgreement != null) {
               return false;
            }
         } else if(!this.billingAgreement.equals(other.billingAgreement)) {
            return false;
         }

         // Interval and status are enums, so they are compared by identity.
         if(this.interval != other.interval) {
            return false;
         } else {
            if(this.profile == null) {
               if(other.profile != null) {
                  return false;
               }
            } else if(!this.profile.equals(other.profile)) {
               return false;
            }

            if(this.status != other.status) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      if(this.billingAgreement != null) {
         sb.append(", with billing agreement ").append(this.billingAgreement.getValue());
      }

      if(this.profile != null) {
         sb.append(", with profile id ").append(this.profile.getLabel());
      }

      // A missing status prints as UNDEFINED.
      sb.append(" and status ").append((status == null?PaymentStatus.UNDEFINED:status).name());
      return sb.toString();
   }

   @Override
   public int readFields(ByteBuffer buffer) {
      // Reads this class's group after Subscription's, matching the order writeFields writes
      // them.
      int extraStartPos = super.readFields(buffer);
      byte tag = buffer.get();

      for(int i = 0; i < tag; ++i) {
         int num = Serializer.readType(buffer);
         int field = buffer.getInt();
         int pos = buffer.position();
         switch(field) {
            case -1005400924:
               // Product label and payment reference are read as nested messages by deserialize
               // and then cast; interval and status use their enums' one-byte codes.
               this.profile = (ProductLabel)BaseMessage.deserialize(buffer);
               break;
            case 570418373:
               this.interval = Interval.read(buffer);
               break;
            case 1491304250:
               this.billingAgreement = (PaymentReference)BaseMessage.deserialize(buffer);
               break;
            case 1832116667:
               this.status = PaymentStatus.read(buffer);
               break;
            default:
               this.addExtraField(buffer, num, field, extraStartPos);
         }

         this.readExtraField(buffer, pos, num, field);
      }

      return extraStartPos + 1;
   }

   @Override
   public int writeFields(ByteBuffer buffer) {
      int offset = super.writeFields(buffer);
      int lenOffset = this.writeLengthPlaceholder(buffer);
      // Every entry in this group is optional, so the count ranges from 0 to 4.
      byte tag = 0;
      int pos;
      if(this.billingAgreement != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, 1491304250);
         this.billingAgreement.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      if(this.interval != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, 570418373);
         this.interval.write(buffer);
         this.patchLength(buffer, pos);
      }

      if(this.profile != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, -1005400924);
         this.profile.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      if(this.status != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, 1832116667);
         this.status.write(buffer);
         this.patchLength(buffer, pos);
      }

      this.writeFieldGroup(buffer, tag, lenOffset, offset);
      return offset + 1;
   }
}
