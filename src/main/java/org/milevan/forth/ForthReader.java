/*
 * Base for the interpreter's input sources: each keeps one line or string in a buffer, with
 * position as the next index to read, bufferSize as its length and lineNumber as lines counted.
 * Subclasses supply reading, refilling, and saving or restoring their state on the VM data stack.
 */
package org.milevan.forth;

import java.io.IOException;

public abstract class ForthReader {
    protected String    description;
    protected int       position;
    protected int       bufferSize;
    protected int	lineNumber;
    
    public ForthReader(String description) {
        this.description 	= description;
        this.position 		= 0;
        this.lineNumber 	= 0;
    }
    
    public void backup() {
        // Steps back one character, never below the start.
        if (--this.position < 0) {
            this.position = 0;
        }
    }

    abstract public int read() throws IOException;

    public boolean isEmpty() {
        return this.position >= this.bufferSize;
    }

    public boolean ready() throws IOException {
        return this.position < this.bufferSize;
    }

    abstract public void close() throws IOException;

    // friend Function
    protected int getPosition() {
        return this.position;
    }
    protected void setPosition(int value) {
        this.position = value;
    }

    abstract protected int charAt(int offset);
    
    abstract public void saveInput(VM vm);
    abstract public ForthReader restoreInput(VM vm);
    
    abstract public boolean refill() throws IOException;
    
    public int getLineNumber() {
        return this.lineNumber;
    }
    public void setLineNumber(int value) {
        this.lineNumber = value;
    }
    
    public int size() {
        return this.bufferSize;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns 0 here; a reader over VM memory returns its start address.
     */
    public int getBase() {
	return 0;
    }
}
