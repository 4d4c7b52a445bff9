/*
 * Tests Parser against a compiled nested class whose annotation has CLASS retention, so its values
 * can be checked only through the parsed class file, not through reflection. The first test reads
 * super class, fields, an annotation's element values of several kinds and a method's annotation
 * that takes every default. The second checks that a class absent from the class path raises
 * ClassNotFoundException, and that an annotation built from hand-written bytes, whose type cannot
 * be found, yields no defaults.
 */
package org.milevan.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.milevan.annotation.attrib.Annotation;

class ParserTest {

    /**
     * CLASS retention puts the annotation in the class file as RuntimeInvisibleAnnotations, which
     * reflection does not return.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface Tagged {
        /**
         * Each element has a different kind (string, long, int array, enum, char, byte, short), so
         * each element-value tag is read at least once.
         */
        String name() default "none";
        /**
         * 1L << 40 is 1099511627776, beyond int range, so the default is held as a Long constant.
         */
        long big() default 1L << 40;
        int[] sizes() default {};
        RetentionPolicy policy() default RetentionPolicy.SOURCE;
        char letter() default 'x';
        byte small() default 1;
        short middle() default 2;
    }

    /** Its lambda and double put method handles, invokedynamic and a wide entry in the pool. */
    @Tagged(sizes = { 1, 2 }, policy = RetentionPolicy.CLASS, letter = 'q', small = -3, middle = 300)
    static class Marked {
        final Runnable task = () -> { };
        double ratio = 2.5;

        // Given no values, so every element read from this annotation must come from its declared
        // defaults.
        @Tagged
        public void plain() {
        }
    }

    // *****************************************************************************************************
    @Test
    void readsAnnotationsThatReflectionDoesNotSee() throws IOException, ClassNotFoundException {
        Parser parser = new Parser();
        // Marked.class.getName() is "org.milevan.annotation.ParserTest$Marked", which parseFile
        // turns into the resource "org/milevan/annotation/ParserTest$Marked.class".
        parser.parseFile(Marked.class.getName());

        assertEquals("java.lang.Object", parser.getSuper());
        // Marked is a static nested class, so it has no field for an enclosing instance and only
        // its two declared fields appear, in declaration order.
        assertEquals(List.of("task", "ratio"),
                parser.getFields().stream().map(Field::getName).collect(Collectors.toList()));

        Annotation tagged = parser.getAnnotation(Tagged.class);
        assertEquals(List.of(1, 2), tagged.getValue("sizes"));
        assertEquals("RetentionPolicy.CLASS", tagged.getValue("policy").toString());
        // assertEquals boxes 'q' to a Character and compares objects, so the value must come back
        // as a Character; an Integer would fail, and likewise for the byte and short below.
        assertEquals('q', tagged.getValue("letter"));
        assertEquals((byte) -3, tagged.getValue("small"));
        assertEquals((short) 300, tagged.getValue("middle"));
        // Not given on Marked, so the default "none" fills it in.
        assertEquals("none", tagged.getValue("name"));
        assertNull(parser.getAnnotation(Deprecated.class));

        // With no values given, each is the annotation's declared default.
        Method plain = parser.getMethods().stream().filter(m -> m.getName().equals("plain")).findFirst().get();
        // No parameters and a void result.
        assertEquals("()V", plain.getDescription());
        Annotation defaults = plain.getAnnotation(Tagged.class);
        assertEquals("none", defaults.getValue("name"));
        assertEquals(1L << 40, defaults.getValue("big"));
        // The empty array default comes back as an empty list.
        assertEquals(List.of(), defaults.getValue("sizes"));
    }

    // *****************************************************************************************************
    @Test
    void aMissingClassIsNotFound() throws IOException {
        // No resource of that name exists, so parseFile throws before reading any byte.
        assertThrows(ClassNotFoundException.class, () -> new Parser().parseFile("org.milevan.NoSuchClass"));

        // An annotation whose own class is not on the path has no defaults.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag 1 makes Constant read a Utf8 entry; writeUTF writes the 2-byte length form that
        // readUTF expects.
        out.writeByte(1);
        out.writeUTF("Lorg/milevan/NoSuchAnnotation;");
        // The annotation body: type index 1, naming the entry built above, then zero element
        // pairs.
        out.writeShort(1);
        out.writeShort(0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ArrayList<Constant> pool = new ArrayList<>();
        // Slot 0 stays empty because pool indices count from 1.
        pool.add(null);
        pool.add(new Constant(in));
        assertNull(new Annotation(in, pool).getValue("name"));
    }
}
