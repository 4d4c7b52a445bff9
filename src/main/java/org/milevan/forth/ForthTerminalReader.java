/*
 * Reads interactive lines from standard input, printing a numbered prompt with the data stack
 * depth before each read waits for a line. ready stays true until input ends, and a zero-length
 * buffer marks that end for read, ready and refill alike. When the writer is a ForthWriter, its
 * newline flag is kept in step so prompts start on a fresh line.
 */
package org.milevan.forth;

import java.io.IOException;
import java.io.InputStream;

public class ForthTerminalReader extends ForthReader {
    VM vm;
    char[] buffer;
    InputStream in;
    
    public ForthTerminalReader(VM vm) {
        super("Terminal");
        this.vm = vm;
        this.in = System.in;
    }

    public boolean ready() throws IOException {
	// Ready until input ends, so the interpreter keeps waiting for more typed lines. Only the
	// end of input leaves an empty line in the buffer.
	return this.buffer == null || this.bufferSize != 0;
    }

    public int read() throws IOException {
        if (this.buffer == null || (this.position >= this.bufferSize)) {
            // Ends any partial output line first so the prompt starts at column 0.
            if (vm.writer instanceof ForthWriter && !vm.writer.newline)
                vm.writer.println();
            String prompt = "    " + (++this.lineNumber);
            vm.writer.print(prompt.substring(prompt.length() - 4));
            vm.writer.print(": OK[" + vm.data.size() + "] ");
            vm.writer.flush();
            fill();
        }
        
        return (this.bufferSize == 0) ? -1 : this.buffer[this.position++];
    }
    
    private void fill() throws IOException {
        String buff		= "";
        int ch			= 0;
        
        while (ch != '\n') {
            ch = this.in.read();
            // close sets buffer to null, but the assignment below then stores the text read so
            // far, an empty array if nothing came; bufferSize 0 then marks end of input.
            if (ch < 0) {
                close();
                break;
            }
            buff += (char) ch;
        }
        
        this.buffer		= buff.toCharArray();
        this.bufferSize 	= buff.length();
        this.position		= 0;
        // Pressing Enter ended the terminal line, so the writer is told the cursor is at a line
        // start.
        if (vm.writer instanceof ForthWriter)
            vm.writer.newline = true;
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
        
        vm.data.pushInt(this.bufferSize);
        vm.data.pushInt(this.position);
        vm.data.pushInt(this.lineNumber);
        vm.data.pushObj(buff);
        vm.data.pushInt(4);
        
        if (this.in.markSupported()) {
            this.in.mark(8192);
        }
    }
    
    public ForthReader restoreInput(VM vm) {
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

    /**
     * Blocks for a new line and reports success unless input has ended.
     */
    public boolean refill() throws IOException {
        fill();
        return this.bufferSize != 0;
    }
}
