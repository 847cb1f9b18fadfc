/*
 * Replaces one file with another and can then start the replaced file again, showing a small
 * translucent progress window while it works. main redirects both output streams to a temporary
 * log file, parses the options into static fields, and builds the window. The constructor retries
 * replaceFile every 200 ms until the replacement has either finished or failed. replaceFile then
 * hands the result to done, which reports an error in a dialog or, on success, may run the new
 * file with the arguments given after -args. After the window code returns, main always ends the
 * JVM with exit code 0.
 */
package launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small window whose sole purpose is to replace one file with another.
 * <p>
 * <code>-from &lt;file_replacement&gt; -to &lt;file_to_replace&gt; [-img &lt;image&gt;] [-wait &lt;millis&gt;] [-refresh] [-args &lt;parameters&gt;...]</code>
 * <p>
 * <ul>
 * <li><strong>-from:</strong> The replacement to update
 * <li><strong>-to:</strong> The file to replace
 * <li><strong>-img:</strong> An image shown while updating
 * <li><strong>-wait:</strong> How many milliseconds to keep retrying while the file is locked
 * <li><strong>-refresh</strong>: if enabled start the target file after its
 * been replaced with the parameters given after <code>-args</code>.
 * </ul>
 */
public class Launcher extends JFrame {

	/**
	 * Holds the localized texts, which are read under keys such as Launcher.updating and
	 * Launcher.success.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("launcher.messages");
	private static int MAX_IMG_DIMENSION = 400;
	private static int DEFAULT_WAIT = 60000;
	/**
	 * The static fields below are set by main before the window is built, and the instance code
	 * only reads them.
	 */
	private static File imgFile;
	private static File toFile;
	private static File fromFile;
	private static int wait;
	private static boolean refresh;
	private static String[] arguments;
	private JPanel jPanel;
	private JProgressBar progressBar;

	private Launcher() {
		super();

		this.setSize(500, 430);
		this.setContentPane(getJPanel());
		// The frame must be undecorated before it gets a background with an alpha below 255, or
		// Swing rejects that background.
		this.setUndecorated(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setLocationRelativeTo(null);
		this.setBackground(new Color(0, 0, 0, 70));
		this.setVisible(true);

		// The deadline is fixed once, so the -wait value limits the whole time spent retrying, not
		// each attempt.
		long deadline = System.currentTimeMillis() + wait;
		try {
			// replaceFile returns false only when the target could not be moved aside, so this
			// loop ends on success, on a copy error or once the deadline has passed.
			while (!replaceFile(deadline)) {
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void done(Error error, String path) {
		getProgressBar().setIndeterminate(false);

		if (error == null) {
			getProgressBar().setStringPainted(true);
			getProgressBar().setString(RESOURCES.getString("Launcher.success"));
			setVisible(false);

			if (refresh) {
				// The command is the target's absolute path followed by every -args value, so
				// ["x","-y"] becomes [path, "x", "-y"].
				String[] cmd = new String[arguments.length + 1];

				cmd[0] = toFile.getAbsolutePath();
				for (int i = 0; i < arguments.length; i++) {
					cmd[i + 1] = arguments[i];
				}
				try {
					System.err.println("Restarting: '" + String.join(" ", cmd) + "'");
					Process p = Runtime.getRuntime().exec(cmd);
					// Both output streams of the child are drained into the log, so the child does
					// not stall on a full pipe while this process waits for it.
					dump(p.getInputStream());
					dump(p.getErrorStream());
					// A true result means the child ended within 20 seconds, and its exit code is
					// logged; otherwise it is taken as still running.
					if (p.waitFor(20, TimeUnit.SECONDS)) {
						System.err.println("  exited early with code " + p.exitValue());
					} else {
						System.err.println("Restarted.");
					}
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			String msg = error.toString();

			if (path != null) {
				msg += " (" + path + ")";
			}
			JOptionPane.showMessageDialog(this, msg);
			dispose();
		}
	}

	private void dump(InputStream inputStream) {
		Thread t = new Thread(() -> {
			try {
				int c;

				while ((c = inputStream.read()) >= 0) {
					System.out.write(c);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		// A daemon thread does not keep the JVM alive once main calls System.exit.
		t.setDaemon(true);
		t.start();
	}

	private boolean replaceFile(long deadline) {
		System.err.println("replacing...");
		if (System.currentTimeMillis() > deadline) {
			done(Error.FILE_LOCKED, toFile.getAbsolutePath());
			return true;
		}
		File tmpFile;
		Error error;
		String path;

		// move the target aside first; this fails while it is still locked
		try {
			// The target is moved onto an existing temp file, so REPLACE_EXISTING is required for
			// the move.
			tmpFile = File.createTempFile("svm", null);
			Files.move(toFile.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			error = null;
			path = null;
		} catch (IOException e) {
			System.err.println("file is locked");
			return false;
		}
		try {
			// If the replacement is missing, the original is moved back and the error names the
			// missing path.
			if (fromFile.exists()) {
				Files.move(fromFile.toPath(), toFile.toPath());
			} else {
				error = Error.MISSING_FILE;
				path = fromFile.getAbsolutePath();

				try {
					Files.move(tmpFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.err.println("copied.");
			return true;
		} catch (Exception e) {
			// If any step of the move fails, the original is put back from the temp file as far as
			// that is possible.
			error = Error.CANNOT_COPY;

			try {
				Files.move(tmpFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			// After a successful replace, the temp file still holds the old target and is deleted
			// here; after a restore it no longer exists.
			tmpFile.delete();
			done(error, path);
		}
		System.err.println("failed to copy.");
		return true;
	}

	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.insets = new Insets(4, 4, 4, 4);
			constraints.gridy = 1;
			JLabel updating = new JLabel(RESOURCES.getString("Launcher.updating"));
			updating.setFont(new Font("Dialog", Font.BOLD, 18));

			if (imgFile != null) {
				try {
					BufferedImage img = ImageIO.read(imgFile);

					if (img != null) {
						// Only the longer side is fixed at 400, and -1 keeps the aspect ratio, so
						// an 800x600 image becomes 400x300 and a square one 400x400.
						int w = img.getWidth() > img.getHeight() ? MAX_IMG_DIMENSION : -1;
						int h = img.getWidth() > img.getHeight() ? -1 : MAX_IMG_DIMENSION;

						updating = new JLabel(new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			jPanel.add(updating, constraints);
			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.gridy = 2;
			jPanel.add(getProgressBar(), constraints);
		}
		return jPanel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setPreferredSize(new Dimension(400, 30));
			progressBar.setIndeterminate(true);
		}
		return progressBar;
	}

	/**
	 * <code>-from &lt;file_replacement&gt; -to &lt;file_to_replace&gt; [-img &lt;image&gt;] [-wait &lt;millis&gt;] [-refresh] [-args &lt;parameters&gt;...]</code>
	 * <p>
	 *
	 * @param args the command line options described on the class
	 */
	public static void main(String[] args) throws FileNotFoundException {
		try {
			// Everything printed from here on, including the child's output, goes to this log.
			PrintStream outFile = new PrintStream(File.createTempFile("launch", ".log"));

			System.setErr(outFile);
			System.setOut(outFile);
			System.err.println("Parsing args:" + Arrays.asList(args));

			String img = getArgValue("-img", args);
			imgFile = img == null ? null : new File(img);
			fromFile = new File(getArgValue("-from", args));
			toFile = new File(getArgValue("-to", args));

			String waitValue = getArgValue("-wait", args);
			wait = waitValue == null ? DEFAULT_WAIT : Integer.parseInt(waitValue);
			// Refresh is on only when the value is "true", as with "-refresh -args x", because
			// -refresh takes its next token as its value.
			refresh = "true".equals(getArgValue("-refresh", args));
			arguments = getArguments(args);
			System.err.println("Starting");
			new Launcher();
			System.err.println("done");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	private static String getArgValue(String arg, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Flags match in any case, since only the argument is lowercased; a flag that is last
			// or is followed by another "-" token yields "true".
			if (arg.equals(args[i].toLowerCase())) {
				if (args.length != i + 1 && !args[i + 1].startsWith("-")) {
					return args[i + 1];
				} else {
					return "true";
				}
			}
		}
		return null;
	}

	private static String[] getArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-args".equals(args[i].toLowerCase())) {
				if (args.length == i + 1) {
					return new String[0];
				}
				// Returns every token after the first -args, even ones that look like flags, so
				// ["-to","a","-args","x","-y"] gives ["x","-y"].
				return Arrays.copyOfRange(args, i + 1, args.length);
			}
		}
		return new String[0];
	}

	/**
	 * Each error's toString gives its localized message, which done shows in the dialog.
	 */
	public enum Error {
		FILE_LOCKED(RESOURCES.getString("Launcher.file_locked_error")),
		CANNOT_COPY(RESOURCES.getString("Launcher.cannot_copy_error")),
		MISSING_FILE(RESOURCES.getString("Launcher.missing_file_error"));

		private String message;

		Error(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return message;
		}
	}
}
