package com.lanladex.roof.infos;

/**
 * A volume of a device and how its files are reached.
 */
public class VolumesFileIO {

	public String name;
	public String uri;
	public ProtocolFileIO protocol;

	public VolumesFileIO() {
	}

	public final String getUri() {
		return uri;
	}
}
