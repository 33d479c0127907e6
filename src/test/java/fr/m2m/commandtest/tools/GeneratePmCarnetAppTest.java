/*
 * Runs GeneratePmCarnetApp.main on a temporary folder named through the CAPTURE_ACQ_FILES_DIR
 * system property and checks the files it writes there.
 */
package fr.m2m.commandtest.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratePmCarnetAppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		// Cleared so the property does not reach later tests in the same JVM.
		System.clearProperty("CAPTURE_ACQ_FILES_DIR");
	}

	private static List<String> lines(final File file) throws IOException {
		return Files.readAllLines(file.toPath(), Charset.defaultCharset());
	}

	private void runOn(final File dir) throws IOException {
		System.setProperty("CAPTURE_ACQ_FILES_DIR", dir.getPath());
		GeneratePmCarnetApp.main(new String[0]);
	}

	@Test
	public void writesTwoLogsPerCaptureAndTheSequenceFile() throws IOException {
		final File dir = folder.getRoot();
		// Capture files end in .capture_app or .gekko_app, also in subfolders, while c.txt is
		// ignored; the logs for both land in the root folder.
		folder.newFile("a.capture_app");
		folder.newFolder("sub");
		folder.newFile("sub/b.gekko_app");
		folder.newFile("c.txt");

		runOn(dir);

		for (final String name : new String[] { "a", "b" }) {
			for (final String part : new String[] { "Part1", "Part2" }) {
				final String log = String.join("\n", lines(new File(dir, name + "_" + part + ".log")));
				assertTrue(log, log.contains("Folder: " + dir.getName()) && log.contains("Capture: " + name));
				assertTrue(log, !log.contains("FOLDERNAME") && !log.contains("FILENAME"));
			}
		}
		final List<String> seq = lines(new File(dir, "Performance testing.seq"));
		// One GETINFO line, then one PMEXEC line per capture naming its two logs and 50.
		assertEquals(3, seq.size());
		assertEquals("GETINFO\t\"Get current version & platform\"", seq.get(0));
		assertTrue(seq.contains("PMEXEC\ta_Part1.log\ta_Part2.log\t50"));
		assertTrue(seq.contains("PMEXEC\tb_Part1.log\tb_Part2.log\t50"));
		// Eight entries: the three entries made at the top, four logs and the sequence file.
		assertEquals(8, dir.list().length);
	}

	@Test
	public void writesNothingWithoutCaptureFiles() throws IOException {
		folder.newFile("c.txt");

		runOn(folder.getRoot());

		// Without capture files not even the sequence file is written.
		assertArrayEquals(new String[] { "c.txt" }, folder.getRoot().list());
	}

}
