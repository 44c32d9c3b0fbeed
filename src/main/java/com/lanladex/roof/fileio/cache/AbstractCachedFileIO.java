/*
 * Wraps a FileIO so that every handle opened on a path shares one cache object for that path,
 * while calls that carry no file data go straight to the base. open and open_async register each
 * new handle through addHandle, and the subclass's createCache builds the cache the first time a
 * path is seen. close, destroy and closeAllFiles release caches through removeCache or
 * removeAllCaches. Subclasses supply read, write and truncate, and they find the cache with
 * getByHandle. Both maps are read and changed only while holding the monitor of the openHandles
 * object, and reset must have run before any of them is used, which the constructor ensures.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.capabilities.IDisposable;
import com.lanladex.roof.capabilities.IInvoker;
import com.lanladex.roof.capabilities.IRoofInterface;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileIO;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.WriteStatus;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;

import collections.IntKeyMap;

import flags.Flags;

import futures.SettableFuture;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningExecutorService;

import java.util.HashMap;
import java.util.List;

/**
 * An IRoofInterface implementation that wraps a FileIO object with additional caching for
 * read and write calls.
 *
 */
public abstract class AbstractCachedFileIO <T extends AbstractCache> implements IRoofInterface, IFileIO {

	/**
	 * The number of blocks read ahead.
	 */
	static final int blockSize = Flags.slowMode ? 10 : 4;
    
	/**
	 * The total number of cached entries
	 */
	static final int poolSize = Flags.slowMode ? 11 : 20;
	
	/**
	 * The executor service for asynchronous reads. 
	 */
	private ListeningExecutorService asyncExecutor;

	/**
	 * The cache entries by filename.
	 */
	private HashMap<String, T> openFiles;

	/**
	 * The cache entries by file file handle. 
	 */
	private IntKeyMap<T> openHandles;
	
	/**
	 * The wrapped implementation. Every call that no cache serves is forwarded to it unchanged,
	 * and each new cache is built over it.
	 */
	private FileIO base;

	/**
	 * Initializes our state. 
	 */
	public AbstractCachedFileIO(FileIO base) {
		super();
		this.base = base;
		// reset runs from this constructor, so an override in a subclass executes before that
		// subclass's own field initializers and must not depend on them.
		reset();
	}

	/**
	 * Resets our internal state to its default values.
	 */
	protected void reset() {
		// Assigning new maps also replaces the object the synchronized blocks lock on. A thread
		// still holding the old monitor would not exclude threads that lock the new one.
		openHandles = new IntKeyMap<T>();
		openFiles = new HashMap<String, T>();
	}
	
	/**
	 * Removes a handle from the cache; the file's cache is dropped when its last handle is gone.
	 */
	final void removeCache(int handle) {
		// Only the handle's membership in its cache is removed here. For example, after two opens
		// of one path, the first close leaves one handle, and the second close clears the blocks
		// and forgets the path, so a later open builds a fresh cache.
		synchronized (openHandles) {
			T cache = openHandles.find(handle);
			// A handle with no cache registered is ignored without error.
			if (cache != null) {
				cache.removeHandle(handle);
				if (cache.numHandles() == 0) {
					cache.invalidateAll();
					 openFiles.remove(cache.getItemId());
				}
			}
		}
	}

	/**
	 * Adds a file handle to the cache. 
	 */
	final void addHandle(String fileId, int handle) {
		synchronized (openHandles) {
			// Caches are keyed by the path string exactly as passed to open. Two opens with the
			// same string share blocks, while different strings get separate HashMap entries even
			// if they name one file.
			T cache = openFiles.get(fileId);
			if (cache == null) {
				cache = createCache(base, fileId);
				openFiles.put(fileId, cache);
			}
			cache.addHandle(handle);
			// Both maps are updated under one lock, so getByHandle never sees a half-registered
			// handle.
			openHandles.put(handle, cache);
		}
	}

	/**
	 * Gets the cache for the given handle.
	 * @throws InvalidHandleException if no cache is registered for the handle
	 */
	protected T getByHandle(int handle) throws InvalidHandleException {
		synchronized (openHandles) {
			T cache = openHandles.get(handle);
			// A handle not opened through this wrapper fails here instead of falling through to
			// base.
			if (cache == null)
				throw new InvalidHandleException();
			return cache;
		}
	}

	@Override
	public void setAsyncExecutor(ListeningExecutorService executor) {
		this.asyncExecutor = executor;
	}

	/**
	 * Path resolution, like the other path- and enumeration-based calls below, goes directly to
	 * base and neither reads nor changes any cache.
	 */
	@Override
	public String resolvePath(String uri, List<String> nodeSummaries) throws RoofException {
		return base.resolvePath(uri, nodeSummaries);
	}

	@Override
	public ExceptionalFuture<String, RoofException> resolvePath_async(String uri, List<String> nodeSummaries) {
		return base.resolvePath_async(uri, nodeSummaries);
	}
	
	@Override
	public String getURI(String path) throws RoofException {
		return base.getURI(path);
	}

	@Override
	public ExceptionalFuture<String, RoofException> getURI_async(String path) {
		return base.getURI_async(path);
	}	
	
	@Override
	public boolean exists(String path) throws RoofException {
		return base.exists(path);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> exists_async(String path) {
		return base.exists_async(path);
	}	

	@Override
	public void closeEnumeration(int enumerationHandle) throws RoofException {
		base.closeEnumeration(enumerationHandle);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> closeEnumeration_async(
			int enumerationHandle) {
		return base.closeEnumeration_async(enumerationHandle);
	}
	
	@Override
	public String move(String path, String toParentPath, String newLocation) throws RoofException {
		return base.move(path, toParentPath, newLocation);
	}

	@Override
	public ExceptionalFuture<String, RoofException> move_async(String path, String toParentPath, String newLocation) {
		return base.move_async(path, toParentPath, newLocation);
	}

	@Override
	public void deleteAll(String path) throws RoofException {
		base.deleteAll(path);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> deleteAll_async(String path) {
		return base.deleteAll_async(path);
	}

	@Override
	public void flush(int handle) throws RoofException {
		// Flushing leaves the cached blocks as they are.
		base.flush(handle);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> flush_async(int handle) {
		return base.flush_async(handle);
	}

	@Override
	public void close(int handle) throws RoofException {
		// we remove the file from our cache
		removeCache(handle);
		// The cache is released before the base call, so it is released even if base.close throws.
		base.close(handle);		
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> close_async(int handle) {
		// removeCache runs synchronously on the calling thread, before the returned future
		// completes and regardless of whether the base close later fails.
		removeCache(handle);
		return base.close_async(handle);
	}

	@Override
	public int open(String path, ModeOpen modeOpen) throws RoofException {
		// If base.open throws, nothing is registered. The handle is added only after base has
		// returned it.
		int handle = base.open(path, modeOpen);
		addHandle(path, handle);
		return handle;
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> open_async(final String path, final ModeOpen modeOpen) {
		// res completes only after OpenCallback has registered the handle, so a caller that chains
		// a read on the returned future finds the handle's cache.
		final SettableFuture res = SettableFuture.create();

		ExceptionalFuture<Integer, RoofException> response = base.open_async(path, modeOpen);
		Futures.addCallback(response, new OpenCallback(this, path, res));

		// The caller gets res, not base's future, so both success and failure arrive only through
		// OpenCallback.
		return Futures.catching(res, RoofException.MAPPER);
	}
	
	@Override
	public void deleteItem(String path) throws RoofException {
		base.deleteItem(path);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> deleteItem_async(String path) {
		return base.deleteItem_async(path);
	}
	
	@Override
	public List<FileAttributes> getNextChildrenWithAttributes(int enumerationHandle, int numPaths) throws RoofException {
		return base.getNextChildrenWithAttributes(enumerationHandle, numPaths);
	}

	@Override
	public ExceptionalFuture<List<FileAttributes>, RoofException> getNextChildrenWithAttributes_async(int enumerationHandle, int numPaths) {
		return base.getNextChildrenWithAttributes_async(enumerationHandle, numPaths);
	}

	@Override
	public String getName(String path) throws RoofException {
		return base.getName(path);
	}

	@Override
	public ExceptionalFuture<String, RoofException> getName_async(String path) {
		return base.getName_async(path);
	}
	
	@Override
	public WriteStatus getStatus(int handle) throws RoofException {
		return base.getStatus(handle);
	}

	@Override
	public ExceptionalFuture<WriteStatus, RoofException> getStatus_async(int handle) {
		return base.getStatus_async(handle);
	}
	
	@Override
	public String createFolder(String parent, String name) throws RoofException {
		return base.createFolder(parent, name);
	}

	@Override
	public ExceptionalFuture<String, RoofException> createFolder_async(String parent, String name) {
		return base.createFolder_async(parent, name);
	}	
	
	@Override
	public List<String> getPath(String path) throws RoofException {
		return base.getPath(path);
	}

	@Override
	public ExceptionalFuture<List<String>, RoofException> getPath_async(String path) {
		return base.getPath_async(path);
	}
	
	@Override
	public long getContentSize(int handle) throws RoofException {
		// The size comes from base, not from any cached blocks.
		return base.getContentSize(handle);
	}

	@Override
	public ExceptionalFuture<Long, RoofException> getContentSize_async(int handle) {
		return base.getContentSize_async(handle);
	}
	
	@Override
	public boolean destroy(int handle, int timeoutSeconds) throws RoofException {
		// The cache is released only when base reports the handle destroyed. A false result or an
		// exception keeps it registered.
		boolean destroyed = base.destroy(handle, timeoutSeconds);
		if (destroyed)
			removeCache(handle);
		return destroyed;
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> destroy_async(int handle, int timeoutSeconds) {
		// The caller receives base's own future. DestroyCallback releases the cache when that
		// future resolves to true.
		final ExceptionalFuture<Boolean, RoofException> resp = base.destroy_async(handle, timeoutSeconds);
		Futures.addCallback(resp, new DestroyCallback(this, handle));
		return resp;
	}
	
	@Override
	public int enumerateChildren(String path) throws RoofException {
		return base.enumerateChildren(path);
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> enumerateChildren_async(String path) {
		return base.enumerateChildren_async(path);
	}
	
	@Override
	public String createFile(String parent, String name) throws RoofException {
		return base.createFile(parent, name);
	}

	@Override
	public ExceptionalFuture<String, RoofException> createFile_async(String parent, String name) {
		return base.createFile_async(parent, name);
	}	
	
	@Override
	public List<String> getNextChildren(int enumerationHandle, int numPaths) throws RoofException {
		return base.getNextChildren(enumerationHandle, numPaths);
	}

	@Override
	public ExceptionalFuture<List<String>, RoofException> getNextChildren_async(int enumerationHandle, int numPaths) {
		return base.getNextChildren_async(enumerationHandle, numPaths);
	}

	@Override
	public void waitForSynchronized(int handle, int timeoutSeconds) throws RoofException {
		base.waitForSynchronized(handle, timeoutSeconds);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> waitForSynchronized_async(int handle, int timeoutSeconds) {
		return base.waitForSynchronized_async(handle, timeoutSeconds);
	}
	
	@Override
	public String getParent(String path) throws RoofException {
		return base.getParent(path);
	}

	@Override
	public ExceptionalFuture<String, RoofException> getParent_async(String path) {
		return base.getParent_async(path);
	}
	
	@Override
	public String resolveURI(String uri) throws RoofException {
		return base.resolveURI(uri);
	}
	
	@Override
	public ExceptionalFuture<String, RoofException> resolveURI_async(String uri) {
		return base.resolveURI_async(uri);
	}	
	
	/**
	 * Creates a new cache entry for the base fileIO. 
	 */
	protected abstract T createCache(IFileIO base, String itemId);

	@Override
	public FileAttributes getAttributes(String path) throws RoofException {
		return base.getAttributes(path);
	}

	@Override
	public ExceptionalFuture<FileAttributes, RoofException> getAttributes_async(String path) {
		return base.getAttributes_async(path);
	}

	@Override
	public String findChild(String uri, String childName) throws RoofException {
		return base.findChild(uri, childName);
	}

	@Override
	public ExceptionalFuture<String, RoofException> findChild_async(String uri, String childName) {
		return base.findChild_async(uri, childName);
	}

	@Override
	public int getChildrenCount(String path) throws RoofException {
		return base.getChildrenCount(path);
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> getChildrenCount_async(String path) {
		return base.getChildrenCount_async(path);
	}
	
	@Override
	public String copyItem(String sourcePath, String targetPath, String targetName) throws RoofException {
		return base.copyItem(sourcePath, targetPath, targetName);
	}

	@Override
	public ExceptionalFuture<String, RoofException> copyItem_async(String sourcePath, String targetPath, String targetName) {
		return base.copyItem_async(sourcePath, targetPath, targetName);
	}

	@Override
	public void closeAllFiles() throws RoofException {
		// base closes first, so if it throws, every cache stays registered. The async form does
		// the opposite and drops the caches before calling base.
		base.closeAllFiles();
		removeAllCaches();
	}

	@Override
	public ExceptionalFuture<Void, RoofException> closeAllFiles_async() {
		// As in close_async, the caches are dropped at once.
		removeAllCaches();
		return base.closeAllFiles_async();
	}

	/**
	 * Drops every file's cache and handle mapping.
	 */
	final void removeAllCaches() {
		// The maps are cleared, not replaced as reset() does, because openHandles is the lock held
		// here.
		synchronized (openHandles) {
			// Each cache is invalidated as well as forgotten, so any code still holding a
			// reference to one finds no old blocks in it.
			for (T cache : openFiles.values())
				cache.invalidateAll();
			openHandles.clear();
			openFiles.clear();
		}
	}

	@Override
	public void copyFileWithHandle(int fileHandle, int toFileHandle) throws RoofException {
		base.copyFileWithHandle(fileHandle, toFileHandle);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> copyFileWithHandle_async(int fileHandle, int toFileHandle) {
		return base.copyFileWithHandle_async(fileHandle, toFileHandle);
	}

	@Override
	public void copyFile(String source, String destination) throws RoofException {
		base.copyFile(source, destination);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> copyFile_async(String source, String destination) {
		return base.copyFile_async(source, destination);
	}

	@Override
	public void copyFolder(String source, String destination) throws RoofException {
		base.copyFolder(source, destination);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> copyFolder_async(String source, String destination) {
		return base.copyFolder_async(source, destination);
	}

	/**
	 * Capability, connection and disposal setup are delegated to base without involving the
	 * caches.
	 */
	@Override
	public void setCapabilities(ICapabilities capabilities) {
		base.setCapabilities(capabilities);		
	}

	@Override
	public void instantiate(ExceptionalFuture<IRpcConnection, RoofException> conn) {
		base.instantiate(conn);
	}

	@Override
	public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture() {
		return base.getDisposableFuture();
	}

	@Override
	public void clearDisposableFuture() {
		base.clearDisposableFuture();
	}

	@Override
	public void setLastMofificationDate(String path, long time) throws RoofException {
		base.setLastMofificationDate(path, time);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> setLastMofificationDate_async(String path, long time) {
		return base.setLastMofificationDate_async(path, time);
	}

	@Override
	public void setInvoker(IInvoker invoker) {
		base.setInvoker(invoker);
	}

	@Override
	public boolean isAsync() {
		return base.isAsync();
	}

}
