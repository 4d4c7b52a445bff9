package org.milevan.forth;

/**
 * Implements an execution token .
 * <p>
 * The XT structure holds information about the execution handler for a named
 * word. Execution handlers are executed by invoking the handler attribute.
 * </p>
 * 
 */
public class XT {

    /** Cell movement */
    private static final int CELL = 4;

    /** Name associated with this XT */
    public String name;

    /** Flag indicating if this XT is associated with an IMMEDIATE word */
    public boolean immediate;

    /** Address in the dictionary for a "code" body */
    public int here;

    /** Reflection method call for a primitive */
    public java.lang.reflect.Method handler;

    /** Instance object owning the method for a primitive */
    public Object instance;

    /**
     * Create a new execution token for the given virtual machine instance.
     * <p>
     * As a side-effect, the dictionary pointer of the virtual machine is
     * aligned and used as the address of this token.
     * </p>
     * 
     * @param vm The virtual machine.
     */
    public XT(VM vm) {
        init(vm);
    }

    /**
     * Create a new execution token for a primitive operation.
     * 
     * @param vm       The virtual machine.
     * @param instance The object in which the primitive handler resides.
     * @param name     The name of the Java method to use as the primitive
     *                 handler (must be public).
     * @throws NoSuchMethodException.
     */
    public XT(VM vm, Object instance, String name) throws NoSuchMethodException {
        init(vm);
        setHandler(instance, name);
    }

    /**
     * Common initialisation for all constructors.
     * 
     * @param vm The virtual machine.
     */
    private void init(VM vm) {
        // Only aligns the dictionary pointer and records it. No space is reserved.
        int there = vm.memory.here;
        there = Memory.align(there);
        vm.memory.here = there;

        this.here = there;
        this.immediate = false;
        this.name = null;
    }

    /**
     * Set the handler and instance for this XT.
     * 
     * @param instance The object in which the primitive handler resides.
     * @param name     The name of the Java method to use as the primitive
     *                 handler (must be public).
     * @throws NoSuchMethodException.
     */
    public void setHandler(Object instance, String name) throws NoSuchMethodException {
        this.instance = instance;
        // getMethod finds public methods only, including inherited ones, that take exactly one XT.
        // Otherwise it throws NoSuchMethodException.
        this.handler = instance.getClass().getMethod(name, XT.class);
    }

    /**
     * Test this XT against another.
     * 
     * @param other The other XT.
     * @return TRUE if this XT is equal to the other.
     */
    public boolean equals(XT other) {
        // This overloads rather than overrides Object.equals, so collections still compare XTs by
        // identity. Both XTs need a handler.
        boolean match = (this.instance == other.instance);
        match = match && this.handler.equals(other.handler);
        match = match && (this.here == other.here);

        return match;
    }

    /**
     * Produces a readable name for this XT.
     * <p>
     * If this XT has a name, the name is returned. Otherwise if the name of
     * this XT's handler ends in "Def", a search is done through the word lists
     * for a "definition" word one cell before this address. If the search is
     * successful, that name is returned, otherwise "unnamed" is returned.
     * </p>
     * 
     * @param vm The Virtual Machine in which to search.
     * @return The readable name.
     */
    public String readable(VM vm) {
        if (name != null) {
            return name;
        }
        String text = handler.getName();
        if (text.endsWith("Def")) {
            try {
                // Building this probe XT also aligns vm.memory.here. It looks for the kernel
                // "definition" word placed one cell before this body.
                XT xt = new XT(vm, vm.kernel, "definition");
                // A body at 20 looks for a definition at 16.
                xt.here = here - CELL;
                for (WordList wl : vm.wordlists) {
                    text = wl.search(xt);
                    if (text != null) {
                        return text;
                    }
                }
            } catch (NoSuchMethodException e) {
            }
        }
        return "unnamed";
    }

    @Override
    public String toString() {
        Class clazz = null;
        if (instance != null) {
            clazz = instance.getClass();
        }
        String text;
        if (handler == null) {
            text = "null";
        } else {
            text = handler.getName();
            if (handler.getReturnType() == int.class) {
                // Only int-returning handlers show an address, in cells plus any odd bytes: here
                // 10 gives "[2+2]" and 8 gives "[2]".
                text += "[" + (here / CELL) + ((here % CELL != 0) ? "+" + (here % CELL) : "") + "]";
            }
        }
        // Kernel handlers are shown in parentheses, e.g. I:"name" (handler[2]).
        if (clazz == Kernel.class) {
            text = '(' + text + ')';
        }
        if (name != null) {
            text = '"' + name + "\" " + text;
        }
        text = (immediate ? "I:" : "") + text;

        return text;
    }

}
