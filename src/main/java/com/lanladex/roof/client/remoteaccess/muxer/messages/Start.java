/*
 * Start request tagged STRQ with three ints: a version under VERS, an application number under
 * APPN and that application's version under APPV. Fields are set only by the constructor and have
 * no getters.
 */
package com.lanladex.roof.client.remoteaccess.muxer.messages;

import com.lanladex.roof.client.serialization.TLVField;
import com.lanladex.roof.client.serialization.TLVMessage;

@TLVMessage("STRQ")
public class Start {

	@TLVField(tag = "VERS", index = 0)
	private int version;
	
	@TLVField(tag = "APPN", index = 1)
	private int application;
	
	@TLVField(tag = "APPV", index = 2)
	private int appVersion;

	public Start(int version, int application, int appVersion) {
		super();
		this.version = version;
		this.application = application;
		this.appVersion = appVersion;
	}
	
}
