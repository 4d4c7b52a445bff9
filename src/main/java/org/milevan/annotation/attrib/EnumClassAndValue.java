/*
 * Holds an enum annotation value as its type descriptor and constant name.
 */
package org.milevan.annotation.attrib;

public class EnumClassAndValue {
    protected final String clazz;
    protected final String value;
    
    public EnumClassAndValue(String c, String v) {
        this.clazz = c;
        this.value = v;
    }
    
    public String toString() {
        // Lorg/x/Color; with RED prints Color.RED; either part null prints empty.
        if (clazz != null && value != null) {
            String str = clazz.substring(clazz.lastIndexOf('/') + 1, clazz.length()-1);
            return str + "." + value;
        }
        else {
            return "empty";
        }
    }
}
