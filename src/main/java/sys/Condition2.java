package sys;

/**
 * Used to specify a condition to wait for in {@link sys.Time}.
 *
 * @see sys.Time#waitUntil(Object, long, Condition2)
 */
public interface Condition2
{
    /**
     * This method is called while holding the lock on the waited-on object, so it has to be quick.
     *
     * @return true once the condition holds
     */
    boolean test();
}
