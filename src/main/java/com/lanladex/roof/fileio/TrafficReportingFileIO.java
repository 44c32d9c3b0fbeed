/*
 * Adds byte-count reporting to a ByteCountListener set through setTransferVolumeListener. Blocking
 * calls report after the call returns. Async calls attach TransferReadCallback or
 * TransferWriteCallback, which report only when the future succeeds. Every reporting path calls
 * the listener, so it must be set first.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;
import futures.Futures;

import net.talletra.ByteCountListener;

import java.nio.ByteBuffer;
import java.util.List;

public class TrafficReportingFileIO extends StatePreservingFileIO{
    ByteCountListener listener;
    
    public void setTransferVolumeListener(ByteCountListener listener) {
    	this.listener = listener;
    }

    @Override
    public List<FileAttributes> getNextChildrenWithAttributes(int iterator,
    		int count) throws RoofException {
    	List<FileAttributes> childList = super.getNextChildrenWithAttributes(iterator, count);
    	
    	// Each entry adds a fixed 18 plus the lengths of its name and id. Example: name length 5
    	// and id length 10 add 33.
    	int responseSize=0;
    	for(FileAttributes attr : childList) {
    		responseSize += 8+8+2+attr.getName().length()+attr.getId().length();
    	}
    	listener.onRead(responseSize);
    	return childList;
    }
    
    @Override
    public ByteBuffer read(int readHandle, long offset, int maxBytes,
    		int blockSize, ByteBuffer prefix) throws RoofException {
    	ByteBuffer result = super.read(readHandle, offset, maxBytes, blockSize, prefix);
    	// Counts the buffer's position after the read, whereas the async path counts remaining().
    	listener.onRead(result.position());
    	return result;
    }
    
    @Override
    public ExceptionalFuture<ByteBuffer, RoofException> read_async(
    		int readHandle, long offset, int maxBytes, int blockSize,
    		ByteBuffer prefix) {
    	ExceptionalFuture<ByteBuffer, RoofException> result = super.read_async(readHandle, offset, maxBytes, blockSize, prefix);
    	// The count comes from the read returned by StatePreservingFileIO, including its
    	// end-of-file retry.
    	Futures.addCallback(result, new TransferReadCallback(this));
    	return result;
    }
    
    @Override
    public void write(int writeHandle, long offset, ByteBuffer data)
    		throws RoofException {
    	// The size is taken before the call, so the count does not depend on whether the write
    	// moves the buffer's position. An empty buffer still reports 0.
    	int size=data.remaining();
    	super.write(writeHandle, offset, data);
    	listener.onWritten(size);
    }
    
    @Override
    public ExceptionalFuture<Void, RoofException> write_async(int writeHandle,
    		long offset, ByteBuffer data) {
    	// Captured now and handed to the callback, which reports it only if the write succeeds.
    	int size=data.remaining();
    	ExceptionalFuture<Void, RoofException> result = super.write_async(writeHandle, offset, data);
    	Futures.addCallback(result, new TransferWriteCallback(this, size));
    	return result;
    }
    
    
}
