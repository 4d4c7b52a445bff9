/*
 * Reads a string held in VM memory, as used for evaluating text, starting at base with length
 * characters. It never refills, and closing just moves position to the end so read returns -1.
 */
package org.milevan.forth;

import java.io.IOException;

public class ForthStringReader extends ForthReader {
    private VM vm;
    private int base;

    public ForthStringReader(VM vm, int buffer, int length) {
        super("Evaluate String");
        this.vm = vm;
	this.base = buffer;
        this.bufferSize	= length;
    }

    public int read() throws IOException {
        int ch;

        if (this.position < this.bufferSize) {
            // Characters are CHAR bytes apart, so position 3 reads base + 6.
            ch = this.vm.memory.getChar(this.base + (this.position++ * VM.CHAR));
        }
        else {
            ch = -1;
        }

        return ch;
    }

    public void close() throws IOException {
        // Ends reading without touching memory: ready and isEmpty then see no characters left.
        this.position = this.bufferSize;
    }

    protected int charAt(int offset) {
        // Characters are CHAR bytes apart, as in read.
        return this.vm.memory.getChar(this.base + offset * VM.CHAR);
    }

    public int getBase() {
	return this.base;
    }

    @Override
    public void saveInput(VM vm) {
        // Saves base, size, position and line under the count 4; restoreInput pops them in
        // reverse, with base last.
        vm.data.pushAddr(this.base);
        vm.data.pushInt(this.bufferSize);
        vm.data.pushInt(this.position);
	vm.data.pushInt(this.lineNumber);
        vm.data.pushInt(4);
    }

    @Override
    public ForthReader restoreInput(VM vm) {
	if (vm.data.popInt() != 4)
		return null;	// return null if failed to restore pushed input specs

	this.lineNumber	= vm.data.popInt();
	this.position 	= vm.data.popInt();
	this.bufferSize	= vm.data.popInt();
	this.base 	= vm.data.popInt();

	return this;
    }

    /**
     * There is no further input beyond the given string.
     */
    @Override
    public boolean refill() {
        return false;
    }

}
