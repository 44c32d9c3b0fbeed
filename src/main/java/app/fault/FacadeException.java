/*
 * A final, general-purpose facade exception whose three constructors delegate unchanged to
 * FacadeBaseException.
 */
package app.fault;

public final class FacadeException extends FacadeBaseException {

    public FacadeException(String s) {
        super(s);
    }

    public FacadeException(Throwable cause) {
        super(cause);
    }

    public FacadeException() {
        super();
    }

}
