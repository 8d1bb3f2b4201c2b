/*
 * Stand-in for the Capacitor runtime's annotation of the same name: marks the method that gets an
 * activity's result, by name, from Plugin.startActivityForResult.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {
}
