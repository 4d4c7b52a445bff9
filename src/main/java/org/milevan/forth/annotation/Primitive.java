package org.milevan.forth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that a method is a primitive operation available to the Forth
 * world, optionally under a different word name.
 * 
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@Documented
public @interface Primitive {
    /**
     * An empty value keeps the Java method name as the Forth word name.
     */
    String value() default "";
}
