package com.lanladex.roof.nas_config;

/**
 * A share with the access level a user has to it, how the access is given, and the share's space use in bytes.
 */
public class ShareAccessThrough {

	public Share share;
	public Access access;
	public Through through;
	public long totalSize;
	public long usedSize;

	public ShareAccessThrough() {
	}

	public final Share getShare() {
		return share;
	}

	public final Access getAccess() {
		return access;
	}

	public final Through getThrough() {
		return through;
	}
}
