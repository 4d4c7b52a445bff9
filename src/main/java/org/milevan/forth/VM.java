package org.milevan.forth;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.milevan.stack.OverflowException;
import org.milevan.stack.Stack;

/**
 * VM - Virtual Machine : 32-bit words VM contains the kernel for executing
 * instructions contained in XTs or - interpreter/compiler
 */
public class VM {

    /**
     * Two 16-bit chars fit in one 4-byte cell, matching the packing in Memory.
     */
    public static final int CELL = 4;
    public static final int CHAR = 2;
    public static final int FALSE = 0;
    /**
     * TRUE has all bits set.
     */
    public static final int TRUE = -1;
    public Dictionary dictionary;
    public ArrayList<WordList> wordlists;
    public ArrayList<String> arguments;
    public Kernel kernel;    // Forth execution kernel
    public Stack call;       // Return/Execution stack
    public TypedStack data = new TypedStack(2 * 1024);  // Parameter/Data stack
    public Memory memory;
    public ForthReader reader; // Keyboard or File
    /**
     * @see System.out
     */
    public ForthWriter writer;
    public XT lastXT;        // Most recent XT created
    private boolean echo;    // Echo input to output while paused

    public VM() {
        call = new Stack(2 * 1024);  // Call/Return stack
        memory = new Memory(this, 10 * 1024);
        memory.setBase(10);
        memory.setState(0);
        dictionary = new Dictionary();
        wordlists = new ArrayList();
        kernel = new Kernel(this);
        reader = new ForthTerminalReader(this);
        writer = new ForthWriter(System.out, true); // Based on System.out
    }

    /**
     * Prepare the VM to accept from keyboard input
     *
     * @throws java.io.IOException
     */
    public void reset() throws IOException {
        // ip 0 puts the kernel back at top level.
        kernel.ip = 0;
        memory.setBase(10);
        memory.setState(0);

        if (!(writer instanceof ForthWriter)) {
            writer.close();
            writer = new ForthWriter(System.out, true); // Based on System.out
        }
        if (reader instanceof ForthTerminalReader) {
            writer.println();
            // A terminal reader drops the rest of its current buffer. Any other reader is closed
            // and replaced by the terminal.
            reader.position = reader.bufferSize;
        }
        else {
            reader.close();
            reader = new ForthTerminalReader(this);
            echo = false;
            writer.println();
            writer.println("Terminal:");
        }
    }

    /**
     * Turn on echoing of input to output while waiting for input on the Forth
     * System.in.
     */
    public void echoOn() {
        echo = true;
    }

    /**
     * Turn off echoing of input to output while waiting for input on the Forth
     * System.in
     */
    public void echoOff() {
        echo = false;
    }

    /**
     * Find out whether in we're currently in echo mode (echoing input to
     * output)
     *
     * @return boolean
     */
    public boolean getEcho() {
        return echo;
    }

    /**
     * Get a character from the reader and write it to the writer
     *
     * @return int
     * @throws java.io.IOException
     */
    public int nextChar() throws IOException {
        // Line 0 means nothing has been read yet, so the first line's number is shown before its
        // text.
        if (reader.getLineNumber() == 0 && echo) {
            showNumber(1);
            reader.setLineNumber(1);
        }
        int ch = reader.read();
        // '\r' is not echoed, and each '\n' is followed by the next line's number.
        if (echo && ch != -1 && ch != '\r')
            writer.print((char) ch);
        if (echo && ch == '\n')
            showNumber(reader.getLineNumber());
        return ch;
    }

    // Put a line number as a 4 digit number for reading
    private void showNumber(int number) {
        // Right-aligns to four columns: 7 prints "   7: ", and 12345 keeps only "2345".
        String ln = "    " + number;
        writer.print(ln.substring(ln.length() - 4));
        writer.print(": ");
    }

    /**
     * Read from the reader until find character 'delim', writing out if echo is
     * on.
     *
     * @param delim
     * @return String of the remaining input terminated by the char delim.
     * @throws java.io.IOException
     */
    public String parse(char delim) throws IOException {
        String str = "";
        int ch;
        // The delimiter is consumed but not returned. End of input also stops the loop.
        while ((ch = nextChar()) != delim && ch >= 0)
            str += (char) ch;
        if (echo)
            writer.flush();
        return str;
    }

    /**
     * Parse an input token/name from the reader. Skips leading space. Write out
     * if echo is turned on. Stops when hits any whitespace, and writes that
     * out.
     *
     * @return String
     * @throws java.io.IOException
     */
    public String parseName() throws IOException {
        String str = "";
        int ch;

        // A line end or end of input returns at once, so a name never spans lines and "" marks the
        // end of the line. Whitespace that ends a name is consumed.
        do {
            ch = nextChar();
            // Allow for Other than Standard [newline, ^J] end-of-line !
            if (ch < 0 || ch == '\n' || ch == '\r')
                return str;
        } while (Character.isWhitespace(ch));

        do {
            str += (char) ch;
            ch = nextChar();
            // Allow for Other than Standard [newline, ^J] end-of-line !
            if (ch < 0 || ch == '\n' || ch == '\r')
                return str;
        } while (!Character.isWhitespace(ch));

        if (echo)
            writer.flush();

        return str;
    }

    /**
     * Convert a string to a number, starting with the given base or with [a]
     * base depending on the first character Supported prefixes: $ --
     * hexadecimal \# -- decimal % -- binary ' ... ' -- character Terminators:
     * the end of the string, or a trailing '.' for a double.
     *
     * @param text
     * @return The number or null
     * @throws java.io.IOException
     */
    public Number parseNumber(String text) throws IOException {
        int base = memory.getBase();
        long result = 0;
        boolean negative = false;
        boolean floating = false;
        boolean doubleNumber = false;
        int len = text.length();
        int pos = 0;
        // text must be non-empty; interpret() checks this before calling.
        int radix = text.charAt(0);

        // Exactly three chars such as 'A' give the char code. Other quoted text is not a number.
        if (radix == '\'' && len == 3) {
            if (text.charAt(2) == '\'')
                return (int) text.charAt(1);
            else
                return null;
        }

        // A prefix sets the base for this number only: "$-1F" gives -31.
        switch (radix) {
            case '%':
                base = 2;
                ++pos;
                break;
            case '$':
                base = 16;
                ++pos;
                break;
            case '#':
                base = 10;
                ++pos;
                break;
        }

        // A prefix alone is not a number
        if (pos == len)
            return null;

        // Check for an unary minus sign               
        if (text.charAt(pos) == '-') {
            negative = true;
            ++pos;
        }

        // Accumulate the digits in the current base
        while (pos < len) {
            // Stops at the first char that is not a digit in base, leaving it for the suffix
            // check.
            radix = Character.digit(text.charAt(pos++), base);
            if (radix < 0 || base < radix) {
                --pos;
                break;
            }

            result *= base;
            result += radix;
        }

        if (pos < len) {
            radix = text.charAt(pos++);

            // '.' is accepted only as the last char and makes a double: "10." gives Long 10.
            if (radix == '.' && pos == len)
                doubleNumber = true;
            else
                if (radix == 'e' || radix == 'E')
                floating = true;
            else
                return null;
        }

        if (floating) {
            if (base == 10)
                throw new ForthException(-21,
                        "Floating point is not currently supported");
            else
                return null;
        }

        if (negative)
            result = -result;

        // Doubles are returned as Long and singles as Integer; interpret() tells them apart by
        // type. Singles keep only the low 32 bits, so 4294967297 gives 1.
        if (doubleNumber)
            return result;
        else
            return (int) result;
    }

    /**
     * Find out if we are still compiling
     *
     * @return : The value of the state variable
     */
    public boolean interpreting() {
        return FALSE == memory.getState();
    }

    /**
     * Interpret all text available from the reader; to do a file thru the
     * system input, specify the file as input as System.in
     *
     * @throws java.io.IOException
     * @throws org.milevan.forth.ForthException
     */
    public void interpret() throws IOException, ForthException {
        while (reader.ready()) {
            Number number;
            String name = parseName();

            // An empty name marks the end of a line or of input and stops interpreting.
            if (name.length() == 0)
                return;
            XT xt = dictionary.search(name);

            if (xt != null) {
                // Immediate words run even while compiling; other words are compiled as a cell.
                if (interpreting()) {
                    execute(xt, name);
                }
                else
                    if (xt.immediate) {
                    execute(xt, name);
                }
                else {
                    memory.addCell(xt);
                }
            }
            else {
                number = parseNumber(name);
                if (number == null) {
                    throw new ForthException(-13,
                            "Unknown word: " + name);
                }

                if (interpreting()) {
                    try {
                        if (number instanceof Long)
                            data.pushDouble((Long) number);
                        else
                            data.pushInt((Integer) number);
                    }
                    catch (OverflowException ex) {
                        throw new ForthException(-3);
                    }
                }
                else {
                    // Same order as pushDouble: low cell then high cell, so running these literal
                    // cells leaves the high cell on top.
                    if (number instanceof Long) {
                        memory.addCell((int) ((Long) number & 0xffffffffL));
                        memory.addCell((int) ((Long) number >>> 32));
                    }
                    else
                        memory.addCell(number);
                }
            }
        }
    }

    /**
     * Execute an XT in the kernel
     *
     * @param xt
     * @param name
     */
    public void execute(XT xt, String name) throws IOException {
        try {
            kernel.execute(xt);
        }
        catch (ForthException ex) {
            int code = ex.getThrowCode();
            switch (code) {
                case -4095:
                    throw ex;
                // -56 clears only the return stack and resets, with no report. The data stack is
                // kept.
                case -56:
                    call.clear();
                    reset();
                    return;
                // Attaches the word name to the message.
                case -22:
                    ex = new ForthException(-22, "Syntax Error: " + name);
                    break;
                // Every other code is reported, both stacks are cleared, and input goes back to
                // the terminal.
                default:
                    break;
            }
            reportThrowCode(ex);
            dumpForthStacks();
            data.clear();
            call.clear();
            try {
                reader.close();
            }
            catch (IOException x) {
            }
            reset();
        }
        catch (InvocationTargetException ex) {
            Throwable cause;
            writer.println();
            do {
                cause = ex.getCause();
                if (cause instanceof InvocationTargetException)
                    ex = (InvocationTargetException) cause;
            } while (cause instanceof InvocationTargetException);

            if (cause instanceof ForthException) {
                if (((ForthException) cause).getThrowCode() == -56) {
                    call.clear();
                    reset();
                    return;
                }
                else {
                    reportThrowCode((ForthException) cause);
                }
            }
            else
                if (cause instanceof UnsupportedOperationException) {
                if (cause.getMessage() == null)
                    writer.println(name + ": Not currently implemmented !");
                else
                    writer.println(cause.getLocalizedMessage());
            }
            else {
                // Any other Java exception prints its trace and ends the process.
                writer.print(name + ": Java Exception [");
                writer.print(readableClassName(cause.getClass()));
                if (cause.getLocalizedMessage() != null) {
                    writer.print(" - ");
                    writer.print(cause.getLocalizedMessage());
                }
                writer.println("]");
                dumpJavaStack(cause, 20);
                System.exit(-1);
            }
            // After a Forth or unsupported-operation error the stacks are shown but not cleared.
            dumpForthStacks();
        }
        catch (Exception ex) {
            writer.println();
            ex.printStackTrace(writer);
            System.exit(1);
        }
    }

    public void reportThrowCode(ForthException ex) {
        int code = ex.getThrowCode();
        String text = reader.getDescription();

        writer.println();
        // Source name and line are shown only when the reader has a description.
        if (text != null) {
            writer.print(reader.getDescription());
            writer.print("(" + reader.getLineNumber() + "): ");
        }
        writer.print(code);
        text = ex.getMessage();
        if (text != null)
            writer.print(": " + text);
        writer.println();
    }

    private void dumpDataStack(String spacer) {
        int len = data.size();
        if (len++ < 1) {
            writer.println("Empty");
            return;
        }

        // len was bumped so that the loop prints items 1 through size.
        for (int i = 1; i < len;) {
            writer.print(readableStackItem(data.get(i++)));
            if (i < len)
                writer.print(spacer);
        }
        writer.println();
    }

    private enum ItemType {

        unknown, XT, Integer, String
    }

    /**
     * The simple class name is matched against ItemType. Any other class prints as Name(toString).
     */
    public String readableStackItem(Object item) {
        String text;

        if (item == null)
            return "null";
        text = item.getClass().getSimpleName();
        ItemType type;
        try {
            type = ItemType.valueOf(text);
        }
        catch (IllegalArgumentException ex) {
            type = ItemType.unknown;
        }
        switch (type) {
            case XT:
                text = "XT(" + ((XT) item).readable(this) + ")";
                break;
            case String:
                text = '"' + item.toString() + '"';
                break;
            case Integer:
                // The prefix matches parseNumber's, so in base 16 the value 31 prints as "$1f".
                int base = memory.getBase();
                switch (base) {
                    case 2:
                        text = "%";
                        break;
                    case 10:
                        text = "#";
                        break;
                    case 16:
                        text = "$";
                        break;
                    default:
                        text = "";
                }
                text += Integer.toString((Integer) item, base);
                break;
            default:
                text += "(" + item.toString() + ")";
        }
        return text;
    }

    private void dumpReturnStack(String spacer) {
        int len = call.size();

        // Trim zero end-frames !
        int i = 0;
        // Skips leading 0 entries, which are the frames pushed when a word starts at top level.
        while (i < len && call.elementAt(i) instanceof Integer && Integer.valueOf(0) == call
                .elementAt(i))
            ++i;
        len -= i;

        if (len++ < 1) {
            writer.println("Empty");
            return;
        }

        for (i = 1; i < len;) {
            Object item = call.get(i++);
            String text = readableStackItem(item);
            if (item instanceof Integer) {
                int value = (Integer) item;
                // Search for value inside name definitions 
                if (value > 0 && value < memory.here && value % CELL == 0) {
                    int addr = value;
                    do {
                        Object cell = memory.getCell(addr); // Fails if bad addr
                        addr -= CELL;
                        if (cell instanceof XT) {
                            if (((XT) cell).handler.getName().endsWith("Def"))
                                break;
                        }
                    } while (true);

                    String name = null;
                    try {
                        // The loop stepped one cell below the XT; this restores the XT's own
                        // address.
                        addr += CELL; // Adjust back into definition
                        XT xt = new XT(this, kernel, "definition");
                        xt.here = addr;
                        for (Iterator<WordList> iterator = wordlists
                                .iterator(); name == null && iterator.hasNext();)
                            name = iterator.next().search(xt);
                    }
                    catch (NoSuchMethodException ex) {
                    }

                    if (name != null) {
                        if (value == addr) {
                            text += " (" + name + ")";
                        }
                        else {
                            text += " (" + name + " + " + (value - addr) + ")";
                        }
                    }
                }
            }
            writer.print(text);
            // Three or more equal neighbours print once, followed by "... n times". A pair is
            // printed normally.
            if (i < len && item.equals(call.get(i))) {
                int count = 2;
                while (++i < len && item.equals(call.get(i)))
                    ++count;
                if (count > 2)
                    writer.print(" ... " + count + " times");
                else
                    --i;
            }
            if (i < len)
                writer.print(spacer);
        }
        writer.println();
    }

    public void dumpForthStacks() {
        writer.print("Stack:  ");
        dumpDataStack("\n        ");
        // A blank line follows a data stack taller than three items.
        if (data.size() > 3)
            writer.println();
        writer.print("Return: ");
        dumpReturnStack("\n        ");
    }

    public void dumpJavaStack(Throwable ex, int max) {
        String prefix = "    at ";
        StackTraceElement[] trace = ex.getStackTrace();
        int count = max;

        for (StackTraceElement target : trace) {
            String className = target.getClassName();
            // Reflection frames are skipped and not counted.
            if (className.startsWith("sun.reflect")
                    || className.startsWith("java.lang.reflect"))
                continue;
            writer.println(prefix + target);
            // After max + 1 printed frames the process exits.
            if (count-- == 0) {
                writer.println("... " + (trace.length - max) + " more");
                System
                        .exit(-1);
            }
        }
    }

    private static String readableClassName(Class clazz) {
        String orig = clazz.getSimpleName();
        StringBuilder name = new StringBuilder();

        // "ArrayIndexOutOfBoundsException" becomes "Array Index Out Of Bounds".
        if (orig.endsWith("Exception"))
            orig = orig.substring(0, orig.length() - "Exception".length());
        boolean lower = false;
        for (char ch : orig.toCharArray()) {
            if (Character.isUpperCase(ch)) {
                if (lower)
                    name.append(' ');
                lower = false;
            }
            else
                lower = true;
            name.append(ch);
        }

        return name.toString();
    }

    /**
     * Create a new XT and set its name
     *
     * @return String defined name
     * @throws org.milevan.forth.ForthException
     * @throws java.io.IOException
     * @throws java.lang.NoSuchMethodException
     */
    public String createName() throws ForthException, IOException,
            NoSuchMethodException {
        String name = parseName();
        if (name.length() == 0)
            throw new ForthException(-16);
        if (name.length() > 31)
            throw new ForthException(-19,
                    "Name too long: " + name.substring(0, 31));
        // The named XT becomes lastXT, but only the caller adds it to the dictionary.
        XT xt = new XT(this, kernel, "definition");
        xt.name = name;
        lastXT = xt;
        return name;
    }

    /**
     * <ul>
     * <li>Create a new name</li>
     * <li>Set a variable definition for the new XT</li>
     * <li>Prepare cell and assign address</li>
     * <li>Add the named XT to the dictionary</li>
     * </ul>
     *
     * @return XT
     * @throws org.milevan.forth.ForthException
     * @throws java.io.IOException
     * @throws java.lang.NoSuchMethodException
     */
    public XT create() throws ForthException, IOException, NoSuchMethodException {
        createName();
        XT xt = new XT(this, kernel, "variableDef");
        // The run-time XT takes a cell of its own, and its here is the address just past that
        // cell.
        xt.here = memory.addCell(xt);
        dictionary.add(lastXT);   // Put into dictionary
        return xt;
    }
}

/* End of VM.java */
