/*
 * Reads one inner-class record as four signed shorts, in the order inner, outer, name and flags,
 * each taken straight from the stream.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;

public class InnerClass {
    protected final short   inner;
    protected final short   outer;
    protected final short   name;
    protected final short   flags;
    
    public InnerClass(DataInputStream data) throws IOException {
        this.inner	= data.readShort();
        this.outer	= data.readShort();
        this.name	= data.readShort();
        this.flags	= data.readShort();
    }
}
