package org.ellarex.converters;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for both parts: runs a command's main in this JVM or in a new
 * one, and finds and closes the message dialogs it shows.
 */
public class CommandRunner {

	/**
	 * Runs the main of SLCCommand or E2HCommand and returns what it printed.
	 * Their option flags are static, so they are cleared first, as in a new
	 * program.
	 */
	public static String main(Class<?> command, String... args) throws Exception {
		// Only static, non-final booleans are reset; static fields of other types keep their
		// values from the last run.
		for (Field field : command.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
					&& field.getType() == boolean.class) {
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
		}
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// UTF-8 here matches the decoding of the result below; autoflush keeps every line in the
		// buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// The cast passes args as the one String[] parameter instead of spreading it as
			// varargs.
			command.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			// Restored even when main throws, so later tests print to the console again.
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Starts the class's main in a new JVM whose class path lacks the jar
	 * named, and returns its exit code and output.
	 */
	public static String withoutJar(String jar, Class<?> main, String... args) throws Exception {
		List<String> classPath = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// A prefix match: "poi-3" drops poi-3.10-FINAL.jar but keeps the poi-ooxml jars, and a
			// name no jar starts with keeps them all.
			if (!new File(entry).getName().startsWith(jar)) {
				classPath.add(entry);
			}
		}
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(String.join(File.pathSeparator, classPath));
		command.add(main.getName());
		for (String arg : args) {
			command.add(arg);
		}
		File out = File.createTempFile("run", ".txt");
		// Error output goes into the same file, so messages keep their order.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		process.waitFor(60, TimeUnit.SECONDS);
		return "exit " + process.exitValue() + "\n"
				+ new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Waits for a message dialog, closes it and returns its title and text.
	 */
	public static String closeDialog() throws Exception {
		// 200 tries 100 ms apart, about 20 seconds in all.
		for (int n = 0; n < 200; n++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					final JDialog dialog = (JDialog) window;
					// A JOptionPane dialog holds the pane as its first content component.
					JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
					String text = dialog.getTitle() + ": " + pane.getMessage();
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							dialog.dispose();
						}
					});
					return text;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown");
	}

	/**
	 * Closes the first dialog shown, printing its text, then runs
	 * SLCCommand; started by withoutJar, where the dialog is in another JVM.
	 */
	public static void main(String[] args) throws Exception {
		Thread closer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					System.out.println(closeDialog());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Daemon, so it never keeps the JVM running once SLCCommand's main is done.
		closer.setDaemon(true);
		closer.start();
		SLCCommand.main(args);
	}
}
