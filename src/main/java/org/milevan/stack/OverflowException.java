package org.milevan.stack;

/**
 * An unchecked exception thrown when pushing an item into a stack when the stack
 * has reached it's maximum size.
 */
@SuppressWarnings("serial")
public class OverflowException extends RuntimeException {}
