/*
 * Reads one local-variable record as five signed shorts in the order start, length, name, desc and
 * slot, with no pool lookup.
 */
package org.milevan.annotation.attrib;

import java.io.DataInputStream;
import java.io.IOException;

public class Local {
    protected final short start;
    protected final short length;
    protected final short name;
    protected final short desc;
    protected final short slot;
    
    public Local(DataInputStream data) throws IOException {
        this.start  = data.readShort();
        this.length = data.readShort();
        this.name   = data.readShort();
        this.desc   = data.readShort();
        this.slot   = data.readShort();
    }
}
