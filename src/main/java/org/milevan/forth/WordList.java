package org.milevan.forth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.milevan.annotation.Field;
import org.milevan.annotation.Method;
import org.milevan.annotation.Parser;
import org.milevan.annotation.attrib.Annotation;
import org.milevan.forth.annotation.Environment;
import org.milevan.forth.annotation.Forth;
import org.milevan.forth.annotation.Immediate;
import org.milevan.forth.annotation.Interpret;
import org.milevan.forth.annotation.Primitive;
import org.milevan.forth.words.WordSet;

/**
 * Implements a Forth word list.
 * <p>
 * A word list is simply a container for words that are alike in some way. For
 * example: all the words used for assembler, or environment enquiry, etc.
 * </p>
 * <p>
 * In addition, the word list implements the Java parsing capabilities.
 * </p>
 * 
 * @see WordSet
 * @see org.milevan.annotation.Parser
 * 
 */
public class WordList {

    private VM vm;
    /**
     * Turning this off affects only words added afterwards. Names already added keep their case,
     * and a lowercased query will not match an upper-case name.
     */
    private boolean sensitive = true;

    /** The words defined in this word list */
    private ArrayList<XT> words = new ArrayList<XT>();

    /** The word list name */
    protected String name;

    /**
     * Creates a new, named word list.
     * 
     * @param name The name assigned to this list.
     * @param vm   The Forth-virtual machine upon which to register the word.
     */
    private WordList(VM vm, String name) {
        this.name = name;
        this.vm = vm;
    }

    /**
     * Fetches the named word list if it exists or creates a new, empty list and
     * adds it to the VM.
     * 
     * @param vm   The virtual machine.
     * @param name The wordlist name.
     * @return The wordlist.
     */
    public static WordList forWordList(VM vm, String name) {
        WordList wl = find(vm, name);
        if (wl == null) {
            wl = new WordList(vm, name);
            // find ignores case, so "Environment" and "environment" resolve to the same list
            // rather than creating a second one.
            vm.wordlists.add(wl);
        }
        return wl;
    }

    /**
     * Finds the named word list.
     * 
     * @param vm   The virtual machine.
     * @param name The wordlist name.
     * @return The wordlist or null if the list cannot be found.
     */
    public static WordList find(VM vm, String name) {
        for (WordList wordlist : vm.wordlists) {
            // A list whose name is null never matches.
            if (name.equalsIgnoreCase(wordlist.name)) {
                return wordlist;
            }
        }
        return null;
    }

    /**
     * Adds a word to the word list.
     * 
     * @param xt The execution token to add.
     */
    public void add(XT xt) {
        if (!sensitive) {
            // Lowercases the XT's own name in place, so the caller sees the change too.
            xt.name = xt.name.toLowerCase();
        }
        this.words.add(xt);
    }

    /**
     * Set the case sensitivity flag on or off.
     * 
     * @param flag TRUE to set the flag.
     * @return The previous value.
     */
    public boolean setSensitivity(boolean flag) {
        boolean old = sensitive;
        sensitive = flag;
        return old;
    }

    /**
     * Search for a word in the word list.
     * 
     * @param name The name of the word to search for.
     * @return The execution XT structure for the word, or null if not found.
     */
    public XT search(String name) {
        if (!sensitive) {
            name = name.toLowerCase();
        }

        XT item;
        // Searches newest first, so a redefinition shadows an earlier word of the same name.
        for (int index = words.size() - 1; index >= 0; index--) {
            item = words.get(index);
            if (item.name.equals(name)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Search for a word by its XT structure.
     * 
     * @param target The XT to search for.
     * @return The name of the word, or null if not found.
     */
    public String search(XT target) {
        String name = null;

        // Searches oldest first and returns the first XT that matches on instance, handler and
        // address.
        for (XT xt : words) {
            if (target.equals(xt)) {
                name = xt.name;
                break;
            }
        }

        return name;
    }

    /**
     * Tries to load a Java program from the specified file.
     * 
     * @param name The file to load.
     * @return TRUE if the file is loaded.
     * @throws IOException.
     */
    public boolean loadJava(String name) throws IOException, ForthException {
        boolean done = false;

        // Returns false only when the class cannot be found or instantiated. Other IOExceptions
        // and ForthExceptions propagate.
        try {
            loadClass(name);
            done = true;
        } catch (ClassNotFoundException exCnf) {
        } catch (InvalidClassException exIc) {
        }

        return done;
    }

    /**
     * Tries to load a Java program from the specified file.
     * 
     * @param filename The file to load.
     * @throws IOException.
     */
    private void loadClass(String filename) throws IOException, ForthException, ClassNotFoundException {
        Parser parser = new Parser();
        String fname = filename;

        try {
            // Tries the name as given first. If that fails, it retries with this class's package
            // prefixed, e.g. "Core" becomes "org.milevan.forth.Core".
            parser.parseFile(fname);
        } catch (ClassNotFoundException exCnf) {
            String pkg = getClass().getName();
            pkg = pkg.substring(0, pkg.lastIndexOf('.'));
            fname = pkg + '.' + filename;
            parser.parseFile(fname);
        }

        // Uses whichever name the parser accepted, so class and parse result agree.
        Class clazz = Class.forName(fname);

        // Only classes whose direct superclass is WordSet are accepted. Anything else raises throw
        // code -21.
        if (!parser.getSuper().equals(WordSet.class.getName())) {
            throw new ForthException(-21, "Can not currently import Java classes");
        }

        loadWordSetClass(parser, clazz, fname);
    }

    private void loadWordSetClass(Parser parser, Class clazz, String filename) throws IOException {
        WordSet wordset = null;

        // Create a new instance of the class
        try {
            // Needs an accessible no-argument constructor. Any failure becomes
            // InvalidClassException, which loadJava turns into false.
            wordset = (WordSet) clazz.newInstance();
            wordset.setVirtualMachine(vm);
        } catch (Exception ex) {
            throw new InvalidClassException(clazz.getName());
        }

        // Get a Method descripter for the required signature
        String desc = XT.class.getCanonicalName().replace('.', '/');
        // The descriptor is "(Lorg/milevan/forth/XT;)V", which selects void methods taking a single
        // XT.
        desc = "(L" + desc + ";)V";

        // Methods must be public
        int flags = Modifier.PUBLIC;

        // The word has the @Environment annotation
        boolean env = false;

        // Fetch the wordlist to which environment words are applied
        WordList envWordList = WordList.forWordList(vm, "environment");

        // Parse each method that matches the VM requirements
        for (Method method : parser.getMethods()) {

            // Skip methods that do not have correct signature and public access
            if ((method.getFlags() == flags) && desc.equals(method.getDescription())) {

                // Default word name is the same as the method name
                String wordName = method.getName();

                // Get a reflection Method for this method
                java.lang.reflect.Method handler = null;
                try {
                    // Only methods declared in this class itself are found. On failure the handler
                    // stays null.
                    handler = clazz.getDeclaredMethod(wordName, XT.class);
                } catch (Exception ex) {
                    // We will get warnings for non-Forth methods - ignore them
                }

                // Is there a @Primitive or @Environment annotation?
                Annotation ann = method.getAnnotation(Primitive.class);
                // @Primitive takes precedence, and @Environment is consulted only when it is
                // absent. An empty annotation value keeps the method name.
                if (ann == null) {
                    ann = method.getAnnotation(Environment.class);
                    // env carries over between iterations, so it is reset after the word is
                    // placed.
                    env = ann != null;
                }
                if (ann != null) {
                    String aname = (String) (ann.getValue());
                    if (aname != null && aname.length() != 0) {
                        wordName = aname;
                    }
                }

                // Is there an @Immediate annotaion?
                boolean immediate = false;
                ann = method.getAnnotation(Immediate.class);
                if (ann != null) {
                    // @Immediate defaults to true, so the bare annotation makes the word
                    // immediate.
                    immediate = (Boolean) (ann.getValue());
                }

                // Create an XT for the word and add it to the word list
                XT xt = new XT(vm);
                // Building the XT aligns the dictionary pointer, so each word gets its own aligned
                // address.
                xt.instance = wordset;
                xt.immediate = immediate;
                xt.handler = handler;
                xt.name = wordName;
                if (env) {
                    // Environment queries go to the shared "environment" list, not to this list.
                    envWordList.add(xt);
                    env = false;
                } else {
                    add(xt);
                }
            }
        }

        // First deal with annotations applied at the class level
        loadAnnotations(parser.getAnnotations(), filename);

        // Then those at the field level
        for (Field field : parser.getFields()) {
            // Annotation code runs only after every primitive of the class has been registered, so
            // it can use any of them.
            loadAnnotations(field.getAnnotations(), filename);
        }

        // And finally annotations at the method level
        for (Method method : parser.getMethods()) {
            loadAnnotations(method.getAnnotations(), filename);
        }
    }

    /**
     * A null array means no annotations. Types are compared in descriptor form, e.g.
     * "Lorg/milevan/forth/annotation/Forth;".
     */
    private void loadAnnotations(Annotation[] annotations, String filename) {
        if (annotations == null) {
            return;
        }

        String itype = 'L' + Interpret.class.getCanonicalName().replace('.', '/') + ';';
        String ftype = 'L' + Forth.class.getCanonicalName().replace('.', '/') + ';';

        for (Annotation ann : annotations) {
            String type = ann.getType();
            if (itype.equals(type)) {
                try {
                    // The @Interpret value is a list of nested @Forth annotations, and they are
                    // interpreted in declaration order.
                    ArrayList<Annotation> list = (ArrayList<Annotation>) (ann.getValue());
                    for (Annotation an : list) {
                        // An IOException abandons the remaining strings of this annotation but not
                        // later annotations.
                        interpret((String) (an.getValue()), filename);
                    }
                } catch (IOException ex) {
                }
            } else if (ftype.equals(type)) {
                try {
                    interpret((String) (ann.getValue()), filename);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Temporarily swaps the VM reader for one over the text and restores it afterwards. A
     * ForthException prints the file and text, reports the throw code, dumps the stacks and exits
     * the JVM with status 1.
     */
    private void interpret(String text, String filename) throws IOException {
        // Set up to read from the annotation text
        ForthReader oldReader = vm.reader;
        StringReader reader = new StringReader(text);
        vm.reader = new ForthStreamReader(reader, null);

        // Interpret the code
        try {
            while (vm.reader.ready()) {
                vm.interpret();
            }
        } catch (ForthException ex) {
            vm.writer.println();
            vm.writer.println(filename + ":\n\t" + text);
            vm.reportThrowCode(ex);
            vm.dumpForthStacks();
            System.exit(1);
        } finally {
            // Clean up
            vm.reader = oldReader;
        }
    }

    /**
     * Uses the same retry as loadClass, prefixing this class's package when the name as given is
     * not found.
     */
    public void loadForth(String filename) throws FileNotFoundException, IOException, ForthException {
        ForthLoader fl = new ForthLoader(vm);

        try {
            fl.load(filename);
        } catch (FileNotFoundException ex) {
            String pkg = getClass().getName();
            pkg = pkg.substring(0, pkg.lastIndexOf('.'));
            fl.load(pkg + '.' + filename);
        }
    }

    /**
     * Removes, from the end of each list, every word at or above addr, stopping at the first older
     * word. Words must therefore be appended in rising address order. Example: with addr 100 and
     * words at 40, 80, 100 and 120, the words at 120 and 100 go.
     */
    public static void forget(VM vm, int addr) {
        for (WordList wl : vm.wordlists) {
            int i = wl.words.size();
            while (i > 0) {
                XT xt = wl.words.get(--i);
                if (xt.here < addr) {
                    break;
                }
                wl.words.remove(i);
            }
        }
    }

    @Override
    public String toString() {
        String text;
        // Examples: "I:environment", or "S:WordList:12345" for an unnamed list.
        text = this.sensitive ? "S:" : "I:";
        text += (this.name == null) ? "WordList:" + hashCode() : this.name;
        return text;
    }
}
