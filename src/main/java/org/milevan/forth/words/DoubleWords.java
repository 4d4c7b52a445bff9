/*
 * Double-cell words: 2VARIABLE creates a definition and reserves two zeroed cells after it, and
 * DU< pops two doubles and compares them as unsigned.
 */
package org.milevan.forth.words;

import java.io.IOException;

import org.milevan.forth.XT;
import org.milevan.forth.annotation.Primitive;

public class DoubleWords extends WordSet
{
	@Primitive("2VARIABLE")
	public void twoVariable(final XT xt) throws IOException, NoSuchMethodException
	{
		vm.create();
		mem.addCell(0);
		mem.addCell(0);
	}
	
	@Primitive("DU<")
	public void doubleUnsignedLess(final XT xt)
	{
		// ud2 is on top, so it pops first; e.g. ud1 = -1, ud2 = 1 gives false, because -1 is the
		// largest unsigned value.
		final long ud2 = data.popDouble();
		final long ud1 = data.popDouble();
		// signed comparison, inverted when the sign bits differ
		final boolean flag = ((ud1 < ud2) ^ (ud1 < 0)) != (ud2 < 0);
		data.pushBool(flag);
	}
}
