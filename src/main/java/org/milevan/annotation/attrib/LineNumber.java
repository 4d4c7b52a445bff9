/*
 * Reads one line-number pair, the start offset then the line, as signed shorts.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;

public class LineNumber {
    protected final short   start;
    protected final short   line;
    
    public LineNumber(DataInputStream data) throws IOException {
        this.start = data.readShort();
        this.line  = data.readShort();
    }
}
