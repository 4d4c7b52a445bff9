/*
 * Adapts a Reader, such as a loaded source file, to the interpreter's line buffer. fill reads up
 * to and including the next newline; at end of input or on a read error it closes the Reader and
 * keeps what it got, which may be empty. Unlike the standard reader, lines are counted as read
 * hands back each newline.
 */
package org.milevan.forth;

import java.io.IOException;
import java.io.Reader;

public class ForthStreamReader extends ForthReader {
    private Reader reader;
    private char buffer[];

    public ForthStreamReader(Reader reader, String description) {
        super(description);
        this.reader = reader;
    }

    public int read() throws IOException {
        if (this.reader == null) {
            return -1;
        }

        if (this.position >= this.bufferSize) {
            fill();
	    // An empty fill means the input ended, so -1 is returned.
	    if (this.position >= this.bufferSize) {
                return -1;
	    }
        }
	char ch = this.buffer[this.position++];
	if (ch == '\n') {
	    this.lineNumber++;
	}
	return ch;
    }

    public boolean ready() throws IOException {
        if (this.position < this.bufferSize) {
            return true;
        }

        try {
            // After fill has closed the Reader, a ready call that throws is treated as no more
            // input.
            return this.reader.ready();
        } catch (IOException ex) {
            return false;
        }
    }

    private void fill() throws IOException {
        String buff = "";

        try {
            int ch = 0;
            while (ch != '\n') {
                ch = this.reader.read();
                if (ch < 0) {
		    close();
                    break;
		}
                buff += (char) ch;
            }
        } catch (IOException ex) {
	    close();
	}

	this.buffer	= buff.toCharArray();
        this.bufferSize = buff.length();
	this.position  = 0;
    }

    public void close() throws IOException {
        this.reader.close();
    }

    protected int charAt(int offset) {
	return this.buffer[offset];
    }

    public void saveInput(VM vm) {
	char[] buff = new char[this.bufferSize];
	System.arraycopy(this.buffer, 0, buff, 0, this.bufferSize);

	vm.data.pushInt(this.bufferSize);
	vm.data.pushInt(this.position);
	vm.data.pushInt(this.lineNumber);
	vm.data.pushObj(buff);
	vm.data.pushInt(4);

	if (this.reader.markSupported()) {
            // Tries a read-ahead limit of 10 KB, then lower in 1 KB steps, keeping the first the
            // Reader accepts; if all fail, no mark is set.
            int size = 10;
            while (size != 0) {
                try {
                    this.reader.mark(size * 1024);
                    return;
                } catch (IOException ex2) {
                    --size;
                }
            }
        }
    }

    public ForthReader restoreInput(VM vm) {
	if (vm.data.popInt() != 4)
		return null;	// return null if failed to restore pushed input specs

        if (this.reader.markSupported()) {
                try {
                        this.reader.reset();
                } catch (IOException ex) {
                        return null;
                }
        }

	char[] buff	= (char[])vm.data.popObj();
	this.buffer	= new char[buff.length];
	System.arraycopy(buff, 0, this.buffer, 0, buff.length);

	this.lineNumber	= vm.data.popInt();
	this.position	= vm.data.popInt();
	this.bufferSize	= vm.data.popInt();

	return this;
    }

    public boolean refill() throws IOException {
        // Returns true after any fill, even one that found the input ended and left the buffer
        // empty.
        if (ready()) {
            fill();
            return true;
        } else {
            return false;
        }
    }

}
