package org.milevan.forth.words;

import java.io.IOException;

import org.milevan.forth.ForthException;
import org.milevan.forth.VM;
import org.milevan.forth.XT;
import org.milevan.forth.annotation.Forth;
import org.milevan.forth.annotation.Immediate;
import org.milevan.forth.annotation.Interpret;
import org.milevan.forth.annotation.Primitive;

@Interpret(@Forth(": ? ( a-addr -- ) @ . ;"))
public class ToolWords extends WordSet
{
	@Primitive(".S")
	public void displayStack(final XT xt) throws NoSuchMethodException
	{
		int len = vm.data.size();
		if(len == 0)
		{
			vm.writer.println("Empty");
			return;
		}
		// Index 1 is the top, so counting i down from len prints the bottom first, with commas
		// between items and a newline after the top.
		for(int i = len; i > 0;) 
		{
			vm.writer.print(vm.readableStackItem(vm.data.get(i--)));
			if(i == 0)
				vm.writer.println();
			else
				vm.writer.print(", ");
		}
	}
	
	public void dump(final XT xt)
	{
		int len = data.popInt();
		final int start = data.popAddr();
		final byte[] bytes = new byte[16];
		final char[] chars = new char[8];
		int count = 0;
		// Rows start on 16-byte boundaries; e.g. start 0x25 begins the first row at 0x20.
		int addr = start & ~15;
		String sp, text;
		char ch;
		int i;
		int max;
		// negative addresses refer to the buffered input
		if(addr < 0)
		{
			// int addition wraps here, so max becomes Integer.MIN_VALUE + size*CHAR - 1.
			max = Integer.MAX_VALUE + vm.reader.size() * VM.CHAR;
			count = 0;
		}
		else
		{
			max = mem.size() * VM.CELL;
			count = 1;
		}
		// Clip len so the dump stops at max.
		if(start + len > max)
			len = max - start;
		while(count <= len)
		{
			for(i = 0;  i < 16;)
			{
				// Past the end, advance addr by the row's remaining bytes and close the row.
				if(addr >= max)
				{
					addr += 16 - i;
					i = 16;
				}
				else if(addr < 0)
				{
					final int ci = mem.getBufferedInput(addr);
					// Each buffered char fills one chars slot and two bytes, high byte first.
					chars[i/VM.CHAR] = (char)ci;
					bytes[i++] = (byte)(ci >> 8);
					bytes[i++] = (byte)ci;
					addr+= VM.CHAR;
				}
				else
				{
					// A null cell shows as 0 and a non-Integer object as its hashCode; the int
					// goes out big-endian, with its high 16 bits as the first char.
					Object obj = mem.getCell(addr);
					int n;
					if(obj == null)
						n = 0;
					else if(obj instanceof Integer)
						n = (Integer)obj;
					else
						n = obj.hashCode();
					chars[i/VM.CHAR] = (char)(n>>16);
					chars[(i/VM.CHAR) + 1] = (char)n;
				
					for(int j = 0; j < VM.CELL; ++j)
						bytes[i++] = (byte)(n >> (24 - j*8));
					addr += VM.CELL;
				}
			}
			// Rewind to the row start for the hex column; the text column rewinds again below.
			addr -= 16;
			
			// The first row is labelled with start rather than the aligned row start.
			sp = "00000000" + Integer.toHexString(addr>start ? addr: start);
			vm.writer.print(sp.substring(sp.length()-8));
			vm.writer.print(':');
			
			for(i = 0; i < 16; ++i)
			{
				if(i % VM.CELL == 0)
				{
					vm.writer.print("  ");
				}
				// Bytes before start or past len print as blanks.
				if(addr < start || count++ > len)
				{
					vm.writer.print("   ");
				}
				else
				{
					// toHexString widens signed bytes, e.g. -1 becomes ffffffff, and the last two
					// digits give ff.
					sp = "00" + Integer.toHexString(bytes[i]);
					vm.writer.print(sp.substring(sp.length()-2));
					vm.writer.print(' ');
				}
				++addr;
			}
			addr -= 16;
			count -= 16;
			
			text = "";
			// Undefined chars, NUL and whitespace other than space print as '.'.
			for(i = 0; i < 8;)
			{
				ch = chars[i++];
				if(++count > len || addr < start)
				{
					ch = ' ';
				}
				else if(!Character.isDefined(ch))
				{
					ch = '.';
				}
				else if(ch == 0 || (Character.isWhitespace(ch) && ch != ' '))
				{
					ch = '.';
				}
				text += ch;
				// count steps twice per char, once per byte, so the text blanks line up with the
				// hex column.
				++count;
				addr += VM.CHAR;
			}
			vm.writer.println("  " + text);
		}
	}
	
	public void bye(final XT xt)
	{
		throw new ForthException(-4095);
	}
	
	@Primitive("[IF]")
	@Immediate
	public void IF(final XT xt) throws IOException
	{
		// A true flag lets the following words be interpreted; false skips them.
		final int flag = data.popInt();
		if(flag != 0)
			return;
		String name;
		int nest = 0;
		while(true)
		{
			if(!vm.reader.ready())
				throw new ForthException(-58);
			// Names match case-insensitively; running out of input before the matching [ELSE] or
			// [THEN] throws ForthException -58.
			name = vm.parseName().toLowerCase();
			if(name.equals("[if]"))
				++nest;
			else if((name.equals("[else]") && nest == 0) || (name.equals("[then]") && (nest--) == 0))
				return;
		}
	}
	
	@Primitive("[ELSE]")
	@Immediate
	public void ELSE(final XT xt) throws IOException
	{
		// Reached after the true branch ran, so it skips to the matching [THEN], passing nested
		// [IF]...[THEN] pairs and ignoring any [ELSE].
		String name;
		int nest = 0;
		while(true)
		{
			if(!vm.reader.ready())
				throw new ForthException(-58);
			name = vm.parseName().toLowerCase();
			if(name.equals("[if]"))
			{
				++nest;
			}
			else if(name.equals("[then]"))
			{
				if(nest-- == 0)
					return;
			}
		}
	}
	
	/**
	 * Only marks the end of a skipped range, so running it does nothing.
	 */
	@Primitive("[THEN]")
	@Immediate
	public void THEN(final XT xt)
	{
	}
	
	@Primitive("/**")
	@Immediate
	public void javaComment(final XT xt) throws IOException
	{
		while(vm.reader.ready())
		{
			// Reads through the next '*' and stops once the following char is '/'.
			vm.parse('*');
			if(vm.nextChar() == '/')
				return;
		}
	}
	
	@Primitive("next-arg")
	public void nextArg(final XT xt)
	{
		if(vm.arguments.isEmpty())
		{
			// With no arguments left, a double 0 is pushed.
			data.pushDouble(0L);
		}
		else
		{
			// Arguments are consumed from the front, one per call.
			final String arg = vm.arguments.remove(0);
			final int here = mem.addString(arg);
			// The stored string's address becomes HERE. Its characters start one CHAR past that
			// address.
			mem.here = here;
			data.pushAddr(here + VM.CHAR);
			data.pushInt(arg.length());
		}
	}
}
