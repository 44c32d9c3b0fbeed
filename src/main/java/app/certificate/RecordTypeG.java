/*
 * Optional-session-tag remote error that is identified on the wire by type id 7701.
 */
package app.certificate;

public final class RecordTypeG extends NullableRecord {

  @Override
  public final short getTypeId() {
    return 7701;
  }
}
