/*
 * Tests the launcher end to end by starting it in a separate JVM from this test's class path, with
 * the temporary folder as its working directory. Each test then checks the files the launcher
 * leaves behind and the text of its launch log. run waits for a clean exit and returns the log.
 * untilDialog polls the log for a step, confirms the process is still blocked on a dialog, and
 * dismisses the dialog with a key press.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs {@link Launcher#main(String[])} in its own JVM, with <code>java.io.tmpdir</code> set to the test folder so
 * that its <code>launch*.log</code> can be read.
 */
public class LauncherTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void replacesTheTarget() throws Exception {
		// option names are matched without regard to case
		String log = run("-from", file("new", "NEW").getPath(), "-TO", file("target", "OLD").getPath());
		assertEquals("NEW", read("target"));
		// The replacement is moved rather than copied, so its source file is gone afterwards.
		assertFalse(new File(dir.getRoot(), "new").exists());
		assertTrue(log, log.contains("replacing...\ncopied.\ndone"));
	}

	@Test
	public void showsAnImageOrLogsWhyItCannot() throws Exception {
		File img = new File(dir.getRoot(), "picture.png");
		ImageIO.write(new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB), "png", img);
		String log = run("-img", img.getPath(), "-from", file("new", "NEW").getPath(), "-to", file("target", "OLD").getPath());
		assertEquals("NEW", read("target"));
		assertFalse(log, log.contains("Exception"));

		// log() returns the first matching name, so the first run's log is removed before the
		// second run writes one.
		new File(dir.getRoot(), log()).delete();
		// The relative image path resolves inside the folder and does not exist, yet the
		// replacement must still happen.
		log = run("-img", "missing.png", "-from", file("new", "NEWER").getPath(), "-to", file("target").getPath());
		assertEquals("NEWER", read("target"));
		assertTrue(log, log.contains("javax.imageio.IIOException"));
	}

	@Test
	public void retriesWhileTheTargetIsLockedThenWaitsOnItsDialog() throws Exception {
		String log = untilDialog("file is locked", "-from", file("new", "NEW").getPath(), "-to", "absent", "-wait", "500");
		assertEquals("NEW", read("new"));
		// This holds only when the message occurs at least twice, which shows the launcher
		// retried.
		assertTrue(log, log.indexOf("file is locked") < log.lastIndexOf("file is locked"));
		assertTrue(log, log.endsWith("replacing...\ndone\n"));
	}

	@Test
	public void putsTheTargetBackWhenTheReplacementIsMissing() throws Exception {
		String log = untilDialog("copied.", "-from", "absent", "-to", file("target", "OLD").getPath());
		assertEquals("OLD", read("target"));
		assertTrue(log, log.endsWith("copied.\ndone\n"));
	}

	@Test
	public void putsTheTargetBackWhenTheCopyFails() throws Exception {
		// a non-empty folder cannot be moved to another file system
		File from = Files.createTempDirectory(Paths.get("/dev/shm"), "launcher").toFile();
		File inside = new File(from, "inside");
		Files.write(inside.toPath(), "NEW".getBytes());
		try {
			String log = untilDialog("replacing...", "-from", from.getPath(), "-to", file("target", "OLD").getPath());
			assertEquals("OLD", read("target"));
			assertTrue(inside.exists());
			assertTrue(log, log.endsWith("replacing...\nfailed to copy.\ndone\n"));
		} finally {
			inside.delete();
			from.delete();
		}
	}

	@Test
	public void restartsTheReplacedFile() throws Exception {
		// The script prints its argument count and arguments, then exits with code 3, so the
		// expected log text proves that "P 2" arrived as one argument.
		File app = file("new", "#!/bin/sh\necho started $# \"$@\"\nsleep 1\nexit 3\n");
		app.setExecutable(true);
		String log = run("-from", app.getPath(), "-to", file("the target", "OLD").getPath(), "-refresh", "-args", "P1", "P 2");
		assertTrue(log, log.contains("started 2 P1 P 2\n  exited early with code 3\ndone"));
	}

	@Test
	public void logsAMissingFrom() throws Exception {
		String log = run("-to", file("target", "OLD").getPath());
		assertEquals("OLD", read("target"));
		// run also requires exit code 0, so the exception must be logged rather than ending the
		// launcher abnormally.
		assertTrue(log, log.contains("java.lang.NullPointerException"));
	}

	private File file(String name, String... content) throws IOException {
		File file = new File(dir.getRoot(), name);
		// With no content, nothing is written, so an existing file such as the earlier target is
		// reused as it stands.
		if (content.length > 0) {
			Files.write(file.toPath(), content[0].getBytes());
		}
		return file;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
	}

	private String log() {
		String[] logs = dir.getRoot().list((d, name) -> name.startsWith("launch") && name.endsWith(".log"));
		return logs.length == 0 ? null : logs[0];
	}

	private String readLog() throws IOException {
		// Returns an empty string until a log exists, so the polling in untilDialog can call
		// contains safely.
		return log() == null ? "" : read(log());
	}

	private Process start(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.io.tmpdir=" + dir.getRoot(), "-cp", System.getProperty("java.class.path"), "launcher.Launcher"));
		cmd.addAll(Arrays.asList(args));
		// The working directory makes relative arguments such as "absent" resolve inside the
		// temporary folder.
		return new ProcessBuilder(cmd).directory(dir.getRoot()).inheritIO().start();
	}

	private String run(String... args) throws Exception {
		Process p = start(args);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return readLog();
	}

	/** Starts the launcher, waits for a step in its log, checks that it stays on its dialog, then presses OK. */
	private String untilDialog(String step, String... args) throws Exception {
		Process p = start(args);
		try {
			// Polls at most 300 times at 100 ms, about 30 seconds, without failing if the step
			// never appears.
			for (int i = 0; i < 300 && !readLog().contains(step); i++) {
				Thread.sleep(100);
			}
			// The pause gives a launcher that would not wait on a dialog time to exit before the
			// liveness check.
			Thread.sleep(1500);
			assertTrue("waits on its dialog", p.isAlive());
			Robot robot = new Robot();
			robot.keyPress(KeyEvent.VK_SPACE);
			robot.keyRelease(KeyEvent.VK_SPACE);
			assertTrue("OK ends the program", p.waitFor(10, TimeUnit.SECONDS));
			return readLog();
		} finally {
			// The child is always stopped and awaited, so it has ended before the temporary folder
			// is removed.
			p.destroy();
			p.waitFor();
		}
	}
}
