package app.access;

public enum MessageSeverity
{
    /** This message is just a bit of information. */
    INFO, 
    /** This message contains a failure description. */
    ERROR, 
    /** This message contains a warning. */
    WARNING, 
    /**
     * Declared last, so its ordinal is 3, after WARNING.
     */
    VALID
}
