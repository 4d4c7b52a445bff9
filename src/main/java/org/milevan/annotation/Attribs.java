package org.milevan.annotation;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.milevan.annotation.attrib.Annotation;

/**
 * The attributes of a class, field, method or Code body, with look-ups by name.
 */
public class Attribs {
    protected ArrayList<Attrib>	attribs;

    // *****************************************************************************************************
    /**
     * Reads a 2-byte count, then that many attributes.
     */
    protected void parseAttribs(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        int count		= data.readUnsignedShort();
        this.attribs		= new ArrayList<>(count);
        while (count-- != 0) {
            this.attribs.add(new Attrib(data, pool));
        }
    }
    
    // *****************************************************************************************************
    /**
     * The parsed value of the named attribute, or null when there is none.
     */
    public Object getAttribute(String name) {
        for (Attrib attrib : this.attribs) {
            if (name.equals(attrib.getName())) {
                return attrib.getValue();
            }
        }
        return null;
    }
    
    // *****************************************************************************************************
    /**
     * The visible and the invisible annotations together; an empty array when there are none.
     */
    public Annotation[] getAnnotations() {
        ArrayList<Annotation> list = new ArrayList<>();
        for (Attrib attrib : this.attribs) {
            if (attrib.getValue() instanceof Annotation[]) {
                for (Annotation annotation : (Annotation[]) attrib.getValue()) {
                    list.add(annotation);
                }
            }
        }
        return list.toArray(new Annotation[list.size()]);
    }
    
    // *****************************************************************************************************
    /**
     * The annotation of the given type, or null: "org.Foo" is matched as the descriptor "Lorg/Foo;".
     */
    public Annotation getAnnotation(Class<?> clazz) {
        String type = 'L' + clazz.getName().replace('.', '/') + ';';
        for (Annotation annotation : getAnnotations()) {
            if (type.equals(annotation.getType())) {
                return annotation;
            }
        }
        return null;
    }
}
