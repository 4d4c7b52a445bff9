package org.milevan.forth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts JForth.
 * <p>
 * Loads the word sets, then each name given on the command line as a Java word
 * set or a Forth source, and then interprets standard input.
 * </p>
 */
public class JForth {

    /** The word sets loaded at start, CoreWords first since the others use its words */
    private static final String[] WORD_SETS = { "CoreWords", "ToolWords", "DoubleWords", "TestWords" };

    /**
     * Runs the Forth system.
     * 
     * @param args Names of Java word sets or Forth sources, and the arguments
     *             that the sources take with next-arg.
     * @throws IOException.
     */
    public static void main(String[] args) throws IOException {
        VM vm = new VM();
        vm.arguments = new ArrayList<>(Arrays.asList(args));

        // Word names mix cases, so the list ignores case before any word is added.
        WordList forth = WordList.forWordList(vm, "forth");
        forth.setSensitivity(false);
        vm.dictionary.setSearchOrder(new WordList[] { forth });
        vm.dictionary.setCurrent(forth);
        for (String name : WORD_SETS) {
            forth.loadJava("org.milevan.forth.words." + name);
        }

        // Piped input gets no prompts.
        if (System.console() == null) {
            vm.reader = new ForthStandardReader();
        }

        while (true) {
            try {
                while (!vm.arguments.isEmpty()) {
                    String name = vm.arguments.remove(0);
                    try {
                        if (!forth.loadJava(name)) {
                            forth.loadForth(name);
                        }
                    } catch (FileNotFoundException ex) {
                        vm.writer.println(name + ": not found");
                    }
                }
                while (vm.reader.ready()) {
                    vm.interpret();
                }
                break;
            } catch (ForthException ex) {
                // BYE
                if (ex.getThrowCode() == -4095) {
                    break;
                }
                // Reported as VM.execute reports an error raised in a word
                vm.reportThrowCode(ex);
                vm.dumpForthStacks();
                vm.data.clear();
                vm.call.clear();
                vm.reset();
            }
        }
        vm.writer.flush();
    }
}
