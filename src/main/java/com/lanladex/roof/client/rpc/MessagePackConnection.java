/*
 * Client-side RPC connection. connect builds a RoofClient session for an address, plus an
 * RpcClientStub whose invoker calls the server's built-in methods; the other methods drive that
 * stub. Password and certificate authentication, capability listing and instantiation all go
 * through it, and the blocking ones wait with checkedGet. The RoofClient takes whatever event loop
 * setEventLoop has set at connect time, and loadMethods casts it to RoofEventLoop.
 */
package com.lanladex.roof.client.rpc;

import app.certificate.ByteBlob;
import app.codec2.Formats;
import app.crypto.PrivateKey;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.client.rpc.template.PasswordTemplate;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.IRpcClient;

import crypto.CipherException;
import crypto.DecryptionException;

import digest.Digest;

import futures.ListenableFuture;

import org.jboss.netty.channel.local.LocalAddress;

import signing.Signer;

import support.TextCharsets;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.msgpack.rpc.RoofClient;
import org.msgpack.rpc.Session;
import org.msgpack.rpc.address.Address;
import org.msgpack.rpc.address.IPAddress;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.loop.EventLoop;

public class MessagePackConnection implements IRpcConnection {

	private RoofClient client;
	private EventLoop eventLoop;
	private RpcClientStub rpcClient;

	@Override
	public void disposeNative() {
		this.client.close();
	}

	@Override
	public void connect(SocketAddress address, int timeout) {
		Address adr;

		// Any address that is not a LocalAddress is cast to InetSocketAddress, so other
		// SocketAddress types throw ClassCastException here.
		if (address instanceof LocalAddress) {
			adr = new LocalAddressWrapper((LocalAddress) address);
		} else {
			adr = new IPAddress((InetSocketAddress) address);
		}

		TcpClientConfig config = new TcpClientConfig();
		// timeout is in milliseconds; the request timeout is in seconds.
		config.setRequestTimeout(timeout / 1000);

		this.client = new RoofClient(adr, config, this.eventLoop);
		this.rpcClient = new RpcClientStub();
		// This invoker is never instantiated, so its instance index stays null and calls go out
		// without an instance prefix. Its method table is cached under RpcClientStub.class.
		MessagePackInvoker invoker = new MessagePackInvoker();

		invoker.setSession(client);
		invoker.loadMethods(RpcClientStub.class, IRpcClient.class);

		this.rpcClient.setInvoker(invoker);

	}

	@Override
	public boolean authenticate(String username, String password) {
		Digest passDigest;
		try {
			passDigest = new Digest();

			byte[] bytes = password.getBytes(TextCharsets.UTF8);

			passDigest.update(bytes, 0, bytes.length);
			byte[] hashed = new byte[20];

			passDigest.digest(hashed);

			byte[] obfuscated = PasswordTemplate.obfuscate(username, Formats.bytesToHex(hashed));

			return this.rpcClient.authenticate(username, ByteBuffer.wrap(obfuscated)).checkedGet();

		} catch (CipherException e) {
			throw new RoofException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RoofException(e);
		}
	}

	@Override
	public boolean certAuthenticate(ByteBlob cert,
			PrivateKey privateKey) {
		// Blocks for the server's token and signs its remaining bytes with the private key. It
		// then sends the certificate and the signature, and returns the server's verification
		// result.
		try {
			ByteBuffer rpcToken = rpcClient.getToken().checkedGet();

			Signer signer = new Signer(new Digest());
			signer.init(privateKey.getKeyData());

			byte[] rpcTokenBytes = new byte[rpcToken.remaining()];
			rpcToken.get(rpcTokenBytes);
			
			signer.update(rpcTokenBytes, rpcTokenBytes.length);

			byte[] rpcSignature = signer.sign();

			return this.rpcClient.verifySignature(ByteBuffer.wrap(cert.getData()), ByteBuffer.wrap(rpcSignature)).checkedGet();

		} catch (DecryptionException e) {
			throw new RoofException(e);
		}
	}

	@Override
	public List<String> getCapabilities() {

		// Blocks until the server returns its capability names.
		return Arrays.asList(this.rpcClient.capabilities().checkedGet());
	}

	final ListenableFuture<Integer> instantiate(String capabilityName) {
		return this.rpcClient.instantiate(capabilityName);
	}

	final Session getSession() {
		return this.client;
	}
	
	public void setEventLoop(EventLoop el){
		this.eventLoop = el;
	}

}
