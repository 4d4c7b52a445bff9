package org.milevan.stack;

/**
 * A vector-based stack with a maximum size.
 *
 * @param <E> - the data-type forming the stack items.
 */
@SuppressWarnings("serial")
public class Stack<E> extends java.util.Stack<E>
{
	/**
	 * Upper bound on elementCount, checked by push, add(E) and duplicate.
	 */
	private int maxSize;

	/**
	 * Constructs a new stack with a maximum size.
	 * @param size - the maximum size of the stack.
	 */
	public Stack(final int size)
	{
		maxSize = size;
	}

	/**
	 * Sets the maximum size of the stack.
	 * @param size - new maximum, or negative to keep the current maximum.
	 * @throws OverflowException <code>size</code> less than the
	 * number of items in the stack.
	 */
	public void setMaxSize(final int size) throws OverflowException
	{
		// Shrinking below the current count is refused.
		if(size >= 0 && elementCount > size)
			throw new OverflowException();
		maxSize = size < 0 ? maxSize : size;
	}

	/**
	 * Returns the maximum size.
	 * @return maximum size.
	 */
	public int getMaxSize()
	{
		return maxSize;
	}

	/**
	 * Removes from the stack the item at the top of the stack.
	 * @return item that has been removed from the stack.
	 * @throws UnderflowException if stack is empty.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E pop() throws UnderflowException
	{
		if(elementCount < 1)
			throw new UnderflowException();
		final E value = (E)elementData[--elementCount];
		// Clears the vacated slot so the popped item can be collected.
		elementData[elementCount] = null;
		return value;
	}

	/**
	 * Pushes an item onto the top of the stack.
	 * @param item - to be pushed.
	 * @return item that has been pushed.
	 * @throws OverflowException if maximum size of stack reached.
	 */
	@Override
	public E push(final E item) throws OverflowException
	{
		// ensureCapacity only grows the backing array, so the limit is checked here.
		if(elementCount < maxSize)
		{
			ensureCapacity(elementCount+1);
			elementData[elementCount++] = item;
			return item;
		}
		throw new OverflowException();
	}

	/**
	 * Similar to pop except the object is not removed from the stack.
	 * @return item at the top of the stack.
	 * @throws UnderflowException if stack is empty.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E peek() throws UnderflowException
	{
		if(elementCount < 1)
			throw new UnderflowException();
		return (E)elementData[elementCount-1];
	}

	/**
	 * Drop a number of items from the stack.
	 * @param count - the number of items.
	 */
	public void drop(final int count) throws UnderflowException
	{
		// Nulls the top count slots. If fewer than count items exist, the stack is emptied and
		// UnderflowException thrown. A count of zero changes nothing.
		for(int i = elementCount - count; i < elementCount; ++i)
		{
			if(i < 0)
			{
				elementCount = 0;
				throw new UnderflowException();
			}
			elementData[i] = null;
		}
		elementCount -= count;
	}

	/**
	 * Duplicates the last <i>k</i> items on the stack.
	 * @param k - the number of items to be duplicated.
	 */
	public void duplicate(final int k) throws OverflowException, UnderflowException
	{
		// Copies the top k items above themselves, so [a b c] with k=2 becomes [a b c b c]. Both
		// checks run before anything is changed.
		final int from = elementCount - k;
		if(from < 0)
		{
			throw new UnderflowException();
		}
		final int size = elementCount + k;
		if(size > maxSize)
		{
			throw new OverflowException();
		}
		ensureCapacity(size);
		System.arraycopy(elementData, from, elementData, elementCount, k);
		elementCount += k;
	}

	/**
	 * Swaps a number of items on the stack with the same number
	 * immediately below.
	 * @param k - the number of items to be swapped.
	 * @throws UnderflowException if insufficient items on the stack.
	 */
	public void swap(final int k) throws UnderflowException
	{
		// Exchanges the top k items with the k below, so [a b c d] with k=2 becomes [c d a b].
		final int upper = elementCount - k;
		final int lower = upper - k;
		if(lower < 0)
			throw new UnderflowException();

		if(k == 1)
		{
			final Object temp = elementData[upper];
			elementData[upper] = elementData[lower];
			elementData[lower] = temp;
		}
		else
		{
			// The two blocks sit side by side without overlap, so one temporary copy is enough.
			final Object[] temp = new Object[k];
			System.arraycopy(elementData, lower, temp, 0, k);
			System.arraycopy(elementData, upper, elementData, lower, k);
			System.arraycopy(temp, 0, elementData, upper, k);
		}
	}

	/**
	 * Return the item at the specified index from the top of the stack.
	 * The top item being index 1.
	 * These form 'inverted' indexes on the java.util.List.
	 * @param  index the index of the element to return.
	 * @return item at the specified index of the stack.
	 * @throws OverflowException <code>index</code> is too big.
	 * @throws UnderflowException <code>index</code> is too small.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E get(final int index) throws OverflowException, UnderflowException
	{
		// Index 1 is the top and elementCount the bottom, so with 3 items get(3) reads slot 0. An
		// index above the count throws OverflowException; 0 or less throws UnderflowException.
		final int i = elementCount - index;
		if(i < 0)
			throw new OverflowException();
		if(i >= elementCount)
			throw new UnderflowException();
		return (E)elementData[i];
	}

	/**
	 * Replaces the item at the specified index of the stack.
	 * @param  index index of element to replace.
	 * @param  item item to be stored.
	 * @return the element previously at the specified position.
	 * @throws OverflowException <code>index</code> is too big.
	 * @throws UnderflowException <code>index</code> is too small.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E set(final int index, final E item) throws OverflowException, UnderflowException
	{
		final int i = elementCount - index;
		if(i < 0)
			throw new OverflowException();
		if(i >= elementCount)
			throw new UnderflowException();

		final Object old = elementData[i];
		elementData[i] = item;
		return (E)old;
	}

	/**
	 * Remove the item at the specified index of the stack.
	 * @param  index the index of the element to removed.
	 * @return the element previously at the specified position.
	 * @throws UnderflowException <code>index</code> is too big or too small.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E remove(final int index) throws OverflowException, UnderflowException
	{
		// Items above the removed one slide down one slot.
		final int i = elementCount - index;
		if(i < 0)
			throw new UnderflowException();
		if(i >= elementCount)
			throw new UnderflowException();

		final Object old = elementData[i];
		final int numMoved = elementCount - i - 1;
		if (numMoved > 0)
		    System.arraycopy(elementData, i+1, elementData, i, numMoved);
		elementData[--elementCount] = null; // Let gc do its work
		return (E)old;
	}

	/**
	 * Appends the item to the top of the stack.
	 * @return <code>true</code>
	 * @throws OverflowException if maximum size of stack reached.
	 */
	@Override
	public boolean add(final E item) throws OverflowException
	{
		if(elementCount < maxSize)
		    return super.add(item);
		else
			throw new OverflowException();
	}

	/**
	 * Inserts the item into the stack at the specified <code>index</code>.
	 * Shifts the element currently at that position and any subsequent elements up.
	 * @param index index at which the specified item is to be inserted.
	 * @param item item to be inserted.
	 * @throws OverflowException <code>index</code> is too big.
	 * @throws UnderflowException <code>index</code> is too small.
	 */
	@Override
	public void add(final int index, final E item) throws OverflowException, UnderflowException
	{
		// The new item takes the given depth and the old item sits below it. With [a b c], add(2,
		// x) gives [a b x c] and add(1, x) puts x on top.
		final int i = elementCount - index;
		if(i < 0)
			throw new OverflowException();
		// An index of 0 or less leaves i at or past the top.
		if(elementCount < i + 1)
			throw new UnderflowException();
		super.add(i + 1, item);
	}

	/**
	 * Returns a formatted list of the items on the stack.
	 */
	@Override
	public synchronized String toString()
	{
		String result = "";
		// Lists bottom to top, each item followed by a space.
		for(int n = 0; n < elementCount; ++n)
		{
			final Object item = elementData[n];
			result += (item == null ? "null" : item.toString()) + ' ';
		}

		return result.length() == 0 ? "Empty" : result;
	}
}
