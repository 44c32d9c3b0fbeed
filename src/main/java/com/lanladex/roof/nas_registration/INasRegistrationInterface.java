/*
 * Declares the NAS registration capability: a check of whether registration is done and a call to
 * register, each offered as a blocking method and an _async future that share one @Index.
 */
package com.lanladex.roof.nas_registration;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

@Capability("com.lacie.nas_config.nas_registration.v1")
public interface INasRegistrationInterface {
	@Index(10)
	boolean is_registration_done() throws RoofException;
	@Index(10)
	ExceptionalFuture<Boolean, RoofException> is_registration_done_async();

	@Index(11)
	void do_register() throws RoofException;
	@Index(11)
	ExceptionalFuture<Void, RoofException> do_register_async();

}
