package org.milevan.forth;

/**
 * A Forth THROW: an exception that carries a Forth throw code.
 * <p>
 * It is unchecked, since words raise it from methods that do not declare it.
 * </p>
 */
@SuppressWarnings("serial")
public class ForthException extends RuntimeException {

    /** The Forth throw code, e.g. -13 for an undefined word */
    private final int code;

    /**
     * Creates an exception for a throw code that has no message.
     * 
     * @param code The throw code.
     */
    public ForthException(int code) {
        this(code, null);
    }

    /**
     * Creates an exception for a throw code with a message.
     * 
     * @param code    The throw code.
     * @param message The message shown after the code, or null for none.
     */
    public ForthException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Fetches the throw code.
     * 
     * @return The throw code.
     */
    public int getThrowCode() {
        return code;
    }
}
