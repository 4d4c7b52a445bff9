/*
 * Reads one exception-table entry as four signed shorts in stream order: start, stop, handler and
 * type; an offset of 40000 reads back as -25536.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;

public class Exception {
    protected final short start;
    protected final short stop;
    protected final short handler;
    protected final short type;

    // *****************************************************************************************************
    public Exception(DataInputStream data) throws IOException {
        start	= data.readShort();
        stop	= data.readShort();
        handler	= data.readShort();
        type	= data.readShort();
    }
}
