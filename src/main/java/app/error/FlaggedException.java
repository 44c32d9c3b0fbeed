/*
 * Application exception carrying an int of flags that the is-methods test through
 * ValueUtils.hasFlag; the flags come from the three-argument constructor, and an
 * InterruptedException cause adds the 0x20 bit in every constructor that takes a cause.
 */
package app.error;

import protocol.GeneralException;

import app.codec2.ValueUtils;

import java.util.concurrent.TimeoutException;

/**
 * An exception with some attached flags, checked through the ValueUtils class
 */
public class FlaggedException extends AppException {
    /**
     * Zero unless set by the flags constructor or by flagInterrupt; the constructors without a
     * cause leave it at zero.
     */
    private int flags;

    public FlaggedException() {
        super("The requested item is empty, maybe it has been deleted or you are not logged in");
    }

    public FlaggedException(Exception cause) {
        super(cause);

        flagInterrupt(cause);
        
        assert cause == null || !cause.getClass().getSimpleName().contains("Element") : "Element exceptions should go through flags constructor";
    }

    public FlaggedException(Exception cause, String method, int flags) {
        super(cause, method);

        this.flags = flags;

        flagInterrupt(cause);        
    }

    /**
     * 0x20 is 32, the value isRetryable passes to hasFlag, so an interrupted cause is read through
     * that check.
     */
    private void flagInterrupt(Exception cause) {
        if (cause instanceof InterruptedException) {
            flags |= 0x20;
        }
    }

    public FlaggedException(String method) {
        super(method);
    }

    public FlaggedException(Exception cause, String method) {
        super(cause, method);

        flagInterrupt(cause);

        assert cause == null || !cause.getClass().getSimpleName().contains("Element") : "Element exceptions should go through flags constructor";
    }

    @Override
    public String getMessage() {
        // The cause-only constructor with a null cause leaves the message null, so the simple
        // class name is returned instead.
        String msg = super.getMessage();
        if (msg == null) {
            msg = getClass().getSimpleName();
        }

        return msg;
    }

    public final boolean isFatal() {
        return ValueUtils.hasFlag(flags, 2);
    }
    
    public final boolean isCancelled() {
        return ValueUtils.hasFlag(flags, 4);
    }
    
    public final boolean isNoData() {
        return ValueUtils.hasFlag(flags, 16);
    }
    
    public final boolean isRetryable() {
        return ValueUtils.hasFlag(flags, 32)
               || ValueUtils.hasFlag(flags, 8)
               || getCause() instanceof GeneralException
               || getCause() instanceof TimeoutException;
    }
}
