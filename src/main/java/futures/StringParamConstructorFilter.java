/*
 * Predicate used as a ClassCache filter: given a Constructor, it returns true when any of its
 * parameter types is String.
 */
package futures;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import support.Transformer;

final class StringParamConstructorFilter implements Transformer
{

	@Override
	public final Object apply(Object input) {
		return Arrays
			.asList(
				((Constructor<?>)input).getParameterTypes()
			)
				.contains(String.class);
	}
	
}
