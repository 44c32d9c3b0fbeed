/*
 * Routes numbered interface calls to reflected methods on a native instance that is created
 * asynchronously once a connection exists. setInterface, setCapabilities and instantiate must run
 * before any call method, because calls index the method table, lock on the capabilities and wait
 * on the instance future. Synchronous calls hold the capabilities lock and retry connection
 * errors. The async flag switches calls to native methods that take a timeout and a result future
 * ahead of their arguments.
 */
package com.lanladex.roof.capabilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanladex.roof.exception.NetworkErrorException;
import com.lanladex.roof.exception.NotInitializedException;
import com.lanladex.roof.exception.RoofException;

import futures.SettableFuture;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningExecutorService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JNIInvoker implements IInvoker {
    static final String NATIVE_SUFFIX = "_native";
    static final Logger log = LoggerFactory.getLogger(AbstractInterface.class);
    /**
     * Milliseconds: the wait for the native instance and the timeout passed first to async native
     * methods.
     */
    static final Integer TIMEOUT = 60000;
	/**
	 * Initialized false, which selects the synchronous branch in callMethod, callMethodAsync and
	 * callMethodDirect.
	 */
	private static boolean USE_ASYNC_JNI_CALLS = false;

    private ListeningExecutorService asyncExecutor;
    ICapabilities capabilities;
    AbstractInterface iface;
    private Method[] methods;
    /**
     * Replaced on every instantiate and by clearDisposableFuture, so readers get whichever future
     * is current when they look.
     */
    private ExceptionalFuture<? extends AbstractInterfaceJNI, RoofException> nativeInstanceFuture;

    @Override
    public void instantiate(ExceptionalFuture<IRpcConnection, RoofException> connectionFuture) {
        final SettableFuture future = SettableFuture.create();
        // The wrapped view is published before the connection arrives, so calls made in the
        // meantime wait on it instead of finding null.
        nativeInstanceFuture = Futures.catching(future, RoofException.MAPPER);
        Futures.addCallback(connectionFuture, new InstantiateCallback(this, future));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T callMethod(int methodIndex, Object... args) throws RoofException {
        // Call indexes start at 10: index 10 selects methods[0] and index 12 selects methods[2];
        // lower or too high indexes throw ArrayIndexOutOfBoundsException.
        final Method method = this.methods[methodIndex - 10];
        try {
            if (USE_ASYNC_JNI_CALLS) {
            	final RoofFuture<T> future = internalCallAsyncMethod(method, args);
				try {
					return future.get();
            	} catch (final InterruptedException exc) {
                    throw new RoofException(exc);
                } catch (final ExecutionException exc) {
                    final Throwable cause = exc.getCause();
                    if (cause instanceof RoofException) {
                        // Refills the stack trace so it shows this calling thread rather than the
                        // thread that set the exception.
                        cause.fillInStackTrace();
                        throw (RoofException) cause;
                    } else {
                        throw new RoofException(cause);
                    }
                }
            } else {
            	return internalCallMethod(method, args);
            }
        } catch (final TimeoutException exc) {
            // Reached when internalCallMethod waited the full TIMEOUT without getting a native
            // instance.
            throw new com.lanladex.roof.exception.TimeoutException();
        }
    }

    @SuppressWarnings("unchecked")
    final <T> T internalCallMethod(final Method method, final Object... args) throws RoofException, TimeoutException {
        int numCalls = 0;
        AbstractInterfaceJNI instance = null;
        while (true) {
            // Serializes calls from all invokers that share this capabilities object, including
            // the wait of up to 60000 ms for the instance.
            synchronized (this.capabilities) {
                try {
                    try {
                        // Read again on each pass of the loop, so a retry uses whatever instance
                        // future is current at that time.
                        instance = nativeInstanceFuture.checkedGet(TIMEOUT, TimeUnit.MILLISECONDS);
                        return (T) method.invoke(instance, args);
                    } catch (IllegalArgumentException e) {
                        log.error("could not invoke method " + method, e);
                        throw new RoofException(e);
                    } catch (IllegalAccessException e) {
                        log.error("could not invoke method " + method, e);
                        throw new RoofException(e);
                    }
                } catch (InvocationTargetException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof RoofException) {
                        if (cause instanceof com.lanladex.roof.exception.TimeoutException
                            || cause instanceof NetworkErrorException
                            || cause instanceof NotInitializedException) {
                            log.error("could not invoke method " + method, cause);
                            capabilities.connectionError((RoofException) cause, instance.getRpcClient());
                            // At most three attempts: the first two connection errors continue the
                            // loop, and the third, with numCalls at 3, falls through to the throw.
                            if (++numCalls < 3) {
                                continue;
                            }
                        }
                        // not a connection error, or out of retries -> throw it
                        throw (RoofException) cause;
                    } else {
                        // Exceptions from the native method that are not roof exceptions are
                        // wrapped.
                        throw new RoofException(cause);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> RoofFuture<T> internalCallAsyncMethod(final Method method, final Object... args) {
        final RoofFuture<T> future = new RoofFuture<T>();
		final int lastParamIndex = args.length - 1;
		// With args (7, buf) the buffer is the last element and is kept on the future; with no
		// args lastParamIndex is -1 and nothing is kept.
		if (lastParamIndex >= 0 && args[lastParamIndex] instanceof ByteBuffer) {
			future.setPreAllocatedReturnBuffer((ByteBuffer) args[lastParamIndex]);
        }
        Futures.addCallback(nativeInstanceFuture, new InvokeCallback(this, args, future, method));
        return future;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> ExceptionalFuture<T, RoofException> callMethodAsync(int methodIndex, Object... args) {
        final Method method = this.methods[methodIndex - 10];
        ExceptionalFuture<T, RoofException> result;
        if (USE_ASYNC_JNI_CALLS) {
        	result = Futures.catching(internalCallAsyncMethod(method, args), RoofException.MAPPER);
		} else {
			final SettableFuture future = SettableFuture.create();
			// The callback runs on asyncExecutor and performs the blocking internalCallMethod
			// there, so the lock and the retries happen off the caller's thread.
			Futures.addCallback(nativeInstanceFuture, new AsyncInvokeCallback(this, future, method, args), asyncExecutor);
			result = Futures.catching(future, RoofException.MAPPER);
		}
		return result;
    }

    @Override
    public void setAsyncExecutor(ListeningExecutorService asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture() {
        // Lets disposal code wait for the native instance and then release it.
        return nativeInstanceFuture;
    }

    @Override
    public void clearDisposableFuture() {
        // create a new failed future -> we can't reassign nativeInstanceFuture to null since this will result in a
        // NPE in callMethod()
        nativeInstanceFuture = Futures.immediateFailedCheckedFuture(new RoofException());
    }

    @Override
    public void setCapabilities(ICapabilities capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void setInterface(AbstractInterface iface) {
        this.iface = iface;
        // Fixes the interface's method order at this point; callMethod and the other call methods
        // index into this array.
        methods = iface.getMethods().toArray(new Method[0]);
    }
    
 	@Override
 	public void callMethodDirect(final Object nativeInstance, final int methodIndex, final Object... args)
 			throws RoofException {
 		try {
 			// Uses the given instance directly, without the capabilities lock, the instance future
 			// or retries.
 			final Method method = this.methods[methodIndex - 10];
 			final AbstractInterfaceJNI instance = (AbstractInterfaceJNI) nativeInstance;
 			if (USE_ASYNC_JNI_CALLS) {
 				// async native calls take the timeout and a result future before the arguments
 				final RoofFuture<Object> roofFuture = new RoofFuture<Object>();
 				final Object[] params = new Object[args.length + 2];
 				params[0] = TIMEOUT;
 				params[1] = roofFuture;
 				System.arraycopy(args, 0, params, 2, args.length);
 				// Neither branch returns anything to the caller.
 				method.invoke(instance, params);
 			} else {
 				method.invoke(instance, args);
 			}
 		} catch (final Exception e) {
 			// Every failure, including a bad index or a failed cast above, is converted by the
 			// mapper and thrown.
 			throw RoofException.MAPPER.apply(e);
 		}
 	}

    @Override
	public boolean isAsync() {
    	return USE_ASYNC_JNI_CALLS;
	}
}
