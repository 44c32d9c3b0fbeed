/*
 * Starts an asynchronous native call once the native instance is available: it prepends the
 * timeout and the result future to the arguments, invokes the reflected method and records the
 * returned call id. Failures fail the future, and connection-type failures are also reported to
 * the capabilities, without any retry.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.NetworkErrorException;
import com.lanladex.roof.exception.NotInitializedException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.exception.TimeoutException;

import futures.Callback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class InvokeCallback implements Callback {
    private final Object[] args;
    private final RoofFuture future;
    final JNIInvoker invoker;
    private final Method method;

    InvokeCallback(final JNIInvoker invoker, final Object[] args, final RoofFuture future,
        final Method method) {
        this.invoker = invoker;
        this.args = args;
        this.future = future;
        this.method = method;
    }

    @Override
    public final void onSuccess(final Object o) {
        final AbstractInterfaceJNI instance = (AbstractInterfaceJNI) o;
        try {
            // Args (a, b) become [60000, future, a, b]; the native method receives the timeout and
            // the future ahead of the real arguments.
            final Object[] params = new Object[this.args.length + 2];
            params[0] = JNIInvoker.TIMEOUT;
            params[1] = this.future;
            System.arraycopy(this.args, 0, params, 2, this.args.length);
            // The returned int is stored as the call id; this callback never sets a value on the
            // future.
            final int callId = (Integer) this.method.invoke(instance, params);
            this.future.setCallId(callId);
        } catch (final IllegalArgumentException exc) {
            this.future.setException(exc);
        } catch (final IllegalAccessException exc) {
            this.future.setException(exc);
        } catch (final InvocationTargetException exc) {
            final Throwable cause = exc.getCause();
            if (cause instanceof TimeoutException || cause instanceof NetworkErrorException
                || cause instanceof NotInitializedException) {
                JNIInvoker.log.error("could not invoke method " + this.method, cause);
                // Reports the failure together with the connection of the instance that failed.
                invoker.capabilities.connectionError((RoofException) cause, instance.getRpcClient());
            }
            // Every InvocationTargetException fails the future with its cause, whether reported or
            // not.
            this.future.setException(cause);
        }
    }

    @Override
    public final void onFailure(final Throwable t) {
        this.future.setException(t);
    }
}
