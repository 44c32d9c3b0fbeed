/*
 * Callback for a frame, passed as two byte values and two ints.
 */
package net.talletra;

public abstract interface FrameListener
{
  public abstract void handleFrame(byte paramByte1, byte paramByte2, int paramInt1, int paramInt2);
}
