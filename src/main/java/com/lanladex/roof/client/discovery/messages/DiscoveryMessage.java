/*
 * Groups a host id and a short sequence number with a growable list of contained messages, which
 * callers add one at a time and read back through the same list.
 */
package com.lanladex.roof.client.discovery.messages;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryMessage {
	
	/**
	 * Elements are plain Objects, so any message class can be held; the capacity of 3 only sizes
	 * the first array.
	 */
	private List<Object> messages = new ArrayList<Object>(3);
	
	private HostId hostId;
	
	private short sequenceNumber;
	
	public DiscoveryMessage(HostId hostId, short sequenceNumber) {
		this.hostId = hostId;
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * The bytes are wrapped in a HostId, which asserts a length of 12.
	 */
	public DiscoveryMessage(byte[] hostIdBytes, short sequenceNumber) {
		this.hostId = new HostId(hostIdBytes);
		this.sequenceNumber = sequenceNumber;
	}
	
	public HostId getHostId() {
		return hostId;
	}
	
	public short getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void addMessage(Object msg) {
		this.messages.add(msg);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it alter this message.
	 */
	public List<Object> getMessages() {
		return this.messages;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("huid=").append(this.hostId);
		sb.append(" seq=").append(this.sequenceNumber);
		sb.append(this.messages.toString());
		
		return sb.toString();
	}
}
