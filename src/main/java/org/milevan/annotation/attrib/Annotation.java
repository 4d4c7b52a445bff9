/*
 * Decodes one annotation from a class-file attribute stream into a type index and a map of member
 * names to values, resolving names and constants through the shared constant pool. The constructor
 * reads each member name and hands its value to parseItem, which recurses for nested annotations
 * and arrays. Members that were not written fall back to getDefault, which parses the annotation's
 * own class for the member's AnnotationDefault attribute and caches it in a map shared by every
 * instance.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.milevan.annotation.Constant;
import org.milevan.annotation.Method;
import org.milevan.annotation.Parser;

public class Annotation {
    /**
     * Pool index of the annotation's type descriptor, for example Lorg/x/Foo;.
     */
    protected final short			   type;
    /**
     * Null rather than empty when no members were written, which sends every lookup to the
     * defaults.
     */
    protected final Map<String, Object> value;
    private final ArrayList<Constant>	pool;
    
    // *****************************************************************************************************
    public Annotation(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        this.pool	= pool;
        this.type	= data.readShort();
        
        int count	= data.readUnsignedShort();
        if (count == 0) {
            this.value	= null;
            return;
        }
        this.value	= new HashMap<>(count);
        
        while (count-- != 0) {
            int index		= data.readUnsignedShort();
            // Each value directly follows its name index in the stream, so the name must be read
            // before parseItem runs.
            String key		= pool.get(index).getString();
            
            value.put(key, parseItem(data));
        }
    }
    
    public Annotation(ArrayList<Constant> pool) {
        this.type = 0;
        this.value = null;
        this.pool = pool; 
    }
    
    // *****************************************************************************************************
    public Object parseItem(DataInputStream data) throws IOException {
        char tag  = (char) data.readUnsignedByte();
        
        // Constant tags all share a two-byte pool index; B, C, S and Z are stored as int constants
        // and narrowed here, and Z is true only when the int is 1.
        if ("scBCDFIJSZ".indexOf(tag) >= 0) {
            int index = data.readUnsignedShort();
            Constant constant = pool.get(index);
            switch (tag) {
                case 's' :
                case 'c' :
                    return constant.getString();
                case 'B' :
                    return (byte) ((Integer)constant.getValue()).intValue();
                case 'C' :
                    return (char) ((Integer)constant.getValue()).intValue();
                case 'D' :
                    return ((Double)constant.getValue()).doubleValue();
                case 'F' :
                    return ((Float)constant.getValue()).floatValue();
                case 'I' :
                    return ((Integer)constant.getValue()).intValue();
                case 'J' :
                    return ((Long)constant.getValue()).longValue();
                case 'S' :
                    return (short) ((Integer)constant.getValue()).intValue();
                case 'Z' :
                    return (1 == ((Integer)constant.getValue()).intValue());
                default :
                    throw new UnsupportedOperationException("Unknown Annotation Tag: " + tag);
            }
        }
        
        switch(tag) {
            case '@': // annotation
                // A nested annotation has the same layout as a top-level one, so the constructor
                // continues from the current stream position.
                return new Annotation(data, pool);
            case 'e':
                // An enum value is two pool indexes: the type descriptor, then the constant name.
                String c = pool.get(data.readShort()).getString();
                String v = pool.get(data.readShort()).getString();
                return new EnumClassAndValue(c, v);
            case '[':
                // Each array element carries its own tag, so elements may differ in form and nest
                // to any depth.
                int count = data.readUnsignedShort();
                ArrayList<Object> list = new ArrayList<Object>(count);
                
                while (count-- != 0) {
                    list.add(parseItem(data));
                }    
                return list;
            default:
                throw new UnsupportedOperationException("Unknown Annotation Tag: " + tag);
        }
    }
    
    // *****************************************************************************************************
    public String getType() {
        return pool.get(this.type).getString();
    }
    
    // *****************************************************************************************************
    public Object getValue(String key) throws IOException {
        Object obj;
        if (this.value == null || !this.value.containsKey(key))
            obj = getDefault(key);
        else
            obj		= value.get(key);
        
        return obj;
    }
    
    // *****************************************************************************************************
    public Object getValue() throws IOException {
        if (value == null)
            return getDefault("value");
        
        // With exactly one member its value is returned whatever its name; two or more are
        // rejected since no single value is implied.
        if ( value.size() > 1)
            throw new InvalidParameterException("Annotation has multiple values");
        
        return value.values().toArray()[0];
    }    
    
    // *****************************************************************************************************
    private static Map<String, Object> defaultCache = new HashMap<>();
    
    private Object getDefault(String key) throws IOException {
        String annName	= pool.get(type).getString();
        // Strips the descriptor wrapper: Lorg/x/Foo; becomes org/x/Foo, the name passed to the
        // parser.
        annName 	= annName.substring(1, annName.length() - 1);
        
        // defaults are cached per annotation member
        String cacheKey = annName + "#" + key;
        if (defaultCache.containsKey(cacheKey)) {
            return defaultCache.get(cacheKey);
        }
        
        Parser parser = new Parser();
        try {
            parser.parseFile(annName);
        } catch (ClassNotFoundException ex) {
            // If the annotation class cannot be found, there is no default.
            return null;
        }
        
        // A found member's default is cached even when null; a missing class or member returns
        // null uncached, so the class is parsed again next time.
        for (Method method : parser.getMethods()) {
            if (key.equals(method.getName())) {
                Object val = method.getAttribute("AnnotationDefault");
                defaultCache.put(cacheKey, val);
                return val;
            }
        }
        
        return null;
    }
    
    // *****************************************************************************************************
    @Override
    public String toString() {
        String str;
        boolean notFirst = false;
        
        str = pool.get(type).getString();
        // Keeps the simple name, so Lorg/x/Foo; prints as Foo(...).
        str = str.substring(str.lastIndexOf('/') + 1, str.length() - 1);
        str += "(";
        
        if (value != null) {
            // Members appear in HashMap order, not stream order.
            for (String key : value.keySet()) {
                Object obj = value.get(key);
                if (notFirst) str += ", ";
                str += key + "=\"" + obj.toString() + "\"";
                notFirst = true;
            }
        }
        
        str += ")";
        
        return str;
        
    }
}
