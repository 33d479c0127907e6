/*
 * Builds performance-test files from a directory of acquisition files. The directory comes from
 * the CAPTURE_ACQ_FILES_DIR system property or, when that is unset or empty, from a Swing
 * directory chooser. The directory tree is walked for files ending in .capture_app or .gekko_app.
 * For each match, two log files are written by copying classpath templates with placeholders
 * filled in, and a line naming both logs is appended to a .seq file that starts with a GETINFO
 * line. Every write opens with CREATE and APPEND, so running again on the same directory extends
 * existing .seq and .log files.
 */
package fr.m2m.commandtest.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class GeneratePmCarnetApp {

	public static void main(String[] args) throws IOException {
		launchCarnetCreation();
	}

	private static void launchCarnetCreation() throws IOException {
		File captureAcqDirFile = null;
		// A non-empty value is used as the directory path as is, without checking that it exists.
		String captureAcqDir = System.getProperty("CAPTURE_ACQ_FILES_DIR");

		if (captureAcqDir == null || captureAcqDir.isEmpty()) {
			captureAcqDirFile = selectOneCaptureAcquisitionDirectory(
					"Select a directory with one or more Capture acquisition files");
			if (captureAcqDirFile == null) {
				System.err.println("Error: Need fullpath on a directory!");
				return;
			}
		} else{
			captureAcqDirFile = new File(captureAcqDir);
		}

		createCarnet(captureAcqDirFile);
	}

	/**
	 * A single chooser is shared by all calls; it is created when the class loads and starts in
	 * the working directory.
	 */
	final static JFileChooser fc = new JFileChooser();
	static {
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
	}

	/**
	 * Returns the chosen directory, or null when the dialog is cancelled or closed. The filters
	 * are reset first so repeated calls do not stack duplicate entries.
	 */
	private static File selectOneCaptureAcquisitionDirectory(String title) {
		
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.resetChoosableFileFilters();

		fc.addChoosableFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return "Capture acquisition directory";
			}

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		fc.setFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return "Capture acquisition directory";
			}

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		fc.setDialogTitle(title);
		int result = fc.showOpenDialog(null);
		File captureAcqDirFile = fc.getSelectedFile();

		if (result != JFileChooser.APPROVE_OPTION)
			return null;

		return captureAcqDirFile;
	}

	private static List<Path> searchCaptureFiles(Path folder) {
		List<Path> captureFilePathList = null;

		// The pattern is matched against the file name only, so a file at any depth, such as
		// sub/a.gekko_app, is found.
		PathMatcher filenameMatcher = FileSystems.getDefault().getPathMatcher("glob:*.{capture_app,gekko_app}");

		try (Stream<Path> walk = Files.walk(folder);) {
			captureFilePathList = walk.filter(
					f -> filenameMatcher.matches(f.getFileName())
			).collect(Collectors.toList());

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The result is null when the walk fails, and createCarnet treats that the same as finding
		// no files.
		return captureFilePathList;
	}

	private static void createCarnet(File captureAcqDirFile) {
		List<Path> captureAcqPaths = searchCaptureFiles(captureAcqDirFile.toPath());

		if (captureAcqPaths == null || captureAcqPaths.size() == 0) {
			System.out.println("No Capture acquisition files found !");
			return;
		}

		String seqFileName = "Performance testing.seq";
		Path seqFilePath = captureAcqDirFile.toPath().resolve(seqFileName);
		// This is written before any PMEXEC line, so GETINFO is always the first entry this run
		// adds.
		addGetInfoCmd(seqFilePath);
		
		for (Path captureAcqPath : captureAcqPaths) {
			System.out.println("Process : " + captureAcqPath.toString());
			String fileName = captureAcqPath.getFileName().toString();
			// Only the last extension is stripped, so "run1.capture_app" gives "run1" and the logs
			// run1_Part1.log and run1_Part2.log. All logs go in the chosen directory, not beside
			// each acquisition file.
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
			String folderName = captureAcqDirFile.getName();
	
			Path destPart1Path = captureAcqDirFile.toPath().resolve(fileName + "_Part1.log");
			Path destPart2Path = captureAcqDirFile.toPath().resolve(fileName + "_Part2.log");
	
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();

			Path templatePart1Path;
			Path templatePart2Path;

			try {
				// Both templates are looked up on the system class path as TEMPLATE_Part1.log and
				// TEMPLATE_Part2.log, once for each acquisition file.
				templatePart1Path = Paths.get(classLoader.getResource("TEMPLATE_Part1.log").toURI());
				templatePart2Path = Paths.get(classLoader.getResource("TEMPLATE_Part2.log").toURI());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			
			createCarnetPart(fileName, folderName, destPart1Path,
					templatePart1Path);
			createCarnetPart(fileName, folderName, destPart2Path,
					templatePart2Path);
			
			// Produces a tab-separated line: PMEXEC, the two log names, and the frequency 50.
			addToSeqFile(fileName + "_Part1.log", fileName + "_Part2.log", seqFilePath, 50);
		}
	}
	
	private static void addGetInfoCmd(Path seqFilePath) {
		try (BufferedWriter writer = Files.newBufferedWriter(seqFilePath, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);) {
			
			final String line = "GETINFO\t\"Get current version & platform\"";
			writer.write(line);
			writer.newLine();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void addToSeqFile(String part1, String part2, Path seqFilePath, int defaultFreq) {

		try(BufferedWriter writer = Files.newBufferedWriter(seqFilePath, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);) {
			String line = "PMEXEC\t" + part1 + "\t" + part2 + "\t" + defaultFreq;
			writer.write(line);
			writer.newLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void createCarnetPart(String fileName, String folderName, Path destPath,
			Path templatePath) {
		// The template is read with the platform default charset, and the output is written with
		// UTF-8.
		try (BufferedReader reader = Files.newBufferedReader(templatePath, Charset.defaultCharset());) {
			try (BufferedWriter writer = Files.newBufferedWriter(destPath, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);) {

				String line = null;
				while ((line = reader.readLine()) != null) {
					// Every occurrence on a line is replaced, folder name first, so a folder name
					// that contains FILENAME is also substituted by the next step.
					line = line.replace("FOLDERNAME", folderName);
					line = line.replace("FILENAME", fileName);

					writer.write(line);
					writer.newLine();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
