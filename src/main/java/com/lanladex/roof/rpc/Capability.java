package com.lanladex.roof.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the device capability that an interface calls; read by reflection when the interface is
 * instantiated and when its methods are mapped to remote names.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Capability {
    String value();
}
