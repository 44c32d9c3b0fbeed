/*
 * Declares the remote calls that report volumes, a count and a list of per-volume infos, each in a
 * blocking form and an async form that share an @Index.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/**
 * Proxy interface.
 *
 **/
@Capability("com.lacie.system.volumesfileio.v1")
public interface IVolumesFileIOInterface {

	/*
	 * Get number of volumes
	 */
	@Index(10)
	public int get_number_of_volumes() throws RoofException;

	/**
	 * The count arrives boxed as Integer because a future cannot hold a primitive int.
	 */
	@Index(10)
	public ExceptionalFuture<Integer, RoofException> get_number_of_volumes_async();

	/*
	 * Get informations about volumes 
	 */
	@Index(11)
	public List<VolumesFileIO> get_infos() throws RoofException;

	/*
	 * asynchronous version
	 */
	@Index(11)
	public ExceptionalFuture<List<VolumesFileIO>, RoofException> get_infos_async();
}
