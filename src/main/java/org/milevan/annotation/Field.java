/*
 * Reads a field's access flags, then its name and descriptor by pool index, then its attribute
 * table through the inherited parseAttribs, leaving the stream at the start of the next field.
 */
package org.milevan.annotation;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One field of a class: its access flags, name, descriptor and attributes.
 */
public class Field extends Attribs {
    protected final int		flags;
    protected final String	name;
    protected final String	description;

    // *****************************************************************************************************
    public Field(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        // Raw access-flag bits, kept as read.
        this.flags		= data.readUnsignedShort();
        // Both indices must name Utf8 entries of the same pool.
        this.name		= pool.get(data.readUnsignedShort()).getString();
        this.description	= pool.get(data.readUnsignedShort()).getString();
        // Attributes follow the descriptor in the stream, so this call comes last; it fills the
        // list that the inherited look-ups read.
        parseAttribs(data, pool);
    }
    
    // *****************************************************************************************************
    public int getFlags() {
        return this.flags;
    }
    
    // *****************************************************************************************************
    public String getName() {
        return this.name;
    }
    
    // *****************************************************************************************************
    /**
     * The type descriptor, e.g. "(Lorg/milevan/forth/XT;)V" for a method.
     */
    public String getDescription() {
        return this.description;
    }
}
