package org.milevan.annotation;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of a class file's constant pool. A Utf8 entry keeps its text and a numeric entry its
 * number; every other kind keeps only its first pool index, such as the name of a Class entry.
 */
public class Constant {
    protected final int		tag;
    protected int		index;
    protected Object		value;

    // *****************************************************************************************************
    public Constant(DataInputStream data) throws IOException {
        this.tag	= data.readUnsignedByte();
        
        switch (this.tag) {
            case 1 :	// Utf8: a length, then modified UTF-8, as readUTF reads it
                this.value	= data.readUTF();
                break;
            case 3 :	// Integer
                this.value	= data.readInt();
                break;
            case 4 :	// Float
                this.value	= data.readFloat();
                break;
            case 5 :	// Long
                this.value	= data.readLong();
                break;
            case 6 :	// Double
                this.value	= data.readDouble();
                break;
            case 7 :	// Class
            case 8 :	// String
            case 16 :	// MethodType
            case 19 :	// Module
            case 20 :	// Package
                this.index	= data.readUnsignedShort();
                break;
            case 15 :	// MethodHandle: a reference kind byte, then the reference
                data.readUnsignedByte();
                this.index	= data.readUnsignedShort();
                break;
            case 9 :	// Fieldref
            case 10 :	// Methodref
            case 11 :	// InterfaceMethodref
            case 12 :	// NameAndType
            case 17 :	// Dynamic
            case 18 :	// InvokeDynamic
                this.index	= data.readUnsignedShort();
                data.readUnsignedShort();
                break;
            default :
                throw new IOException("Unknown constant tag: " + this.tag);
        }
    }
    
    // *****************************************************************************************************
    /**
     * A Long or Double entry takes two pool slots, so the slot after it stays empty.
     */
    public boolean isWide() {
        return this.tag == 5 || this.tag == 6;
    }
    
    // *****************************************************************************************************
    public String getString() {
        return (String) this.value;
    }
    
    // *****************************************************************************************************
    public Object getValue() {
        return this.value;
    }
}
