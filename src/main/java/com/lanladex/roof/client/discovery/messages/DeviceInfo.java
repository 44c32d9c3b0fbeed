/*
 * Holds one device's type, name, 16-byte local id and global id as a TLV message with tag 2, whose
 * four annotated fields are written in index order with a length. The int and long fields are
 * stored byte-swapped: the constructor swaps them with ChannelBuffers.swapInt/swapLong, and
 * getDeviceType, getDeviceId and toString swap them back. The local id is kept as raw bytes cut
 * from the DeviceId's own byte form.
 */
package com.lanladex.roof.client.discovery.messages;

import app.codec2.Formats;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

import device.DeviceType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffers;

@TLVMessage(intTag=2, writeLength=true)
public class DeviceInfo {
	
    @TLVField(code=3, index=0)
    private int deviceType;
    
    @TLVField(code=6, index=1)
    private String name;

    @TLVField(code=4, index=2)
    private byte[] localID;
    
    @TLVField(code=5, index=3)
    private long globalID;
    
    public DeviceInfo(DeviceType deviceType, String name, DeviceId did) {
        // Stored reversed, so getDeviceType must swap again to recover the enum's value.
        this.deviceType = ChannelBuffers.swapInt(deviceType.getValue());
        this.name = name;
        this.localID = extractLocalID(did);
        this.globalID = ChannelBuffers.swapLong(did.getGlobalId());
    }
   
    public DeviceInfo() {
    }
    
    public DeviceId getDeviceId() {
    	// ByteBuffer defaults to big-endian, so the 16 local bytes are read back as two big-endian
    	// longs, while the global id is un-swapped.
    	ByteBuffer bbuf = ByteBuffer.wrap(localID);
        return new DeviceId(bbuf.getLong(), bbuf.getLong(), ChannelBuffers.swapLong(globalID));
    }
    
    public int getDeviceType() {
        return ChannelBuffers.swapInt(deviceType);
    }  
	
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(DeviceType.fromValue(getDeviceType())).append(":");
    	sb.append(name).append(":");
    	sb.append(Formats.bytesToHex(localID));
    	sb.append("-");
    	sb.append(Long.toHexString(ChannelBuffers.swapLong(globalID)));
		return sb.toString();
	}
    
    /**
     * Needs DeviceId.LEN of at least 17, because the first byte is skipped and the next 16 are
     * copied; a shorter form makes get(byte[]) throw BufferUnderflowException.
     */
    private static byte[] extractLocalID(DeviceId did) {
    	 byte[] localIDBytes = new byte[16];
    	 ByteBuffer lbbuf = ByteBuffer.allocate(DeviceId.LEN);
    	 did.toBytes(lbbuf);
         ((Buffer) lbbuf).flip();
         // The flip sets the limit to the bytes toBytes wrote, so both reads start at the front.
         lbbuf.get(); // first byte is not part of the local id
         lbbuf.get(localIDBytes); 
         
         return localIDBytes;
    }

}
