/*
 * Declares the remote file-system capability. Every operation comes as a pair: a blocking method
 * that throws RoofException and an _async method that returns an ExceptionalFuture, both with the
 * same @Index number. Items are named by URI strings. open returns an int, and the handle-taking
 * calls accept an int of the same kind. enumerateChildren returns an int that the getNextChildren
 * calls and closeEnumeration take as iterator. StatePreservingFileIO calls an operation by its
 * index number, so the numbers are part of the contract and not just labels.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.nio.ByteBuffer;
import java.util.List;

@Capability("com.lacie.system.fileio.v0")
public interface IFileIO {
	/**
	 * A blocking method and its _async twin share one index. The async form reports errors through
	 * the future's RoofException type instead of throwing them.
	 */
	@Index(10)
	ExceptionalFuture<String, RoofException> getURI_async(String uri);

	@Index(10)
	String getURI(String uri) throws RoofException;

	@Index(11)
	ExceptionalFuture<String, RoofException> resolveURI_async(String uri);

	/**
	 * StatePreservingFileIO.initializeInstance calls index 11 by number to replay the first
	 * resolved URI. Renumbering this pair would change what that replay invokes without any
	 * compile error.
	 */
	@Index(11)
	String resolveURI(String uri) throws RoofException;

	@Index(12)
	ExceptionalFuture<String, RoofException> getName_async(String uri);

	@Index(12)
	String getName(String uri) throws RoofException;

	@Index(13)
	ExceptionalFuture<FileAttributes, RoofException> getAttributes_async(String uri);

	@Index(13)
	FileAttributes getAttributes(String uri) throws RoofException;

	/**
	 * Indexes do not follow declaration order: exists is 15 while getChildrenCount below is 14.
	 * Look a method up by its number, not by its position in the file.
	 */
	@Index(15)
	ExceptionalFuture<Boolean, RoofException> exists_async(String uri);

	@Index(15)
	boolean exists(String uri) throws RoofException;

	@Index(14)
	ExceptionalFuture<Integer, RoofException> getChildrenCount_async(String uri);

	@Index(14)
	int getChildrenCount(String uri) throws RoofException;

	/**
	 * The returned int is the iterator that getNextChildren, getNextChildrenWithAttributes and
	 * closeEnumeration take. The two getNextChildren calls take it together with a count for each
	 * batch.
	 */
	@Index(16)
	ExceptionalFuture<Integer, RoofException> enumerateChildren_async(String uri);

	@Index(16)
	int enumerateChildren(String uri) throws RoofException;

	@Index(17)
	ExceptionalFuture<List<String>, RoofException> getNextChildren_async(int iterator, int count);

	@Index(17)
	List<String> getNextChildren(int iterator, int count) throws RoofException;

	@Index(18)
	ExceptionalFuture<List<FileAttributes>, RoofException> getNextChildrenWithAttributes_async(int iterator, int count);

	@Index(18)
	List<FileAttributes> getNextChildrenWithAttributes(int iterator, int count) throws RoofException;

	@Index(19)
	ExceptionalFuture<Void, RoofException> closeEnumeration_async(int iterator);

	@Index(19)
	void closeEnumeration(int iterator) throws RoofException;

	@Index(20)
	ExceptionalFuture<String, RoofException> getParent_async(String uri);

	@Index(20)
	String getParent(String uri) throws RoofException;

	@Index(21)
	ExceptionalFuture<String, RoofException> findChild_async(String uri, String name);

	@Index(21)
	String findChild(String uri, String name) throws RoofException;

	@Index(22)
	ExceptionalFuture<List<String>, RoofException> getPath_async(String uri);

	@Index(22)
	List<String> getPath(String uri) throws RoofException;

	@Index(23)
	ExceptionalFuture<String, RoofException> resolvePath_async(String uri, List<String> relativePath);

	@Index(23)
	String resolvePath(String uri, List<String> relativePath) throws RoofException;

	@Index(24)
	ExceptionalFuture<String, RoofException> createFolder_async(String parentUri, String name);

	@Index(24)
	String createFolder(String parentUri, String name) throws RoofException;

	@Index(25)
	ExceptionalFuture<String, RoofException> createFile_async(String parentUri, String name);

	@Index(25)
	String createFile(String parentUri, String name) throws RoofException;

	@Index(26)
	ExceptionalFuture<String, RoofException> move_async(String sourceUri, String destUri, String newName);

	@Index(26)
	String move(String sourceUri, String destUri, String newName) throws RoofException;

	@Index(27)
	ExceptionalFuture<Void, RoofException> deleteItem_async(String uri);

	@Index(27)
	void deleteItem(String uri) throws RoofException;

	@Index(28)
	ExceptionalFuture<Void, RoofException> deleteAll_async(String uri);

	@Index(28)
	void deleteAll(String uri) throws RoofException;

	/**
	 * The int returned here is the same kind of handle that getContentSize, read, write, truncate,
	 * flush, close, getStatus and waitForSynchronized accept.
	 */
	@Index(29)
	ExceptionalFuture<Integer, RoofException> open_async(String uri, ModeOpen modeOpen);

	@Index(29)
	int open(String uri, ModeOpen modeOpen) throws RoofException;

	@Index(30)
	ExceptionalFuture<Long, RoofException> getContentSize_async(int handleWrite);

	@Index(30)
	long getContentSize(int handleWrite) throws RoofException;

	/**
	 * When a read fails with end of file, StatePreservingFileIO issues this call again. It puts
	 * the remaining content length, taken from getContentSize, in the bytesPerBlock position and
	 * keeps the other arguments.
	 */
	@Index(31)
	ExceptionalFuture<ByteBuffer, RoofException> read_async(int readHandle, long offset, int bytesPerBlock, int readhSize, ByteBuffer nullTerminate);

	@Index(31)
	ByteBuffer read(int readHandle, long offset, int bytesPerBlock, int readhSize, ByteBuffer nullTerminate) throws RoofException;

	/**
	 * StatePreservingFileIO skips the call when buffer has no remaining bytes.
	 * TrafficReportingFileIO counts buffer.remaining(), read before the call, as the bytes
	 * written.
	 */
	@Index(32)
	ExceptionalFuture<Void, RoofException> write_async(int writeHandle, long offset, ByteBuffer buffer);

	@Index(32)
	void write(int writeHandle, long offset, ByteBuffer buffer) throws RoofException;

	@Index(33)
	ExceptionalFuture<Void, RoofException> truncate_async(int writeHandle, long newSize);

	@Index(33)
	void truncate(int writeHandle, long newSize) throws RoofException;

	@Index(34)
	ExceptionalFuture<Void, RoofException> flush_async(int handleWrite);

	@Index(34)
	void flush(int handleWrite) throws RoofException;
	
	@Index(35)
	ExceptionalFuture<Void, RoofException> close_async(int handle);

	@Index(35)
	void close(int handle) throws RoofException;

	@Index(36)
	ExceptionalFuture<WriteStatus, RoofException> getStatus_async(int handleWrite);

	@Index(36)
	WriteStatus getStatus(int handleWrite) throws RoofException;

	@Index(37)
	ExceptionalFuture<Void, RoofException> waitForSynchronized_async(int handleWrite, int msWaitingLimit);

	@Index(37)
	void waitForSynchronized(int handleWrite, int msWaitingLimit) throws RoofException;

	@Index(38)
	ExceptionalFuture<Boolean, RoofException> destroy_async(int destroyMask, int deferredTimeLimit);

	@Index(38)
	boolean destroy(int destroyMask, int deferredTimeLimit) throws RoofException;
	
	@Index(39)
	ExceptionalFuture<Void, RoofException> closeAllFiles_async();

	@Index(39)
	void closeAllFiles() throws RoofException;

	@Index(40)
	ExceptionalFuture<String, RoofException> copyItem_async(String srcUri, String destParent, String newName);

	@Index(40)
	String copyItem(String srcUri, String destParent, String newName) throws RoofException;

	@Index(41)
	ExceptionalFuture<Void, RoofException> copyFolder_async(String srcFolder, String destink);

	@Index(41)
	void copyFolder(String srcFolder, String destink) throws RoofException;

	@Index(42)
	ExceptionalFuture<Void, RoofException> copyFile_async(String srcFile, String destink);

	@Index(42)
	void copyFile(String srcFile, String destink) throws RoofException;

	/**
	 * Both arguments are int handles of the kind open returns, one for the source and one for the
	 * destination.
	 */
	@Index(43)
	ExceptionalFuture<Void, RoofException> copyFileWithHandle_async(int srcHandle, int destHandle);

	@Index(43)
	void copyFileWithHandle(int srcHandle, int destHandle) throws RoofException;

	@Index(44)
	ExceptionalFuture<Void, RoofException> setLastMofificationDate_async(String uri, long newDateFromInitialVNFS);

	@Index(44)
	void setLastMofificationDate(String uri, long newDateFromInitialVNFS) throws RoofException;
}
