package com.lanladex.roof.fileio;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;
import flags.Flags;

import java.nio.ByteBuffer;
import java.util.List;

public class FileIOJNI extends AbstractInterfaceJNI {
	
	public FileIOJNI() {
		// In slow mode no library is loaded, so calling any native here throws
		// UnsatisfiedLinkError.
		if (!Flags.slowMode) {
			// System.loadLibrary maps each name to the platform file name, for example
			// libFileIOJNI.so on Linux or FileIOJNI.dll on Windows. It throws UnsatisfiedLinkError
			// if the file is not found on java.library.path.
			System.loadLibrary("CommonFileIOLib");
			System.loadLibrary("ClientFileIOLib");
			System.loadLibrary("FileIOJNI");
		}	
	}
	
	/**
	 * Receives a native address as a long. The Java side passes it through without interpreting
	 * it.
	 */
	@Override
	protected native void init(long addr);

	/**
	 * Being synchronized, concurrent calls to disposeNative on one instance run one at a time.
	 */
	@Override
	public synchronized native void disposeNative();
	
	/**
	 * Returns the URI of the file/folder located at the given path
	 *
	 * @return the URI of the file/folder
	 */
	@Index(10)
	public native String getURI_native(String path);
	
	@Index(10)
	public native int getURI_nativeAsync(int callId,Object listener,String path);


	/**
	 * Resolves a given URI
	 *
	 * @return resolved URI
	 */
	@Index(11)
	public native String resolveURI_native(String path);
	
	@Index(11)
	public native int resolveURI_nativeAsync(int callId,Object listener,String path);


	/** Returns the name of the element referenced by the passed URI
	 *
	 * @param URI
	 * @return name of the element
	 */
	@Index(12)
	public native String getName_native(String URI);
	
	@Index(12)
	public native int getName_nativeAsync(int callId,Object listener,String URI);


	/** Returns the attributes of the element referenced by the passed URI
	 *
	 * @param URI
	 * @return FileAttributes of the element
	 */
	@Index(13)
	public native FileAttributes getAttributes_native(String URI);
	
	@Index(13)
	public native int getAttributes_nativeAsync(int callId,Object listener,String URI);

	/**
	 * Returns the number of children of an element (folder)
	 *
	 * @param URI
	 * @return number of children of the given element (folder)
	 */
	@Index(14)
	public native int getChildrenCount_native(String URI);
	
	@Index(14)
	public native int getChildrenCount_nativeAsync(int callId,Object listener,String URI);


	/**
	 * Returns true if the element referenced by the passed URI does exist
	 * 
	 * @param URI
	 * @return true if file exists
	 */
	@Index(15)
	public native boolean exists_native(String URI);
	
	@Index(15)
	public native int exists_nativeAsync(int callId,Object listener,String URI);

	/**
	 * Starts an enumeration of the files in the given folder and returns an id representing the
	 * enumeration i.e. to fetch URIs of all children of a folder
	 *
	 * @param path the path to the folder
	 *
	 * @return Enumeration handle
	 *
	 */
	@Index(16)
	public native int enumerateChildren_native(String path);
	
	@Index(16)
	public native int enumerateChildren_nativeAsync(int callId,Object listener,String path);

	/**
	 * Returns the next elements of the enumeration as a List of URIs.
	 *
	 * @param enumID ID of the enumeration
	 * @param maxEntries Maximum number of entries to return
	 *
	 * @return List of URIs contained in the enumeration
	 */
	@Index(17)
	public native List<String> getNextChildren_native(int enumID, int maxEntries);
	
	/**
	 * maxEntries caps the batch size. Callers repeat the call with the same enumID until the
	 * enumeration is drained, then close it with closeEnumeration.
	 */
	@Index(17)
	public native int getNextChildren_nativeAsync(int callId,Object listener,int enumID, int maxEntries);


	/**
	 * Returns the next elements of the enumeration as a List of FileAttributes
	 * 
	 * @param enumID  ID of the enumeration
	 * @param maxEntries Maximum number of entries to return 
	 * 
	 * @return List of FileAttributes contained in the enumeration.
	 */
	@Index(18)
	public native List<FileAttributes> getNextChildrenWithAttributes_native(int enumID, int maxEntries);
	
	@Index(18)
	public native int getNextChildrenWithAttributes_nativeAsync(int callId,Object listener,int enumID, int maxEntries);

	/**
	 * Closes the enumeration and invalidates the enumID.
	 *
	 * @param enumID ID of the enumeration to close
	 */
	@Index(19)
	public native void closeEnumeration_native(int enumID);
	
	@Index(19)
	public native int closeEnumeration_nativeAsync(int callId,Object listener,int enumID);


	/**
	 * Returns the URI of the parent folder of the given URI
	 *
	 * @param URI
	 * @return URI of parent folder
	 */
	@Index(20)
	public native String getParent_native(String URI);
	
	@Index(20)
	public native int getParent_nativeAsync(int callId,Object listener,String URI);

	/**
	 * Returns the URI of the child element of the parent URI that has the given name
	 *
	 * @param URI
	 * @param name
	 * @return URI of child with name
	 *
	 * @see createFile
	 * @see createFolder
	 */
	@Index(21)
	public native String findChild_native(String URI, String name);
	
	@Index(21)
	public native int findChild_nativeAsync(int callId,Object listener,String URI, String name);


	/**
	 * Retrieves the path of the given URI
	 *
	 * @param URI
	 * @return List of Strings containing the path to the URI
	 */
	@Index(22)
	public native List<String> getPath_native(String URI);
	
	@Index(22)
	public native int getPath_nativeAsync(int callId,Object listener,String URI);

	/**
	 * Returns the URI of the file/folder located at the path specified
	 * relative to the given URI
	 *
	 * @param URI Starting URI
	 * @param path Relative path to start URI
	 *
	 * @return URI of the file/folder
	 */
	@Index(23)
	public native String resolvePath_native(String URI, List<String> path);
	
	@Index(23)
	public native int resolvePath_nativeAsync(int callId,Object listener,String URI, List<String> path);


	/**
	 * Creates a folder in the specified parent and returns the URI of the created folder
	 *
	 * @param parentURI The path where the folder should be created
	 * @param folderName The folder name that should be used
	 *
	 * @return URI of created folder
	 */
	@Index(24)
	public native String createFolder_native(String parentURI, String folderName);
	
	@Index(24)
	public native int createFolder_nativeAsync(int callId,Object listener,String parentURI, String folderName);

	/**
	 * Creates a file in the specified parent and returns the URI of the created file
	 *
	 * @param parentURI The path where the file should be created
	 * @param fileName The name of the file
	 *
	 * @return URI of created file
	 */
	@Index(25)
	public native String createFile_native(String parentURI, String fileName);
	
	@Index(25)
	public native int createFile_nativeAsync(int callId,Object listener,String parentURI, String fileName);

	/** Move an element to a new location
	 *
	 * @param sourceURI the URI of the element to move
	 * @param targetURI the new parent path
	 * @param newName the new name of the element
	 *
	 * @return path to the new element
	 */
	@Index(26)
	public native String move_native(String sourceURI, String targetURI, String newName);
	
	@Index(26)
	public native int move_nativeAsync(int callId,Object listener,String sourceURI, String targetURI, String newName);

	/** Delete an element at the given path
	 *
	 * @param URI The URI of the element to be deleted
	 */
	@Index(27)
	public native void deleteItem_native(String URI);
	
	@Index(27)
	public native int deleteItem_nativeAsync(int callId,Object listener,String URI);

	/**
	 * Deletes a folder and all its content recursively.
	 *
	 * @param folderURI URI of the folder
	 */
	@Index(28)
	public native void deleteAll_native(String folderURI);
	
	@Index(28)
	public native int deleteAll_nativeAsync(int callId,Object listener,String folderURI);

	/**
	 * Open a file with the given mode and return its ID
	 *
	 * @param URI The URI of the element to be opened
	 * @param mode open mode
	 *
	 * @return fileID
	 */
	@Index(29)
	public native int open_native(String URI, ModeOpen mode);
	
	@Index(29)
	public native int open_nativeAsync(int callId,Object listener,String URI, ModeOpen mode);

	/** Returns the size of the file identified by fileID
	 *
	 * @param fileID ID of the file
	 * @return size of the file
	 */
	@Index(30)
	public native long getContentSize_native(int fileID);
	
	@Index(30)
	public native int getContentSize_nativeAsync(int callId,Object listener,int fileID);

	/** Read a part of a file
	 *
	 * @param fileID ID of the (open) file
	 * @param offset offset to start read
	 * @param length number of bytes to read
	 * @param timeoutMillis waiting time in milliseconds
     * @param data buffer to store the read bytes into
	 *
	 */
	@Index(31)
	public native ByteBuffer read_native(int fileID, long offset, int length, int timeoutMillis, ByteBuffer data);
	
	@Index(31)
	public native int read_nativeAsync(int callId,Object listener, int fileID, long offset, int length, int timeoutMillis, ByteBuffer data);

	/** Write data into a file
	 *
	 * @param fileID ID of the file to be written
	 * @param offset offset in the file where to write
	 * @param buffer the buffer with the data to be written
	 */
	@Index(32)
	public native void write_native(int fileID, long offset, ByteBuffer buffer);
	
	@Index(32)
	public native int write_nativeAsync(int callId,Object listener,int fileID, long offset, ByteBuffer buffer);

	/** Truncate a file to a given size
	 *
	 * @param fileID ID of the file to truncate
	 * @param length the desired file size
	 */
	@Index(33)
	public native void truncate_native(int fileID, long length);
	
	@Index(33)
	public native int truncate_nativeAsync(int callId,Object listener,int fileID, long length);

	/** Write pending data
	 *
	 * @param fileID ID of file to flush
	 */
	@Index(34)
	public native void flush_native(int fileID);
	
	@Index(34)
	public native int flush_nativeAsync(int callId,Object listener,int fileID);

	/** Close a file.
	 *
	 * @param fileID ID of the file
	 */
	@Index(35)
	public native void close_native(int fileID);
	
	@Index(35)
	public native int close_nativeAsync(int callId,Object listener,int fileID);

	/** Returns the WriteStatus of the file
	 *
	 * @param fileID ID of the file
	 * @return write status
	 */
	@Index(36)
	public native WriteStatus getStatus_native(int fileID);
	
	@Index(36)
	public native int getStatus_nativeAsync(int callId,Object listener,int fileID);

	/** Waits till the file with the given ID is synchronized or the timeout occurs
	 *
	 * @param fileID ID of the file
	 * @param timeoutMillis synchronization timeout
	 */
	@Index(37)
	public native void waitForSynchronized_native(int fileID, int timeoutMillis);
	
	@Index(37)
	public native int waitForSynchronized_nativeAsync(int callId,Object listener,int fileID, int timeoutMillis);

	/** Release the handle for a file.
	 *
	 * @param fileID ID of the file
	 */
	@Index(38)
	public native boolean destroy_native(int fileID, int timeout);
	
	@Index(38)
	public native int destroy_nativeAsync(int callId,Object listener,int fileID, int timeout);
	
	/**
	 * Takes no fileID and applies to all files rather than to one handle.
	 */
	@Index(39)
	public native void closeAllFiles_native();
	
	@Index(39)
	public native int closeAllFiles_nativeAsync(int callId,Object listener);
	
	/**
	 * Copies the element into targetURI under newName and returns a String. The copyFolder and
	 * copyFile variants below return nothing.
	 */
	@Index(40)
	public native String copyItem_native(String sourceURI, String targetURI, String newName);
	
	@Index(40)
	public native int copyItem_nativeAsync(int callId, Object listener, String sourceURI, String targetURI, String newName);
	
	@Index(41)
	public native void copyFolder_native(String sourceURI, String targetURI);
	
	@Index(41)
	public native int copyFolder_nativeAsync(int callId, Object listener, String sourceURI, String targetURI);
	
	@Index(42)
	public native void copyFile_native(String sourceURI, String targetURI);
	
	@Index(42)
	public native int copyFile_nativeAsync(int callId, Object listener, String sourceURI, String targetURI);
	
	/**
	 * Both arguments are fileIDs returned by open, not URIs.
	 */
	@Index(43)
	public native void copyFileWithHandle_native(int sourceHandle, int targetHandle);
	
	@Index(43)
	public native int copyFileWithHandle_nativeAsync(int callId, Object listener, int sourceHandle, int targetHandle);
	
	/**
	 * The timestamp is passed through as a long without conversion on the Java side.
	 */
	@Index(44)
	public native void setLastMofificationDate_native(String URI, long timestamp);
	
	@Index(44)
	public native int setLastMofificationDate_nativeAsync(int callId, Object listener, String URI, long timestamp);
	
}
