/*
 * Transaction that writes the birthday, profile flags and country onto the first locked element,
 * cast to SecureElement. After completion it submits a RecordPacket to the ReportBatcher holding
 * the birthday, the country code and the sort key of key. None of these fields are serialized:
 * writeFields writes a zero count and readFields hands every tag to readUnknownField.
 */
package app.sharing;

import app.codec2.CountryCode;
import app.entity.Element;
import app.entity2.SecureElement;
import app.message.RecordPacket;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.reports.ReportBatcher;
import app.notify.NotificationListener;
import app.resources.Messages;
import app.transaction.LockSet;
import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class FireEventTransaction extends Transaction {
  private long birthday;
  private byte flags;
  private CountryCode country;

  public final String getDisplayName() {
    return Messages.translate("Transaction.147");
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    // Any element at index 0 other than a SecureElement throws ClassCastException.
    SecureElement secure = (SecureElement)arrayOfElement[0];
    // Order is setBirthday, then setProfileFlags, then the country code.
    secure.setBirthday(birthday);
    secure.setProfileFlags(flags);
    secure.setCountry(country);
  }

  /**
   * Synchronized on the transaction. The superclass's onCompleted runs first, and the report is
   * built from the field values at that moment.
   */
  public final synchronized void onCompleted(MetaTransactionResponse paramMetaTransactionResponse, NotificationListener paramNotificationListener) {
    super.onCompleted(paramMetaTransactionResponse, paramNotificationListener);
    // A null country is sent as an empty string. The key of the user's element must be non-null.
    ReportBatcher.submit(new RecordPacket(this.birthday, (this.country == null) ? "" : this.country.getCountryCode(), this.key.toSortKey()));
  }

  public final short getTypeId() {
    return 147;
  }

  public final int readFields(ByteBuffer in) {
	    int c = super.readFields(in);
	    byte fields = in.get();
	    for (int i = 0; i < fields; i++) {
	      int wireType = Serializer.readWireType(in);
	      int leftFrame;
	      leftFrame = in.getInt();
	      int frameBytes = in.position();
	      switch (leftFrame) {
	        default:
	          readUnknownField(in, wireType, leftFrame, c);
	          break;
	      }
	      readExtraField(in, frameBytes, wireType, leftFrame);
	    }
	    return c + 1;
	  }
  
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;

	    int fieldCountPos = writeLengthPlaceholder(bb);
	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }

  public FireEventTransaction() {}
}
