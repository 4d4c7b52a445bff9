package org.milevan.forth.words;

import org.milevan.forth.XT;
import org.milevan.forth.annotation.Environment;
import org.milevan.forth.annotation.Forth;
import org.milevan.forth.annotation.Immediate;
import org.milevan.forth.annotation.Primitive;

/**
 * A word set for the tests, loaded by naming it on the command line.
 */
@Forth(": twice ( n -- 2n ) 2 * ;")
public class SampleWords extends WordSet
{
	@Primitive("SAMPLE+")
	public void add(final XT xt)
	{
		data.pushInt(data.popInt() + data.popInt());
	}

	@Primitive("[NOW]")
	@Immediate
	public void now(final XT xt)
	{
		vm.writer.print("now ");
	}

	@Environment("SAMPLE-SIZE")
	public void size(final XT xt)
	{
		data.pushInt(42);
	}
}
