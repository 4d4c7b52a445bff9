/*
 * Tests a bounded Stack that is indexed by depth. stackOf pushes its items in order, so the last
 * item becomes the top. toString lists the items from bottom to top, each followed by a space.
 * Going past the maximum size is expected to throw OverflowException, and reaching below the
 * bottom to throw UnderflowException.
 */
package org.milevan.stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StackTest
{
	private static Stack<String> stackOf(final int max, final String... items)
	{
		final Stack<String> stack = new Stack<>(max);
		for(final String item : items)
			stack.push(item);
		return stack;
	}

	@Test
	void refusesItemsPastItsBounds()
	{
		final Stack<String> stack = stackOf(2, "a", "b");
		assertThrows(OverflowException.class, () -> stack.push("c"));
		assertThrows(OverflowException.class, () -> stack.add("c"));
		// Copying the top item would make three items, over the limit of 2.
		assertThrows(OverflowException.class, () -> stack.duplicate(1));
		// The limit cannot drop below the two items already held.
		assertThrows(OverflowException.class, () -> stack.setMaxSize(1));
		assertEquals("b", stack.pop());
		assertEquals("a", stack.pop());
		assertThrows(UnderflowException.class, stack::pop);
		assertThrows(UnderflowException.class, stack::peek);
	}

	@Test
	void dropsDuplicatesAndSwapsFromTheTop()
	{
		final Stack<String> stack = stackOf(10, "a", "b", "c", "d");
		// swap(2) exchanges the top two items as a pair with the two beneath them: a b c d becomes
		// c d a b.
		stack.swap(2);
		assertEquals("c d a b ", stack.toString());
		stack.swap(1);
		assertEquals("c d b a ", stack.toString());
		// duplicate(2) copies the top two items onto the top, in the same order.
		stack.duplicate(2);
		assertEquals("c d b a b a ", stack.toString());
		stack.drop(3);
		assertEquals("c d b ", stack.toString());
		// With three items, swapping two pairs would need four.
		assertThrows(UnderflowException.class, () -> stack.swap(2));
		assertThrows(UnderflowException.class, () -> stack.duplicate(4));
		assertThrows(UnderflowException.class, () -> stack.drop(4));
		assertEquals("Empty", stack.toString());
	}

	@Test
	void indexesByDepthWithTheTopAtOne()
	{
		final Stack<String> stack = stackOf(10, "a", "b", "c");
		assertEquals("c", stack.get(1));
		assertEquals("a", stack.get(3));
		// Depth 4 lies past the three items, while depth 0 lies above the top.
		assertThrows(OverflowException.class, () -> stack.get(4));
		assertThrows(UnderflowException.class, () -> stack.get(0));
		// set returns the value it replaced.
		assertEquals("b", stack.set(2, "x"));
		assertEquals("a x c ", stack.toString());
		assertEquals("x", stack.remove(2));
		assertEquals("a c ", stack.toString());
		assertThrows(UnderflowException.class, () -> stack.remove(3));
		// add(n, item) puts the item at depth n: a c becomes a y c, then add(1, "z") pushes z as
		// the new top.
		stack.add(2, "y");
		stack.add(1, "z");
		assertEquals("a y c z ", stack.toString());
		assertThrows(OverflowException.class, () -> stack.add(6, "w"));
	}
}
