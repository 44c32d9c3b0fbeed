package com.lanladex.roof.infos;

/**
 * A volume of a device and how its files are reached.
 */
public class VolumesFileIO {

	public String name;
	public String uri;
	public ProtocolFileIO protocol;
	public long total_size;
	public long used_size;

	public VolumesFileIO() {
	}

	public final String getUri() {
		return uri;
	}

	public final long getTotal_size() {
		return total_size;
	}

	public final long getUsed_size() {
		return used_size;
	}
}
