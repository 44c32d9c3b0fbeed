/*
 * Client side of the server's built-in RPC methods: each method forwards to
 * MessagePackInvoker.callMethodAsync with a fixed index. That index picks the slot loadMethods
 * filled from IRpcClient's @Index annotations, so the numbers here must match those annotations.
 * setInvoker must be called first, as MessagePackConnection.connect does.
 */
package com.lanladex.roof.client.rpc;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.IRpcClient;

import futures.ExceptionalFuture;

import java.nio.ByteBuffer;

class RpcClientStub implements IRpcClient {

	private MessagePackInvoker invoker;

	public final void setInvoker(MessagePackInvoker invoker) {
		this.invoker = invoker;
	}

	@Override
	public ExceptionalFuture<String[], RoofException> capabilities() {
		return this.invoker.callMethodAsync(0);
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> instantiate(String capability) {

		return this.invoker.callMethodAsync(1, capability);
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> free(int instanceId) {

		return this.invoker.callMethodAsync(2, instanceId);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> authenticate(String username, ByteBuffer obfuscatedPassword) {

		return this.invoker.callMethodAsync(3, username, obfuscatedPassword);
	}

	@Override
	public ExceptionalFuture<ByteBuffer, RoofException> getToken() {

		return this.invoker.callMethodAsync(4);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> verifySignature(ByteBuffer certificate, ByteBuffer sig) {

		return this.invoker.callMethodAsync(5, certificate, sig);
	}

}
