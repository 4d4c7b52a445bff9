package org.milevan.stack;

/**
 * An unchecked exception thrown when attempting to access an item
 * from an empty stack or if the requested item is below the bottom of the stack.
 */
@SuppressWarnings("serial")
public class UnderflowException extends RuntimeException {}
