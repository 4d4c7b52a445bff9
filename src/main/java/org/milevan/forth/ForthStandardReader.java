/*
 * Reads standard input a line at a time into a char buffer, each line keeping its newline. read
 * and ready call fill when the buffer is used up, so both may block for input; at end of input the
 * buffer is null and read returns -1.
 */
package org.milevan.forth;

import java.io.IOException;
import java.io.InputStream;

public class ForthStandardReader extends ForthReader {
    char[]      buffer;
    InputStream in;
    
    public ForthStandardReader() {
        super("Standard Input");
        this.in = System.in;
    }

    public boolean ready() throws IOException {
        if (this.position < this.bufferSize) {
            return true;
        }
        fill();
        return this.buffer != null;
    }
    
    public int read() throws IOException {
        if (this.buffer == null || (this.position >= this.bufferSize)) {
            fill();
        }
        
        return (this.buffer == null) ? -1 : this.buffer[this.position++];
    }
    
    private void fill() throws IOException {
        String buff		= "";
        int ch			= 0;
        
        while (ch != '\n') {
            ch = this.in.read();
            // At end of input the reader is closed. A partial line read so far is still stored
            // below; with none, the buffer stays null and the reader is no longer ready.
            if (ch < 0) {
                close();
                if (buff.isEmpty()) {
                    return;
                }
                break;
            }
            buff += (char) ch;
            if (ch == '\n') {
                // Lines are counted as they are filled, not as read consumes them, so a final line
                // without a newline is not counted.
                this.lineNumber++;
            }
        }
        
        // For input 1 2 + followed by a newline this gives a six-character buffer, bufferSize 6
        // and position 0.
        this.buffer		= buff.toCharArray();
        this.bufferSize 	= buff.length();
        this.position		= 0;
    }

    public void close() throws IOException {
        this.buffer 		= null;
        this.position 		= 0;
        this.bufferSize		= 0;
    }

    protected int charAt(int offset) {
        return (this.buffer != null) ? this.buffer[offset] : -1;
    }

    public void saveInput(VM vm) {
        char[] buff = new char[this.bufferSize];
        System.arraycopy(this.buffer, 0, buff, 0, this.bufferSize);
        
        // Pushes size, position, line and a copy of the buffer, then the count 4 on top;
        // restoreInput pops them in reverse, so the order here and there must match.
        vm.data.pushInt(this.bufferSize);
        vm.data.pushInt(this.position);
        vm.data.pushInt(this.lineNumber);
        vm.data.pushObj(buff);
        vm.data.pushInt(4);
        
        // Where supported, marks the stream with an 8192-byte read-ahead limit so restoreInput can
        // reset it.
        if (this.in.markSupported()) {
            this.in.mark(8192);
        }
    }
    
    public ForthReader restoreInput(VM vm) {
        // A top value other than 4 means the stack does not hold this reader's saved state.
        if (vm.data.popInt() != 4) {
            return null;    // return null if failed to restore pushed input specs
        }
            
        if (this.in.markSupported()) {
            try {
                this.in.reset();
            } catch (IOException ex) {
                return null;
            }
        }
            
        char[] buff	= (char[])vm.data.popObj();
        this.buffer	= new char[buff.length];
        System.arraycopy(buff, 0, this.buffer, 0, buff.length);
        
        this.lineNumber = vm.data.popInt();
        this.position   = vm.data.popInt();
        this.bufferSize = vm.data.popInt();
        
        return this;
    }
    
    @Override
    public boolean refill() throws IOException {
        fill();
        return this.buffer != null;
    }

}
