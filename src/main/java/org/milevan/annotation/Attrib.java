/*
 * Reads one attribute from a class-file stream: a pool index for its name, a 4-byte length, then a
 * value chosen by that name. Code becomes a Code object, AnnotationDefault a single element value,
 * the five table kinds arrays built entry by entry through parseEntry, and any other attribute is
 * skipped by its length so the stream lands on the next attribute. The pool must be the one read
 * from the same class file, since the name is looked up in it.
 */
package org.milevan.annotation;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.milevan.annotation.attrib.Annotation;
import org.milevan.annotation.attrib.Code;
import org.milevan.annotation.attrib.InnerClass;
import org.milevan.annotation.attrib.LineNumber;
import org.milevan.annotation.attrib.Local;

/**
 * One attribute of a class, field, method or Code body: its name and its parsed value. A table
 * attribute gives an array of its entries; an attribute of any other name is passed over and has
 * a null value.
 */
public class Attrib {
    protected final String	name;
    /**
     * A Code, an element value, an Object[] or Annotation[] table, or null for a skipped
     * attribute.
     */
    protected final Object	value;

    // *****************************************************************************************************
    public Attrib(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        // The index must name a Utf8 entry, since getString casts the entry's value to String and
        // the switch below needs it non-null.
        this.name	= pool.get(data.readUnsignedShort()).getString();
        // The length is used only to skip; for the attributes parsed below, their parsers must
        // consume exactly this many bytes or every later attribute is misread.
        int length	= data.readInt();
        
        switch (this.name) {
            case "Code" :
                this.value	= new Code(data, pool);
                break;
            case "AnnotationDefault" :
                this.value	= new Annotation(pool).parseItem(data);
                break;
            case "LineNumberTable" :
            case "LocalVariableTable" :
            case "InnerClasses" :
            case "RuntimeVisibleAnnotations" :
            case "RuntimeInvisibleAnnotations" :
                // A table is a 2-byte count, then that many entries.
                int count	= data.readUnsignedShort();
                // Annotation tables are typed Annotation[] so that Attribs.getAnnotations finds
                // them by instanceof; for example "RuntimeInvisibleAnnotations" ends with
                // "Annotations" and is matched, while a LineNumberTable stays Object[] and is not.
                Object[] list	= this.name.endsWith("Annotations") ? new Annotation[count] : new Object[count];
                for (int i = 0; i < count; i++) {
                    list[i] = parseEntry(data, pool);
                }
                this.value	= list;
                break;
            default :
                // Unknown attributes such as SourceFile or Signature are passed over whole,
                // keeping the stream aligned.
                data.skipBytes(length);
                this.value	= null;
        }
    }
    
    // *****************************************************************************************************
    private Object parseEntry(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        // Only the five table names reach here, so the default case serves both annotation tables.
        switch (this.name) {
            case "LineNumberTable" :
                return new LineNumber(data);
            case "LocalVariableTable" :
                return new Local(data);
            case "InnerClasses" :
                return new InnerClass(data);
            default :
                return new Annotation(data, pool);
        }
    }
    
    // *****************************************************************************************************
    public String getName() {
        return this.name;
    }
    
    // *****************************************************************************************************
    public Object getValue() {
        return this.value;
    }
}
