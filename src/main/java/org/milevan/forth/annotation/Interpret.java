package org.milevan.forth.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies Forth source code to be interpreted by the Forth system. The string
 * is either compiled, executed or ignored depending on the state of the system
 * at the point the class is loaded.
 * 
 */
@Retention(RetentionPolicy.CLASS)
public @interface Interpret {
    /**
     * Each nested Forth string is interpreted in array order when the class loads.
     */
    Forth[] value();
}
