package org.milevan.annotation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a class file found on the class path: its constant pool, super class, fields, methods and
 * attributes. Annotations of CLASS retention, which reflection does not show, are read from here.
 */
public class Parser extends Attribs {
    protected ArrayList<Constant>	pool;
    protected String			superName;
    protected ArrayList<Field>		fields;
    protected ArrayList<Method>		methods;

    // *****************************************************************************************************
    /**
     * Parses the class of the given name, written with '.' or '/' separators.
     */
    public void parseFile(String name) throws IOException, ClassNotFoundException {
        String file		= name.replace('.', '/') + ".class";
        InputStream in		= Parser.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new ClassNotFoundException(name);
        }
        
        byte[] bytes;
        try (in) {
            bytes		= in.readAllBytes();
        }
        DataInputStream data	= new DataInputStream(new ByteArrayInputStream(bytes));
        
        // Magic number, then minor and major version
        data.readInt();
        data.readUnsignedShort();
        data.readUnsignedShort();
        
        // Indices count from 1, so slot 0 stays empty, as does the slot after a Long or Double.
        int count		= data.readUnsignedShort();
        this.pool		= new ArrayList<>(count);
        this.pool.add(null);
        while (this.pool.size() < count) {
            Constant constant	= new Constant(data);
            this.pool.add(constant);
            if (constant.isWide()) {
                this.pool.add(null);
            }
        }
        
        // Access flags and this class, then the super class: a Class entry naming its Utf8 entry
        data.readUnsignedShort();
        data.readUnsignedShort();
        int index		= data.readUnsignedShort();
        this.superName		= (index == 0) ? null
                : this.pool.get(this.pool.get(index).index).getString().replace('/', '.');
        
        // Interfaces are not kept.
        data.skipBytes(2 * data.readUnsignedShort());
        
        count			= data.readUnsignedShort();
        this.fields		= new ArrayList<>(count);
        while (count-- != 0) {
            this.fields.add(new Field(data, this.pool));
        }
        
        count			= data.readUnsignedShort();
        this.methods		= new ArrayList<>(count);
        while (count-- != 0) {
            this.methods.add(new Method(data, this.pool));
        }
        
        parseAttribs(data, this.pool);
    }
    
    // *****************************************************************************************************
    /**
     * The super class with '.' separators, e.g. "org.milevan.forth.words.WordSet".
     */
    public String getSuper() {
        return this.superName;
    }
    
    // *****************************************************************************************************
    public ArrayList<Field> getFields() {
        return this.fields;
    }
    
    // *****************************************************************************************************
    public ArrayList<Method> getMethods() {
        return this.methods;
    }
}
