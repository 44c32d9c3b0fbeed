/*
 * Runtime-visible method tag holding a number; here equal numbers tie each operation's blocking,
 * async and native methods together.
 */
package com.lanladex.roof.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    int value();
}
