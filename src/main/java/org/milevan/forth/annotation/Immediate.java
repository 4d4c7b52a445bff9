package org.milevan.forth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies if a method has Forth's IMMEDIATE attribute.
 * <p>
 * If specified, the word is processed by the interpreter as soon as it is
 * encountered. If not specified the word is compiled.
 * </p>
 * 
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@Documented
public @interface Immediate {
    boolean value() default true;
}
