/*
 * Base for word sets: setVirtualMachine caches the machine, its data stack and its memory for
 * subclasses, so it must run before any word.
 */
package org.milevan.forth.words;

import org.milevan.forth.Memory;
import org.milevan.forth.TypedStack;
import org.milevan.forth.VM;

public class WordSet
{
	protected VM vm;
	protected TypedStack data;
	protected Memory mem;

	public void setVirtualMachine(final VM machine)
	{
		vm = machine;
		data = machine.data;
		mem = machine.memory;
	}
}
