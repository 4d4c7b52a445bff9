/*
 * Typed push and pop helpers for the Forth data stack. Ints, addresses and chars are stored as
 * boxed Integers, flags as VM.TRUE or VM.FALSE, and doubles as two cells with the low half pushed
 * first. Pops cast back, so a cell of another type throws ClassCastException.
 */
package org.milevan.forth;

import org.milevan.stack.Stack;

public class TypedStack extends Stack {

    public TypedStack(int size) {
        super(size);
    }

    public void pushInt(int item) {
        push(item);
    }

    public int popInt() {
        return (Integer) pop();
    }

    public void pushAddr(int item) {
        push(item);
    }

    public int popAddr() {
        return (Integer) pop();
    }

    public void pushChar(int ch) {
        push(ch);
    }

    public int popChar() {
        return (Integer) pop();
    }

    public void pushObj(Object item) {
        push(item);
    }

    public Object popObj() {
        return pop();
    }

    public void pushBool(boolean bool) {
        push(bool ? VM.TRUE : VM.FALSE);
    }

    public boolean popBool() {
        Object item = pop();
        // Any item that is not an Integer reads as false.
        if (item instanceof Integer)
            return Integer.valueOf(VM.FALSE) != item;
        else
            return false;
    }

    public void pushUInt(long uint) {
        push((int) uint);
    }

    public long popUInt() {
        // The mask widens without sign extension, so a cell of -1 reads as 4294967295.
        return (Integer) pop() & 0xffffffffL;
    }

    public void pushDouble(Long item) {
        long lo = item & 0xffffffffL;
        long hi = (item >>> 32);
        push((int) lo);
        push((int) hi);
    }

    public long popDouble() {
        // The high half comes off first because it was pushed last. The low half is masked so its
        // sign bits cannot clear the high half.
        long hi = (Integer) pop();
        long lo = (Integer) pop();
        return (hi << 32) | (lo & 0xffffffffL);
    }

    public void pushXT(XT xt) {
        push(xt);
    }

    public XT popXT() {
        return (XT) pop();
    }
}
