/*
 * Adds an optional nested Discount to a Subscription, carried as its own serialized message inside
 * one extra field group. When a discount is present, toString appends its price, VAT share, end
 * time and description.
 */
package subscription;

import app.codec2.EmptyChecks;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class DiscountedSubscription extends Subscription {
   /**
    * Null when no discount entry was read; getDiscount then returns null, just as the base class
    * does.
    */
   private Discount discount;

   @Override
   public final Discount getDiscount() {
      return discount;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());

      if (discount != null) {
         sb.append(", discount: ").append(String.valueOf(discount.getPrice()));
         if (plan != null) {
            sb.append("(").append(plan.getVatNumber().getPercent()).append("% included)");
         }
         // The end is measured from the subscription start, so a discount without an end prints as
         // FOREVER.
         sb.append(" until ").append(discount.endTime(getStart()));

         String desc = discount.getDescription();
         if (!EmptyChecks.isNullOrEmpty(desc)) {
            sb.append(" due to " + desc);
         }
      }

      return sb.toString();
   }

   @Override
   public final short getTypeId() {
      return 337;
   }

   @Override
   public final int readFields(ByteBuffer buffer) {
      // The superclass consumes its group first and this reads the next one, so writeFields has
      // to write the groups in the same order: super first.
      int extraStartPos = super.readFields(buffer);
      byte tag = buffer.get();

      for(int i = 0; i < tag; ++i) {
         int num = Serializer.readType(buffer);
         int field = buffer.getInt();
         int pos = buffer.position();
         switch(field) {
            case 273184065:
               // Read back as a full nested message and cast, mirroring the toBytes call in
               // writeFields.
               this.discount = (Discount)BaseMessage.deserialize(buffer);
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
      // The count stays at zero when discount is null, so the group can be empty.
      byte tag = 0;
      if(this.discount != null) {
         tag = (byte)(tag + 1);
         int pos = this.writeHeaderPlaceholder(buffer, 273184065);
         this.discount.toBytes(buffer);
         this.patchLength(buffer, pos);
      }

      this.writeFieldGroup(buffer, tag, lenOffset, offset);
      return offset + 1;
   }
}
