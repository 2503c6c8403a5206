// Stands in for the platform: FIFO ring buffer whose layout subclasses use directly.
package com.zalnoren.mbs.framework.event;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The elements are queue[first..last], wrapping at the end of the array when first > last;
 * count is their number. An empty queue has first 0 and last -1. Not synchronized.
 */
public class Queue {

	protected Object[] queue;
	protected int first = 0;
	protected int last = -1;
	protected int count = 0;

	public Queue(int size) {
		queue = new Object[Math.max(size, 1)];
	}

	/** Adds at the end; a full queue doubles its array first. */
	public void put(Object element) {
		if (count == queue.length) {
			Object[] bigger = new Object[queue.length * 2];
			for (int i = 0; i < count; i++) {
				bigger[i] = queue[(first + i) % queue.length];
			}
			queue = bigger;
			first = 0;
			last = count - 1;
		}
		last = (last + 1) % queue.length;
		queue[last] = element;
		count++;
	}

	/** Removes and returns the oldest element, or null if the queue is empty. */
	public Object get() {
		if (count == 0) {
			return null;
		}
		Object element = queue[first];
		queue[first] = null;
		count--;
		if (count == 0) {
			first = 0;
			last = -1;
		} else {
			first = (first + 1) % queue.length;
		}
		return element;
	}

	public void clear() {
		for (int i = 0; i < queue.length; i++) {
			queue[i] = null;
		}
		first = 0;
		last = -1;
		count = 0;
	}

	public int size() {
		return count;
	}

	/** The elements from the oldest, as they are now. */
	public Enumeration elements() {
		final Object[] snapshot = new Object[count];
		for (int i = 0; i < count; i++) {
			snapshot[i] = queue[(first + i) % queue.length];
		}
		return new Enumeration() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < snapshot.length;
			}

			public Object nextElement() {
				if (i >= snapshot.length) {
					throw new NoSuchElementException();
				}
				return snapshot[i++];
			}
		};
	}
}
