package org.milevan.forth.words;

import java.io.IOException;
import java.lang.reflect.Method;

import org.milevan.forth.ForthException;
import org.milevan.forth.ForthReader;
import org.milevan.forth.ForthStringReader;
import org.milevan.forth.Memory;
import org.milevan.forth.Version;
import org.milevan.forth.WordList;
import org.milevan.forth.XT;
import org.milevan.forth.annotation.Environment;
import org.milevan.forth.annotation.Forth;
import org.milevan.forth.annotation.Immediate;
import org.milevan.forth.annotation.Interpret;
import org.milevan.forth.annotation.Primitive;
import org.milevan.stack.OverflowException;
import org.milevan.stack.UnderflowException;

/**
 * The Core words for the Forth system.
 */
@Forth("DECIMAL")
public class CoreWords extends WordSet {

    /* Constants used in this module */
    /**
     * The size of cell, in addressable units.
     */
    private final static int CELL = 4;
    /**
     * The size of char, in addressable units.
     */
    private final static int CHAR = 2;

    /**
     * Used by words that are for compilation only.
     * @throws ForthException if compiler security is violated.
     */
    private void compileOnly() throws ForthException {
        // Raises -14 when used while interpreting.
        if(vm.interpreting())
            throw new ForthException(-14);
    }

    /**
     * Used to determine the version of the JavaForth system.
     * <p>
     * Version.
     * Move the version to the  stack as a formatted fixed point
     * integer with the major version in the most significant
     * digits, the minor version in the next two
     * most significant and the bug fix in the least significant
     * two digits.
     *
     * @param xt to be executed
     */
    public void JavaForth (XT xt) {
        // Version 1, revision 2, release 3 gives 10203.
        int ver = Version.getVersion() * 10000;
        ver += Version.getRevision() * 100;
        ver += Version.getRelease();
        data.pushInt(ver);
    }

    /**
    * Describes the character size of the data-address space of the
    * target system for Standard programs, expressed in bits. An
    * address unit, the amount of memory for which one address can 
    * be assigned, has the number of bits of character size.
    *
    * @param xt to be executed
    */
    @Environment("ADDRESS-UNIT-BITS")
    public void addressUnitBits (XT xt) {
        data.pushInt(8);
    }

    /**
     * Store a value at an address.
     * <p>
     * If a character must be stored in memory by a store
     * equivalent to !, only the bit image of that character
     * will be stored to memory. The number of character
     * bits stored need not equal the implementation-defined
     * number of character bits in a cell, nor need it equal
     * either to the number of bits in a Standard character
     * or the number of bits in an address unit. The least
     * significant bits of the value shall be stored.
     *
     * @param xt to be executed
     */
    @Primitive("!")
    public void store (XT xt) {
        int addr = data.popAddr();
        Object obj = data.popObj();
        
        mem.setCell(addr, obj);
    }

    /**
     * Fetch the value at an address.
     *
     * @param xt to be executed
     */
    @Primitive("@")
    public void fetch (XT xt) {
        int addr = data.popAddr();
        data.pushObj(mem.getCell(addr));
    }

    /**
     * Fetch a character from an address.
     *
     * @param xt to be executed
     */
    @Primitive("C@")
    public void charFetch (XT xt) {
        data.pushChar(mem.getChar(data.popInt()));
    }

    /**
     * Store a character at an address.
     * <p>
     * c-addr specifies a memory data space address. A character
     * must not normally be stored in memory by a store
     * equivalent to !; C! can be used instead. If a character
     * must be stored in memory by a store equivalent to !,
     * only the bit image of that character will be stored to
     * memory. The number of character bits stored need not
     * equal the implementation-defined number of character
     * bits in a cell, nor need it equal either to the number of
     * bits in a Standard character or the number of bits in an
     *address unit.
     *
     * @param xt to be executed
     */
      @Primitive("C!")
     public void charStore (XT xt) {
         mem.setChar (data.popInt(), data.popChar());
     }


    /**
     * Used to get the stack size on this system.
     * <p>
     * System Provided value: u.
     *
     * @param xt to be executed
     */
    @Environment("STACK-CELLS")
    public void stackSize (XT xt) {
        data.pushInt(data.getMaxSize());
    }

    /**
     * Remove the top item from the data stack.
     *
     * @param xt to be executed
     */
    public void drop (XT xt) {
        data.pop();
    }

    /**
     * Copy the top item on the stack.
     *
     * @param xt to be executed
     */
    public void dup (XT xt) {
        data.push(data.peek()); // ( -- x1 x1 )
    }


   /**
     * if top item is non-zero copy the top item on the stack.
     *
     * @param xt to be executed
     */
    @Primitive("?DUP")
    public void queryDup (XT xt) {
	// The top is read without removing it, and a copy is pushed only when it is non-zero.
	int x = (int)data.peek();
	if(x != 0)
	    data.pushInt (x); // ( x1 -- x1 |x1 x1 ) 
    }



    /**
     * Exchange the top two stack items.
     *
     * @param xt to be executed
     */
    public void swap (XT xt) {
        data.swap(1);
    }
    
    public void over (XT xt) {
        data.pushObj (data.get(2)); // ( x2 x1 -- x2 x1 x2 )
    }


    /**
     * Move the third item to the top of the stack.
     *
     * @param xt to be executed
     */
    public void rot (XT xt) {
        data.pushObj (data.remove(3)); // ( x3 x2 x1 -- x2 x1 x3 )
    }

    
    public void nip (XT xt) {
    	data.remove (2);
    }

    public void tuck (XT xt) {
        data.swap(1); // ( x2 x1 -- x1 x2 )
        data.pushObj (data.get(2)); // ( x1 x2 -- x1 x2 x1 )
    }

    /**
     * Return the number of items on the data stack.
     *
     * @param xt to be executed
     */
    public void depth (XT xt) {
        data.pushInt (data.size());
    }
    
    /**
     * Remove u.
     * Remove u, and push a copy of the indicaed item.
     * <p>
     * Copy the nth stack item to the top of the stack.
     *
     * @param xt to be executed
     */
     public void pick (XT xt) {
        long u = data.popUInt();
        data.pushObj (data.get((int)u+1)); // ( xn ... x1 -- xn ... x1 xn )
    }


    /**
     * Move the nth item on the stack to the top of the stack.
     *
     * @param xt to be executed
     */
    public void roll (XT xt) {
        long u = data.popUInt();
        data.pushObj (data.remove((int)u+1)); // ( xn ... x1 -- xn-1 ... x1 xn )
    }

    /**
     * Add the top two stack entities.
     *
     * @param xt to be executed
     */
    @Primitive("+")
    public void plus (XT xt) {
	int u2 = data.popInt();
	int u1 = data.popInt();
	data.pushInt(u1 + u2) ; // ( n1 | u1 n2 | u2 -- n3 | u3 ) 
    }


    /**
     * increment top by one.
     *
     * @param xt to be executed
     */
    @Primitive("1+")
    public void onePlus (XT xt) {
	data.pushInt(data.popInt() + 1); // ( n1 - n2 )
    }

    /**
     * subracted top from second  item on the stack.
     *
     * @param xt to be executed
     */
    /*  ( n1 n2 -- n3 ) */
    @Primitive("-")
    public void subtract (XT xt) {
	int u2 = data.popInt();
	int u1 = data.popInt();
	data.pushInt(u1 - u2) ; // ( n1 n2 -- n3 ) 
    }

    /**
     * subtract 1 from the top of the stack.
     *
     * @param xt to be executed
     */
    @Primitive("1-")
    public void oneSubtract (XT xt) {
	data.pushInt(data.popInt() - 1 ); // ( n1 - n2 )
    }

    /**
     * negate the top stack item.
     *
     * @param xt to be executed
     */
    public void negate (XT xt) {
	data.pushInt(-data.popInt()); // ( n1 - n2 )
    }

    /**
     * return absolute value of the top stack item.
     *
     * @param xt to be executed
     */
    public void abs (XT xt)
    {
    	data.pushUInt(Math.abs(data.popInt())); // ( n1 - n2 )
    }

    /**
     * Multiply top two stack entities.
     *
     * @param xt to be executed
     */
     @Primitive("*")
    public void multiply (XT xt) {
	int u2 = data.popInt();
	int u1 = data.popInt();
	data.pushInt(u1 * u2) ; // ( n1 | u1 n2 | u2 -- n3 | u3 ) 
    }

    /**
     * Return false indicating that symmetric division rules are used.
     * <p>
     * If return‐flag is true, /MOD, MOD, /, and * return an implementation-defined
     * result magnitude less than or equal
     * to the magnitude of the result of an
     * implementation-defined integer division operation, and
     * with the same sign.
     * If return‐flag is false, /MOD, MOD, /, and * return a result
     * magnitude less than or equal to the magnitude of the
     * actual integer division result and with the same sign as
     * the divisor or zero. The actual integer division result
     * is the result that would be obtained in infinite‐precision
     * arithmetic.

     * <p>
     * Note: When the result of a division or remainder
     * operation is negative, the actual result depends on
     * the symmetric or floored division algorithm. With
     * floored division, the quotient is rounded towards
     * minus infinity and the remainder has the same sign
     * as the divisor. With symmetric division, the quotient
     * is rounded towards zero and the remainder has the
     * same sign as the dividend. For example, when dividing
     * ‐10 by 7, the quotient will be ‐2 for floored division and
     * ‐1 for symmetric, and the corresponding remainders will
     * be 4 and ‐3, respectively.

     *
     * @param xt to be executed
     */
    @Environment
    public void FLOORED (XT xt) {
        data.pushBool(false); // always use symmetric division.
    }

    /**
     *  Divide top two stack entities.
     *
     * @param xt to be executed
     */
     @Primitive("/")
    public void divide (XT xt) {
    	int n2 = data.popInt();
    	int n1 = data.popInt();
    	data.pushInt(n1 / n2); // ( n1 n2 -- n3 )
    }

    /**
     * Multiply top tow stack items and devide by the top of the stack 
     * <p>
     * Divides the product of n1 * n2 by n3.
     * The product is retained as a double length intermediate result.
     *
     * @param xt to be executed
     */
    @Primitive("*/")
    public void timesDivide (XT xt) {
        int n3 = data.popInt();
        int n2 = data.popInt();
        int n1 = data.popInt();
        
        long d = (long)n1 * n2;
        data.pushInt( (int)( d / n3 )); // ( n1 n2 n3 -- n4 ) 
    }

    /**
     * Return the remainder of a division.
     *
     * @param xt to be executed
     */
    public void mod (XT xt) {
    	int n2 = data.popInt();
    	int n1 = data.popInt();
    	data.pushInt(n1 % n2); // ( n1 n2 -- n )
    }

    /**
     * Return the remainder and quotent of a division.
     *
     * @param xt to be executed
     */
    @Primitive("/MOD")
    public void divideMod (XT xt) {
    	int n2 = data.popInt();
    	int n1 = data.popInt();
    	data.pushInt(n1 % n2); // ( n1 n2 -- n )
        data.pushInt(n1 / n2); // ( n1 n2 -- n3 ) 

    }

    /**
     * Multiply top two stack items and divide by the top of the stack,
     * returning the remainder and the quotient.
     * <p>
     * The product is retained as a double length intermediate result.
     *
     * @param xt to be executed
     */
    @Primitive("*/MOD")
    public void timesDivideMod (XT xt) {
        int n3 = data.popInt();
        int n2 = data.popInt();
        int n1 = data.popInt();

        long d = (long)n1 * n2;
        long n5 = d / n3;
        // A quotient above Integer.MAX_VALUE raises -11.
        if(n5 > Integer.MAX_VALUE)
            throw new ForthException(-11);
        data.pushInt( (int)( d % n3 )); // ( n1 n2 n3 -- n4 n5 )
        data.pushInt( (int) n5);
    }



    /**
     * Divide the double precision quantity by the signed quantity
     * giving a signed remainder and a signed quotient.
     * The signs of the quotient and remainder agree.
     * <p>
    * Divide d1 by n1, giving the symmetric quotient n3
    * and the remainder n2. Input and output stack arguments
     * are signed. An ambiguous condition exists if n1 is
     * zero or if the quotient lies outside the range of a singlecell
     * signed integer.
     *
     * @param xt to be executed
     */
    @Primitive("SM/REM")
    public void symmetricMixedDivideRemainder (XT xt) {

        // Everything else is signed too.
        int n1 = data.popInt();
        long d1 = data.popDouble();
        // Java's / and % truncate towards zero, giving the symmetric quotient and a remainder with
        // the dividend's sign, as FLOORED reports. -10 by 7 gives quotient -1 and remainder -3.
        long n3 = d1 / n1;
        if(n3 > Integer.MAX_VALUE)
            throw new ForthException(-11);
       data.pushInt( (int) (d1 % n1)); // ( d1 n1 -- n2 n3 ) 
       data.pushInt( (int) n3);
    }

    /**
     * Divide the double precision quantity by the signed quantity
     * giving a signed remainder and a signed quotient.
     * Floored division is integer division in which the remainder 
     * carries the sign of the divisor or is zero, and the quotient is
     * rounded to its arithmetic floor.  Symmetric, also known
     * as truncated, division is integer division in which the
     * remainder carries the sign of the dividend or is zero
     * and the quotient is the algebraic quotient rounded to
     * zero.
     * 
    * Divide d1 by n1, giving the floored quotient n3
    * and the remainder n2. Input and output stack arguments
     * are signed. An ambiguous condition exists if n1 is
     * zero or if the quotient lies outside the range of a singlecell
     * signed integer.
     *
     * @param xt to be executed
     */
    @Primitive("FM/MOD")
    public void flooredMixedDivideMod (XT xt) {
        // Everything else is signed too.
        int n1 = data.popInt();
        long d1 = data.popDouble();
        // For -10 divided by 7, -1.43 floors to -2 and the remainder is -10 - (-14) = 4.
        long n3 = Math.floorDiv(d1, n1);
        int n2 = Math.floorMod(d1, n1);

        if(n3 > Integer.MAX_VALUE)
            throw new ForthException(-11);

        data.pushInt(n2);
        data.pushInt((int)n3);

        // ( d1 n1     -- n2 n3) 
    }



    /**
    * Ambiguous condition max‐d.
    * <p>
    * the largest usable value of a double number on this system.
    *
    * @param xt to be executed
    */
    @Environment("MAX-D")
    public void maxDouble (XT xt) {
        data.pushDouble (Long.MAX_VALUE);
    }


    /**
    * Ambiguous condition max‐n.
    * <p>
    * the largest usable value of a number on this system.
    *
    * @param xt to be executed
    */
    @Environment("MAX-N")
    public void maxInteger (XT xt) {
        data.pushInt (Integer.MAX_VALUE);
    }

    /**
    * Largest usable value of an unsigned number.
    *
    * @param xt to be executed
    */
    @Environment("MAX-U")
    public void maxUnsigned (XT xt) {
        // -1 has all 32 bits set, the largest unsigned cell, 4294967295.
        data.pushInt (-1);
    }

    /**
    * Ambiguous condition max‐ud.
    * <p>
    * Largest usable value of an unsigned double-number..
    *
    * @param xt to be executed
    */
    @Environment("MAX-UD")
    public void maxUnsignedDouble (XT xt) {
        data.pushDouble (-1L);
    }


    /**
    * Return a double cell version of the top stack entity.
    *
    * @param xt to be executed
    */
    @Primitive("S>D")
    public void singleToDouble (XT xt) {
        // The high cell is pushed as the sign extension: -5 gives -5 -1, and 5 gives 5 0.
        data.pushInt( ((int)data.peek() < 0) ?  -1 : 0); // ( n1 -- d2 )
    }

    /**
     * Multiply two signed entities giving a signed double cell.
     *
     * @param xt to be executed
     */
    @Primitive("M*")
    public void mixedMultiply (XT xt) {
	int n2 = data.popInt();
	int n1 = data.popInt();
	data.pushDouble((long) n1 * n2); // ( n1 n2 -- d )
    }

    /**
     * Multiply two unsigned entities giving a single unsigned double cell.
     *
     * @param xt to be executed
     */
    @Primitive("UM*")
    public void unsignedMixedMultiply (XT xt) {
	long u2 = data.popUInt();
	long u1 = data.popUInt();
	// The unsigned product needs up to 64 bits. Above Long.MAX_VALUE it wraps negative but keeps
	// the same bit pattern.
	data.pushDouble(u1 * u2); // ( u1 u2 -- ud )
    }

    /**
     * Divide a unsigned double precision quantity, returning unsigned remainder
     * and unsigned quotient.
     * <p>
     * Divide ud1 by u1, giving the quotient u3 and the remainder
     * u2. All values and arithmetic are unsigned. An ambiguous condition 
     * exists if u1 is zero or if the quotient lies outside the range of a 
     * single‐cell unsigned integer.
     *
     * @param xt to be executed
     */
     @Primitive("UM/MOD")
    public void unsignedMixedDivideMod (XT xt) {
        long u1 = data.popUInt();
        long ud = data.popDouble();
        data.pushInt( (int)Long.remainderUnsigned(ud, u1)); //  ( ud u1 -- u2)    
        data.pushInt( (int)Long.divideUnsigned(ud, u1)); //  ( ud u1 -- u3)    
    }

    /**
     * Return the Logical AND of the top two stack items.
     * Return the bit-by-bit logical "and" of two x1 and x2.
     * <p>
     * The result is an ambiguous boolean.
     *
     * @param xt to be executed
     */
    @Interpret({
        @Forth("0 1 = CONSTANT FALSE"),
        @Forth("1 1 = CONSTANT TRUE")
    })
    public void and (XT xt) {
    	int x2 = data.popInt();
    	int x1 = data.popInt();
    	data.pushInt(x1 & x2); // ( x1 x2 -- f )
    }

    /**
     * Return the logical inversion of a logial or integer.
     * <p>
     * If x is a boolean, f is the inverse boolean.
     * If X was an integer, f is the logical inverse.
     * of X
     *
     * @param xt to be executed
     */
    public void invert (XT xt) {
        data.pushInt(~data.popInt()); // ( x1 -- f )
    }


    /**
     * Return the Logical OR of the top two stack items.
     * <p>
     * The result is an ambiguous boolean.
     *
     * @param xt to be executed
     */
    public void or (XT xt) {
    	int x2 = data.popInt();
    	int x1 = data.popInt();
    	data.pushInt(x1 | x2); // ( x1 x2 -- f )
    }


    /**
     * Return the boolean exclusive OR (XOR) of the top two stack items.
     * <p>
     * The result is an ambiguous boolean.
     *
     * @param xt to be executed
     */
    public void xor (XT xt) {
    	int x2 = data.popInt();
    	int x1 = data.popInt();
    	data.pushInt(x1 ^ x2); // ( x1 x2 -- f )
    }

    /**
    * Return the top item on the stack shifted left by one.
    *
    * @param xt to be executed
    */
     @Primitive("2*")
    public void twoTimes (XT xt) {
        data.pushInt(data.popInt() << 1); // ( x1 - x2 )
    }

    /**
    * Return the top item on the stack shifted right by one.
    *
    * @param xt to be executed
    */
    @Primitive("2/")
    public void twoDivide (XT xt) {
        // This is an arithmetic shift, rounding down: -3 2/ gives -2.
        data.pushInt(data.popInt() >> 1); // ( x1 - x2 )
    }

    /**
     * Perform a logical left shift of u1 by (x2) places.
     * <p>
     * Perform a logical left shift of u1 by u bit-places.
     *  The zero bits used to fill space are inserted at the
     *  least‐significant bit. The resulting u3 equals u1 *
     * 2^u, modulo the size of a cell (the number of bits in
     * a cell).
     *
     * @param xt to be executed
     */
    public void lShift (XT xt) {
        int u = data.popInt();
        int x1 = data.popInt();
        // Java uses only the low five bits of u, so 32 LSHIFT leaves x1 unchanged.
        data.pushInt( x1 << u ); // ( n1 u -- x2 )
    }

    /**
     * Return u1 shifted right by u places filling with zeros.
     * <p>
     * The resulting u3 equals u1 / 2^u, where / is integer
     * division, modulo the size of a cell (the number of bits
     * in a cell).
     *
     * @param xt to be executed
     */
    public void rShift (XT xt) {
        int u = data.popInt();
        int x1 = data.popInt();
        // This is a logical shift that fills with zeros: -4 1 RSHIFT gives 0x7FFFFFFE.
        data.pushInt( x1 >>> u ); // ( u1 u -- x2 )
    }

    /**
     * Add CELL length to an address.
     * <p>
     * CELL+ is equivalent to a cell‐size increment of 1 CELL.
     *
     * @param xt to be executed
     */
    @Primitive("CELL+")
    public void cellPlus (XT xt) {
        int addr = data.popAddr();
        data.pushAddr(addr + CELL); // ( a-addr1 -- a-addr2 )
    }


    /**
     * Multiply the top of the stack by the size of a cell.
     *
     * @param xt to be executed
     */
    public void cells (XT xt) {
        data.pushInt( data.popInt() * CELL); // ( u1 -- u2 )
    }


    /**
     * Return the largest usable character value.
     *
     * @param xt to be executed
     */
    @Forth(": [CHAR] ( '<spaces>name' -- ) CHAR POSTPONE LITERAL ; IMMEDIATE")
    @Environment("MAX-CHAR")
    public void maxChar(XT xt) {
        data.pushInt( 0xffff ); // ( -- u )
    }

    	/**
    	 * Place char on the stack
     	 * <p>
    	 * Move the first character of the word on the input stream
    	 * to the stack.
    	 * <p>
    	 * Syntax: CHAR ccc<spaces>
    	 *
    	 * @param xt to be executed
    	 */
 	@Primitive("CHAR")
 	public void character(XT xt) throws IOException {
     	data.pushChar(vm.parseName().charAt(0));
	}


    /**
     * Add the size of a char to a character pointer.
     * <p>
     * Add the size of a char to the address passed. The size
     * of a char is CHAR 
     *
     * @param xt to be executed
     */
    @Primitive("CHAR+")
    public void charPlus (XT xt) {
        data.pushAddr( data.popAddr() + CHAR ); // ( a-addr1 -- a-addr2 )
    }

    /**
     * Convert a number of chars into a number of addressable units.
     *
     * @param xt to be executed
     */
    @Primitive("CHARS")
    public void chars (XT xt) {
        data.pushInt( data.popInt() * CHAR ); // ( n1 -- n2 )
    }

    /**
     * Determine if the top item on the data stack is equal to zero.
     * <p>
     * Return true if the value is zero.
     *
     * @param xt to be executed
     */
    @Primitive("0=")
    public void zeroEquals (XT xt) {
	data.pushBool ( ! data.popBool()); // ( x -- flag )
    }

    /**
     * Determine if the top item on the data stack is non zero.
     *
     * @param xt to be executed
     */
     @Primitive("0<>")
    public void zeroNotEqual (XT xt) {
	data.pushBool (data.popBool()); // ( x -- flag )
    }

    /**
     * Determine if the top item on the data stack is less that zero.
     *
     * @param xt to be executed
     */
     @Primitive("0<")
    public void zeroLess (XT xt) {
	data.pushBool (data.popInt() < 0); // ( x -- flag )
    }

    /**
     * Determine if the top item on the data stack is greater that zero.
     *
     * @param xt to be executed
     */
     @Primitive("0>")
    public void zeroMore (XT xt) {
	data.pushBool (data.popInt() > 0) ; // ( x -- flag )
    }

     @Primitive("=")
    public void equal (XT xt) {
        Object top = data.popObj();
        // Object.equals compares the type as well as the value, so cells of different types are
        // never equal.
        data.pushBool(top.equals(data.popObj()));  // ( x1 x2 -- flag  )
    }

     @Primitive("<>")
    public void notEqual (XT xt) {
        Object top = data.popObj();
        data.pushBool(!top.equals(data.popObj()));  // ( x1 x2 -- flag  )
    }

     @Primitive("<")
    public void less (XT xt) {
        int n2 = data.popInt();
        int n1 = data.popInt();
        data.pushBool(n1 < n2);  // ( n1 n2 -- flag  )
    }

     @Primitive(">")
    public void more (XT xt) {
        int n2 = data.popInt();
        int n1 = data.popInt();
        data.pushBool(n1 > n2);  // ( n1 n2 -- flag  )
    }

     @Primitive("U<")
    public void unsignedLess (XT xt) {
        long  u2 = data.popUInt();
        long  u1 = data.popUInt();
        data.pushBool(u1 < u2);  // ( u1 u2 -- flag  )
    }

     @Primitive("U>")
    public void unsignedMore (XT xt) {
        long  u2 = data.popUInt();
        long  u1 = data.popUInt();
        data.pushBool(u1 > u2);  // ( u1 u2 -- flag  )
    }

    /**
     * Find the minimum of two numbers.
     *
     * @param xt to be executed
     */
    public void min (XT xt) {
        int n2 = data.popInt();
        int n1 = data.popInt();
        data.pushInt(n1 < n2 ? n1 : n2);  // ( n1 n2 -- min )
    }

    /**
     * Find the maximum of two numbers.
     *
     * @param xt to be executed
     */
    public void max (XT xt) {
        int n2 = data.popInt();
        int n1 = data.popInt();
        data.pushInt(n1 > n2 ? n1 : n2);  // ( n1 n2 -- max )
    }

    

    /**
     * Class used to tag control flow data so it can be
     * verified during compilation.
     */
    private enum ControlTag {
            orig, dest, doSys, loopSys, leave, caseSys, ofSys, colonSys;
    }

    /**
     * Used to compile an execution branch based on a boolean value.
     * <p>
     * Syntax: {@code flag IF true-part ELSE false-part THEN}
     * 
     * @param xt to be executed
     */
    @Immediate
    public void IF (XT xt) throws NoSuchMethodException {
        compileOnly();
        xt = new XT(vm, this, "doIF");
        // addCell returns the address just after the cell it placed, and branch offsets are
        // measured from there. THEN or ELSE later turns the recorded address into a forward
        // displacement.
        xt.here = mem.addCell(xt);     // Reserve and initialise space 
        data.pushXT(xt);               // Record for back patching
        data.pushObj(ControlTag.orig) ;
    }

    /**
     * If the boolean on the top of the stack is true return zero.
     * Otherwise return the contents of the here register of "xt".
     *
     * @param xt to use to branch to
     * @return the here register or zero if there is to be no branch
     */
    public int doIF (XT xt) {
        // The result is used as a branch displacement, and zero falls through to the next cell. A
        // false flag jumps forward by the offset patched in by ELSE or THEN.
        return data.popBool() ? 0 : xt.here;
    }

    /**
     * Used to compile into an execution branch based on a boolean value.
     *
     * @param xt to be executed
     */
    @Immediate
    public void ELSE (XT xt) throws NoSuchMethodException {
        compileOnly();
        // Each control-flow word checks the tag on top of the compile-time stack; a mismatched tag
        // raises -22.
        if((ControlTag) data.popObj() != ControlTag.orig)
            throw new ForthException(-22);
        // Get and record the address
        XT orig = data.popXT();
        // Compile the jump over else
        xt = new XT(vm, this, "doElse");
        xt.here = mem.addCell(xt);
        // Record the ELSE branch on the stack.
        data.pushXT(xt); 
        // The ELSE jump takes the IF's place on the control stack, so THEN resolves the ELSE jump
        // rather than the IF.
        data.pushObj(ControlTag.orig);
        // Back patch the IF branch
        orig.here = mem.here - orig.here;
    }

    /**
     * Return the contents of the here register of "xt" as an
     * unconditional branch.
     *
     * @param xt to use to branch to
     * @return the here register
     */
    public static int doElse (XT xt) {
        return xt.here;
    }

    /**
     * Used to terminate a conditional execution branch.
     *
     * @param xt to be executed
     */
    @Immediate
    public void THEN (XT xt) {
        compileOnly();
        if((ControlTag) data.popObj() != ControlTag.orig)
            throw new ForthException(-22);
        // Get and record the address
        XT orig = data.popXT();
        // Back patch the address.
        orig.here = mem.here - orig.here;
    }




    /**
     * Used to compile the DO of a do-loop.
     *
     * @param xt of locating to compile too
     */
    @Immediate
    public void DO (XT xt) throws NoSuchMethodException {
        compileOnly();
        xt = new XT(vm, this, "doDo");
        // DO's cell needs no target, so only the address after it is recorded as the start LOOP
        // branches back to.
        mem.addCell(xt);  // loop start up compiled into here
        data.pushAddr(mem.here); // record here for the branch back from LOOP
        data.pushObj(ControlTag.doSys); // System marker
    }

    /**
     * Used by DO.
     * <p>
     * Initialise loop and leave DO.
     *
     * @param xt to term info data
     */
    public int doDo(XT xt) {
        int first = data.popInt();
        int limit = data.popInt(); 

        
        // Each active loop holds three return-stack cells: limit, then index, then the loopSys
        // marker on top. I, J, LOOP, +LOOP, LEAVE and UNLOOP rely on this order.
        try {
            vm.call.push(limit);        // LIMIT
            vm.call.push(first);        // INDEX
            vm.call.push(ControlTag.loopSys);     // Loop marker
        } catch(OverflowException ex) {
            throw new ForthException(-5);
        }

        return 0;
    }

    /**
     * Used to compile the ?DO element of a do-loop.
     * <p>
     * Used to compare the start and end values of a DO-LOOP.
     * 
     *
     * @param xt of locating to compile too
     */
    @Primitive("?DO")
    @Immediate
    public void queryDo (XT xt) throws NoSuchMethodException {
        compileOnly();
        xt = new XT(vm, this, "doQueryDo");
        // The ?DO cell is tagged like a LEAVE, so LOOP resolves it to just past the loop end and
        // an empty range skips the body.
        xt.here = mem.addCell(xt); // Reserve and initalise spec
        data.pushXT(xt);                // Record here to back patch
        data.pushObj(ControlTag.leave);
        data.pushAddr(mem.here);        // Return address
        data.pushObj(ControlTag.doSys); // System marker
    }

    public int doQueryDo(XT xt) {
        int first = data.popInt();
        int limit = data.popInt(); 

        // Equal start and limit, as in 5 5 ?DO, run no iterations and push no loop parameters.
        if (first == limit)
            return xt.here;        // Branch past the end of the loop


        try {
            vm.call.push(limit);        // LIMIT
            vm.call.push(first);        // INDEX
            vm.call.push(ControlTag.loopSys);     // Loop marker
        } catch(OverflowException ex) {
            throw new ForthException(-5);
        }

        return 0;
    }


    /**
     * Compile the index of current do loop on to the stack.
     * <p>
     * Place the current count of the innermost loop on the stack
     *
     * @param xt to use
     */
    @Primitive("I")
    @Immediate
    public void loopIndex(XT xt) throws NoSuchMethodException {
        compileOnly();
        if(data.search (ControlTag.doSys) < 0)
            throw new ForthException(-22);
        xt = new XT(vm, this, "doI");
        mem.addCell(xt);
    }

    public int doI(XT xt) {
        int index;

        try {
            if(vm.call.peek() != ControlTag.loopSys)
                throw new ForthException(-26);
            index = (int) vm.call.get(2);

        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }

       data.pushInt(index);
        return 0;
    }

    /**
     * Compile the index of outer do loop on to the stack.
     * <p>
     * Place the current index of the outer loop on the stack
     *
     * @param xt to use
     */
    @Primitive("J")
    @Immediate
    public void outerLoopIndex(XT xt) throws NoSuchMethodException {
        compileOnly();
        int first = data.lastIndexOf(ControlTag.doSys);
        int second = data.indexOf(ControlTag.doSys);

        // If the first and last doSys entries found are the same, only one loop is open and there
        // is no outer index for J.
        if(first == second)
            throw new ForthException(-22);
        xt = new XT(vm, this, "doJ");
        mem.addCell(xt);
    }

    public int doJ(XT xt) {
        int index;

        try {
            // The outer loop's marker lies three cells below the inner one, so its index sits at
            // depth 5.
            if(vm.call.peek() != ControlTag.loopSys ||
               vm.call.get(4) != ControlTag.loopSys)
                throw new ForthException(-26);
            index = (int) vm.call.get(5);

        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }

       data.pushInt(index);
        return 0;
    }

    /**
     * Quit the current do-loop. 
     *
     * @param xt to be executed
     */
    @Immediate
    public void leave (XT xt) throws NoSuchMethodException {
        compileOnly();
        xt = new XT(vm, this, "doLeave");
        xt.here = mem.addCell(xt);

        int index = data.search (ControlTag.doSys);
        if(index < 0)
            throw new ForthException(-22);
        index += 2;
        // Inserting xt and then leave at the same depth keeps the pair ordered leave over xt, just
        // beneath the DO's address and marker. This is where LOOP collects them.
        data.add( index, xt);   // Above the previous one (if any)
        data.add( index, ControlTag.leave);

    }

    public int doLeave(XT xt) {

        try {
            // LEAVE removes the loop parameters itself before jumping out past LOOP.
            vm.call.drop(3);                // Drop marker, INDEX and LIMIT
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }

        return xt.here;
    }



    /**
     * Terminate a DO loop.
     *
     * @param xt to be executed
     */
     @Immediate
    public void loop (XT xt) throws NoSuchMethodException {
        compileOnly();
        if((ControlTag) data.popObj() != ControlTag.doSys)
            throw new ForthException(-22);

        int start = data.popInt();
        xt = new XT(vm, this, "doLoop");
        // This is a backward displacement: with start 100 and addCell returning 124, here becomes
        // -24.
        xt.here = start - mem.addCell(xt);

        // All LEAVE and ?DO branches of this loop lie directly beneath its start address. They are
        // resolved after the LOOP cell, so they land past it.
        while((data.peek() instanceof ControlTag)
                 && data.peek() == ControlTag.leave) {
                data.popObj();
                xt = data.popXT();
                xt.here = mem.here - xt.here;
        }
    }

    /**
     * Control flow xt to terminate this loop.
     * Conditionally return a branch based on the result of compareing the 
     * loop index and limit.  If the incremented index equals the limit,
     * drop the loop parameters and return zero. Otherwise store the new
     * index and return the contents of the 'here" register of "xt"
     * @param xt to return from.
     * @return either the contents of here or zero.
     */
    public int doLoop (XT xt) {
        int index;
        int limit;

        try {
            if(vm.call.peek() != ControlTag.loopSys)
                throw new ForthException(-26);

            index =  (int) vm.call.get(2);
            limit =  (int) vm.call.get(3);
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }

        // The loop ends only when the incremented index equals the limit exactly. Its three
        // return-stack cells are then dropped and control falls through.
        if(++index == limit) {
            vm.call.drop(3);
            return 0;
        }

        vm.call.set(2, index);
        return xt.here;
    }


    /**
     * Add to the index and loop until the index passes the limit of the innermost loop.
     *
     * @param xt to be executed
     */
     @Primitive("+loop")
    @Immediate
    public void plusLoop (XT xt) throws NoSuchMethodException {
        compileOnly();
        if((ControlTag) data.popObj() != ControlTag.doSys)
            throw new ForthException(-22);

        int start = data.popAddr();

        xt = new XT(vm, this, "doPlusLoop");
        // This is the backward displacement to the loop start, as in LOOP.
        xt.here = start - mem.addCell(xt);

        // Pending LEAVE and ?DO branches are resolved past the +LOOP cell, as in LOOP.
        while((data.peek() instanceof ControlTag)
                 && data.peek() == ControlTag.leave) {
                data.popObj();
                xt = data.popXT();
                xt.here = mem.here - xt.here;
        }
    }    


    /**
     * Calculate if a new index has passed a limit, and if it hasn't
     * return the here address. Otherwise drop the loop limit and index
     * and return zero.
     * @param xt The DO xt.
     * @return How to branch 
     */
    public int doPlusLoop (XT xt) {
        long index;                    // index
        long limit;                    // loop limit
        boolean first;                 // start less than limit
        boolean second;                // end less than limit

        try {
            if(vm.call.peek() != ControlTag.loopSys)
                throw new ForthException(-26);

            index =  (int) vm.call.get(2);
            limit =  (int) vm.call.get(3);
            first = index < limit;
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }

        // The step is added in 64 bits, so the comparison with the limit does not see an int wrap
        // of the index.
        index += data.popInt();
        second = index < limit;

        // The loop goes on while the index stays on the same side of the limit after the step.
        // With limit 10, index 8 and step 3 the index becomes 11, which has crossed, so the loop
        // ends.
        if(first == second) {
            vm.call.set(2, (int) index);
            return xt.here;
        }

        vm.call.drop(3);
        return 0;
    }





    /**
     * Used to discard the loop parameters compiled by DO.
     * <p>
     * Discard the loop‐control parameters for the current nesting
     * level. An UNLOOP is required for each nesting level
     * before the definition may be EXITed. An ambiguous
     * condition exists if the loop‐control parameters are
     * unavailable.
     *
     * @param xt to be executed
     */
    @Immediate
    public void unloop(XT xt) throws NoSuchMethodException {
        compileOnly();

        if(data.search (ControlTag.doSys) < 0)
            throw new ForthException(-22);
        xt = new XT(vm, this, "doUnloop");
        mem.addCell(xt);
    }


    public int doUnloop (XT xt) {

        try {
            if(vm.call.peek() != ControlTag.loopSys)
                throw new ForthException(-26);
            // Only the three cells of the innermost loop are removed, so UNLOOP is needed once per
            // nesting level.
            vm.call.drop(3);                // Drop marker, INDEX and LIMIT
            return 0;
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }
    }



    /**
     * Compile a return from the current definition.
     *
     * @param xt to use
     */
    @Immediate
    public void exit(XT xt) throws NoSuchMethodException {
        compileOnly();
        xt = new XT(vm, this, "doExit");
        mem.addCell(xt);
        mem.addCell(null);
    }

    public int doExit(XT xt) {
        return 0;
    }

    /**
     * Place the "dest" address on the stack.
     * <p>
     * The address recorded will be used by the control flow words
     * that close the loop to create a back branch.
     *
     * @param xt unused
     * @throws ForthException on compilation issues. 
     */
    @Immediate
    public void begin (XT xt)  throws ForthException {
        compileOnly();

        data.pushAddr(mem.here);
        data.pushObj(ControlTag.dest);
    }

    /**
     * Used to compile and unconditional loop.
     * <p>
     * Compile a branch to target of the most recent BEGIN.
     * @param xt to use to reserve and initalise target
     */
    @Immediate
    public void again (XT xt) throws NoSuchMethodException {
        compileOnly();


        if(data.popObj() != ControlTag.dest)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doAgain");
        // This is the displacement from just after the AGAIN cell back to the address BEGIN
        // recorded.
        xt.here = data.popAddr() - mem.addCell(xt);
    }

    public static int doAgain (XT xt) {
        return xt.here;
    }

    /**
     * Compile to terminate a BEGIN ... UNTIL loop.
     * <p>
     * Conditionally control flow to the target of the preceding
     * BEGIN.
     *
     * @param xt to modify
     */
     @Immediate
    public void UNTIL (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        if((ControlTag) data.popObj() != ControlTag.dest)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doUntil");
        xt.here = data.popInt() - mem.addCell(xt);
    }

    public int doUntil(XT xt) {
        // UNTIL branches back on a false flag and falls through on true.
        return data.popBool() ? 0 :  xt.here;
    }

    /**
     * Used to compile control flow based on a boolean value.
     * <p>
     * The dest address saved by BEGIN is kept above the
     * orig address which is resolved by REPEAT.
     *
     * Compiles to allow intermediate test loops of the form :
     * 
     *    BEGIN ... flag WHILE ... (exit loop if flag is false)
     *               ... REPEAT
     *
     * @param xt to compile and modify for resolution
     */
    @Immediate
    public void WHILE (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        Object top = data.popObj();
        int dest = data.popAddr();
        if((ControlTag) top != ControlTag.dest)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doWhile");
        xt.here = mem.addCell(xt);
        data.pushXT(xt);
        data.pushObj(ControlTag.orig);
        // The new orig goes beneath the BEGIN entry, so dest stays on top where REPEAT expects it.
        data.pushAddr(dest);
        data.pushObj(top);
    }

    public int doWhile(XT xt) {
        return data.popBool() ? 0 :  xt.here;
    }

   /**
    * Compile to complete a BEGIN WHILE REPEAT loop,
    * resolving the backward branch.
    * <p> 
    * Uses the dest address saved by BEGIN and the
    * orig address saved by WHILE.
     * 
     * @param xt to compile and modify for resolution
     */
    @Immediate
    public void repeat (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        Object top = data.popObj();
        int dest = data.popAddr();
        Object next = data.popObj();
        XT orig = data.popXT();
        if((ControlTag) top != ControlTag.dest
            || (ControlTag) next != ControlTag.orig)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doRepeat");
        xt.here = dest - mem.addCell(xt);
        // The WHILE branch is patched after the REPEAT jump is laid down, so a false flag exits
        // past the jump.
        orig.here = mem.here - orig.here;
    }
    
    public static int doRepeat (XT xt) {
        return xt.here;
    }


    @Environment("RETURN-STACK-CELLS")
    public void returnSize (XT xt) {
        data.pushInt(vm.call.getMaxSize());
    }

    /**
     * Push the top of the data stack to the return stack.
     * <p>
     * Pop the stack top. Move x to the return stack.
     *
     * @param xt to be executed
     */
    @Primitive(">R")
     public void toR (XT xt) {
        Object x = data.popObj();
        try {
            vm.call.push(x); // ( x1 -- ) & ( -- x2 ) 
        } catch(OverflowException ex) {
            throw new ForthException(-5);
        }
    }


    /**
     * Move the top of the return stack to the data stack.
     *
     * @param xt to be executed
     */
    @Primitive("R>")
     public void returnFrom (XT xt) {
        Object x;

        try {
            x = vm.call.pop();
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }
        data.pushObj(x); // ( -- x2 ) & ( x1 -- ) 
    }


    /**
     * Return the top of the return stack to the data stack.
     * <p>
     * Push a copy of the top of the return stack on to the 
     * data stack.
     *
     * @param xt to be executed
     */
    @Primitive("R@")
    public void returnFetch (XT xt) {
        Object x;

        try {
            x = vm.call.peek();
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }
        data.pushObj(x); // ( -- x2 ) & ( x1 -- ) 
    }




    /**
     * Push the top two item on the data stack to the return stack.
     *
     * @param xt to be executed
     */
    @Primitive("2>R")
     public void twoToReturn (XT xt) {
        Object x2 = data.popObj();
        Object x1 = data.popObj();
        try {
            vm.call.push(x1); // ( x1 -- ) & ( -- x2 ) 
            vm.call.push(x2);
        } catch(OverflowException ex) {
            throw new ForthException(-5);
        }
    }

    /**
     * Push on to the data stack the top two items on the return stack.
     * <p>
     * It is an 
     * ambiguous condition to execute 2R> if the loop‐control parameters may 
     * be accessed.
     *
     * @param xt to be executed
     */
     @Primitive("2R>")
     public void twoReturnFrom (XT xt) {
        Object x2;
        Object x1;

        try {
            x2 = vm.call.pop();
            x1 = vm.call.pop();
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }
        data.pushObj(x1); // ( -- x2 ) & ( x1 -- ) 
        data.pushObj(x2); // ( -- x2 ) & ( x1 -- ) 
    }


    /**
     * Push on to the data stack duplicates of the top two items on the return stack.
     * <p>
     * The contents of the return stack are unchanged. It is an ambiguous condition
     * to execute 2R@ if the loop‐control parameters may be accessed.
     *
     * @param xt to be executed
     */
     @Primitive("2R@")
     public void twoReturnFetch (XT xt) {
        Object x1;
        Object x2;

        try {
            x1 = vm.call.get(2);
            x2 = vm.call.peek();
        } catch(UnderflowException ex) {
            throw new ForthException(-6);
        }
        data.pushObj(x1); // ( -- x2 ) & ( x1 -- ) 
        data.pushObj(x2);
    }

    


    /**
     * Create and making default for deferred word.
     *
     * @param xt to be executed
     */
    public void defer (XT xt) throws ForthException, IOException, NoSuchMethodException {
        xt = vm.create();
        xt.setHandler(this, "deferDef");
        xt = new XT(vm, this, "defaultDefer");
        mem.addCell(xt);
    }

    public int defaultDefer (XT xt) throws ForthException,NoSuchMethodException {
        XT nxt = new XT(vm, vm.kernel, "definition");
        nxt.here = xt.here - CELL;

        String name = vm.dictionary.search(nxt);
        // The name is only used in the message; when the search finds none, the message omits it.
        throw new ForthException(-1, 
                "No action defined for defered word" + ((name == null)?"":" \""
                + name + '"'));
    }

    public int  deferDef (XT xt) throws ForthException, Exception {
        data.popAddr();
        xt = (XT)mem.getCell(xt.here);
        vm.kernel.execute(xt);
        return 0;
    }


    /**
     * Set the action of a deferred word.
     */
    @Interpret({
        @Forth(": DEFER! ( xt1 xt2 -- ) >BODY ! ;"),
        @Forth(": DEFER@ ( xt1 -- xt2 ) >BODY @ ;")
    })
    @Immediate
    public void is (XT xt) throws IOException, NoSuchMethodException {
        tick(xt);
        if(vm.interpreting()) {
            toBody(xt);
            // Interpreted IS acts as DEFER!: >BODY, then ! stores the action given beneath the
            // target.
            store(xt);
        } else {
            xt = new XT(vm, this, "doIs");
            // The compiled form is doIs followed by the deferred word's xt; the new action is
            // taken from the stack at run time.
            xt.here = mem.addCell(xt);
            mem.addCell(data.popXT());
        }
    }

    public int doIs(XT xt) {
        xt = (XT)mem.getCell(xt.here);
        xt = (XT)mem.getCell(xt.here);
        // Two lookups lead from the inline cell to the cell holding the action, which is replaced.
        // Returning CELL skips the inline cell.
        mem.setCell(xt.here, data.popXT());
        return CELL;
    }

    /**
     * Return the  contents of the "body" of an xt.
     *
     * @param xt to be executed
     */
     @Primitive("ACTION-OF")
     @Immediate
    public void actionOf (XT xt) throws IOException, NoSuchMethodException {
        tick(xt);
        if(vm.interpreting()) {
            toBody(xt);
            fetch(xt);
        } else {
            xt = new XT(vm, this, "doActionOf");
            xt.here = mem.addCell(xt);
            mem.addCell(data.popXT());
        }
    }

    public int doActionOf(XT xt) {
        xt = (XT)mem.getCell(xt.here);
        xt = (XT)mem.getCell(xt.here);
        xt = (XT)mem.getCell(xt.here);
        data.pushXT(xt);
        // ACTION-OF goes one level further than IS to reach the stored action itself. Returning
        // CELL skips the inline cell.
        return CELL;
    }




    /**
    * Compile for a case choise statement.
    *
     * @param xt to compile
    */
    @Immediate
    public void CASE (XT xt) throws ForthException {
        compileOnly();

        // The number of ENDOF branches still to resolve is kept beneath the caseSys tag, starting
        // at zero.
        data.pushInt(0);
        data.pushObj(ControlTag.caseSys);
    }


    /**
    * Compile for a case choise statement.
    * <p>
     * Perform a case test.  
    *
     * @param xt to execute
    */
    @Immediate
    public void of (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        xt = new XT(vm, this, "doOf");
        xt.here = mem.addCell(xt);
        data.pushXT(xt);
        data.pushObj(ControlTag.ofSys);
    }

    public int doOf(XT xt) {
        Object top = data.popObj();
        // On a match the selector is dropped and the OF body runs. Otherwise the selector stays
        // and control skips to just after ENDOF.
        if(top.equals(data.peek())) {
            data.popObj();
            return 0;
        }

        return xt.here;
    }

    /**
     * Compile the end of an OF block.
     * <p>
     * Resolves the branch from the preceding OF and compiles
     * a branch to the end of the case.
     *
     * @param xt to execute
     */
    @Immediate
    public void endOf (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        if(data.popObj() != ControlTag.ofSys)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doEndOf");
        xt.here = mem.addCell(xt);
        XT of = data.popXT();
        int here = of.here;
        // OF's branch is resolved after the ENDOF jump cell, so a failed test lands on the next OF
        // test.
        of.here = mem.here - here;

        if(data.popObj() != ControlTag.caseSys)
            throw new ForthException(-22);

        int count = data.popInt(); 

        // Each ENDOF jump is stored under the running count and the caseSys tag, and ENDCASE pops
        // it count times.
        data.pushXT(xt);
        data.pushInt(++count);
        data.pushObj(ControlTag.caseSys);
    }


    public static int doEndOf(XT xt) {
        return xt.here;
    }


    /**
     * Compile the end of a case statement.
     * <p>
     * Terminate a CASE...OF...ENDOF...ENDCASE structure. The branch addresses
     * recorded by ENDOF are resolved to this point.
     *
     * @param xt to use on compilation.
     */
    @Immediate
     public void endCase (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        if(data.popObj() != ControlTag.caseSys)
            throw new ForthException(-22);

        xt = new XT(vm, this, "doEndCase");
        mem.addCell(xt);
        int count = data.popInt();
        while( count-- != 0)
        {
            xt = data.popXT();
            // ENDOF branches are resolved after the ENDCASE cell, so a matched case skips
            // doEndCase; doOf has already dropped its selector.
            xt.here = mem.here - xt.here;
        }
    }

    public int doEndCase (XT xt) {
        // This is reached only when no OF matched, so the selector is still on the stack.
        data.popObj();
        return 0;
    }





    /**
     * Create a defining word for producing values.
     * <p>
     * VALUE creates a word holding the value on the stack. When the
     * word is later executed, the value is returned.
     *
     * @param xt to use for new name
     */
    public void value (XT xt) throws ForthException, IOException, NoSuchMethodException {
        xt = vm.create();
        mem.addCell(data.popObj());
        xt.setHandler(this, "valueDef");
    }

    public int valueDef (XT xt) {
        data.popAddr();
        data.pushObj(mem.getCell(xt.here));
        return CELL;
    }

    public int valueTo (XT xt) {
        mem.setCell(xt.here, data.popObj());
        return 0;
    }

   /**
    * Assign a new value to a word, using the handler's matching "To" method.
    *
    * @param xt to configure
    */
    @Immediate
    public void to (XT xt) throws Exception {
        tick(xt);
        xt = data.popXT();
        xt = (XT)mem.getCell(xt.here);

       Method handler;
       String method = xt.handler.getName();
       // Handler names end in "Def", and the last three letters are replaced by "To" to find the
       // store method, e.g. valueDef becomes valueTo.
       method = method.substring(0, (method.length()-3))
                    + "To";
       try {
            handler = xt.instance.getClass().getMethod(method, XT.class);
        } catch(java.lang.NoSuchMethodException ex) {
                    // A word with no matching "To" method is rejected with -32.
                    throw new ForthException(-32);
        }

        if(vm.interpreting()) {
            handler.invoke(xt.instance, xt );
        } else {
            XT doxt = new XT(vm,this, "doTo");
            doxt.here = mem.addCell(doxt);
            // The compiled form is three cells: doTo, the target xt and the reflected store
            // method.
            mem.addCell(xt);
            mem.addCell(handler);
        }
    }

    public int doTo (XT xt) throws Exception {
        int here = xt.here;
        xt = (XT)mem.getCell(here);
        Method handler = (Method)mem.getCell(here += CELL);
        handler.invoke(xt.instance, xt );
        // This skips the two inline cells, the xt and the Method.
        return CELL * 2;
    }

    public void base (XT xt) {
        data.pushAddr(Memory.addrBase);
    }

    /**
    * Return the size of the pictured numeric output buffer.
    * 
    * Used by words that convert a number to a text string in the
    * pictured numeric output buffer, e.g.
    * <# # #S #> TYPE
    *
    * @param xt to use
    */
    @Environment("/HOLD")
    public void holdLength (XT xt) {
        data.pushInt(numericSize);
    }

    private String numericPicture = null;
    private final int numericSize = 160;

    /**
    * Start numeric picture conversion.
    *
    * @param xt to use
    */
    @Primitive("<#")
    public void formatStart (XT xt) throws ForthException {
        // A non-null buffer marks an open conversion, so a second <# before #> is refused.
        if( numericPicture != null)
            throw new ForthException( -21,
                 "Numeric picture can not be nested");

        numericPicture = new String();
    }





    /**
    * Convert one digit of a double‐cell number. Typical
     * use:
     * <# # #S #> TYPE
    *
    * @param xt to use
    */
    @Primitive("#")
    public void format (XT xt) throws ForthException {
        int base = mem.getBase();
        long value = data.popDouble();
        int ch;

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");


        // When the top bit is set the value is negative as a Java long, so % and / would give
        // signed results. Instead an unsigned 64-bit division by base is done one bit at a time.
        if(value < 0) {
            // Unsigned division, one bit at a time.
            ch = 0;
            for( int i = 0; i < 64; i++) {
                // Shift-and-subtract division: ch collects the bits shifted out of value, and each
                // time it reaches base, base is taken off and a 1 bit enters value. After 64 steps
                // value is the unsigned quotient and ch is the digit.
                ch <<= 1;
                if(value < 0)
                    ch++;
                value <<= 1;
                if(ch >= base) {
                    value++;
                    ch -= base;
                }
            }
        } else {
            ch = (int) (value % base);
            value /= base;
        }

        // The picture is capped at numericSize (160) characters; one more character raises -17.
        if(numericPicture.length() >= numericSize)
            throw new ForthException(-17);

        // Digits are appended least significant first, so the buffer holds the picture in reverse
        // and #> turns it round. Digits above 9 use capital letters, e.g. 11 in base 16 gives 'B'.
        numericPicture = numericPicture + (char) ((ch < 10) ? (ch + '0') : (ch + 'A' - 10));
        data.pushDouble(value);
    }


    /**
    * Convert all remaining digits of a double‐cell number.
    *
    * @param xt to use
    */
    @Primitive("#S")
    public void formatS (XT xt) throws ForthException {
        int base = mem.getBase();
        long value = data.popDouble();
        int ch;

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");

        // At least one digit is always produced, so 0 #S gives "0". The loop stops once value
        // reaches zero, leaving a zero double on the stack.
        do {
            if(value < 0) {
                ch = 0;
                // Same unsigned bit-at-a-time division as in #, used while the top bit is set.
                for( int i = 0; i < 64; i++) {
                    ch <<= 1;
                    if(value < 0)
                        ch++;
                    value <<= 1;
                    if(ch >= base) {
                        value++;
                        ch -= base;
                    }
                }
            } else {
                ch = (int) (value % base);
                value /= base;
            } 

            if(numericPicture.length() >= numericSize)
                throw new ForthException(-17);

            numericPicture = numericPicture + (char) ((ch < 10) ? (ch + '0') : (ch + 'A' - 10));
        } while(value != 0);

        data.pushDouble(value);
    }


    /**
    * End numeric picture conversion, leaving the address and length of the result.
    *
    * @param xt to use
    */
    @Primitive("#>")
    public void formatEnd (XT xt) {
        int len;
        int here;

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");


        // remove the redundent doubble number
        data.drop(2);

        len = numericPicture.length();
        here = mem.here;
        data.pushAddr(here);
        data.pushInt(len);
        // Growing the space and then restoring here leaves the text just above here. That space is
        // not kept, and later compilation overwrites it.
        mem.allot(len * CHAR);
        mem.here = here;

        // Characters are copied from the end of the buffer so the reversed picture comes out in
        // reading order, e.g. buffer "321" gives "123".
        while(len-- > 0) {
            mem.setChar(here, numericPicture.charAt(len));
            here += CHAR;
        }

        // Clearing the buffer ends the conversion, so a new <# is accepted again.
        numericPicture = null;
    }


    /**
    * Add a character to a numeric conversion result.
    *
    * @param xt to use
    */
    public void hold (XT xt) throws ForthException {
        int ch = data.popChar();

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");


    if(numericPicture.length() >= numericSize)
        throw new ForthException(-17);

        // HOLD appends like a digit does, so a held character appears before the digits converted
        // so far once reversed.
        numericPicture = numericPicture + (char)ch;
    }


    /**
    * Concatinate the given string to a numeric picture.
    *
    * @param xt to use
    */
    public void holds (XT xt) throws ForthException {
        int count = data.popInt();
        int addr = data.popAddr();
        String str;

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");

        str = mem.getString(addr, count);
        // The length check covers the whole string, so HOLDS adds either all of it or nothing.
        if(numericPicture.length() + str.length() >= numericSize)
            throw new ForthException(-17);

        // The string is appended in reverse so that the reversal done by #> restores its order.
        for(int i = str.length(); i > 0; )
            numericPicture = numericPicture + str.charAt(--i);
    }

    /**
    * Place an ASCII minus sign in numeric picuture if n < 0.
    *
    * @param xt to use
    */
    public void sign (XT xt) throws ForthException {

        if(numericPicture == null)
            throw new ForthException( -21,
                 "Used outwith numeric picture conversion.");

        if(data.popInt() < 0) {

            if(numericPicture.length() >= numericSize)
                throw new ForthException(-17);

            // A '-' added after the digits ends up first once #> reverses the buffer: -42 gives
            // buffer "24-" and text "-42".
            numericPicture = numericPicture + '-'; 
        }
    }


    /**
    * Display the top cell on the stack using the current base.
    *
    * @param xt to use
    */
    @Primitive(".")
    public void display (XT xt) {
        Object top = data.popObj();

        // Integers print in the current base; other stack items use their readable form.
        if( top instanceof Integer) {
            vm.writer.print(Integer.toString(
                                        (int)top,
                                mem.getBase()));
        } else {
            vm.writer.print(vm.readableStackItem(top));
        }

        vm.writer.print(' ');
    }

    /**
    * Compile a string to be displayed at run time.
    *
    * @param xt to use.
    */
    @Forth (": .( ( 'ccc<paren>' -- ) [CHAR] ) PARSE TYPE ; IMMEDIATE")
    @Primitive(".\"")
    @Immediate
    public void dotQuote (XT xt) throws ForthException, IOException, NoSuchMethodException {
        compileOnly();
        String str = vm.parse('"');
        xt = new XT(vm, this, "doDotQuote");
        xt.here = mem.addCell(xt);
        mem.addString(str);
    }

    public int doDotQuote(XT xt) {
        String str = mem.getString(xt.here);
        vm.writer.print(str);
        int len = str.length();
        // Compiled text is a count character plus len characters, padded to an even number of
        // characters so the next cell is aligned. len 3 takes 4 chars (8 units) and len 4 takes 6
        // chars (12 units).
        len += len % CHAR == 0 ? 1 : 0;
        len ++;
        return len * CHAR;
    }

    /**
    * Output a new line.
    *
    * @param xt to use
    */
    @Primitive("CR")
    public void carriageReturn (XT xt) {
        vm.writer.println();
    }

    /**
    * Display a character.
    * 
    * @param xt to use
    */
    @Interpret({
        @Forth("32 CONSTANT BL"),
        @Forth(": SPACE ( -- ) BL EMIT ;"),
        @Forth(": SPACES ( n -- ) 0 ?DO BL EMIT LOOP ;")
    })
    public void emit (XT xt) {
        vm.writer.print((char)data.popChar());
    }


    /**
    * Display a string.
    *
    * @param xt to use
    */
    public void type (XT xt) {
        int len = data.popInt();
        int addr = data.popAddr();
        vm.writer.print(mem.getString(addr, len));
    }

    /**
    * Unsigned unformated number display.
    *
    * @param xt to use
    */
    @Primitive("U.")
    public void unsignedDisplay (XT xt) {
        long u = data.popUInt();
        vm.writer.print(Long.toString(u, mem.getBase()));
        vm.writer.print(' ');

    }

    /**
    * Display  a number right justified.
    *
    * @param xt to use
    */
    @Primitive(".R")
    public void displayRight (XT xt) {
        int len = data.popInt();
        Object val = data.popObj();
        String str;

        if( val instanceof Number) {
            str = Integer.toString((int)val,
                mem.getBase());
        } else {
            str = val.toString();
        }

        if(str.length() < len) {
            String pre = "";

            // This pads with len spaces and keeps the last len characters, so len 5 and "42" give
            // "   42". A string already len or longer is printed whole.
            for(int i = len; i != 0; --i)
                pre = pre + " ";
            
            pre = pre + str;
            str = pre.substring(pre.length()-len);
        }

        vm.writer.print(str);
    }

    /**
    * Display  a number right justified.
    *
    * @param xt to use
    */
    @Primitive("U.R")
    public void unsignedDisplayRight (XT xt) {
        int len = data.popInt();
        long val = data.popUInt();
        String str;

        str = Long.toString(val,
                mem.getBase());

        if(str.length() < len) {
            String pre = "";

            for(int i = len; i != 0; --i)
                pre = pre + " ";
            
            pre = pre + str;
            str = pre.substring(pre.length()-len);
        }

        vm.writer.print(str);
    }



    /**
     * Input a line into a given string buffer.
     *
     * @param xt to be executed
     */
    public void accept (XT xt) throws IOException {
        int len = data.popInt();
        int addr = data.popAddr();

        // Reads a byte at a time up to the end of the line, so no later input is taken.
        String string = "";
        int ch;
        while((ch = System.in.read()) >= 0 && ch != '\n')
            string += (char)ch;
        int max = string.length();

        // At most len characters are stored, one CHAR apart, and the number stored is returned.
        if(max > len)
            max = len;

        len = 0;
        while(len < max) {
            mem.setChar(addr, string. charAt(len++));
            addr += CHAR;
        }

        data.pushInt(max);
    }




    /**
     * Input from keyboard.
     *
     *
     * @param xt to be executed
     */
    public void key (XT xt) throws IOException {
        // A single byte is read, so later input stays for later reads. End of input gives 0.
        int ch = System.in.read();
        data.pushChar(Math.max(ch, 0));
    }

    /**
     * Return the address of the variable holding the input position.
     *
     * @param xt to use
     */
    @Primitive(">IN")
    public void toIn (XT xt) {
         data.pushAddr(Memory.addrIn);  // Curent input Position
     }


    /**
     * Push the input source identifier.
     *
     * @param xt to use
     */
    @Primitive("SOURCE-ID")
    public void sourceID (XT xt) {
        // A reader with base 0 is reported as source 0, any other as -1.
        data.pushInt((vm.reader.getBase() == 0) ? 0 : -1);
    }

    /**
     * Return the address and length of the input buffer.
     *
     * @param xt to use
     */
    public void source (XT xt) {
        if(vm.reader.getBase() == 0 )
            data.pushAddr(Integer.MIN_VALUE);
        else
            data.pushAddr(vm.reader.getBase());

        data.pushInt(vm.reader.size());
    }

    /**
     * Save the current input specification for future
     * use by RESTORE-INPUT.
     *
     * @param xt to use
     */
     @Primitive("save-input")
    public void saveInput (XT xt) {
        vm.reader.saveInput(vm);
     }


    /**
     * Restore the input specification saved by SAVE-INPUT.
     *
     * @param xt to use tocall
     */
     @Primitive("restore-input")
    public void restoreInput (XT xt) {
        ForthReader fin = vm.reader.restoreInput(vm);
        data.pushBool(fin == null);
    }

     /**
      * Refill the input buffer
    * @param xt of lication to execute
      * @throws IOException 
      */
    public void refill (XT xt) throws IOException {
        data.pushBool(vm.reader.refill());
    }


    /**
     * Find a word in the dictionary.
     * <p>
     * Attempt to find the word whose name is next in the 
     * input stream.  If found push it's xt to the stack.
     * <p>
     * Syntax:  'cccnameSpaces -- xt
     *
     * @param xt to find
     * @exception ForthException thrown if name not found
     * @exception IOException on i/o exception
     */
      @Primitive("'")
    public void tick (XT xt) throws IOException {
        String name = vm.parseName();
        xt = vm.dictionary.search(name);

        if(xt == null)
            throw new ForthException(-32, name + " not found!");
        else
            data.pushXT(xt);
    }


     /**
     * Compile the xt of the next word as a literal.
     * <p>
     * When executed the xt is placed on the data stack.
     * <p>
     * Syntax '< 'ccc-spaces >' -- 
     */
     @Primitive("[']")
     @Immediate
     public void bracketTick(XT xt) throws ForthException, IOException, NoSuchMethodException {
         compileOnly();
         tick(xt);
         xt = new XT(vm, this, "doTick");
         xt.here = mem.addCell(xt);
         mem.addCell(data.popXT());
     }


    /**
     * Pushes the xt stored in the inline cell; returning CELL skips that cell.
     */
    public int doTick(XT xt) {
        data.pushXT((XT)mem.getCell(xt.here));
        return CELL;
     }




    /**
     * Skip over input stream till a ')'.
     * <p>
     * Syntax: ( <ccc>
     * 
     * @param xt to be executed
     * @exception IOException on i/o exception
     */
    @Primitive("(")
    @Immediate
    public void comment(XT xt)  throws IOException {
        vm.parse(')');
    }

    /**
     * Add a value to a memory location. 
     * <p>
     *  Add n to the memory location at the address passed.
     *
     * @param xt to be executed
     */
    @Primitive("+!")
    public void plusStore (XT xt) {
        int addr = data.popAddr();
        int value = (int)mem.getCell(addr);
        mem.setCell(addr, value + data.popInt());
    }

    /**
     * Add the first cell on to the data stack to the memeory location.
     *
     * @param xt to be executed
     */
    @Primitive(",")
    public void comma(XT xt) {
        mem.addCell (data.popObj());
    }

   /**
     * Add the first char on to the data stack to the memeory location.
     *
     * @param xt to be executed
     */
    @Primitive("C,")
    public void charComma(XT xt) {
        int ch = data.popChar();

        mem.addChar(ch);
    }

   /**
     * Store the top of the data stack as a double length at the address on the stack.
     *
     * @param xt to be executed
     */

    @Primitive("2!")
    public void twoStore (XT xt) {
        int addr = data.popAddr();
        // The top item goes to addr and the next to addr + CELL: 1 2 a 2! stores 2 at a and 1 at
        // a+4, and 2@ brings back 1 2.
        mem.setCell(addr, data.popObj());
        mem.setCell(addr + CELL, data.popObj());
    }


   /**
     * Push a double length word from the address on the stack to the data stack.
     *
     * @param xt to be executed
     */
     @Primitive("2@")
   public void twoFetch (XT xt) {
        int addr = data.popAddr();
        data.pushObj(mem.getCell(addr + CELL));
        data.pushObj(mem.getCell(addr));
    }


   /**
     * Drop two item on the stack.
     *
     * @param xt to be executed
     */
    @Primitive("2DROP")
  public void twoDrop (XT xt) {
        data.drop(2);
    }

   /**
     * Duplicate two item on the stack.
     *
     * @param xt to be executed
     */
    @Primitive("2DUP")
  public void twoDup (XT xt) {
        data.duplicate(2);
    }


   /**
     * Copy two item over.
     *
     * @param xt to be executed
     */
    @Primitive("2OVER")
  public void twoOver (XT xt) {
        // After the first copy, the other item of the lower pair has moved to depth 4, so the same
        // index fetches it.
        data.pushObj (data.get(4));
        data.pushObj (data.get(4));
    }

   /**
     * Swap two pairs of item over.
     *
     * @param xt to be executed
     */
    @Primitive("2SWAP")
  public void twoSwap (XT xt) {
        data.swap(2);
    }




    /**
     * Halt interpretation with an error.
     *
     * @param xt to be executed
     */
    public void abort (XT xt) throws ForthException {
        // A non-zero ip is saved on the return stack before the error is thrown.
        if (vm.kernel.ip != 0)
            vm.call.push(vm.kernel.ip);

        throw new ForthException(-1);
    }    

    
    /**
     * Conditionally display an error message and throw an exception.
     *
     * @param xt to be executed
     */
    @Primitive("ABORT\"")
    @Immediate
    public void abortQuote (XT xt) throws ForthException, IOException, NoSuchMethodException {
        compileOnly();
        String text = vm.parse('"');
        xt = new XT(vm, this, "doAbortQuote");
        xt.here = mem.addCell(xt);
        mem.addString(text);
    }

    public int doAbortQuote(XT xt) throws ForthException {
        String text = mem.getString(xt.here);
        int len = text.length();
        // The layout is the same as for .", so len 5 gives 6 chars, 12 units to skip.
        len += len % CHAR == 0 ? 1 : 0;
        Object x = data.popObj();
        boolean cont;

        // Zero or null lets execution continue past the string; any other value aborts with -2 and
        // the text.
        if(x instanceof Number)
            cont = x.equals(0);
        else
            cont = x == null;

        if(cont) {
            len ++;
            return len * CHAR;
        }

        if (vm.kernel.ip != 0)
            vm.call.push(vm.kernel.ip);
        throw new ForthException(-2, text);
    }


    public void align(XT xt) {
        mem.here = Memory.align(mem.here);
    }

    public void aligned(XT xt) {
        data.pushAddr (Memory.align(data.popAddr()));
    }


    public void allot(XT xt) {
        int n = data.popInt();
        mem.allot(n);
    }

    /**
     * Return the address and length of a counted string.
     *
     * @param xt to use
     */
    public void count(XT xt) {
        int addr = data.popAddr();
        // The first character of a counted string is its length, and the text starts one CHAR
        // later.
        data.pushAddr(addr + CHAR);
        data.pushInt (mem.getChar(addr));
    }


    /**
     * Engage decimal numeric conversion baseing.
     *
     * @param xt to use
     */
    public void decimal(XT xt) {
        mem.setBase(10);
    }

    /**
     * Query the environment for the named attribute.
     *
     * @param xt to use
     * @throws ForthException 
     */
    @Primitive("ENVIRONMENT?")
    public void environmentQuery(XT xt) throws Throwable {
        String name = "environment";
        WordList wl = WordList.find(vm, name);
        int len = data.popInt();
        int addr = data.popAddr();
        name = mem.getString(addr, len);

        xt = wl.search(name);

        if(xt != null) {
            vm.kernel.execute(xt);
            data.pushBool(true);
        } else {
            data.pushBool(false);
        }
    }



    /**
     * Evalulate the string on the stack as if from the terminal.
     *
     * @param xt to use
     * @throws ForthException on exceptions
     * @throws IOException on i/o exceptions
     */
     public void evaluate(XT xt) 
            throws ForthException, IOException {
        int len = data.popInt();
        int addr = data.popAddr();

        try {
            // The caller's ip is saved and ip is cleared for the string. If the evaluated text
            // leaves the return stack at another depth, -25 is raised.
            vm.call.push(vm.kernel.ip);
        } catch(OverflowException ex) {
            throw new ForthException(-5);
        }

        int depth = vm.call.size();

        vm.kernel.ip = 0;

        ForthReader oldSin = vm.reader;
        vm.reader = new ForthStringReader(vm, addr, len);
        vm.interpret();
        vm.reader = oldSin;

        if(depth != vm.call.size())
            throw new ForthException(-25);

        // ip is restored only once the return-stack depth matched.
        vm.kernel.ip = (int)vm.call.pop();

    }

    /**
     * Execute the xt on the stack.
     *
     * @param xt to use
     * @throws ForthException on exceptions
     * @throws java.lang.Exception on any kernal exceptions
     */
    public void execute (XT xt) 
            throws ForthException, Exception {
        vm.kernel.execute(data.popXT());
    }


    /**
     * Place the xt of the addressed string on the data stack.
     *
     * @param xt to use
     */
    public void find (XT xt) {
        String name =
                mem.getString(
                    (int)data.peek());

        xt = vm.dictionary.search(name);

        if(xt == null) {
            data.pushInt(0);
        } else {
            // When found, the counted-string address is replaced by the xt, then 1 for immediate
            // or -1. When not found, the address stays with 0.
            data.popAddr();
            data.pushXT(xt);
            data.pushInt(xt.immediate ? 1 : -1);
        }
    }


    /**
     * Push the current data space pointer.
     *
     * @param xt to use
     */
    public void here(XT xt) {
        data.pushAddr(mem.here);
    }


    /**
     * The last word defined make it imediate.
     *
     * @param xt to use
     */
    public void immediate(XT xt) {
        vm.lastXT.immediate = true;
    }


    /**
     * Compile a literal into the xt.
     *
     * @param xt to compile into
     */
    @Immediate
    public void literal(XT xt) throws NoSuchMethodException {
        compileOnly();

        Object x = data.popObj();
        // Only an XT value gets a doLiteral cell ahead of it; any other value is placed in the
        // cell directly.
        if( x instanceof XT) {
            xt = new XT(vm, this, "doLiteral");
            xt.here = mem.addCell(xt);
        }

        mem.addCell(x);
    }



    public int doLiteral(XT xt) {
        // Pushes the value stored in the inline cell; returning CELL skips that cell.
        data.pushObj(mem.getCell(xt.here));
        return CELL;
    }

    /**
     * Fill Memory
     *
     * @param xt to locate
     */
    public void fill(XT xt) {
        int value = data.popChar();
        long count = data.popUInt();
        int addr = data.popAddr();

        while( count > 0) {
            // Characters are stored singly until addr is cell-aligned, and always for a last odd
            // character.
            if(addr % CELL != 0 || count == 1) {
                mem.setChar(addr, value);
                addr += CHAR; 
                count -= 1;
            } else {
                // Two copies of the 16-bit character fill one cell, e.g. 0x41 gives 0x00410041, so
                // two characters are written per setCell.
                int lvalue = ((value << 16 ) | (value & 0xffff));
                while(count > 1) {
                    mem.setCell(addr, lvalue);
                    addr += CELL;
                    count -= 2;
                }
            }
        }
    }

    /**
     * Set Memory to zero.
     *
     * @param xt to locate
     */
    public void erase(XT xt) {
        long count = data.popUInt();
        int addr = data.popAddr();

        while( count > 0) {
            // ERASE counts in bytes, with byte 0 of a cell as its most significant byte, as MOVE
            // does.
            if(addr % CELL != 0) {
                int diff = addr % CELL;
                int delta = CELL - diff;
                int value = (int) mem.getCell(addr - diff);
                // The mask covers the bytes from addr to the end of its cell, trimmed to count
                // bytes, and those are cleared. With addr % 4 = 1 and count 1 the mask is
                // 0x00ff0000, clearing only the second byte.
                value &= 0xffffffff ^
                        (0xffffffff >>> (diff * 8) &
                        (count < delta ?
                            (0xffffffff << ((delta-count) * 8))
                            :
                            0xffffffff
                        )
                        );
                mem.setCell(addr - diff, value);
                addr += CELL - diff;
                // After the partial first cell addr is aligned. A count shorter than the rest of
                // that cell finishes here.
                count = (count < delta) ? 0 : (count - delta);
            } else {
                int value;
                while(count >= CELL) {
                    mem.setCell(addr, 0);
                    addr += CELL;
                    count -= CELL;
                }
                if(count > 0) {
                    value = (int)mem.getCell(addr);
                    // This clears the first count bytes of the final cell: count 1 keeps the low
                    // 24 bits of the old value.
                    value &= (0xffffffff >>> (count * 8));
                    mem.setCell(addr, value);
                    count = 0;
                }
            }
        }
    }

    /**
    * Copy u bytes from the source to the destination.
    *
    * @param xt to locate
    */
    public void move(XT xt) {
        int count = data.popInt();
        int dest = data.popAddr();
        int offset;
        int src = data.popAddr();
        int addr;
        int cell;

        if(count == 0) {
            return;
        }

        int distance = Math.abs(dest-src);
        // A zero distance is counted as 1, so moving a block onto itself never takes the
        // whole-cell path.
        if(distance == 0)
            distance = 1;

        // Whole cells are copied only when count, distance and source are all multiples of CELL,
        // which also makes the destination cell-aligned.
        if( count % CELL == 0
                && distance % CELL == 0 
                        && src % CELL == 0 
                        )
        {
            // Above the source, cells are copied from the top down, so none is overwritten before
            // it is read.
            int step = (dest > src) ? -CELL : CELL;
            if(dest > src) {
                src += count - CELL;
                dest += count - CELL;
            }
            while(count > 0) {
                mem.setCell(dest, mem.getCell(src));
                src += step;
                dest += step;
                count -= CELL;
            }
            return;
        }

        // Move the source data to a temp block
        int size = count;
        int pos = 0;

        // When the blocks are closer than count, the buffer is widened by the distance. The source
        // bytes are placed at the end that matches the source side.
        if (distance < count) {
            size += distance;
            pos = (src > dest) ? distance : 0;
        }

        byte[] buffer = new byte[size];

        offset = src % CELL;
        addr = src - offset;
        cell = (int)mem.getCell(addr);
        for(int i = count; i > 0; --i) {
            // Bytes within a cell are read most significant first: offset 0 is bits 24 to 31,
            // offset 3 is bits 0 to 7.
            buffer[pos++] = (byte)(cell >> (24 - 8 * offset++));
            // The next cell is fetched only while bytes remain, so a source that ends on a cell
            // boundary reads nothing past its end.
            if(offset == CELL && i > 1) {
                offset = 0;
                addr += CELL;
                cell = (int)mem.getCell(addr);
            }
        }

        // If source data over lapts destination data move
        // that too.
        if(size > count) {
            int posSrc = (src > dest) ? distance : 0;
            int posDest = (src > dest) ? 0 : distance;
            pos = posDest;

            // arraycopy copies overlapping ranges as if through a temporary copy.
            System.arraycopy(buffer, posSrc, buffer, posDest, count);
        } else {
            pos = 0;
        }

        // Ok copy to the destionation.
        offset = dest % CELL;
        addr = dest - offset;
        cell = (int)mem.getCell(addr);
        // This keeps only the leading offset bytes of the existing destination cell, so bytes
        // before dest survive. New bytes are then shifted in at the low end, one per step.
        cell >>= (8 * (CELL - offset));
        for(int i = 0; i < count; ++i) {
            cell <<= 8;
            cell |= buffer[pos++] & 0xff;
            if(++offset == CELL) {
                mem.setCell(addr, cell);
                cell = 0;
                offset = 0;
                addr += CELL;
            }
        }

        // A trailing partial cell keeps its last CELL - offset bytes. With offset 2 it keeps the
        // low 16 bits and takes the two new bytes into the high 16 bits.
        if(offset != 0) {
            // Merge the remaining bytes into the last, partial cell.
            count = (int) mem.getCell(addr);
            count &= (0xffffffff >>> (8 * offset));
            count |= cell << (8 * (CELL - offset));
            mem.setCell(addr, count);
        }
    }

    /**
     * Clear the stacks and start the "operator" loop.
     *
     * @param xt to be executed
     */
    public void quit(XT xt) {
        throw new ForthException(-56);
    }





    /**
     * Return the 'state' flag.
     *
     * @param xt to use
     */
    public void state(XT xt) {
        data.pushAddr(Memory.addrState);
    }

    /**
     * Used to engage interpretation mode.
     *
     * @param xt to use
     */
    @Primitive("[")
    @Immediate
    public void leftBracket(XT xt) {
        // STATE 0 is interpretation; ] sets -1 for compilation.
        mem.setState(0);
    }

    /**
     * Used to engage compilation mode.
     *
     * @param xt to use
     */
    @Primitive("]")
    public void rightBracket(XT xt) {
        mem.setState(-1);
    }


    /**
     * Create a named location and allocate the needed space.
     *
     * @param xt to use
     */
    @Primitive("buffer:")
    public void bufferColon(XT xt) throws ForthException, IOException, NoSuchMethodException {
        xt = vm.create();
        mem.allot((int)data.popUInt());
    }

    private int padLocation = 0;
    private final int padSize = 84;

    @Environment("/PAD")
    public void padLength(XT xt) {
        data.pushInt(padSize);
    }

    public void pad(XT xt) {
        int here = mem.here;
        int space = 320;
        int pad = here + space;

        // The pad sits 320 units above here, and space is reserved only when here has moved since
        // the last call.
        if(padLocation == pad) {
            data.pushAddr(pad);
            return;
        }

        mem.allot(space);
        padLocation = mem.here;
        // padSize characters at 2 units each is 168 units.
        mem.allot(padSize * CHAR);
        mem.here = here;
        data.pushAddr(pad);
    }


    /**
     * Parse a word delimited by the given character and store it
     * as a counted string at here.
     *
     * @param xt to use
     */
    public void word(XT xt) throws IOException {
        String text;
        int delim = data.popChar();

        // A blank delimiter uses name parsing, which also skips leading blanks.
        if(delim == ' ')
            text = vm.parseName();
        else
            text = vm.parse((char)delim);

        int here = mem.addString(text);
        mem.here = here;
        data.pushAddr(here);
    }

    @Primitive(">NUMBER")
    public void toNumber(XT xt) {
        int count = data.popInt();
        int addr = data.popAddr();
        long value = data.popDouble();
        int digit;
        int base = mem.getBase();

        while(count-- > 0) {
            digit = mem.getChar(addr);
            // Character.digit returns -1 for a character not valid in base, which stops the
            // conversion.
            digit = Character.digit(digit, base);

            if(digit < 0)
                break;

           addr += CHAR;
            value *= base;
            value += digit;
        }

        data.pushDouble(value);
        data.pushAddr(addr);
        // count was decremented before the failing character was tested, so count + 1 is the
        // number of characters left, including that one. "12x" with count 3 leaves 1, with addr at
        // 'x'; full conversion leaves count at -1 and pushes 0.
        data.pushInt(count + 1);
    }




    /**
    * Parse a string delimited by a given character.
    * <p>
    * Parses a string delimited by a given delim character and returns the
    * address and string length of the parsed string.
    *
    * @param xt to use
    */
    public void parse(XT xt) throws IOException {
        int delim = data.popChar();
        int count = 0;

        // The address is the input position before parsing, the first character of the text.
        data.pushAddr(mem.getInputPosition());

        if (vm.reader.isEmpty()) {
            data.pushInt(0);
            return;
        }

        int ch = 0;
        while(!vm.reader.isEmpty() && ch != delim) {
            ch = vm.nextChar();
            count++;
        } 

        // A delimiter or line end read by the loop is counted, so one is taken off the length.
        data.pushInt((ch == delim || ch == '\n') ? count - 1 : count);
    }


    /**
    * Push the address and character count of a
     * blank delimited word parsed from the input stream.
    *
    * @param xt to use
    */
    @Primitive("parse-name")
    public void parseName(XT xt) throws IOException {
        int ch;
        int count;

        // Skip blanks
        while(true) {
            ch = vm.nextChar();
                // End of input, or only blanks up to a line end, gives an empty name at the
                // current position.
                if (ch < 0 || ch == '\n' || ch == '\r') {
                    // At the end of the input all white space or an emmpty reader
                    data.pushAddr(mem.getInputPosition());
                    data.pushInt(0);
                    return;
                }

            if( ! Character.isWhitespace(ch) ) {
                // Not a blank character so backup one!
                vm.reader.backup();
                break;
            }
        }

        // Place the characters and count on the top of the stack.
        data.pushInt(mem.getInputPosition());

        // The do loop counts the terminating character too, which the final count - 1 removes.
        count = 0;
        do {
            count++;
            ch = vm.nextChar();
        } while(ch >= 0 && ch != '\n' && ch != '\r'
                && !Character.isWhitespace(ch));

        // The terminator is not part of the name.
        data.pushInt(count - 1);
    }

    /**
     * Return maximum length of a counted string.
     *
     * @param xt to be executed
     */
    @Environment("/COUNTED-STRING")
    public void stringLength(XT xt) {
        // 255 + 256 * 255 = 65535, the largest count a 16-bit count character can hold.
        data.pushInt(255 + 256 * 255);
    }



    /**
     * Compile a counted string parsed up to the next '"'.
     * <p>
     * When interpreting, the address of the string is left on the stack.
     *
     * @param xt to be executed
     */
    @Primitive("C\"")
    @Immediate
    public void countedString(XT xt) throws IOException, NoSuchMethodException {
        String str = vm.parse('"');

        if(vm.interpreting()) {
            // When interpreting, the string is placed at here and its address is left pointing at
            // the count character.
            data.pushAddr(mem.here);
        } else {
            xt = new XT(vm, this, "doCountedString");
            xt.here = mem.addCell(xt);
        }

        mem.addString(str);
    }


    /**
     * Leave the address of the compiled counted string on the stack.
     *
     * @param xt to be executed
     */
    public int doCountedString(XT xt) {
        int addr = xt.here;
        int count = mem.getChar(addr);
        data.pushAddr(addr);

        // This applies the same padding rule as .", so the result skips the count, the text and
        // the pad to the next cell.
        count += count % CHAR == 0 ? 1 : 0;
        count ++;
        return count * CHAR;
    }




    /**
    * Compile the address and length of a string parsed up to the next '"'.
    *
    * @param xt to be executed
    */
    @Primitive("S\"")
    @Immediate
    public void string(XT xt) throws IOException, NoSuchMethodException {
        int here = mem.here;

        countedString(xt);

        if(vm.interpreting()) {
            count(xt);
        } else {
            // Switch the compiled handler to push the address and
            // the size of the string.
            xt = (XT)mem.getCell(here);
            xt.setHandler(this, "doString");
        }
    }

    public int doString(XT xt) {
        int addr = xt.here;
        int count = mem.getChar(addr);
        // The address skips the count character, and the count itself is the length.
        data.pushAddr(addr + CHAR);
        data.pushChar(count);

        count += count % CHAR == 0 ? 1 : 0;
        count ++;
        return count * CHAR;
    }


     /**
      * Compile an escaped string.
      * 
      * <p>
      * Compile a string containing backslash escape sequences.
    * @param xt to hold.
      * @throws IOException 
      */
    @Primitive("S\\\"")
    @Immediate
    public void escapedString(XT xt) throws ForthException, IOException, NoSuchMethodException {
        String text = "";
        int ch;

        while( (ch = vm.nextChar()) != '"'
                        && ch >= 0) {
            if(ch == '\\') {
                ch = vm.nextChar();
                switch(ch) {
                case 'a':
                    ch = 0x07;
                    break;
                case 'b':
                    ch = 0x08;
                    break;
                case 't':
                    ch = 0x09;
                    break;
                case 'n':
                    ch = 0x0a;
                    break;
                case 'v':
                    ch = 0x0b;
                    break;
                case 'f':
                    ch = 0x0c;
                    break;
                case 'm':
                    // \m gives a CR LF pair: CR is added here and LF below.
                    text += '\r';
                    ch = 0x0a;
                    break;
                case 'r':
                    ch = 0x0d;
                    break;
                case '"':
                case 'q':
                    ch = 0x22;
                    break;
                case 'z':
                    ch = 0x00;
                    break;
                case '\\':
                    ch = 0x5c;
                    break;
                case  'x':
                    int digit = Character.digit(vm.nextChar(),16);
                    ch = digit *16;
                    digit = Character.digit(vm.nextChar(),16);
                    // Both hex digits must be valid; a bad first digit has already made ch
                    // negative.
                    if(digit < 0 || ch < 0)
                        throw new ForthException(-21, "Invalid \\x sequence");
                    ch += digit;
                    break;
                default:
                    throw new ForthException(-21, "Unknown escape sequance");
                }
            }

            text += (char)ch;
        }

        if(vm.interpreting()) {
            // The address skips the count character that addString writes first.
            data.pushAddr(mem.here + CHAR);
            data.pushInt( text.length());
        } else {
            xt = new XT(vm, this, "doString");
            xt.here = mem.addCell(xt);
        }

        mem.addString(text);
    }




    /**
    * Start a colon definition.
    * <p>
    * Create a definition for name and enter compilation state.
    * The definition is added to the current word list when it
    * is completed by “;”.
    * <p>
    * Syntax :ccc<spaces>name
    *
    * @param xt to be executed
    */
    @Primitive(":")
    public void colon (XT xt) throws IOException, NoSuchMethodException {
        String name = vm.createName();

        // colon-sys is three entries: the name (null for :NONAME), the current word list, then the
        // colonSys tag on top. ; and DOES> check them in that order.
        data.pushObj(name);
        data.pushObj(vm.dictionary.getCurrent());
        data.pushObj(ControlTag.colonSys);

        xt = new XT(vm, vm.kernel, "colonDef");
        xt.here = mem.addCell(xt);

        mem.setState(-1);
    }

    /**
    * Start compiling an anonymous definition.
    * <p>
    * The execution token is left on the stack when the
    * definition is completed by “;”.
     *
     * @param xt to be executed
    */
    @Primitive(":NONAME")
    public void colonNoname (XT xt) throws NoSuchMethodException {

        data.pushObj(null);
        data.pushObj(vm.dictionary.getCurrent());
        data.pushObj(ControlTag.colonSys);
   
        xt = new XT(vm, vm.kernel, "definition");
        // This gives RECURSE and ; an xt for the nameless definition.
        vm.lastXT = xt;

        xt = new XT(vm, vm.kernel, "colonDef");
        xt.here = mem.addCell(xt);

        mem.setState(-1);
     }

    /**
    * Terminate the current definition.
    * <p>
    * A named definition is added to its word list, an anonymous
    * definition leaves its execution token on the stack.
    * Syntax:  :ccc<spaces>name ccc1<spaces>name1 ; 
     *
     * @param xt to be executed
     */
    @Primitive(";")
    @Immediate
    public void semicolon (XT xt) {


        if(data.peek() != ControlTag.colonSys) {
            throw new ForthException(-22);
        }

        data.pop();

        WordList wl = (WordList)data.popObj();
        // The word list must still be the one current when the definition began, otherwise -51 is
        // raised.
        if( wl != vm.dictionary.getCurrent()) {
            throw new ForthException(-51);
        }

        String name = (String)data.popObj();

        // A null name marks :NONAME, whose xt is returned on the stack instead of being added to a
        // word list.
        if(name == null)
            data.pushXT(vm.lastXT);
        else
            wl.add(vm.lastXT);
        
        // No handler == stop action
        mem.addCell(null);

        mem.setState(0);
    }


    /**
     * Create a new word.
     *
     * @param xt to be executed
     */
    public void create (XT xt) throws ForthException, IOException, NoSuchMethodException {
        vm.create();
    }


    /**
     * Compiles into the XT function for DOES>.
     *
     * @param xt the last xt
     */
    @Primitive("DOES>")
    @Immediate
    public void does (XT xt) throws ForthException, NoSuchMethodException {
        compileOnly();

        if(data.peek() != ControlTag.colonSys) {
            throw new ForthException(-22);
        }
        if(data.get(2) != vm.dictionary.getCurrent()) {
            throw new ForthException(-51);
        }

        xt = new XT(vm, this, "doDoes");
        mem.addCell(xt);
        // The null cell ends the defining part. The address after it is where the DOES> code
        // starts, and it is kept for doDoes.
        xt.here = mem.addCell(null);

    }


    public int doDoes(XT xt) throws NoSuchMethodException {
        int here = xt.here;

        // Patch the handler of the most recently created word so it
        // runs the code following DOES>. This relies on the layout of
        // the definition xt.
        xt = (XT)mem.getCell(vm.lastXT.here);
        // This redirects the body xt of the most recently created word to run the code after
        // DOES>.
        xt.setHandler(vm.kernel, "doesDef");
        xt.here = here;
        return 0;
        }

    /**
     * Create a variable initialised to zero.
     *
     * @param xt to be executed
     */
    public void variable (XT xt) throws ForthException, IOException, NoSuchMethodException {
        vm.create();
        mem.addCell(0);
    }

    /**
     * constant.
     *
     * @param xt to be executed
     */
    public void constant (XT xt) throws IOException, NoSuchMethodException {
        xt = vm.create();
        mem.addCell(data.popObj());
        xt.setHandler(vm.kernel, "constantDef");
    }

    /**
     * Convert a word  to the data field address.  The returned address may,
     * but need not, be aligned.
     *
     * @param xt to have action
     */
    @Primitive(">BODY")
    public void toBody (XT xt) {
        int there;
        xt = data.popXT();

        there = xt.here;

        // Only colon-style kernel definitions own a body cell; anything else raises -31.
        if( ! ((xt.instance == vm.kernel)
            && xt.handler.getName().equals("definition"))) {
            throw new ForthException(-31); // Don't have a body.
        }

        xt = (XT)mem.getCell(there);

        if( xt.handler.getName().equals("doesDef")) {
            // A DOES> word's data field starts one cell after its body xt; other bodies hold the
            // data address in their own here.
            there += CELL;
        }else {
            there = xt.here ; // Was constant or a variabe
        }

        data.pushAddr(there);
     }

    /**
     * Engage hex numeric conversion baseing.
     *
     * @param xt to use
     */
    public void hex(XT xt) {
        mem.setBase(16);
    }



    /**
     * Create a marker word that restores the dictionary when executed.
     *
     * @param xt of the int marker
     */
    public void marker(XT xt) throws ForthException, IOException, NoSuchMethodException {
        xt = vm.create();
        xt.setHandler(this, "markerDef");

        WordList[] list = vm.dictionary.getSearchOrder();
        // The body layout is the number of word lists in the search order, then each word list.
        mem.addCell(list.length);

        for(WordList wl : list)
            mem.addCell(wl);
    }

    public int markerDef (XT xt) {
        data.popAddr();

        int addr = xt.here;
        int len = (int)mem.getCell(addr);
        WordList[] list = new WordList[len];
        for(int i = 0; i < len; i++) {
            addr += CELL;
            list[i] = (WordList)mem.getCell(addr);
        }
        // The search order is put back to what it was when the marker was made.
        vm.dictionary.setSearchOrder(list);

        // Clear defined words
        addr = xt.here - CELL;
        // Words defined from the cell before this marker's body onwards are forgotten.
        WordList.forget(vm, addr);
        
        // Release the data space used since the marker.
        addr = mem.here - xt.here + CELL;
        mem.allot(-addr);

        return 0;
    }
    

    /**
     * Unused space. Push the amount of free memory.  This is not
     * necessay accurate!
     */
     public void unused(XT xt) {
         // This reports the free heap of the JVM, not Forth data space.
         data.pushInt( (int)Runtime.getRuntime().freeMemory());
     }


   /**
     * Determine if a value in a given runge
     *
     * @param xt to be executed
     */
    public void within(XT xt) {
        long upper = data.popUInt();
        long lower = data.popUInt();
        long item = data.popUInt();
        boolean a = lower <= item;
        boolean b = item < upper;

        // When lower <= upper the item must lie in [lower, upper), which is empty when they are
        // equal. Otherwise the range wraps round,
        // so lower 10 and upper 5 accept 12 and 3 but not 7.
        data.pushBool( 
                    (lower <= upper) ?
                                ((a) && (b))
                            :
                                ((a) || (b))
                );
    }
 


    /**
    * Compile the compilation semantics of the named word.
    *
    * @param xt to be executed
    */
    @Immediate
    public void postpone (XT xt) throws ForthException, IOException, NoSuchMethodException {
        compileOnly();
        String name = vm.parseName();
        xt = vm.dictionary.search(name);

        if(xt == null)
            throw new ForthException(-32, name + " not found.");

        // A non-immediate word is compiled behind doPostpone, so it is appended to the definition
        // being built when this one runs. An immediate word is compiled to run directly.
        if( ! xt.immediate) {
            XT lit = new XT(vm, this, "doPostpone");
            lit.here = mem.addCell(lit);
        }

        mem.addCell(xt);
    }
    public int doPostpone (XT xt) {
        xt = (XT)mem.getCell(xt.here);
        mem.addCell(xt);

        // Returning CELL skips the inline xt.
        return CELL;
    }

    /**
    * Compile a back ref to the curent def.
    *
    * @param xt to be executed
    */
    @Immediate
    public void recurse (XT xt) {
        compileOnly();
        mem.addCell(vm.lastXT);
     }


    /**
    * Compile the xt of the named word into the current definition.
    *
    * @param xt to be executed
    */
    @Forth (": COMPILE, ( xt -- ) , ;")
    @Primitive("[COMPILE]")
    @Immediate
    public void bracketCompile (XT xt) throws ForthException, IOException, NoSuchMethodException {
        compileOnly();
        String name = vm.parseName();
        xt = vm.dictionary.search(name);

        if(xt == null)
            throw new ForthException(-32, name + " not known");

        mem.addCell(xt);
    }


    @Primitive("\\")
    @Immediate
    public void lineComment (XT xt ) throws IOException {
        vm.parse('\n');
    }
}
