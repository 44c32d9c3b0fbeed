/*
 * Concrete BaseRuntimeException built only without a message, with flag set false.
 */
package protocol;

public final class DefaultBaseException extends BaseRuntimeException{

	public DefaultBaseException() {
		super();
		this.flag = false;
	}

}
