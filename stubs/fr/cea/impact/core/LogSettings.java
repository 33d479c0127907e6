// Stand-in for the host program's logging class, which is not part of this project and is served by no
// registry: it only prints each line to the standard output.
package fr.cea.impact.core;

public final class LogSettings {

	public static void printLn(final String line) {
		System.out.println(line);
	}

}
