/*
 * Runs the script line counter end to end through its Swing window and its no-console dialogs,
 * checking the text it prints and the workbook it writes. Each test starts the command with
 * CommandRunner.main. The window test then polls for the frame, drives its fields and Start button
 * on the event thread, and polls the output area for the result. Dialog messages are read back
 * through CommandRunner.closeDialog, whose returned text is compared with the expected message
 * while other work waits on the dialog.
 */
package org.ellarex.converters.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.ellarex.converters.CommandRunner;
import org.ellarex.converters.SLCCommand;
import org.ellarex.converters.ScriptLineCounterTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the -gui window and the dialogs; needs a display (Xvfb here).
 */
public class SLCGuiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the callable through invokeAndWait, so Swing components are read and changed only on
	 * the event thread. task.get returns its result, or rethrows its exception wrapped in
	 * ExecutionException.
	 */
	private static <T> T onEventThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Depth-first search in container order. A matching component is not searched further, so
	 * matches nested inside it are skipped. The test relies on this order when it takes
	 * fields.get(0) as the script path and fields.get(1) as the Excel name.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				result.add(type.cast(component));
			} else if (component instanceof Container) {
				result.addAll(find((Container) component, type));
			}
		}
		return result;
	}

	@Test
	public void windowRunsTheCountAndRefusesOtherOutputNames() throws Exception {
		File scripts = ScriptLineCounterTest.writeScripts(folder.newFolder("scripts"));
		final File xlsx = new File(folder.getRoot(), "out.xlsx");
		CommandRunner.main(SLCCommand.class, "-gui", "-p", scripts.getPath());
		SLCGui frame = null;
		// Tries 100 times at 100 ms, giving the frame about ten seconds to show; the last showing
		// SLCGui found wins. If none shows, frame stays null and the next lines throw
		// NullPointerException.
		for (int n = 0; n < 100 && frame == null; n++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				frame = window instanceof SLCGui && window.isShowing() ? (SLCGui) window : frame;
			}
		}
		final SLCGui gui = frame;
		final List<JTextField> fields = find(gui.getContentPane(), JTextField.class);
		final JTextArea output = find(gui.getContentPane(), JTextArea.class).get(0);
		final JButton start = onEventThread(new Callable<JButton>() {
			@Override
			public JButton call() {
				for (JButton button : find(gui.getContentPane(), JButton.class)) {
					if (button.getText().equals("Start")) {
						return button;
					}
				}
				return null;
			}
		});
		assertEquals(scripts.getPath(), fields.get(0).getText());
		assertEquals("", fields.get(1).getText());

		onEventThread(new Callable<Void>() {
			@Override
			public Void call() {
				fields.get(1).setText(xlsx.getPath());
				start.doClick();
				return null;
			}
		});
		String text = "";
		// Waits for "written", the final line of a successful run, for at most about ten seconds.
		for (int n = 0; n < 100 && !text.contains("written"); n++) {
			Thread.sleep(100);
			text = onEventThread(new Callable<String>() {
				@Override
				public String call() {
					return output.getText();
				}
			});
		}
		// 7 of 9 lines is 77.8%, printed rounded as 78%.
		assertTrue(text, text.contains("ep3.txt : Format3, 78% recognised (7 of 9 lines)\n"));
		assertEquals("Character Actor ep1 ep2 ep3 Total\nAnna 1 1 1 3\nBob 1 1 1 3\nBoth 1 1\n"
				+ "Narrator 1 1\nCarl 1 1\nExcel file '" + xlsx.getPath() + "' written\n",
				ScriptLineCounterTest.table(text));
		assertTrue(xlsx.exists());

		// Uses invokeLater, not invokeAndWait, because a modal error dialog opened by the click
		// would keep invokeAndWait from returning until closeDialog below dismisses it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fields.get(1).setText("out.txt");
				output.setText("");
				start.doClick();
			}
		});
		assertEquals("Error: ERROR: Excelfile should be of type .xls, .xlsx (out.txt)", CommandRunner.closeDialog());
		// The refused name leaves the area as cleared above, so nothing was counted.
		assertEquals("", output.getText());
		gui.dispose();
	}

	@Test
	public void noConsoleShowsDialogsOrWritesTheWorkbook() throws Exception {
		// main runs on its own thread because it does not return while its error dialog is open.
		// closeDialog must dismiss the dialog before join can finish.
		Thread run = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CommandRunner.main(SLCCommand.class, "-noconsole");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		run.start();
		assertEquals("ScriptLineCounter Error: No output file specified, and no console available for output.",
				CommandRunner.closeDialog());
		run.join();

		File scripts = ScriptLineCounterTest.writeScripts(folder.newFolder("scripts"));
		File xlsx = new File(folder.getRoot(), "out.xlsx");
		// With both a script path and an output file given, no dialog opens, and main returns only
		// the header line.
		assertEquals("ScriptLineCounter 1.8.1.0: Count scriptlines per character into an Excel sheet\n",
				CommandRunner.main(SLCCommand.class, "-noconsole", "-p", scripts.getPath(), "-x", xlsx.getPath()));
		assertTrue(xlsx.exists());
		assertFalse(new File("out.txt").exists());
	}
}
