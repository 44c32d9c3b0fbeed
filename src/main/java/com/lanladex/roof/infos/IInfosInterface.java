/*
 * Declares the remote calls of an information capability. Each is a blocking method paired with an
 * async method under the same @Index, which returns an ExceptionalFuture instead of throwing.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.nio.ByteBuffer;

/**
 * Proxy interface.
 *
 **/
@Capability("com.lacie.system.infos.v2")
public interface IInfosInterface {

	/*
	 * Get a product image depending on product name.
	 */
	@Index(10)
	public ByteBuffer product_image(ByteBuffer product_name) throws RoofException;

	/**
	 * Shares index 10 with product_image, so both forms reach the same remote call.
	 */
	@Index(10)
	public ExceptionalFuture<ByteBuffer, RoofException> product_image_async(ByteBuffer product_name);

	/*
	 * Returns general infos.
	 */
	@Index(11)
	public GeneralInfo get_infos() throws RoofException;

	@Index(11)
	public ExceptionalFuture<GeneralInfo, RoofException> get_infos_async();
}
