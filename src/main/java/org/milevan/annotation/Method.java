package org.milevan.annotation;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One method of a class. A method is laid out in the class file as a field is: access flags,
 * name, descriptor and attributes, among them its Code.
 */
public class Method extends Field {

    // *****************************************************************************************************
    public Method(DataInputStream data, ArrayList<Constant> pool) throws IOException {
        super(data, pool);
    }
}
