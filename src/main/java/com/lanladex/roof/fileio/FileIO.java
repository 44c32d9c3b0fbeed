/*
 * Client-side facade for a remote file service: each public method sends a fixed operation number
 * and its arguments to the inherited callMethod, casting the result, or to callMethodAsync, which
 * returns an ExceptionalFuture of the same type. The numbers equal the @Index values on the native
 * methods of FileIOJNI, the class that getMethods and getJNIClass hand to the base class. Folder
 * listing runs as enumerateChildren for a handle, then getNextChildren or
 * getNextChildrenWithAttributes in batches of at most maxLen, then closeEnumeration. File content
 * goes through an int handle from open; FileIOInputStream releases it with close,
 * waitForSynchronized and destroy in that order.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;
import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FileIO extends AbstractInterface implements IFileIO {

	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(FileIOJNI.class);
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return FileIOJNI.class;
	}

	/**
	 * Operation 10 matches getURI_native and getURI_nativeAsync; the sync form casts the Object
	 * from callMethod to String, while getURI_async returns the same result through an
	 * ExceptionalFuture, and every pair below follows this pattern.
	 */
	public String getURI(String path) throws RoofException {
		return (String) callMethod(10, path);
	}
	public ExceptionalFuture<String, RoofException> getURI_async(String path) {
		return callMethodAsync(10, path);
	}

	public String resolveURI(String URI) throws RoofException {
		return (String) callMethod(11, URI);
	}
	public ExceptionalFuture<String, RoofException> resolveURI_async(String URI) {
		return callMethodAsync(11, URI);
	}

	public String getName(String URI) throws RoofException {
		return (String) callMethod(12, URI);
	}
	public ExceptionalFuture<String, RoofException> getName_async(String URI) {
		return callMethodAsync(12, URI);
	}

	public FileAttributes getAttributes(String URI) throws RoofException {
		return (FileAttributes) callMethod(13, URI);
	}
	public ExceptionalFuture<FileAttributes, RoofException> getAttributes_async(String URI) {
		return callMethodAsync(13, URI);
	}

	/**
	 * The (Integer) cast unboxes the result to int; exists, enumerateChildren, open,
	 * getContentSize and destroy unbox their boxed types the same way.
	 */
	public int getChildrenCount(String URI) throws RoofException {
		return (Integer) callMethod(14, URI);
	}
	public ExceptionalFuture<Integer, RoofException> getChildrenCount_async(String URI) {
		return callMethodAsync(14, URI);
	}

	public boolean exists(String URI) throws RoofException {
		return (Boolean) callMethod(15, URI);
	}
	public ExceptionalFuture<Boolean, RoofException> exists_async(String URI) {
		return callMethodAsync(15, URI);
	}

	/**
	 * Returns an enumeration handle rather than a count, per enumerateChildren_native; pass it to
	 * getNextChildren or getNextChildrenWithAttributes, and finally to closeEnumeration to release
	 * it.
	 */
	public int enumerateChildren(String URI) throws RoofException {
		return (Integer) callMethod(16, URI);
	}
	public ExceptionalFuture<Integer, RoofException> enumerateChildren_async(String URI) {
		return callMethodAsync(16, URI);
	}

	/**
	 * Unchecked cast: the element type of the returned list is not checked here, so a mismatch
	 * would surface only when an element is used as a String.
	 */
	public List<String> getNextChildren(int handle, int maxLen) throws RoofException {
		return (List<String>) callMethod(17, handle, maxLen);
	}
	public ExceptionalFuture<List<String>, RoofException> getNextChildren_async(int handle, int maxLen) {
		return callMethodAsync(17, handle, maxLen);
	}

	public List<FileAttributes> getNextChildrenWithAttributes(int handle, int maxLen) throws RoofException {
		return (List<FileAttributes>) callMethod(18, handle, maxLen);
	}
	public ExceptionalFuture<List<FileAttributes>, RoofException> getNextChildrenWithAttributes_async(int handle, int maxLen) {
		return callMethodAsync(18, handle, maxLen);
	}

	/**
	 * After this call the enumeration handle is invalid, per closeEnumeration_native.
	 */
	public void closeEnumeration(int handle) throws RoofException {
		callMethod(19, handle);
	}
	public ExceptionalFuture<Void, RoofException> closeEnumeration_async(int handle) {
		return callMethodAsync(19, handle);
	}

	public String getParent(String URI) throws RoofException {
		return (String) callMethod(20, URI);
	}
	public ExceptionalFuture<String, RoofException> getParent_async(String URI) {
		return callMethodAsync(20, URI);
	}
	
	public String findChild(String URI, String name) throws RoofException {
		return (String) callMethod(21, URI, name);
	}
	public ExceptionalFuture<String, RoofException> findChild_async(String URI, String name) {
		return callMethodAsync(21, URI, name);
	}

	public List<String> getPath(String URI) throws RoofException {
		return (List<String>) callMethod(22, URI);
	}
	public ExceptionalFuture<List<String>, RoofException> getPath_async(String URI) {
		return callMethodAsync(22, URI);
	}

	/**
	 * path is a list of names relative to startURI, the same List<String> shape that getPath
	 * returns for a URI.
	 */
	public String resolvePath(String startURI, List<String> path) throws RoofException {
		return (String) callMethod(23, startURI, path);
	}
	public ExceptionalFuture<String, RoofException> resolvePath_async(String startURI, List<String> path) {
		return callMethodAsync(23, startURI, path);
	}

	public String createFolder(String parentURI, String name) throws RoofException {
		return (String) callMethod(24, parentURI, name);
	}
	public ExceptionalFuture<String, RoofException> createFolder_async(String parentURI, String name) {
		return callMethodAsync(24, parentURI, name);
	}

	public String createFile(String parentURI, String name) throws RoofException {
		return (String) callMethod(25, parentURI, name);
	}
	public ExceptionalFuture<String, RoofException> createFile_async(String parentURI, String name) {
		return callMethodAsync(25, parentURI, name);
	}

	/**
	 * targetPath is the new parent and targetName the new name; the returned String is the path of
	 * the moved element, per move_native.
	 */
	public String move(String sourceURI, String targetPath, String targetName) throws RoofException {
		return (String) callMethod(26, sourceURI, targetPath, targetName);
	}
	public ExceptionalFuture<String, RoofException> move_async(String sourceURI, String targetPath, String targetName) {
		return callMethodAsync(26, sourceURI, targetPath, targetName);
	}

	public void deleteItem(String URI) throws RoofException {
		callMethod(27, URI);
	}
	public ExceptionalFuture<Void, RoofException> deleteItem_async(String URI) {
		return callMethodAsync(27, URI);
	}

	/**
	 * Removes the folder and all its content recursively, while deleteItem takes a single element.
	 */
	public void deleteAll(String folderURI) throws RoofException {
		callMethod(28, folderURI);
	}
	public ExceptionalFuture<Void, RoofException> deleteAll_async(String folderURI) {
		return callMethodAsync(28, folderURI);
	}

	/**
	 * Returns the file handle used by operations 30 to 38 and by copyFileWithHandle;
	 * FileIOInputStream opens with ModeOpen.READ.
	 */
	public int open(String URI, ModeOpen mode) throws RoofException {
		return (Integer) callMethod(29, URI, mode);
	}
	public ExceptionalFuture<Integer, RoofException> open_async(String URI, ModeOpen mode) {
		return callMethodAsync(29, URI, mode);
	}

	public long getContentSize(int handle) throws RoofException {
		return (Long) callMethod(30, handle);
	}
	public ExceptionalFuture<Long, RoofException> getContentSize_async(int handle) {
		return callMethodAsync(30, handle);
	}

	/**
	 * Reads at most length bytes from offset into data, with timeout in milliseconds per
	 * read_native; FileIOInputStream treats data's position after the call as the end of the bytes
	 * filled in and catches EndOfFileException as end of input.
	 */
	public ByteBuffer read(int handle, long offset, int length, int timeout, ByteBuffer data) throws RoofException {
		return (ByteBuffer) callMethod(31, handle, offset, length, timeout, data);
	}
	public ExceptionalFuture<ByteBuffer, RoofException> read_async(int handle, long offset, int length, int timeout, ByteBuffer data) {
		return callMethodAsync(31, handle, offset, length, timeout, data);
	}

	/**
	 * write, truncate and flush all take the handle from open; flush writes pending data, and
	 * getStatus then reports a WriteStatus for the same handle.
	 */
	public void write(int handle, long offset, ByteBuffer data) throws RoofException {
		callMethod(32, handle, offset, data);
	}
	public ExceptionalFuture<Void, RoofException> write_async(int handle, long offset, ByteBuffer data) {
		return callMethodAsync(32, handle, offset, data);
	}

	public void truncate(int handle, long length) throws RoofException {
		callMethod(33, handle, length);
	}
	public ExceptionalFuture<Void, RoofException> truncate_async(int handle, long length) {
		return callMethodAsync(33, handle, length);
	}

	public void flush(int handle) throws RoofException {
		callMethod(34, handle);
	}
	public ExceptionalFuture<Void, RoofException> flush_async(int handle) {
		return callMethodAsync(34, handle);
	}

	/**
	 * Closing does not release the handle: FileIOInputStream still passes it to
	 * waitForSynchronized and then to destroy afterwards.
	 */
	public void close(int handle) throws RoofException {
		callMethod(35, handle);
	}
	public ExceptionalFuture<Void, RoofException> close_async(int handle) {
		return callMethodAsync(35, handle);
	}

	public WriteStatus getStatus(int handle) throws RoofException {
		return (WriteStatus) callMethod(36, handle);
	}
	public ExceptionalFuture<WriteStatus, RoofException> getStatus_async(int handle) {
		return callMethodAsync(36, handle);
	}

	/**
	 * timeout is in milliseconds per waitForSynchronized_native; FileIOInputStream passes 0 and
	 * turns a TimeoutException into an IOException.
	 */
	public void waitForSynchronized(int handle, int timeout) throws RoofException {
		callMethod(37, handle, timeout);
	}
	public ExceptionalFuture<Void, RoofException> waitForSynchronized_async(int handle, int timeout) {
		return callMethodAsync(37, handle, timeout);
	}

	/**
	 * Releases the handle; the boolean from the service is returned unboxed.
	 */
	public boolean destroy(int handle, int timeout) throws RoofException {
		return (Boolean) callMethod(38, handle, timeout);
	}
	public ExceptionalFuture<Boolean, RoofException> destroy_async(int handle, int timeout) {
		return callMethodAsync(38, handle, timeout);
	}

	/**
	 * Takes no arguments, so only operation number 39 is passed.
	 */
	public void closeAllFiles() throws RoofException {
		callMethod(39);
	}
	public ExceptionalFuture<Void, RoofException> closeAllFiles_async() {
		return callMethodAsync(39);
	}

	/**
	 * copyItem takes the same arguments as move and returns the URI of the copy, while copyFolder
	 * and copyFile take only a target path and return nothing.
	 */
	public String copyItem(String sourceURI, String targetPath, String targetName) throws RoofException {
		return (String) callMethod(40, sourceURI, targetPath, targetName);
	}
	public ExceptionalFuture<String, RoofException> copyItem_async(String sourceURI, String targetPath, String targetName) {
		return callMethodAsync(40, sourceURI, targetPath, targetName);
	}

	public void copyFolder(String sourceURI, String targetPath) throws RoofException {
		callMethod(41, sourceURI, targetPath);
	}
	public ExceptionalFuture<Void, RoofException> copyFolder_async(String sourceURI, String targetPath) {
		return callMethodAsync(41, sourceURI, targetPath);
	}

	public void copyFile(String sourceURI, String targetPath) throws RoofException {
		callMethod(42, sourceURI, targetPath);
	}
	public ExceptionalFuture<Void, RoofException> copyFile_async(String sourceURI, String targetPath) {
		return callMethodAsync(42, sourceURI, targetPath);
	}

    /**
     * Copies between two handles, both obtained from open.
     */
    public void copyFileWithHandle(int sourceHandle, int targetHandle) throws RoofException {
		callMethod(43, sourceHandle, targetHandle);
	}
	public ExceptionalFuture<Void, RoofException> copyFileWithHandle_async(int sourceHandle, int targetHandle) {
		return callMethodAsync(43, sourceHandle, targetHandle);
	}

	/**
	 * lastModified is passed through unchanged as a long.
	 */
	public void setLastMofificationDate(String URI, long lastModified) throws RoofException {
		callMethod(44, URI, lastModified);
	}
	public ExceptionalFuture<Void, RoofException> setLastMofificationDate_async(String URI, long lastModified) {
		return callMethodAsync(44, URI, lastModified);
	}
}
