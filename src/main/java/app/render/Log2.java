/*
 * Prints a message to standard output after an [hh:mm:ss] stamp taken from
 * CodecUtil.getTimeMillis, wrapping every 24 hours.
 */
package app.render;

public abstract class Log2 {

	public static void print( String message ) {

		int time = CodecUtil.getTimeMillis();
		int h = (time / 3600000) % 24;
		int m = (time / 60000) % 60;
		int s = (time / 1000) % 60;

		System.out.println(String.format("[%02d:%02d:%02d] %s", h, m, s, message));
	}
}
