/*
 * Walks a string one char at a time, yielding each as a one-character String; next past the end
 * throws.
 */
package app.jsbridge;

import java.util.Iterator;

public class CharIterator implements Iterator<String> {

	public int index;

	public final String text;

	public CharIterator(String text) {
		this.index = 0;
		this.text = text;
	}
	
	public String next() {
		return String.valueOf(text.charAt(index++));
	}

	public boolean hasNext() {
		return (index < text.length());
	}
}
