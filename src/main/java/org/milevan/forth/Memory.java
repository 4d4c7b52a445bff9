package org.milevan.forth;

import java.util.ArrayList;

/**
 * Memory space - 'physical' memory.
 * Also maintains the base and state variables
 *
 */
public class Memory {

    private final VM vm;  // Our Virtual Machine

    private static final int CELL = VM.CELL;
    private static final int CHAR = VM.CHAR;
    /**
     * Indexed by byte address / CELL; each element is one cell.
     */
    private ArrayList<Object> memory;
    public int here;      // Start of free space
                          // Virtual addresses
    public static final int addrIn = -4;
    // Input buffer (just an offset on input stream)
    public static final int addrState = -8;
    // State - 0:interpreting, -1:compiling
    public static final int addrBase = -12;
    // Current radix (usually 10 or 16)
    private int base;         // base (radix)
    private int state;

    public Memory(VM machine, int size) {
        vm = machine;
        memory = new ArrayList<>(size);
        here = 1;
        // Slot 0 holds null and here starts past it, so no cell gets address 0, which the kernel
        // treats as "no ip".
        memory.add(null);
    }

    public int size() {
        return memory.size();
    }

    public void setBase(int n) {
        base = n;
    }

    public int getBase() {
        return base;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Rounds up to a multiple of CELL, relying on CELL being a power of two: 5 gives 8, and 8
     * stays 8.
     */
    public static int align(int count) {
        if (count % CELL != 0) {
            count = (count & ~(CELL - 1)) + CELL;
        }
        return count;
    }

    // Allot or de-allot memory
    public void allot(int count) {
        int capacity = memory.size();
        int target = here + count;

        // Rounds up either way, so a cell still partly in use is kept.
        if (target % CELL != 0)
            target += CELL - (target % CELL);

        // target becomes a slot count. With here 8 and two slots, allot(6) gives target 14,
        // rounded to 16, so 4 slots: two cells are added and here becomes 14.
        target /= CELL;

        if (count >= 0) {
            // New cells are Integer 0 so that setChar can pack chars into them.
            while (capacity++ < target)
                memory.add(0);
        }
        else {
            while (capacity-- > target) {
                memory.remove(target);
            }
        }
        here += count;
    }

    // Add a single 32-bit entry to the dictionary as a new cell
    public int addCell(Object cell) {
        // Returns the new here, one cell past the added cell, not the cell's own address.
        here = align(here);
        memory.add(here / CELL, cell);
        here += CELL;
        return here;
    }

    // Return the object at the given address
    // - really only for a 32-bit value!

    public Object getCell(int addr) throws ForthException {
        if (addr % CELL != 0)
            throw new ForthException(-23);
        else
            if (addr < 0) {
            // Negative addresses are virtual variables, not slots. Any other negative address
            // gives -21.
            switch (addr) {
                case addrBase:
                    return base;
                case addrState:
                    return state;
                case addrIn:
                    return vm.reader.getPosition();
                default:
                    throw new ForthException(-21,
                            "Cell access to the input buffer");
            }
        }
        else {
            return memory.get(addr / CELL);
        }
    }

    // Set a cell to the given object at the given address
    public void setCell(int addr, Object item) throws ForthException {
        // Only base and the input position are writable; the state address gives -20.
        if (addr < 0) {
            switch (addr) {
                case addrBase:
                    setBase((Integer) item);
                    break;
                case addrIn:
                    vm.reader.setPosition((Integer) item);
                    break;
                default:
                    throw new ForthException(-20);
            }
        }
        else
            if (addr % CELL != 0) {
            throw new ForthException(-23);
        }
        else {
            memory.set(addr / CELL, item);
        }
    }

    // Add a char to the dictionary
    public int addChar(int ch) {
        if (here % CHAR != 0)  // Pad
            allot(CHAR - here % CHAR);
        int there = here;
        allot(CHAR);
        setChar(there, ch);
        return there;
    }

    // Return the character entry at the given address
    public int getChar(int addr) throws ForthException {
        if (addr % CHAR != 0) {
            throw new ForthException(-23);
        }
        else
            if (addr < 0) {
            return getBufferedInput(addr);
        }

        // Two chars share one cell. The cell-aligned address holds the high 16 bits and address +
        // 2 the low 16 bits: a cell of 0x00410042 at 8 gives 0x41 at 8 and 0x42 at 10.
        Object value = memory.get(addr / CELL);

        if (!(value instanceof Integer)) 
            value = value.hashCode();

        int temp = (Integer) value;
        
        if (addr % CELL == 0)
            temp >>= 16;

        return (temp & 0xffff);
    }

    // Set memory to the given character
    public void setChar(int addr, int ch) throws ForthException {
        if (addr < 0) {
            throw new ForthException(-20);
        }
        else
            if (addr % CHAR != 0) {
            throw new ForthException(-23);
        }
        else {
            Object value = memory.get(addr / CELL);
            int temp;

            // Chars can only be packed into Integer cells; anything else gives -9.
            if (!(value instanceof Integer)) {
                throw new ForthException(-9);
            }

            temp = (Integer) value;
            if (addr % CELL == 0) {
                temp &= 0xffff;
                temp |= ch << 16;
            }
            else {
                temp &= ~0xffff;
                temp |= ch & 0xffff;
            }
            memory.set(addr / CELL, temp);
        }
    }

    // Get the string that begins at the given address
    public String getString(int addr) {
        // Counted string: the first char holds the length.
        return getString(addr + CHAR, getChar(addr));
    }

    // Get a string from the dictionary of the given length
    public String getString(int addr, int count) {
        String str = "";

        for (int i = count; i > 0; i--) {
            int ch = getChar(addr);
            addr += CHAR;
            str += (char) ch;
        }
        return str;
    }

    // Add a string to memory space
    public int addString(String text) {
        int there = here;
        int addr = here;
        int len = text.length();
        int count = len * CHAR;

        // Length char plus text, rounded to whole cells: "abc" needs 8 bytes, which is two cells.
        count = align(count + CHAR);
        allot(count);
        setChar(addr, len);
        for (int i = 0; i < len; i++) {
            addr += CHAR;
            setChar(addr, text.charAt(i));
        }
        return there;
    }

    // Get the offset from 0x80000000 to use to get the input position
    public int getInputPosition() {
        int pos = vm.reader.getBase();

        // Input positions become negative char addresses. Position 5 gives Integer.MIN_VALUE + 10,
        // and doubling keeps the address CHAR-aligned for getChar. An evaluated string is in
        // memory, so there it is the address of the char at the position.
        if (pos == 0)
            pos = Integer.MIN_VALUE + (vm.reader.position * CHAR); // get offset
        else
            pos += vm.reader.position * CHAR;
        return pos;
    }

    // Get a buffered input value, created previously with getInputPosition()
    public int getBufferedInput(int addr) throws ForthException {
        // Subtracting MIN_VALUE wraps back to the offset: MIN_VALUE + 10 gives 10, then 5.
        addr -= (int) Integer.MIN_VALUE;
        addr /= CHAR;

        if (addr < vm.reader.bufferSize)
            return vm.reader.charAt(addr);
        else
            throw new ForthException(-9);
    }
}
