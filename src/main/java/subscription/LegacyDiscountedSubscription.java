/*
 * Recurring subscription whose discount arrives either as a nested Discount message or as three
 * separate legacy fields. getDiscount prefers the nested one; otherwise it builds a Discount from
 * the legacy values and caches it. getPrice and toString read through that discount, and once it
 * is cached, writeFields serializes it alongside the legacy fields.
 */
package subscription;

import app.codec2.EmptyChecks;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import session.TaggedIntValue;

import java.nio.ByteBuffer;

public final class LegacyDiscountedSubscription extends RecurringSubscription {
   @Deprecated
   protected TaggedIntValue legacyPrice;
   @Deprecated
   protected long legacyDuration;
   @Deprecated
   protected String legacyDescription;

   protected Discount discount;

   @Override
   public final TaggedIntValue getPrice() {
      Discount disc = getDiscount();
      // Returns the discounted price while the discount, measured from the subscription start, is
      // still available, and the regular recurring price after that.
      return disc.isAvailable(getStart()) ? disc.getPrice() : super.getPrice();
   }

   @Override
   public final Discount getDiscount() {
      if (discount == null) {
         // Built once from the legacy fields. Later changes to those fields are not reflected, and
         // the returned discount is never null.
         discount = new Discount(legacyPrice, legacyDuration, legacyDescription);
      }
      return discount;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder(super.toString());

      Discount disc = getDiscount();
      sb.append(", discount: ").append(String.valueOf(disc.getPrice()));
      if (plan != null) {
         sb.append("(").append(plan.getVatNumber().getPercent()).append("% included)");
      }
      sb.append(" until ").append(getDiscount().endTime(getStart()));

      String desc = disc.getDescription();
      if (!EmptyChecks.isNullOrEmpty(desc)) {
         sb.append(" due to " + desc);
      }

      return sb.toString();
   }

   @Override
   protected final String describePrice() {
      // Uses the undiscounted price, so the base text shows the regular rate and the discount
      // details follow separately.
      return String.format("%s/%s", super.getPrice(), interval);
   }

   @Override
   public final short getTypeId() {
      return 333;
   }

   @Override
   public final int readFields(ByteBuffer buffer) {
      int extraStartPos = super.readFields(buffer);
      byte tag = buffer.get();

      for(int i = 0; i < tag; ++i) {
         int num = Serializer.readType(buffer);
         int field = buffer.getInt();
         int pos = buffer.position();
         switch(field) {
            case -799713412:
               this.legacyDescription = Serializer.readString(buffer);
               break;
            case -146772856:
               this.legacyPrice = TaggedIntValue.read(buffer);
               break;
            // A nested discount read here takes precedence over the legacy fields in getDiscount.
            case 273184065:
               this.discount = (Discount)BaseMessage.deserialize(buffer);
               break;
            case -1992012396:
               this.legacyDuration = Serializer.readLong(buffer);
               break;
            default:
               this.addExtraField(buffer, num, field, extraStartPos);
         }

         this.readExtraField(buffer, pos, num, field);
      }

      return extraStartPos + 1;
   }

   @Override
   public final int writeFields(ByteBuffer buffer) {
      int offset = super.writeFields(buffer);
      int lenOffset = this.writeLengthPlaceholder(buffer);
      byte tag = 0;
      int pos;
      if(this.discount != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, 273184065);
         this.discount.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      if(this.legacyPrice != null) {
         tag = (byte)(tag + 1);
         pos = this.writeHeaderPlaceholder(buffer, -146772856);
         this.legacyPrice.writeTo(buffer);
         this.patchLength(buffer, pos);
      }

      // Legacy duration is always written, unlike the other three entries, so the count is at
      // least 1.
      ++tag;
      pos = this.writeHeaderPlaceholder(buffer, -1992012396);
      Serializer.writeLong(this.legacyDuration, buffer);
      this.patchLength(buffer, pos);
      if(this.legacyDescription != null) {
         ++tag;
         pos = this.writeHeaderPlaceholder(buffer, -799713412);
         Serializer.writeString(this.legacyDescription, buffer);
         this.patchLength(buffer, pos);
      }

      this.writeFieldGroup(buffer, tag, lenOffset, offset);
      return offset + 1;
   }
}
