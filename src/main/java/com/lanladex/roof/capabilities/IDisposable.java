package com.lanladex.roof.capabilities;

/**
 * Something that holds resources on the native or remote side and frees them on request.
 */
public interface IDisposable {

	void disposeNative();
}
