/*
 * Test-harness words: -> snapshots the whole data stack into store and clears it, and } compares
 * the stack then present with that snapshot. On a mismatch } prints both and throws; on a match it
 * clears the stack. { does nothing, and +echo and -echo switch the machine's echo.
 */
package org.milevan.forth.words;

import java.io.IOException;

import org.milevan.forth.XT;
import org.milevan.forth.annotation.Primitive;

public class TestWords extends WordSet
{
	/**
	 * Snapshot taken by ->, bottom item at index 0; it stays null until -> runs, so } needs a
	 * prior ->.
	 */
	private Object[] store = null;
	
	@Primitive("{")
	public void startTest(final XT xt)
	{
	}

	@Primitive("->")
	public void testPoint(final XT xt)
	{
		final int size = vm.data.size();
		store = new Object[size];
		for(int i = 0; i < size; ++i)
		{
			// get(1) is the top, so i = 0 reads index size, the bottom item.
			final Object obj = vm.data.get(size - i);
			store[i] = obj;
		}
		vm.data.clear();
	}
	
	@Primitive("}")
	public void endTest(final XT xt)
	{
		final int size = store.length;
		// A depth mismatch fails without comparing any items.
		boolean match = (vm.data.size() == size);
		if(match)
		{
			for(int i = 0; i < size; ++i)
			{
				final Object o1 = vm.data.get(size - i);
				final Object o2 = store[i];
				if(!o1.equals(o2))
				{
					match = false;
					break;
				}
			}
		}
		if(!match)
		{
			vm.writer.println();
			vm.writer.print("Found:    ");
			// Prints the snapshot and then the current stack, both bottom first; the stack is left
			// uncleared when the exception is thrown.
			for(final Object obj: store)
				vm.writer.print(" " + obj.toString());
			vm.writer.println();
			vm.writer.print("Expecting:");
			for(int i = vm.data.size(); i > 0; --i)
				vm.writer.print(" " + vm.data.get(i).toString());
			vm.writer.println();
			throw new UnsupportedOperationException();
		}
		vm.data.clear();
	}
	
	public void testing(final XT xt) throws IOException
	{
		// Parses up to the next newline and does not use the result, so the rest of the line is
		// skipped.
		vm.parse('\n');
	}

	@Primitive("+echo")
	public void echoOn(final XT xt)
	{
		vm.echoOn();
	}

	@Primitive("-echo")
	public void echoOff(final XT xt)
	{
		vm.echoOff();
	}
	
	public void test(final XT xt) {}
}
