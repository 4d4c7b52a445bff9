package org.milevan.forth;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The VM's output: a PrintWriter that remembers whether its last output ended a line.
 */
public class ForthWriter extends PrintWriter {

    /** TRUE when the last output ended a line, or when nothing has been written yet */
    public boolean newline = true;

    /**
     * Creates a writer over an output stream.
     * 
     * @param out       The stream written to.
     * @param autoFlush TRUE to flush at each println.
     */
    public ForthWriter(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
    }

    @Override
    public void write(int ch) {
        super.write(ch);
        newline = (ch == '\n');
    }

    @Override
    public void write(char[] buf, int off, int len) {
        super.write(buf, off, len);
        if (len > 0) {
            newline = (buf[off + len - 1] == '\n');
        }
    }

    @Override
    public void write(String text, int off, int len) {
        super.write(text, off, len);
        if (len > 0) {
            newline = (text.charAt(off + len - 1) == '\n');
        }
    }

    /**
     * PrintWriter ends a line without passing through write, so the flag is set here.
     */
    @Override
    public void println() {
        super.println();
        newline = true;
    }
}
