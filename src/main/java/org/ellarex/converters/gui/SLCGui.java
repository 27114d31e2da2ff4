package org.ellarex.converters.gui;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.ellarex.converters.ScriptLineCounter;

/**
 * The window of the ScriptLineCounter program: the input folder and Excel
 * file, a Start button and the output of the run.
 */
public class SLCGui extends JFrame {

	private static final long serialVersionUID = 1L;

	// Set before the window is built, since the constructor fills the fields from it
	private static ScriptLineCounter slcProcessor = null;

	private final JTextField inputField = new JTextField();
	private final JTextField excelField = new JTextField();
	private final JButton startButton = new JButton("Start");
	private final JTextArea outputArea = new JTextArea();

	/**
	 * @param slc
	 *            the processor that the window sets and starts
	 */
	public static void setSlcProcessor(ScriptLineCounter slc) {
		slcProcessor = slc;
	}

	/**
	 * Builds the window, with the fields filled from the processor's settings.
	 */
	public SLCGui() {
		super("ScriptLineCounter");
		// The window is the whole program in GUI mode, so closing it ends the program
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The middle column, holding the two fields, and the fourth row, holding the output, take
		// all spare space as the window grows.
		getContentPane().setLayout(
				new MigLayout("", "[][grow,fill][]", "[][][][grow,fill]"));

		inputField.setText(slcProcessor.getDirectory());
		excelField.setText(slcProcessor.getExcelfile());
		JButton inputBrowse = new JButton("...");
		inputBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse(inputField, JFileChooser.DIRECTORIES_ONLY);
			}
		});
		JButton excelBrowse = new JButton("...");
		excelBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse(excelField, JFileChooser.FILES_ONLY);
			}
		});
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startProcessor();
			}
		});
		outputArea.setEditable(false);
		// Monospaced, so the columns of the count table line up
		outputArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		add(new JLabel("Input folder:"));
		add(inputField);
		add(inputBrowse, "wrap");
		add(new JLabel("Excel file:"));
		add(excelField);
		add(excelBrowse, "wrap");
		// Spans all three columns, so Start sits alone on its row and the output below it runs the
		// full width.
		add(startButton, "span 3, wrap");
		add(new JScrollPane(outputArea), "span 3, grow");
		setSize(800, 500);
		setLocationRelativeTo(null);
	}

	private void browse(JTextField field, int selectionMode) {
		// Opens at the path the field already holds.
		JFileChooser chooser = new JFileChooser(field.getText());
		chooser.setFileSelectionMode(selectionMode);
		// Only the workbook chooser filters by extension; the folder chooser shows folders only.
		if (selectionMode == JFileChooser.FILES_ONLY) {
			chooser.setFileFilter(new FileNameExtensionFilter("Excel workbook",
					"xls", "xlsx"));
		}
		if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			field.setText(chooser.getSelectedFile().getPath());
		}
	}

	/**
	 * Puts the fields into the processor and runs it off the event thread, so
	 * the window shows the output while it runs.
	 */
	private void startProcessor() {
		String excelfile = excelField.getText().trim();
		// An empty field skips the type check and reaches the processor as an empty name.
		if (!excelfile.equals("")) {
			// The same check, and the same message, as the command line's -x
			String allowedExt = "";
			boolean checkOk = false;
			for (ScriptLineCounter.OutputFileState ext : ScriptLineCounter.OutputFileState.values()) {
				// Lower-cased, so BOOK.XLSX passes too; every extension still goes into the list
				// for the message, e.g. "should be of type .xls, .xlsx (out.txt)".
				checkOk = excelfile.toLowerCase().endsWith(
						ScriptLineCounter.OutputFileState.getExt(ext)) || checkOk;
				allowedExt += (allowedExt.equals("") ? "" : ", ")
						+ ScriptLineCounter.OutputFileState.getExt(ext);
			}
			if (!checkOk) {
				String msg = String.format("ERROR: Excelfile should be of type "
						+ allowedExt + " (%s)", excelfile);
				slcProcessor.writeErrorLog(msg);
				showMessage(msg, "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		slcProcessor.setDirectory(inputField.getText().trim());
		slcProcessor.setExcelfile(excelfile);
		outputArea.setText("");
		// Start stays off until the run ends, so two runs never share the processor; the finally
		// turns it back on even when start() throws.
		startButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					slcProcessor.start();
				} finally {
					// Swing components are touched only on the event thread, so this worker queues
					// the change there.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							startButton.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Appends the processor's output to the output area; callable from any
	 * thread.
	 */
	public void addOutput(final String text) {
		// Output comes from the worker thread, so the append is queued onto the event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				outputArea.append(text);
			}
		});
	}

	/**
	 * Shows a message dialog, for when there is no console to print to.
	 */
	public static void showMessage(String message, String title, int messageType) {
		// A null parent centres the dialog on the screen.
		JOptionPane.showMessageDialog(null, message, title, messageType);
	}
}
