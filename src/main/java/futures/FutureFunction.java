package futures;

/**
 * Marks a function from an input of type I to a result of type O.
 */
public interface FutureFunction<I, O> {
}
