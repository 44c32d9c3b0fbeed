package app.upload2;

/**
 * Interface fields are implicitly public static final, but array elements remain writable.
 */
public interface UploadKeys {

  /**
   * First part of the upload key (placeholder value).
   */
  byte[] keyA = { 0x00, 0x00, 0x00, 0x00	};

  /**
   * Second part of the upload key (placeholder value).
   */
  byte[] keyB = { 0x00, 0x00, 0x00, 0x00,	0x00,	0x00,	0x00, 0x00	};

}
