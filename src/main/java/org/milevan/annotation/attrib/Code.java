/*
 * Reads a method body attribute in stream order: stack and local limits, the bytecode, the
 * exception table, then nested attributes, passing the constant pool to each nested attribute.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.milevan.annotation.Attrib;
import org.milevan.annotation.Attribs;
import org.milevan.annotation.Constant;

public class Code extends Attribs {
    protected final short			stackSize;
    protected final short			localsSize;
    protected final byte[]			code;
    protected final ArrayList<Exception>	exceptions;

    // *****************************************************************************************************
    public Code(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        int n;
        this.stackSize		= data.readShort();
        this.localsSize		= data.readShort();
        
        // The bytecode length is a four-byte count; read may return fewer bytes than asked, so the
        // loop advances off by each chunk until the array is full.
        int count		= data.readInt();
        this.code		= new byte[count];
        for (int off = 0; off < count; off += n) {
            n = data.read(this.code, off, count - off);
        }
        
        count			= data.readUnsignedShort();
        this.exceptions		= new ArrayList<>(count);
        while (count-- != 0) {
            // Within this package Exception names the table-entry class, not java.lang.Exception.
            this.exceptions.add(new Exception(data));
        }
        
        count			= data.readUnsignedShort();
        // attribs is inherited from Attribs.
        this.attribs		= new ArrayList<>(count);
        while (count-- != 0) {
            this.attribs.add(new Attrib(data, pool));
        }
    }
    
    // *****************************************************************************************************
    public Exception[] getExceptions() {
        if (this.exceptions == null) return null;
        
        // Returns a fresh array, so callers cannot change the stored list through it.
        Exception[] list = new Exception[this.exceptions.size()];
        this.exceptions.toArray(list);
        return list;
    }
}
