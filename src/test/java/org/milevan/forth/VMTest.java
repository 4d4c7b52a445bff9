/*
 * Tests the number parser of a VM and the Memory that the VM exposes, taking both from one
 * instance so that changes to memory, such as the base, affect parsing. The number tests cover
 * hex, binary, decimal and quoted-char forms, a trailing dot, and the active base. The memory
 * tests cover cell alignment, two chars packed into each cell, and system variables held at
 * negative addresses. Each failure is checked by its ForthException throw code.
 */
package org.milevan.forth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class VMTest {

    private final VM vm = new VM();
    /**
     * Under JUnit's default per-method lifecycle, each test gets a fresh VM, so setBase in one
     * test does not leak into another.
     */
    private final Memory memory = vm.memory;

    @Test
    void parsesNumbersWithPrefixesSignsAndSuffixes() throws IOException {
        assertEquals(255, vm.parseNumber("$ff"));
        assertEquals(5, vm.parseNumber("%101"));
        // The sign follows the prefix: $1F is 31, so $-1F gives -31.
        assertEquals(-31, vm.parseNumber("$-1F"));
        assertEquals(97, vm.parseNumber("'a'"));
        assertNull(vm.parseNumber("'ab'"));
        // A trailing dot is expected to yield a long rather than an int.
        assertEquals(12L, vm.parseNumber("12."));
        assertNull(vm.parseNumber("12x"));
        assertNull(vm.parseNumber("$"));
        // Unlike the malformed inputs above, which return null, this form throws.
        assertEquals(-21, assertThrows(ForthException.class, () -> vm.parseNumber("1e5")).getThrowCode());
        memory.setBase(16);
        // With base 16, "1a" is 1*16+10 = 26, while the # prefix forces decimal, so "#10" stays
        // 10.
        assertEquals(26, vm.parseNumber("1a"));
        assertEquals(10, vm.parseNumber("#10"));
    }

    @Test
    void keepsCellsAtAlignedAddresses() {
        // addCell returns the address just past the new cell, so end - CELL is the cell itself.
        int end = memory.addCell("x");
        assertEquals("x", memory.getCell(end - VM.CELL));
        // end - 2 falls inside the cell, so both reads and writes are rejected.
        assertEquals(-23, assertThrows(ForthException.class, () -> memory.getCell(end - 2)).getThrowCode());
        assertEquals(-23, assertThrows(ForthException.class, () -> memory.setCell(end - 2, 1)).getThrowCode());
        memory.allot(6);
        assertEquals(end + 6, memory.here);
        // Freshly allotted space is expected to read as zero.
        assertEquals(0, memory.getCell(end + VM.CELL));
        // The cell still partly in use stays.
        memory.allot(-4);
        assertEquals(0, memory.getChar(end));
    }

    @Test
    void packsTwoCharsToACellHighHalfFirst() {
        memory.addCell(0);
        // addString returns the address of the count, so addr is that of the first char.
        int addr = memory.addString("AB") + VM.CHAR;
        assertEquals("AB", memory.getString(addr - VM.CHAR));
        memory.setChar(addr, 'C');
        assertEquals('C', memory.getChar(addr));
        assertEquals('B', memory.getChar(addr + VM.CHAR));
        // The count in the high half, 'C' in the low half
        assertEquals(0x00020043, memory.getCell(addr - VM.CHAR));
        memory.addCell("x");
        // A char cannot be written into a cell that holds a non-integer object.
        assertEquals(-9, assertThrows(ForthException.class, () -> memory.setChar(memory.here - VM.CELL, 'D')).getThrowCode());
        // addr + 1 lies between two char slots.
        assertEquals(-23, assertThrows(ForthException.class, () -> memory.getChar(addr + 1)).getThrowCode());
        // An odd here is padded to the next char.
        memory.allot(1);
        assertEquals('E', memory.getChar(memory.addChar('E')));
    }

    @Test
    void keepsBaseStateAndInputPositionAtNegativeAddresses() {
        memory.setCell(Memory.addrBase, 16);
        assertEquals(16, memory.getBase());
        memory.setState(-1);
        assertEquals(-1, memory.getCell(Memory.addrState));
        // Only setState may change the state, so a plain setCell on it fails.
        assertEquals(-20, assertThrows(ForthException.class, () -> memory.setCell(Memory.addrState, 0)).getThrowCode());
        memory.setCell(Memory.addrIn, 3);
        assertEquals(3, memory.getCell(Memory.addrIn));
        // -16 is expected to be no system variable's address.
        assertEquals(-21, assertThrows(ForthException.class, () -> memory.getCell(-16)).getThrowCode());
    }
}
