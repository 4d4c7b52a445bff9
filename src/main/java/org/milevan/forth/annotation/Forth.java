package org.milevan.forth.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies code to be interpreted by the Forth system. The string is either
 * compiled, executed or ignored depending on the state of the system at the
 * point the class is loaded.
 * 
 */
@Retention(RetentionPolicy.CLASS)
public @interface Forth {
    /**
     * Forth source interpreted when the class is loaded. It is read from the class file, not by
     * reflection.
     */
    String value();
}
