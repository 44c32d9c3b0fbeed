/*
 * Client-side implementation of IWelcomeXpInterface that forwards every call to inherited dispatch
 * helpers. Each blocking method calls callMethod with the operation's index and arguments and
 * casts the returned Object to the declared type; each async method calls callMethodAsync the same
 * way and returns its future. getMethods and getJNIClass point the base class at
 * WelcomeXpInterfaceJNI, whose native methods carry the same indices.
 */
package com.lanladex.roof.welcomexp;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.Password;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class WelcomeXpInterface extends AbstractInterface implements
        IWelcomeXpInterface {

    protected ArrayList<Method> getMethods() {
        // Returns the methods findNativeMethods collects from WelcomeXpInterfaceJNI, the same
        // class that getJNIClass names.
        return findNativeMethods(WelcomeXpInterfaceJNI.class);
    }

    protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
        return WelcomeXpInterfaceJNI.class;
    }

    public void set_admin(String userName, Password password) throws RoofException {
        // Index 10 must match the @Index on set_admin in the interface and on the set_admin
        // natives; the arguments go in native parameter order.
        callMethod(10, userName, password);
    }

    public ExceptionalFuture<Void, RoofException> set_admin_async(
            String userName, Password password) {
        return callMethodAsync(10, userName, password);
    }

    public String get_admin_name() throws RoofException {
        return (String) callMethod(11);
    }

    public ExceptionalFuture<java.lang.String, RoofException> get_admin_name_async() {
        return callMethodAsync(11);
    }

    public boolean set_product_name(String productName) throws RoofException {
        // The Object result is cast to Boolean and unboxed to boolean.
        return (Boolean) callMethod(12, productName);
    }

    public ExceptionalFuture<Boolean, RoofException> set_product_name_async(
            String productName) {
        return callMethodAsync(12, productName);
    }

    public String get_product_name() throws RoofException {
        return (String) callMethod(13);
    }

    public ExceptionalFuture<java.lang.String, RoofException> get_product_name_async() {
        return callMethodAsync(13);
    }

    public void set_welcome_done() throws RoofException {
        callMethod(14);
    }

    public ExceptionalFuture<Void, RoofException> set_welcome_done_async() {
        return callMethodAsync(14);
    }

    public boolean get_welcome_done() throws RoofException {
        return (Boolean) callMethod(15);
    }

    public ExceptionalFuture<Boolean, RoofException> get_welcome_done_async() {
        return callMethodAsync(15);
    }

    public int welcome_status() throws RoofException {
        // Cast to Integer and unboxed, matching the int that welcome_status_native returns.
        return (Integer) callMethod(16);
    }

    public ExceptionalFuture<Integer, RoofException> welcome_status_async() {
        return callMethodAsync(16);
    }

    public String get_public_share_name() throws RoofException {
        return (String) callMethod(17);
    }

    public ExceptionalFuture<String, RoofException> get_public_share_name_async() {
        return callMethodAsync(17);
    }

    public void set_public_share_name(String newName) throws RoofException {
        // Passes a single argument, matching set_public_share_name_native(String).
        callMethod(18,newName);
    }

    public ExceptionalFuture<Void, RoofException> set_public_share_name_async(
            String newName) {
        return callMethodAsync(18,newName);
    }

}
