/*
 * Packs the two local-id halves of a DeviceId into 12 bytes, 6 per half, least significant byte
 * first, and unpacks them again in toDeviceId with an unassigned global id. Equality and hashCode
 * compare the byte contents, so two HostIds built separately from the same bytes are equal and
 * hash alike.
 */
package com.lanladex.roof.client.discovery.messages;

import app.codec2.Formats;

import com.lanladex.device.DeviceId;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;

public class HostId {

	private byte[] data;
	
	/**
	 * Only the low 48 bits of each half are kept: a localId1 of 0x0102030405060708 stores 08 07 06
	 * 05 04 03 at indexes 0 to 5 and drops 01 02.
	 */
	public HostId(DeviceId did) {
		this.data = new byte[12];
		
		put6ByteLong(did.getLocalId1(), this.data, 0);
		put6ByteLong(did.getLocalId2(), this.data, 6);
	}
	
	/**
	 * Keeps the caller's array without copying, so later changes to it alter this id and its hash;
	 * the length check only runs with assertions enabled.
	 */
	public HostId(byte[] data) {
		assert(data.length == 12);
		this.data = data;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public DeviceId toDeviceId() {
		long localId1 = extract6ByteLong(this.data, 0);
		long localId2 = extract6ByteLong(this.data, 6);
		return new DeviceId(localId1, localId2, DeviceId.UNASSIGNED_GLOBAL);
	}
	
	private static void put6ByteLong(long n, byte[] buffer, int offset) {
		for (int i = 0; i < 6; i++) {
			// The mask keeps the lowest byte, and the unsigned shift brings the next byte down for
			// the following step.
			buffer[offset + i] = (byte) (0xFF & n);
			n >>>= 8;
		}
	}
	
	private static long read6ByteLong(ChannelBuffer buf) {
        long result = 0;
        for (int i = 0; i < 6; i++) {
            result |= (buf.readByte() & 0xffL) << (i << 3);
        }
        return result;
    }

    private static void write6ByteLong(long n, ChannelBuffer buf) {
        for (int i = 0; i < 6; i++) {
            buf.writeByte(((int) n) & 0xff);
            n >>>= 8;
        }
    }
    
    public static long extract6ByteLong(byte[] buffer, int offset) {
        long result = 0;
        for (int i = 0; i < 6; i++) {
            // The 0xffL mask stops negative bytes from sign-extending, and i << 3 shifts by 8*i
            // bits: bytes 08 07 06 05 04 03 give 0x030405060708.
            result |= (buffer[offset+i] & 0xffL) << (i << 3);
        }
        return result;
    }
    
    @Override
    public int hashCode() {
    	return Arrays.hashCode(this.data);
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Any object that is not a HostId, null included, is unequal.
    	if(obj instanceof HostId) {
    		HostId h = (HostId)obj;
    		return Arrays.equals(this.data, h.data);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public String toString() {
    	return Formats.bytesToHex(this.data);
    }
}
