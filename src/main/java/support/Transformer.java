/*
 * Single-method interface converting an input of type F to T.
 */
package support;

public interface Transformer<F, T> {
	T apply(F input);
}
