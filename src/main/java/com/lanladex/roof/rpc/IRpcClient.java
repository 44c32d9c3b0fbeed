package com.lanladex.roof.rpc;

import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.nio.ByteBuffer;

public abstract interface IRpcClient {

    @Index(0)
    /**
     * Queries the capabilities of the remote device
     * 
     * @return A future which will return the supported capabilities
     */
    public abstract ExceptionalFuture<String[], RoofException> capabilities();

    /**
     * Instantiates a remote class
     * 
     * @param className
     *            The classname of the remote class to instantiate
     * @return A future which will return the handle of the remote instance
     */
    @Index(1)
    public abstract ExceptionalFuture<Integer, RoofException> instantiate(
            String className);

    /**
     * Frees a previously instantiated object
     * 
     * @param classnameHandle
     *            The handle of the remote that is to be freed
     */
    @Index(2)
    public abstract ExceptionalFuture<Integer, RoofException> free(
            int classnameHandle);

    /**
     * Authenticates with the given signature and token.
     * 
     * @return A future which will return whether authentication succeeded
     */
    @Index(3)
    public abstract ExceptionalFuture<Boolean, RoofException> authenticate(
            String signature, ByteBuffer token);

    /**
     * Gets a token from the remote device
     * 
     * @return A future which will return the token
     */
    @Index(4)
    public abstract ExceptionalFuture<ByteBuffer, RoofException> getToken();

    /**
     * Verifies a signature
     * 
     * @return A future which will return whether verification succeeded
     */
    @Index(5)
    public abstract ExceptionalFuture<Boolean, RoofException> verifySignature(
            ByteBuffer signatureBlob, ByteBuffer storepassHash);

}
