package com.lanladex.roof.client.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a TLV object. Its four-byte tag is the four characters of tag, else code;
 * fields go on the wire in index order.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TLVField {
	String tag() default "";

	int code() default 0;

	int index();
}
