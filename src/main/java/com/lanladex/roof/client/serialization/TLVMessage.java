package com.lanladex.roof.client.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that goes on the wire as one TLV object. Its tag is the four characters of value,
 * else intTag, else byteTag; with writeLength a length follows the tag.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TLVMessage {
	String value() default "";

	int intTag() default -1;

	byte byteTag() default 0;

	boolean writeLength() default false;
}
