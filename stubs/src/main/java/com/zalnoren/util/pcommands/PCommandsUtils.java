// Stands in for the platform: column layout helpers for console output.
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public class PCommandsUtils {

	/** Width of a console line. */
	private static final int LINE = 80;

	public static void printChars(PrintStream out, char c, int count, boolean newLine) {
		for (int i = 0; i < count; i++) {
			out.print(c);
		}
		if (newLine) {
			out.println();
		}
	}

	/** Pads a column of the given width in which used characters are already printed. */
	public static void printSpaces(PrintStream out, int width, int used) {
		printChars(out, ' ', width - used, false);
	}

	/**
	 * Prints text from the current position, which is the given column, to the end of the line,
	 * wrapping the rest onto lines indented to that column, and ends the line.
	 */
	public static void fillColumn(PrintStream out, int column, String text) {
		int room = Math.max(LINE - column, 1);
		for (int i = 0; i < text.length(); i += room) {
			if (i > 0) {
				printChars(out, ' ', column, false);
			}
			out.println(text.substring(i, Math.min(i + room, text.length())));
		}
		if (text.length() == 0) {
			out.println();
		}
	}
}
