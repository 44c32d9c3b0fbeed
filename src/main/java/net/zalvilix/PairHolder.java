package net.zalvilix;

import app.access.ElementKey;
import net.talletra.ResultFuture;
import protocol.InvalidFileNameException;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class PairHolder
extends ResultFuture
implements PairListener {
	@Override
	public final Object awaitWithTimeout(final int timeout)
		throws TimeoutException, InvalidFileNameException {
		return fetchPair(timeout);
	}
	
	/**
	 * Holds targetKey from onPair; only resultOrThrow returns it.
	 */
	private ElementKey first;
	
	private ElementKey fetchPair(final int timeout)
		throws TimeoutException, InvalidFileNameException {
		try {
			return (ElementKey) super.awaitWithTimeout(timeout);
		} catch (InvalidFileNameException e) {
			throw e;
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns recommenderKey, the value onPair passed to setValue. A connection error (a deadline
	 * among them) comes through the wait undeclared, and is declared here for the callers.
	 */
	public final ElementKey signal() throws InvalidFileNameException, ChainedIOException {
		try {
			return fetchPair(0);
		} catch (TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Waits like signal but returns targetKey; InvalidFileNameException passes through unwrapped.
	 */
	public final ElementKey resultOrThrow() throws InvalidFileNameException, ChainedIOException {
		try {
			fetchPair(0);
			return first;
		} catch (TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void onPair(
		final ElementKey recommenderKey, final ElementKey targetKey) {
		// Assigned before setValue so that it is already set when setValue releases a waiting
		// caller.
		this.first = targetKey;
		super.setValue(recommenderKey);
	}
}
