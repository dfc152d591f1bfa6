/*
 * Yields the integers 0 up to limit minus 1 in order; a limit of zero or below yields nothing.
 */
package app.jsbridge;

import java.util.Iterator;

public class IntRangeIterator implements Iterator<Integer> {
	
	public int index;
	
	public final int limit;
	
	public IntRangeIterator(int limit) {
		this.index = 0;
		this.limit = limit;
	}
	
	public Integer next() {
		return (index++);
	}

	public boolean hasNext() {
		return (index < limit);
	}
}
