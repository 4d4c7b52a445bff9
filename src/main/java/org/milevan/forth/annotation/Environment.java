package org.milevan.forth.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention keeps the annotation in the class file but not at run time. An empty value means
 * the method name is used.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@Documented
public @interface Environment {
    /**
     * Defines the environment query name. Not required if it is the same as the
     * method name.
     * 
     * @return The name of the query.
     */
    String value() default "";
}
