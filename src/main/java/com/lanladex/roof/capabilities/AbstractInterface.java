package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.ExceptionFactory;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import futures.ListeningExecutorService;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Abstract base class for Java interface classes.
 * <p>
 * It implements the {@link IRoofInterface} interface and provides helper
 * methods to implement basic Java interface classes.
 */
public abstract class AbstractInterface implements IRoofInterface {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
			.getLogger(AbstractInterface.class);
	private IInvoker invoker;

	/**
	 * Method to get the interface for the current class.
	 * <p>
	 * The current instance class named MyInterface would return the
	 * IMyInterface class object.
	 * 
	 * @return an interface class for the current instance, or null if none
	 *         is found
	 */
	public Class<?> getInterfaceClass() {
		Class<?> interfaceClass = null;
		try {
			String className = getClass().getName();
			// Get separating index
			int classNameIdx = className.lastIndexOf('.') + 1;
			interfaceClass = Class.forName(className
					.substring(0, classNameIdx)
					+ "I"
					+ className.substring(classNameIdx));
		} catch (ClassNotFoundException e) {
			// No interface class with the expected name; null is returned.
		}
		return interfaceClass;
	}

	/**
	 * Set the capabilities class.
	 * <p>
	 * Passes the capabilities instance to the invoker instance.
	 * 
	 * @param capabilities
	 *            The capabilities instance
	 */
	@Override
	public void setCapabilities(final ICapabilities capabilities) {
		// setInvoker must have run first, or this throws NullPointerException.
		invoker.setCapabilities(capabilities);
	}

	/**
	 * Sets the invoker.
	 * <p>
	 * Passes the interface instance to the invoker.
	 * 
	 * @param invoker
	 *            The interface invoker
	 */
	@Override
	public void setInvoker(final IInvoker invoker) {
		// Stored before registering, so getInvoker already returns it while setInterface runs.
		this.invoker = invoker;
		invoker.setInterface(this);
	}

	protected IInvoker getInvoker() {
		return invoker;
	}

	/**
	 * Instantiates the interface through the invoker.
	 * <p>
	 * This is an asynchronous method call; the result is delivered through
	 * the given future.
	 * 
	 * @param future
	 *            A future object used for asynchronous handling
	 */
	@Override
	public void instantiate(
			final ExceptionalFuture<IRpcConnection, RoofException> future) {
		invoker.instantiate(future);
	}

	/**
	 * Initializes a new instance of an interface class.
	 * 
	 * @param interfaceObject
	 *            The JNI class instance
	 * @throws RoofException
	 *             an exception which is thrown if an error occurs during the
	 *             initialization
	 */
	public void initializeInstance(final Object interfaceObject) throws RoofException {
		// No implementation in base class
	}

	public ArrayList<Method> findNativeMethods(final Class<?> jniClass) {
		ArrayList<Method> methods = new ArrayList<Method>();
		// Only methods declared on jniClass itself are scanned, not inherited ones.
		Method[] declaredMethods = jniClass.getDeclaredMethods();
		for (Method method : declaredMethods) {
			if (method.getName().endsWith(JNIInvoker.NATIVE_SUFFIX)) {
				methods.add(method);
			}
		}
		// getDeclaredMethods returns no fixed order, so this sort makes the order repeatable.
		Collections.sort(methods, new IndexComparator(this));

		return methods;
	}

	protected abstract ArrayList<Method> getMethods();

	protected abstract Class<? extends AbstractInterfaceJNI> getJNIClass();

	/**
	 * Calls a synchronous Java interface method and returns a result.
	 * 
	 * @param <T>
	 *            the return type of the method invocation
	 * @param methodIdx
	 *            the internal method index
	 * @param args
	 *            the arguments used for the invocation
	 * @return the result of the method invocation
	 * @throws RoofException
	 *             an exception which is thrown if an error occurs during the
	 *             method call
	 */
	@SuppressWarnings("unchecked")
	protected <T> T callMethod(final int methodIdx, final Object ... args) throws RoofException {
		// Unchecked: a wrong T fails with ClassCastException where the caller uses the result.
		return (T) invoker.callMethod(methodIdx, args);
	}

	/**
	 * Calls an asynchronous Java interface method.
	 * 
	 * @param <T>
	 *            the return type of the method invocation
	 * @param methodIdx
	 *            the internal method index
	 * @param args
	 *            the arguments used for the invocation
	 * @return a future for the result of the method invocation
	 */
	@SuppressWarnings("unchecked")
	protected <T> ExceptionalFuture<T, RoofException> callMethodAsync(final int methodIdx, final Object... args) {
		// Unchecked like callMethod: the result type is not checked here.
		return (ExceptionalFuture<T, RoofException>) invoker.callMethodAsync(
				methodIdx, args);
	}

	@Override
	public void setAsyncExecutor(final ListeningExecutorService executorService) {
		invoker.setAsyncExecutor(executorService);
	}
	
	@Override
	public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture() {
		return invoker.getDisposableFuture();
	}
	
	@Override
	public void clearDisposableFuture() {
		invoker.clearDisposableFuture();
	}

	/**
	 * Callback method for asynchronous method calls.
	 * <p>
	 * Completes the given future with the result, or with an exception created
	 * from a non-zero error code.
	 * 
	 * @param error
	 *            invocation error code, 0 on success
	 * @param objectId
	 *            the future awaiting the result
	 * @param result
	 *            result of the remote method call
	 */
	public static <V> void asyncCallback(final int error, final Object objectId, final V result) {
		// objectId must be the RoofFuture that was passed along with the call, or this cast throws
		// ClassCastException.
		@SuppressWarnings("unchecked")
		RoofFuture<V> future = (RoofFuture<V>) objectId;
		if (error == 0) {
			if (result instanceof ByteBuffer) {
				// A preallocated buffer needs room for result.remaining() bytes, or put throws
				// BufferOverflowException.
				ByteBuffer returnBuffer = future.getPreAllocatedReturnBuffer();
				if (returnBuffer == null) {
					returnBuffer = ByteBuffer.allocate(((ByteBuffer)result).remaining());
				}
				// Copies the bytes out and moves the source position to its limit.
				returnBuffer.put((ByteBuffer)result);
				((Buffer) returnBuffer).flip();
				future.set((V) returnBuffer);
			}
			else
			{
				future.set(result);
			}
		} else {
			// Any non-zero code fails the future and sets no value.
			future.setException(ExceptionFactory.createFromCode(error));
		}
	}

	@Override
	public boolean isAsync() {
		return invoker.isAsync();
	}
}
