package org.milevan.forth;

import java.lang.reflect.InvocationTargetException;

import org.milevan.stack.OverflowException;
import org.milevan.stack.UnderflowException;

/**
 * Kernel runs XTs (Execution Tokens),
 * that use reflection to invoke methods specified by the kernel
 *
 */
public class Kernel {

    private VM vm;
    public int ip;

    public Kernel(VM forth) {
        vm = forth;
        ip = 0;
    }

    /**
     * Catch and convert all errors to ForthExceptions
     * if at all possible.
     *
     * @param xt
     * @return the address increment
     * @throws ForthException
     * @throws Exception
     */
    public int execute(XT xt) throws ForthException, Exception {
        Object incr = null;

        try {
            incr = xt.handler.invoke(xt.instance, xt);
        }
        catch (InvocationTargetException ex) {
            Throwable cause;
            int code = 0;
            String message = null;

            // Follow nested wrappers down to the root cause.
            for (cause = ex.getCause();
                    cause instanceof InvocationTargetException;
                    cause = cause.getCause());
            
            if (cause instanceof ForthException) {
                throw (ForthException) cause;
            }
            else
                if (cause instanceof UnderflowException) {
                code = -4;
            }
            else
                if (cause instanceof OverflowException) {
                code = -3;
            }
            else
                if (cause instanceof IndexOutOfBoundsException) {
                code = -9;
            }
            else
                if (cause instanceof ClassCastException) {
                // Takes the first and last words of the message, less any word "class" and the
                // part in brackets that newer JDKs add, as the found and expected class names,
                // giving e.g. "found a String when expecting an Integer".
                String tokens[] = cause.getMessage().replaceAll("\\bclass | \\(.*", "").split("\\s");
                message = "Type mismatch: found ";
                message += getType(tokens[0]);
                message += " when expecting ";
                message += getType(tokens[tokens.length - 1]);
                code = -12;
            }
            else
                if (cause instanceof ArithmeticException) {
                message = cause.getMessage();

                // Only division by zero maps to -10. Other arithmetic errors keep code 0 and are
                // rewrapped below.
                if (message.equals("/ by zero")) {
                    message = null;
                    code = -10;
                }
            }

            if (code != 0) {
                ForthException fex;

                if (message == null)
                    fex = new ForthException(code);
                else
                    fex = new ForthException(code, message);

                throw fex;
            }
            else {
                // Causes with no throw code are passed on in a single wrapper.
                throw new InvocationTargetException(cause);
            }
        }

        // A handler with no return value counts as increment 0.
        if (incr != null)
            return ((Integer) incr);
        else
            return 0;
    }

    // Get an English type name for the given Java class
    private static String getType(String clazz) {
        int pos = clazz.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1, so pos becomes 0 and the whole name is used. The x in
        // the list gives "an XT".
        char ch = clazz.toLowerCase().charAt(++pos);
        return ("aeioux".indexOf(ch) < 0 ? "a " : "an ") + clazz.substring(pos);
    }

    /**
     * Runs threaded code from ip until a popped return address is 0. A null cell ends a
     * definition, and any other non-XT cell is pushed as a literal.
     */
    private void interpret() throws ForthException, Exception {
        while (ip != 0) {
            Object opcode;

            do {
                opcode = vm.memory.getCell(ip);
                // ip moves past the cell before the XT runs, so the increment the XT returns skips
                // its inline operands.
                ip += VM.CELL;
                if (opcode instanceof XT) {
                    int incr = execute((XT) opcode);
                    ip += incr;
                }
                else
                    if (opcode != null) {
                    vm.data.push(opcode);
                }
            } while (opcode != null);

            try {
                // Resume the caller. An empty call stack gives throw code -6.
                ip = (Integer) vm.call.pop();
            }
            catch (UnderflowException ex) {
                throw new ForthException(-6);
            }
        }
    }

    /**
     * xt.here addresses the cell holding the run-time XT. The address of the next cell, its data
     * field, is passed to that XT on the data stack.
     */
    public int definition(XT xt) throws Exception {
        int addr = xt.here;
        xt = (XT) vm.memory.getCell(addr);
        vm.data.pushAddr(addr + VM.CELL);
        xt.handler.invoke(xt.instance, xt);
        return 0;
    }

    /**
     * Execute a run-time variable definition
     */
    public int variableDef(XT xt) {
        // The data address pushed by definition() is left on the stack
        return 0;
    }

    /**
     * Execute a run-time constant definition
     */
    public int constantDef(XT xt) {
        // Recall the value of the constant and push it
        vm.data.pushObj(vm.memory.getCell(vm.data.popAddr()));
        return 0;
    }

    /**
     * Execute a run-time colon definition
     */
    public int colonDef(XT xt) throws ForthException, Exception {
        // Colon definitions have no use for the data field address.
        vm.data.pop();  // Pop the data stack of the data address
        return doesDef(xt);        // Execute the word
    }
        // Common code for colon definitions and the 
        // code after 'DOES>' within a defining word

    public int doesDef(XT xt) throws ForthException, Exception {
        // The saved ip is the return address. At top level it is 0, and popping that 0 later is
        // what stops interpret().
        try {
            vm.call.push(ip);      // Save our current IP to
        }                          // the return/call stack
        catch (OverflowException ex) {
            throw new ForthException(-5);
        }
        // Nested call: the interpret loop already running carries on at the new ip.
        if (ip != 0) {
            ip = xt.here;
            return 0;
        }

        // We're a top level word - so we have to execute here!
            /*
         * At top level our XT has been 'called directly from Java'.  We're
         * going to execute nested words until finding the return address
         * we saved on the Forth call/return stack above.  That should be 
         * the address one beyond the call of the current XT by this (colonDef)
         * word.
         */

        int depth = vm.call.size() - 1;
        ip = xt.here;     // Jump over our address cell
        interpret();
        // depth is the call stack size before the push above. Once interpret() pops the 0 pushed
        // there, a balanced body leaves exactly this size; anything else gives -25.
        if (vm.call.size() != depth)
            throw new ForthException(-25);

        return 0;
    }
}
