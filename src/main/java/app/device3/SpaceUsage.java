package app.device3;

/**
 * Sizes in bytes. ShareLoader reads the fields directly when summing space.
 */
public final class SpaceUsage {
  long totalSize;
  long usedSize;

  public SpaceUsage(long totalSizeInBytes, long usedSizeInBytes) {
    // an unknown total size is reported as 20 TiB with nothing used
    if (totalSizeInBytes == 2147483647L) {
      this.totalSize = 21990232555520L;
      this.usedSize = 0;
      return;
    }
    this.totalSize = totalSizeInBytes;
    this.usedSize = usedSizeInBytes;
  }
}
