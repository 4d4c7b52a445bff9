/*
 * Records a method's Forth stack diagram; with source retention it is dropped at compile time, so
 * it never reaches class files.
 */
package org.milevan.forth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the stack diagram.
 * 
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
@Documented
public @interface Stack {
    /**
     * The diagram text; it has no default, so every use must supply it.
     */
    String value();
}
