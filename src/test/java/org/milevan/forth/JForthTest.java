/*
 * Runs the Forth system end to end: each test swaps standard input and output for in-memory
 * streams, calls JForth.main with Forth text and optional command-line names, and compares what
 * was printed. The tests cover control flow, defining words, stacks, output, memory, input,
 * compiling, errors, test and tool words, and sources or word sets named as arguments. A few build
 * a VM directly instead, to load from a path list or to see prompts.
 */
package org.milevan.forth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the Forth system as a user runs it: Forth text piped into JForth.main.
 */
class JForthTest {

    /**
     * Lets a lambda throw IOException, which Runnable's run does not allow.
     */
    interface Action {
        void run() throws IOException;
    }

    /**
     * Runs the action with the text as standard input and returns what it prints.
     */
    static String capture(String input, Action action) throws IOException {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            // Both streams are swapped before the action runs, since main builds its VM, and
            // through it the reader and writer, only once it is called.
            System.setOut(new PrintStream(buffer, true));
            action.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * The args become main's command line, so each is loaded as a Java word set or a Forth source
     * before standard input is read.
     */
    static String run(String input, String... args) throws IOException {
        return capture(input, () -> JForth.main(args));
    }

    @Test
    void interpretsStandardInputToItsEnd() throws IOException {
        // The input has no bye, so main stops when the reader has no more input. UM/MOD divides
        // the double with low cell 0 and high cell 1 by -1 read as unsigned; with 32-bit cells
        // that is 4294967296 / 4294967295, giving remainder 1 and quotient 1.
        assertEquals("3 49 1 1 ", run("1 2 + .\n: sq dup * ; 7 sq .\n0 1 -1 UM/MOD . ."));
    }

    @Test
    void controlStructures() throws IOException {
        String out = run("""
                : t1 IF 1 ELSE 2 THEN . ; -1 t1 0 t1
                : t2 4 0 DO I . LOOP ; t2
                : t3 7 0 DO I . 3 +LOOP ; t3
                : t4 0 0 ?DO 9 . LOOP ; t4
                : t5 9 0 DO I 2 = IF LEAVE THEN I . LOOP ; t5
                : t6 2 0 DO 2 0 DO J I + . LOOP LOOP ; t6
                : t7 9 0 DO I 1 = IF UNLOOP EXIT THEN I . LOOP ; t7
                : t8 0 BEGIN DUP . 1+ DUP 2 = UNTIL DROP ; t8
                : t9 0 BEGIN DUP 2 < WHILE DUP . 1+ REPEAT DROP ; t9
                : t10 0 BEGIN 1+ DUP 3 = IF EXIT THEN AGAIN ; t10 .
                : t11 CASE 1 OF 10 ENDOF 2 OF 20 ENDOF 30 SWAP ENDCASE . ; 1 t11 2 t11 5 t11
                : fact DUP 1 > IF DUP 1- RECURSE * THEN ; 5 fact .
                bye
                """);
        // Traced: t1 gives 1 and 2, t2 0 to 3, t3 0 3 6, t4 nothing since ?DO skips an empty
        // range, t5 0 1, t6 0 1 1 2, t7 0, t8 and t9 0 1, t10 3, t11 10 20 30, and fact 5 gives
        // 120.
        assertEquals("1 2 0 1 2 3 0 3 6 0 1 0 1 1 2 0 0 1 0 1 3 10 20 30 120 ", out);
    }

    @Test
    void definingWords() throws IOException {
        String out = run("""
                VARIABLE v 5 v ! v @ .
                10 CONSTANT ten ten .
                7 VALUE val : setval TO val ; 9 setval val . 11 TO val val .
                : doubler CREATE , DOES> @ 2 * ; 21 doubler dbl dbl .
                DEFER d1 ' dup IS d1 3 d1 * . ACTION-OF d1 ' dup = .
                ' drop ' d1 DEFER! 4 5 d1 . ' d1 DEFER@ ' drop = .
                : setd ['] swap IS d1 ; setd : getd ACTION-OF d1 ; getd ' swap = . 1 2 d1 - .
                4 BUFFER: buf 42 buf ! buf @ .
                :NONAME 6 7 * ; EXECUTE .
                2VARIABLE dv 1 2 dv 2! dv 2@ + .
                MARKER mk : gone 1 ; mk gone
                bye
                """);
        // Only a prefix is compared, since the MARKER line ends in an error report whose stack
        // dump follows.
        assertTrue(out.startsWith("5 10 9 11 42 9 -1 4 -1 -1 1 42 42 3 "), out);
        // Executing mk removes every word defined after it, so gone is unknown.
        assertTrue(out.contains("-13: Unknown word: gone"), out);
    }

    @Test
    void stackWords() throws IOException {
        String out = run("""
                1 2 3 4 3 PICK . 0 PICK . 2 ROLL . . . .
                1 2 3 4 2OVER . . 2SWAP . . . . 5 6 2DUP . . . .
                : rs 5 >R R@ R> + 1 2 2>R 2R@ 2R> ; rs . . . . . DEPTH .
                bye
                """);
        // In the first line, 3 PICK on 1 2 3 4 copies 1 and 0 PICK copies 4; 2 ROLL then makes 1 3
        // 4 2, printed as 2 4 3 1.
        assertEquals("1 4 2 4 3 1 2 1 2 1 4 3 6 5 6 5 2 1 2 1 10 0 ", out);
    }

    @Test
    void output() throws IOException {
        String out = run("""
                : greet ." Hi" S" there" TYPE C" !" COUNT TYPE S\\" \\tX\\n" TYPE ; greet
                65 EMIT 2 SPACES 66 EMIT .( done)
                -5 . -1 U. 42 5 .R -3 4 .R 7 3 U.R
                : pn <# # # #S #> TYPE ; 1234. pn
                : ps DUP ABS 0 <# #S ROT SIGN #> TYPE ; -56 ps
                : ph 0 <# [CHAR] x HOLD S" ab" HOLDS #S #> TYPE ; 7 ph
                bye
                """);
        // -1 U. prints 4294967295, showing 32-bit cells; .R and U.R right-justify in the given
        // width and add no trailing space, as in "   42".
        assertEquals("Hithere!\tX\nA  Bdone-5 4294967295    42  -3  71234-567abx", out);
    }

    @Test
    void memory() throws IOException {
        String out = run("""
                VARIABLE x 5 x ! 3 x +! x @ .
                HERE 7 , HERE SWAP - . HERE 65 C, 66 C, DUP C@ . CHAR+ C@ .
                HERE 4 ALLOT HERE SWAP - . 5 ALIGNED .
                CREATE b 16 ALLOT b 4 67 FILL b 4 TYPE b 4 ERASE b C@ . b CHAR+ CHAR+ C@ .
                : mv S" xyz" b SWAP CHARS MOVE ; mv b 3 TYPE b b CHAR+ 3 CHARS MOVE b 4 TYPE
                CREATE d 0 , 0 , 1 2 d 2! d 2@ . . d @ .
                CREATE m 1 , 2 , 3 , 0 , m m CELL+ 3 CELLS MOVE m 3 CELLS + @ . m 2 CELLS + @ .
                : u UNUSED ; u DEPTH . DROP
                b 8 DUMP
                bye
                """);
        assertTrue(out.startsWith("8 4 65 66 4 8 CCCC0 67 xyzxxyz2 1 2 3 2 1 "), out);
        // DUMP's address varies from run to run, so the line is matched by pattern with any 8 hex
        // digits.
        assertTrue(out.matches("(?s).*[0-9a-f]{8}:  00 78 00 78   00 79 00 7a +xxyz\\s*"), out);
    }

    @Test
    void input() throws IOException {
        String out = run("""
                CHAR A . : c [CHAR] B ; c . BL WORD hi COUNT TYPE CHAR ) PARSE in) TYPE PARSE-NAME nm TYPE
                0. S" 12x" >NUMBER . DROP . . S" 3 4 +" EVALUATE . SOURCE TYPE
                >IN @ .
                $ff . #10 . %101 . 'a' . 1. . . HEX ff . DECIMAL BASE @ .
                VARIABLE n SAVE-INPUT n @ 1+ DUP n ! . n @ 2 < [IF] RESTORE-INPUT [THEN] .
                REFILL skipped
                . KEY KEY . . bye
                ZY""");
        // SAVE-INPUT and RESTORE-INPUT run their line twice, printing 1 then 2 and then
        // RESTORE-INPUT's 0 flag; REFILL drops the rest of its line and returns -1, and KEY KEY
        // read Z and Y, printed as 89 90.
        assertEquals("65 66 hiinnm1 0 12 7 0. S\" 12x\" >NUMBER . DROP . . S\" 3 4 +\" EVALUATE . SOURCE TYPE\n"
                + "6 255 10 5 97 0 1 ff 10 1 2 0 -1 89 90 ", out);
        // Each ACCEPT reads the next line of standard input into the buffer.
        assertEquals("helloworld", run("CREATE b 20 ALLOT b 20 ACCEPT b SWAP TYPE b 20 ACCEPT b SWAP TYPE bye\nhello\nworld\n"));
        assertEquals("abcxyz", run("S\" PARSE-NAME abc\" EVALUATE TYPE S\" CHAR | PARSE xyz\" EVALUATE TYPE bye\n"));
        // REFILL at the end of input fails, from standard input and from the terminal after an error.
        assertEquals("0 ", run(": t REFILL . ; t\n"));
        // After the error on foo, the text shows an OK prompt before REFILL fails at the end of
        // input.
        assertTrue(run("foo\n: t REFILL . ; t\n").endsWith("OK[0] 0 "));
    }

    @Test
    void compiling() throws IOException {
        String out = run("""
                2 ' dup EXECUTE * . : tk ['] + ; 2 3 tk EXECUTE .
                C" dup" FIND . ' dup = . C" nosuch" FIND . DROP
                : myif POSTPONE IF ; IMMEDIATE : tst myif 1 ELSE 2 THEN ; 0 tst .
                : myplus [COMPILE] + ; 3 4 myplus .
                : cp ['] * COMPILE, ; IMMEDIATE : usecp 3 4 cp ; usecp .
                : lit [ 6 7 * ] LITERAL ; lit .
                : imm 9 . ; IMMEDIATE : useimm imm ; useimm
                : st [ STATE @ ] LITERAL STATE @ ; st . .
                bye
                """);
        // Traced: 4, 5, FIND's -1 and the equal xt -1, 0 for nosuch, then 2, 7, 12, 42; imm prints
        // 9 while useimm is compiled, and st gives 0 0 since [ leaves compile state before STATE @
        // is read.
        assertEquals("4 5 -1 -1 0 2 7 12 42 9 0 0 ", out);
    }

    @Test
    void environmentAndVersion() throws IOException {
        String out = run("S\" MAX-N\" ENVIRONMENT? . . S\" nonsense\" ENVIRONMENT? . JavaForth .\nbye\n");
        // A known query leaves its value under a true flag, so -1 prints before 2147483647; an
        // unknown one leaves only 0.
        assertEquals("-1 2147483647 0 501 ", out);
    }

    @Test
    void errorsAreReportedAndTheSessionGoesOn() throws IOException {
        String out = run("""
                1 2 foo
                3 drop drop
                5 >R 5 >R 1 0 /
                ' dup 1 +
                : ab ABORT" failed" ; 5 -1 ab
                7 8 : q QUIT ; q 9 .
                .s
                bye
                """);
        // The stack dump lists the top first, and main's error handler clears both stacks after
        // reporting.
        assertTrue(out.contains("-13: Unknown word: foo\nStack:  #2\n        #1\nReturn: Empty\n"), out);
        assertTrue(out.contains("-4\nStack:  Empty\n"), out);
        // The division error reports the return stack as it was, holding the two 5s pushed by >R.
        assertTrue(out.contains("-10\nStack:  Empty\nReturn: #5\n        #5\n"), out);
        assertTrue(out.contains("-12: Type mismatch: found an XT when expecting an Integer\nStack:"), out);
        assertTrue(out.contains("-2: failed\nStack:  #5\nReturn: #"), out);
        // QUIT reports nothing and keeps the data stack; the rest of its line is dropped.
        assertTrue(out.contains("#7, #8\n"), out);
        assertFalse(out.contains("9 "), out);
    }

    @Test
    void testWords() throws IOException {
        String out = run("""
                TESTING sums { not run
                { 1 2 + -> 3 }
                { 1 2 + -> 4 }
                +echo
                5 .
                -echo
                6 .
                """);
        // A failing test prints what was found and what was expected.
        assertTrue(out.startsWith("\nFound:     3\nExpecting: 4\n"), out);
        assertTrue(out.endsWith("\n5 .\n   5: 5 -echo\n   6: 6 "), out);
    }

    @Test
    void tools() throws IOException {
        String out = run("""
                .s 1 2 .s VARIABLE v 7 v ! v ?
                1 [IF] 11 [ELSE] 12 [THEN] . 0 [IF] 13 [ELSE] 14 [THEN] .
                0 [IF] 1 [IF] 2 [THEN] 15 . [THEN] 16 .
                /** a comment
                over lines */ 17 .
                1. 2. DU< . 2. 1. DU< .
                bye
                18 .
                """);
        // Within a false [IF], the nested [IF]...[THEN] is skipped as a whole; the comment spans
        // two lines; bye stops the input, so 18 is never printed.
        assertEquals("Empty\n#1, #2\n7 11 14 16 17 -1 0 ", out);
    }

    @Test
    void forthSourceNamedOnTheCommandLine(@TempDir Path dir) throws IOException {
        // greet is not a Java class, so it is loaded as a Forth source, and the output shows it
        // took World as its argument.
        assertEquals("Hello, World", run("bye\n", "greet", "World"));
        // A name found neither as a class nor as a source is reported and skipped.
        assertEquals("nosuch: not found\n", run("", "nosuch"));

        // ForthLoader searches a path list given to it as well as the class path.
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib").resolve("nums.fs"), "12 34\n");
        VM vm = new VM();
        vm.dictionary.setSearchOrder(new WordList[] { WordList.forWordList(vm, "forth") });
        // The name "lib.nums" is found as lib/nums.fs under the given directory.
        new ForthLoader(vm, dir.toString()).load("lib.nums");
        // The data stack prints its cells with a space after each.
        assertEquals("12 34 ", vm.data.toString());
    }

    @Test
    void javaWordSetNamedOnTheCommandLine() throws IOException {
        String out = run(": t [NOW] ; 3 4 SAMPLE+ . 5 twice . S\" SAMPLE-SIZE\" ENVIRONMENT? . . t\nbye\n",
                "org.milevan.forth.words.SampleWords");
        assertEquals("now 7 10 -1 42 ", out);

        // A class that is not a word set gives throw code -21, which is reported before the
        // session reaches bye.
        assertTrue(run("bye\n", "org.milevan.forth.JForth").contains("-21: Can not currently import Java classes"));
    }

    @Test
    void terminalPromptsWithTheStackDepth() throws IOException {
        String out = capture("1 2\n", () -> {
            VM vm = new VM();
            vm.dictionary.setSearchOrder(new WordList[] { WordList.forWordList(vm, "forth") });
            vm.interpret();
        });
        // With the VM's own reader, the expected text pairs a line-number prompt with OK and the
        // stack depth in brackets, showing 2 after 1 2 is read.
        assertEquals("   1: OK[0]    2: OK[2] ", out);
    }
}
