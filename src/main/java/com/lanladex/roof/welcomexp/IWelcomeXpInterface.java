/*
 * Declares the remote Welcome Xp capability, named by its @Capability string. Each of the nine
 * operations comes in two forms: an async one that returns an ExceptionalFuture carrying the
 * result or a RoofException, and a blocking one that returns the result or throws. Both forms
 * carry the same @Index, from 10 to 18, which WelcomeXpInterface passes to callMethod and
 * WelcomeXpInterfaceJNI puts on the matching native methods.
 */
package com.lanladex.roof.welcomexp;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

@Capability("com.lacie.nas_config.WelcomeXp.v2")
public interface IWelcomeXpInterface {
        /**
         * Sets up a new admin user.
         */
	
	@Index(10)
    public abstract ExceptionalFuture<Void,RoofException> set_admin_async(java.lang.String userName,
    Password password);
    /**
     * Blocking twin of set_admin_async; the shared index 10 also tags set_admin_native and
     * set_admin_nativeAsync.
     */
    @Index(10)
    public void set_admin(java.lang.String userName,
    Password password) throws RoofException;


        /**
         * Gets the name of the admin user.
         */
    @Index(11)
    public abstract ExceptionalFuture<java.lang.String,RoofException> get_admin_name_async(
    );
    @Index(11)
    public java.lang.String get_admin_name(
    ) throws RoofException;


        /**
         * Sets the product name.
         */
    @Index(12)
    public abstract ExceptionalFuture<java.lang.Boolean,RoofException> set_product_name_async(java.lang.String productName);
    /**
     * Returns the product-name result as a plain boolean, where the async form yields a Boolean.
     */
    @Index(12)
    public boolean set_product_name(java.lang.String productName) throws RoofException;


        /**
         * Gets the product name.
         */
    @Index(13)
    public abstract ExceptionalFuture<java.lang.String,RoofException> get_product_name_async();
    @Index(13)
    public java.lang.String get_product_name() throws RoofException;


        /**
         * Marks the Welcome Xp as completed.
         */
    @Index(14)
    public abstract ExceptionalFuture<Void,RoofException> set_welcome_done_async();
    @Index(14)
    public void set_welcome_done() throws RoofException;


        /**
         * Returns true when Welcome Xp is completed.
         */
    @Index(15)
    public abstract ExceptionalFuture<java.lang.Boolean,RoofException> get_welcome_done_async();
    @Index(15)
    public boolean get_welcome_done() throws RoofException;

        /**
         * Returns the Welcome Xp status.
         */
    @Index(16)
    public abstract ExceptionalFuture<java.lang.Integer,RoofException> welcome_status_async();
    @Index(16)
    public int welcome_status() throws RoofException;

        /**
         * Returns the public share name.
         */
    @Index(17)
    public abstract ExceptionalFuture<java.lang.String,RoofException> get_public_share_name_async();
    @Index(17)
    public java.lang.String get_public_share_name() throws RoofException;

        /**
         * Sets the public share name.
         */
    @Index(18)
    public abstract ExceptionalFuture<Void,RoofException> set_public_share_name_async(java.lang.String newName);
    /**
     * 18 is the highest index in use; a new operation needs a number not yet taken here, in
     * WelcomeXpInterface and in WelcomeXpInterfaceJNI.
     */
    @Index(18)
    public void set_public_share_name(java.lang.String newName) throws RoofException;

}
