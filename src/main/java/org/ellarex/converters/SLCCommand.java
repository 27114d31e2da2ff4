/*
 * Parses the command line and the ScriptLineCounter.ini and .properties files into one
 * ScriptLineCounter processor, then either shows usage, opens the Swing GUI or runs the count. The
 * order is fixed: parseCommandlineArgs runs first and sets the static have* flags, then
 * loadSettingsFromIni fills in only the settings whose flag is still false, so a command-line
 * value always beats the ini value. A NoClassDefFoundError anywhere in this path is turned into a
 * list of required .jar files, built from getMissingJarErrorMappings. messageOut sends each
 * message to the console or to a dialog.
 */
package org.ellarex.converters;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.ellarex.converters.gui.SLCGui;
import org.ini4j.Ini;
import org.ini4j.Profile.Section;

/**
 * Class containing the command-line specific parts of the ScriptLineCounter
 * program
 * 
 * Assumes POI 3.10, PDFBox 1.8.4, JOpenDocument 1.3 and OpenCSV 2.3.
 */
public class SLCCommand {

	/**
	 * These version strings are only used to build the .jar file names shown when a library class
	 * cannot be loaded.
	 */
	private static final String POI_VERSION = "3.10-FINAL";
	private static final String PDFBOX_VERSION = "1.8.4";
	private static final String JOPENDOC_VERSION = "1.3";
	private static final String OPENCSV_VERSION = "2.3";

	/**
	 * Each have* flag is set by parseCommandlineArgs when the matching option appears.
	 * loadSettingsFromIni then skips the matching ini key, so the command line takes precedence.
	 */
	private static boolean haveDbg = false;
	private static boolean haveExcel = false;
	private static boolean haveExcelExtra = false;
	private static boolean haveQuiet = false;
	private static boolean havePath = false;
	private static boolean haveVerbose = false;
	private static boolean haveReacts = false;
	private static boolean haveTCharacter = false;
	private static boolean haveTActor = false;
	private static boolean haveTEpisode = false;
	private static boolean haveTTotal = false;
	private static boolean haveTExtraPage = false;
	private static boolean haveTMappingPage = false;
	private static boolean haveTIgnorePage = false;
	private static boolean haveMatch = false;
	private static boolean haveSortByLines = false;
	private static boolean haveSortByName = false;
	private static boolean haveAlternate = false;
	private static boolean haveZeroes = false;
	/**
	 * Set by -gui. It keeps the usage text from being shown when quiet mode has switched console
	 * output off.
	 */
	private static boolean runGui = false;
	private static boolean havePassword = false;
	private static boolean haveEncoding = false;
	private static boolean haveSeparateLines = false;
	private static boolean haveFileFormat = false;
	private static boolean haveNameColumn = false;
	private static boolean haveTextColumn = false;
	private static boolean haveTextSkip = false;
	private static boolean haveMaxCharParts = false;
	/**
	 * Set by -? and checked in main before any other mode.
	 */
	private static boolean showHelp = false;

	/**
	 * Commandline arguments/parameters
	 */
	private static final int PARAM_DEBUG = 0;
	/**
	 * These codes are the values in the map from buildArguments and the case labels in
	 * parseCommandlineArgs. A new option needs a distinct code here, a map entry and a case.
	 */
	private static final int PARAM_EXCEL = 1;
	private static final int PARAM_QUIET = 2;
	private static final int PARAM_HELP = 3;
	private static final int PARAM_DEBUG_OFF = 4;
	private static final int PARAM_QUIET_OFF = 5;
	private static final int PARAM_DEBUG_LEVEL = 6;
	private static final int PARAM_PATH = 7;
	private static final int PARAM_VERBOSE = 8;
	private static final int PARAM_REACTS = 9;
	private static final int PARAM_MATCH = 10;
	private static final int PARAM_SORTBYLINES = 11;
	private static final int PARAM_SORTBYNAME = 12;
	private static final int PARAM_ALTERNATE = 13;
	private static final int PARAM_ZEROES = 14;
	private static final int PARAM_GUI = 15;
	private static final int PARAM_PASS = 16;
	private static final int PARAM_ENCODE = 17;
	private static final int PARAM_SEPLINES = 18;
	private static final int PARAM_CONTENT = 19;
	private static final int PARAM_IGNMIN = 20;
	private static final int PARAM_EXCEXTRA = 21;
	private static final int PARAM_NOCONSOLE = 22;
	private static final int PARAM_FILEFORMAT = 23;
	private static final int PARAM_CSVNAMECOL = 24;
	private static final int PARAM_CSVTEXTCOL = 25;
	private static final int PARAM_CSVTEXTSKIP = 26;
	private static final int PARAM_MAXCHARPARTS = 27;

	/**
	 * Created on first use in main, so a logger set beforehand is kept.
	 */
	protected static Logger logger = null;

	/**
	 * @param args
	 *            Commandline arguments/parameters
	 */
	public static void main(String[] args) {

		// Because this is the first use of log4j, a missing log4j jar surfaces here as a
		// NoClassDefFoundError. The catch block below reports it.
		if (logger == null) {
			logger = Logger.getLogger(SLCCommand.class);
		}
		// Goes straight to stdout, before quiet mode is known, so the banner always shows on a
		// console.
		displayBanner();

		try {
			// This single processor instance carries all settings from here on. The GUI later
			// shares it through SLCGui.setSlcProcessor.
			final ScriptLineCounter slc = new ScriptLineCounter();
			// Console mode starts on. It is what lets -q and the ini "quiet" key switch it off
			// later.
			slc.setConsoleMode(true);
			// Logged at level 2. The two calls that follow must keep their order: arguments first,
			// so their have* flags stop the ini from overwriting them.
			slc.writeLogLine(2, getBanner());

			// Parse commandline parameters
			parseCommandlineArgs(args, slc);
			// Load ini settings
			loadSettingsFromIni(slc);

			// Usage is shown for -?, or when quiet mode left no console and no -gui was given. For
			// example, "-q" alone shows usage, while "-q -gui" goes on to the GUI check.
			if ((!slc.isConsoleMode() && !runGui) || showHelp) {
				displayUsage(slc);
			} else if (slc.isGuiMode()) {
				// GUI mode, assume no console output
				slc.setConsoleMode(false);
				// Swing look-and-feel failure is swallowed, so the GUI falls back to the default
				// look rather than aborting.
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception noLAF) {
				}
				// The frame is built on the event dispatch thread, as Swing requires. main returns
				// while the GUI keeps running.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							// The processor is handed over before the frame is constructed, so it
							// is already in place when the SLCGui constructor runs.
							SLCGui.setSlcProcessor(slc);
							SLCGui frame = new SLCGui();
							slc.setGui(frame);
							frame.setVisible(true);
						} catch (Exception e) {
							// Only printed, because main has already returned by the time this
							// runs.
							e.printStackTrace();
						}
					}
				});
			} else {
				// With -noconsole and no output file, the results would have nowhere to go. In
				// that case an error dialog is shown and processing never starts.
				if (slc.isNoConsole() && slc.getExcelfile().equals("")) {
					SLCGui.showMessage(
							"No output file specified, and no console available for output.",
							"ScriptLineCounter Error", JOptionPane.ERROR_MESSAGE);
				} else {
					// Runs the actual counting with the settings gathered above.
					slc.start();
				}
			}
		} catch (NoClassDefFoundError err) {
			// See if we have a known error to help the user
			StringBuilder msg = new StringBuilder();
			// getCause() is typically a ClassNotFoundException, whose text is
			// "java.lang.ClassNotFoundException: <class name>".
			msg.append("\nError: " + err.getCause() + "\n");
			Map<String, String> causes = getMissingJarErrorMappings();
			// The mapping keys are stored wrapped in double quotes, so the cause text is quoted
			// the same way before the lookup.
			String missingJar = causes.get("\"" + err.getCause() + "\"");
			if (missingJar != null) {
				msg.append(String
						.format("\nA required file is missing from ."
								+ System.getProperty("file.separator")
								+ "lib : '%s'\n", missingJar));
			}
			// The full list of required jars is always appended, whether or not the specific jar
			// was identified.
			msg.append("Required .jar files in ."
					+ System.getProperty("file.separator") + "lib directory:\n");
			List<String> donejars = new ArrayList<>();
			// Sorting places equal jar names next to each other. The donejars check then prints
			// each name once, for example poi-ooxml once even though two classes map to it.
			Object[] values = causes.values().toArray();
			Arrays.sort(values);
			for (Object req : values) {
				if (!donejars.contains(req)) {
					msg.append("- " + req + "\n");
				}
				donejars.add((String) req);
			}
			// A null processor forces messageOut to use a dialog, since the console state is
			// unknown this early.
			messageOut(null, msg.toString(), "Error",
					JOptionPane.ERROR_MESSAGE);
			// Exit code 1 signals failure to any calling script.
			System.exit(1);
		} catch (Exception ex) {
			// Handle uncaught exception
			messageOut(null, ScriptLineCounter.getExceptionMsg(ex),
					"Exception", JOptionPane.ERROR_MESSAGE);
			// This also catches runtime errors from argument parsing, such as a
			// NumberFormatException from a non-numeric -ci or -cm value.
			System.exit(1);
		}
	}

	/**
	 * Walks the arguments by index. Options that take a value advance n past it, so the value is
	 * never parsed as an option itself. If such an option is the last argument, the guard n <
	 * args.length - 1 fails and the option is silently dropped. Matching is exact and
	 * case-sensitive against buildArguments, so "-X" or a combined "-qv" is only logged as
	 * unknown.
	 */
	private static void parseCommandlineArgs(String[] args,
			final ScriptLineCounter slc) {
		int argument;
		HashMap<String, Integer> arguments = buildArguments();
		slc.writeLogLine(
				3,
				String.format("buildArguments: set up %d known arguments",
						arguments.size()));

		slc.writeLogLine(3, String
				.format("parseCommandlineArgs: parsing %d command-line arguments",
						args.length));
		for (int n = 0; n < args.length; n++) {
			// Both unrecognised flags and stray values end up in the else branch at the bottom,
			// which logs them without stopping.
			if (arguments.containsKey(args[n])) {

				argument = arguments.get(args[n]);
				slc.writeLogLine(3, String.format(
						"parseCommandlineArgs: parsing argument %d : %s", n,
						args[n]));

				switch (argument) {
				case PARAM_DEBUG:
					// The debug log file name is fixed here. -d- or -0 clears it again.
					slc.setDbg(true);
					slc.setDbgfile("ScriptLineCounter.log");
					slc.writeLogLine("Debugging enabled from commandline");
					haveDbg = true;
					break;
				case PARAM_EXCEL:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						// Check file extension
						File exl = new File(args[n]);
						try {
							// The canonical path is resolved (which can throw IOException) and
							// lowercased before the extension test. The file itself does not need
							// to exist.
							String fileExt = exl.getCanonicalPath()
									.toLowerCase();
							String allowedExt = "";
							boolean checkOk = false;
							// Every known output type is checked. checkOk is ORed, so a single
							// match is enough, and allowedExt builds "ext1, ext2, " for the error
							// message.
							for (ScriptLineCounter.OutputFileState ext : ScriptLineCounter.OutputFileState
									.values()) {
								checkOk = fileExt.endsWith(ScriptLineCounter.OutputFileState
										.getExt(ext)) || checkOk;
								allowedExt += ScriptLineCounter.OutputFileState.getExt(ext) + ", ";
							}

							if (checkOk) {
								slc.setExcelfile(args[n]);
								haveExcel = true;
								slc.writeLogLine(String.format(
										"Excelfile set to '%s' from commandline",
										slc.getExcelfile()));
							} else {
								// Trims the trailing ", ". For example, "A, B, " becomes "A, B".
								if (allowedExt.length() > 2) {
									allowedExt = allowedExt.substring(0,
											allowedExt.length() - 2);
								}
								String msg = String
										.format("ERROR: Excelfile should be of type "
												+ allowedExt + " (%s)", args[n]);
								slc.writeErrorLog(msg);
								// If the extension is rejected, the Excel file setting stays
								// unchanged and haveExcel stays false, so the ini excelfile value
								// can still apply.
								if (slc.isConsoleMode() || slc.isNoConsole()) {
									messageOut(slc, msg, "Error");
								}
							}

						} catch (IOException e) {
							// On an IOException, only the error log records the failure. The
							// option is ignored.
							slc.writeErrorLog("ERROR: Excelfile check exception: "
									+ e.getMessage());
						}
						exl = null;
					}
					break;
				case PARAM_QUIET:
					// -q and -q- both set haveQuiet, so whichever comes last on the command line
					// wins, and the ini key is skipped.
					slc.setConsoleMode(false);
					slc.writeLogLine("Quiet mode enabled from commandline");
					haveQuiet = true;
					break;
				case PARAM_HELP:
					showHelp = true;
					break;
				case PARAM_DEBUG_OFF:
					slc.setDbg(false);
					slc.setDbgfile("");
					slc.writeLogLine("Debugging disabled from commandline");
					haveDbg = true;
					break;
				case PARAM_QUIET_OFF:
					slc.setConsoleMode(true);
					slc.writeLogLine("Quiet mode disabled from commandline");
					haveQuiet = true;
					break;
				case PARAM_DEBUG_LEVEL:
					// The level is the digit after the dash. For example, "-3" gives level 3 with
					// the log file set, and "-0" gives level 0 with the log file cleared.
					slc.setDbglevel(Integer.parseInt(args[n].substring(1)));
					slc.setDbgfile(slc.getDbglevel() > 0 ? "ScriptLineCounter.log"
							: "");
					slc.writeLogLine(String.format(
							"Debug level set to %d from commandline",
							slc.getDbglevel()));
					haveDbg = true;
					break;
				case PARAM_PATH:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						// A directory that does not exist is ignored without any message. havePath
						// stays false, so the ini inputdirectory value still applies.
						if (new File(args[n]).exists()) {
							slc.setDirectory(args[n]);
							havePath = true;
						}
					}
					break;
				case PARAM_VERBOSE:
					slc.setConsoleVerbose(true);
					slc.writeLogLine("Verbose mode enabled from commandline");
					haveVerbose = true;
					break;
				case PARAM_REACTS:
					// This and the other value-less switches below toggle the current setting
					// rather than setting it on. Repeating "-r" turns it back off.
					slc.setIncludeReacts(!slc.isIncludeReacts());
					slc.writeLogLine("includeReacts mode "
							+ (slc.isIncludeReacts() ? "en" : "dis")
							+ "abled from commandline");
					haveReacts = true;
					break;
				case PARAM_MATCH:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						slc.setMatch(args[n]);
						haveMatch = true;
					}
					break;
				case PARAM_SORTBYLINES:
					slc.setSortedByLines(!slc.isSortedByLines());
					slc.writeLogLine("SortByLines mode "
							+ (slc.isSortedByLines() ? "en" : "dis")
							+ "abled from commandline");
					haveSortByLines = true;
					break;
				case PARAM_SORTBYNAME:
					slc.setSortedByName(!slc.isSortedByName());
					slc.writeLogLine("SortByName mode "
							+ (slc.isSortedByName() ? "en" : "dis")
							+ "abled from commandline");
					haveSortByName = true;
					break;
				case PARAM_ALTERNATE:
					slc.setAlternateLines(!slc.isAlternateLines());
					slc.writeLogLine("Alternate mode "
							+ (slc.isAlternateLines() ? "en" : "dis")
							+ "abled from commandline");
					haveAlternate = true;
					break;
				case PARAM_ZEROES:
					slc.setDisplayZero(!slc.isDisplayZero());
					slc.writeLogLine("DisplayZeroes mode "
							+ (slc.isDisplayZero() ? "en" : "dis")
							+ "abled from commandline");
					haveZeroes = true;
					break;
				case PARAM_GUI:
					// runGui is set even if the toggle turns GUI mode off. It then only stops the
					// usage check in main from firing.
					slc.setGuiMode((!slc.isGuiMode()));
					slc.writeLogLine("GUI mode "
							+ (slc.isGuiMode() ? "en" : "dis")
							+ "abled from commandline");
					runGui = true;
					break;
				case PARAM_PASS:
					if (n < args.length - 1) {
						n++;

						// The password itself is kept out of the log
						slc.writeLogLine(3,
								"parseCommandlineArgs: with parameter: ********");

						slc.setPassword(args[n]);
						havePassword = true;
					}
					break;
				case PARAM_ENCODE:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						slc.setEncoding(args[n]);
						// Marks that the encoding was chosen explicitly rather than defaulted.
						slc.setEncodingIsSet(true);
						haveEncoding = true;
					}
					break;
				case PARAM_SEPLINES:
					slc.setCountSeparateLines(!slc.isCountSeparateLines());
					slc.writeLogLine("Count Separate Lines "
							+ (slc.isCountSeparateLines() ? "en" : "dis")
							+ "abled from commandline");
					haveSeparateLines = true;
					break;
				case PARAM_CONTENT:
					// No have flag is set here, because these settings are not read from the ini.
					slc.setOutputContent(!slc.isOutputContent());
					slc.writeLogLine("Output Content as text "
							+ (slc.isOutputContent() ? "en" : "dis")
							+ "abled from commandline");
					break;
				case PARAM_IGNMIN:
					slc.setIgnoreMinimal(!slc.isIgnoreMinimal());
					slc.writeLogLine("IgnoreMinimalCount "
							+ (slc.isIgnoreMinimal() ? "en" : "dis")
							+ "abled from commandline");
					break;
				case PARAM_EXCEXTRA:
					slc.setExcelExtra(!slc.isExcelExtra());
					slc.writeLogLine("ExcelExtra mode "
							+ (slc.isExcelExtra() ? "en" : "dis")
							+ "abled from commandline");
					haveExcelExtra = true;
					break;
				case PARAM_NOCONSOLE:
					slc.setNoConsole(!slc.isNoConsole());
					slc.writeLogLine("NoConsole "
							+ (slc.isNoConsole() ? "en" : "dis")
							+ "abled from commandline");
					break;

				case PARAM_FILEFORMAT:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						// An unrecognised name is accepted here and leaves getActiveFileFormat()
						// at Autodetect.
						slc.setActiveFileFormat(args[n]);
						slc.writeLogLine(
								String.format("Fileformat set to '%s' from commandline",
										(slc.getActiveFileFormat() == null ? "[Autodetect]" : slc.getActiveFileFormat().toString())));
						haveFileFormat = true;
					}
					break;					
				case PARAM_CSVNAMECOL:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						slc.setCSV_COLUMN_NAME(args[n]);
						slc.writeLogLine(String.format(
								"CSV Name column set to '%s' from commandline",
								slc.getCSV_COLUMN_NAME()));
						haveNameColumn = true;
					}
					break;
				case PARAM_CSVTEXTCOL:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						slc.setCSV_COLUMN_TEXT(args[n]);
						slc.writeLogLine(String.format(
								"CSV Text column set to '%s' from commandline",
								slc.getCSV_COLUMN_TEXT()));
						haveTextColumn = true;
					}
					break;
				case PARAM_CSVTEXTSKIP:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						// Negative counts are clamped to 0. For example, "-ci -5" skips no lines.
						// Non-numeric text throws, and main reports it.
						slc.setCSV_SKIP_LINES(Math.max(
								Integer.parseInt(args[n]), 0));
						slc.writeLogLine(String.format(
								"Skip lines set to '%s' from commandline",
								slc.getCSV_SKIP_LINES() + ""));
						haveTextSkip = true;
					}
					break;
				case PARAM_MAXCHARPARTS:
					if (n < args.length - 1) {
						n++;

						slc.writeLogLine(
								3,
								String.format(
										"parseCommandlineArgs: with parameter: %s",
										args[n]));

						// Clamped to at least 1. For example, "-cm 0" becomes 1.
						slc.setCHARACTER_MAX_PARTS(Math.max(
								Integer.parseInt(args[n]), 1));
						slc.writeLogLine(String.format(
								"Max character-name parts set to '%s' from commandline",
								slc.getCHARACTER_MAX_PARTS() + ""));
						haveMaxCharParts = true;
					}
					break;
				default:
					// Reached only if a key in buildArguments maps to a code that has no case
					// here.
					slc.writeErrorLog(String.format(
							"Parameter '%s' not recognized or implemented.",
							args[n]));
					break;
				}
			} else {
				slc.writeLogLine(String.format("Parameter '%s' unknown",
						args[n]));
			}
		}
	}

	/**
	 * Applies settings from ScriptLineCounter.ini in the working directory, then from three
	 * optional .properties files. Every ini lookup passes the processor's current value as the
	 * default, so a missing key leaves that setting unchanged. Any IOException is reported in a
	 * dialog and loading stops at that point, but main still continues. A missing ini4j class
	 * propagates to main's jar report.
	 */
	private static void loadSettingsFromIni(final ScriptLineCounter slc)
			throws NoClassDefFoundError {
		slc.writeLogLine(3, "loadSettingsFromIni: start");
		Ini ini;
		int debugval;
		Section settings;
		// Read ignore character list from ini section IgnoreCharacters here to
		// values
		Section ignoreCharacters;
		// Read character names from ini section CharacterNames here to
		// keys/values
		Section characterNames;
		// Read title names from ini section Titles here to keys/values
		Section titles;
		try {

			// Read settings & attributes .ini file
			File iniFile = new File("ScriptLineCounter.ini");
			if (iniFile.exists()) {

				slc.writeLogLine(
						3,
						String.format("loadSettingsFromIni: found file '%s'",
								iniFile.getAbsolutePath()));

				ini = new Ini(iniFile);
				// An ini file with no sections contributes nothing, but the .properties files
				// below are still read.
				if (!ini.isEmpty()) {
					// Initialise settings section
					settings = ini.get("Settings");

					if (settings != null && settings.childrenNames() != null) {
						slc.writeLogLine(
								3,
								String.format(
										"loadSettingsFromIni: read [Settings] section with %d values",
										settings.childrenNames().length));
						// The debug key holds 0 or 1 for off or on, or a number above 1 for a
						// level. For example, debug=3 goes through setDbglevel, while debug=1 only
						// enables debugging.
						if (!haveDbg) {
							// Check if we should enable debug
							// Debug is 0 or 1 for off or on, or a level above 1
							debugval = settings.fetch("debug", Integer.class,
									(slc.isDbg() ? 1 : 0));
							if (debugval > 1) {
								slc.setDbglevel(debugval);
							} else {
								slc.setDbg(debugval == 1);
							}
							slc.setDbgfile(slc.isDbg() ? "ScriptLineCounter.log"
									: "");
							slc.writeLogLine("Debugging "
									+ (slc.isDbg() ? "enabled" : "disabled")
									+ " from ini");
						}
						if (!haveExcel) {
							slc.setExcelfile(settings.fetch("excelfile",
									slc.getExcelfile()));
							slc.writeLogLine(String.format(
									"Excelfile set to %s from ini",
									slc.getExcelfile()));
						}

						if (!haveExcelExtra) {
							slc.setExcelExtra(settings.fetch("excelextra",
									Boolean.class, slc.isExcelExtra()));
							slc.writeLogLine(String.format(
									"ExcelExtra set to %s from ini",
									slc.isExcelExtra()));
						}
						if (!havePath) {
							slc.setDirectory(settings.fetch("inputdirectory",
									slc.getDirectory()));
							slc.writeLogLine(String.format(
									"Input directory set to %s from ini",
									slc.getDirectory()));
						}
						if (!haveQuiet) {
							// The ini stores "quiet" but the processor stores the opposite, so the
							// value is negated on the way in and out. For example, quiet=true
							// gives console mode false.
							slc.setConsoleMode(!settings.fetch("quiet",
									Boolean.class, !slc.isConsoleMode()));
							slc.writeLogLine(String.format(
									"Quiet set to %s from ini",
									!slc.isConsoleMode()));
						}
						if (!haveVerbose) {
							slc.setConsoleVerbose(settings.fetch("verbose",
									Boolean.class, slc.isConsoleVerbose()));
							slc.writeLogLine(String.format(
									"Verbose set to %s from ini",
									slc.isConsoleVerbose()));
						}
						if (!haveReacts) {
							slc.setIncludeReacts(settings.fetch(
									"includereacts", Boolean.class,
									slc.isIncludeReacts()));
							slc.writeLogLine(String.format(
									"IncludeReacts set to %s from ini",
									slc.isIncludeReacts()));
						}
						if (!haveMatch) {
							slc.setMatch(settings.fetch("verbosematch",
									slc.getMatch()));
							slc.writeLogLine(String.format(
									"verboseMatch set to %s from ini",
									slc.getMatch()));
						}
						if (!haveSortByLines) {
							slc.setSortedByLines(settings.fetch("sortbylines",
									Boolean.class, slc.isSortedByLines()));
							slc.writeLogLine(String.format(
									"SortByLines set to %s from ini",
									slc.isSortedByLines()));
						}
						if (!haveSortByName) {
							slc.setSortedByName(settings.fetch("sortbyname",
									Boolean.class, slc.isSortedByName()));
							slc.writeLogLine(String.format(
									"SortByName set to %s from ini",
									slc.isSortedByName()));
						}
						if (!haveAlternate) {
							slc.setAlternateLines(settings.fetch(
									"alternatelines", Boolean.class,
									slc.isAlternateLines()));
							slc.writeLogLine(String.format(
									"Alternate set to %s from ini",
									slc.isAlternateLines()));
						}
						if (!haveZeroes) {
							slc.setDisplayZero(settings.fetch("displayzeroes",
									Boolean.class, slc.isDisplayZero()));
							slc.writeLogLine(String.format(
									"DisplayZeroes set to %s from ini",
									slc.isDisplayZero()));
						}
						if (!havePassword) {
							slc.setPassword(settings.fetch("pdfpassword",
									slc.getPassword()));
							// The password itself is kept out of the log
							slc.writeLogLine("pdfpassword set from ini");
						}
						if (!haveEncoding) {
							slc.setEncoding(settings.fetch("pdfencoding",
									slc.getEncoding()));
							slc.writeLogLine(String.format(
									"pdfencoding set to %s from ini",
									slc.getEncoding()));
						}
						if (!haveSeparateLines) {
							slc.setCountSeparateLines(settings.fetch(
									"countseparatelines", Boolean.class,
									slc.isCountSeparateLines()));
							slc.writeLogLine(String.format(
									"CountSeparateLines set to %s from ini",
									slc.isCountSeparateLines()));
						}
						if (!haveFileFormat) {
							String fileFormat = settings.fetch("fileformat", "");
							// An empty or absent fileformat key keeps the current format instead
							// of resetting it.
							if (!fileFormat.equals("")) {
								slc.setActiveFileFormat(fileFormat);
								slc.writeLogLine(String.format(
										"FileFormat set to '%s' from ini",
										slc.getActiveFileFormat().toString()));
							}
						}
						if (!haveNameColumn) {
							slc.setCSV_COLUMN_NAME(settings.fetch(
									"csvnamecolumn", slc.getCSV_COLUMN_NAME()));
							slc.writeLogLine(String.format(
									"CSV Name column set to %s from ini",
									slc.getCSV_COLUMN_NAME()));
						}
						if (!haveTextColumn) {
							slc.setCSV_COLUMN_TEXT(settings.fetch(
									"csvtextcolumn", slc.getCSV_COLUMN_TEXT()));
							slc.writeLogLine(String.format(
									"CSV Text column set to %s from ini",
									slc.getCSV_COLUMN_TEXT()));
						}
						if (!haveTextSkip) {
							slc.setCSV_SKIP_LINES(Math.max(settings.fetch(
									"skiplines", Integer.class,
									slc.getCSV_SKIP_LINES()), 0));
							slc.writeLogLine(String.format(
									"Skip lines set to %s from ini",
									slc.getCSV_SKIP_LINES()));
						}
						if (!haveMaxCharParts) {
							// Unlike -cm, which clamps to at least 1, this ini value is only
							// clamped to at least 0.
							slc.setCHARACTER_MAX_PARTS(Math.max(settings
									.fetch("maxcharacternameparts",
											Integer.class,
											slc.getCHARACTER_MAX_PARTS()), 0));
							slc.writeLogLine(String
									.format("Max character-name parts set to %s from ini",
											slc.getCHARACTER_MAX_PARTS()));
						}
					}
					settings = null;

					// Initialise titles section
					titles = ini.get("Titles");
					// These title settings are applied in the same way, each guarded by its own
					// flag.
					if (titles != null && titles.childrenNames() != null) {
						if (!haveTCharacter) {
							slc.setCHARACTER_TITLE(titles.fetch(
									"charactertitle", slc.getCHARACTER_TITLE()));
							slc.writeLogLine(String.format(
									"'Character' title set to %s from ini",
									slc.getCHARACTER_TITLE()));
						}

						if (!haveTActor) {
							slc.setACTOR_TITLE(titles.fetch("actortitle",
									slc.getACTOR_TITLE()));
							slc.writeLogLine(String.format(
									"'Actor' title set to %s from ini",
									slc.getACTOR_TITLE()));
						}
						if (!haveTEpisode) {
							slc.setEPISODE_TITLE(titles.fetch("episodetitle",
									slc.getEPISODE_TITLE()));
							slc.writeLogLine(String.format(
									"'Episode' title set to %s from ini",
									slc.getEPISODE_TITLE()));
						}
						if (!haveTTotal) {
							slc.setTOTAL_TITLE(titles.fetch("totaltitle",
									slc.getTOTAL_TITLE()));
							slc.writeLogLine(String.format(
									"'Total' title set to %s from ini",
									slc.getTOTAL_TITLE()));
						}
						if (!haveTExtraPage) {
							slc.setEXTRAINFO_TITLE(titles.fetch(
									"extrasheettitle", slc.getEXTRAINFO_TITLE()));
							slc.writeLogLine(String.format(
									"'Extra' sheet-title set to %s from ini",
									slc.getEXTRAINFO_TITLE()));

						}
						if (!haveTMappingPage) {
							slc.setEXTRANAMES_TITLE(titles.fetch(
									"mappingsheettitle",
									slc.getEXTRANAMES_TITLE()));
							slc.writeLogLine(String.format(
									"'Extra' mapping sheet-title set to %s from ini",
									slc.getEXTRANAMES_TITLE()));
						}
						if (!haveTIgnorePage) {
							slc.setIGNOREDNAMES_TITLE(titles.fetch(
									"ignoredsheettitle",
									slc.getIGNOREDNAMES_TITLE()));
							slc.writeLogLine(String.format(
									"'Extra' ignored names sheet-title set to %s from ini",
									slc.getIGNOREDNAMES_TITLE()));
						}
					}
					titles = null;

					// Initialise ignoreCharacters section
					ignoreCharacters = ini.get("IgnoreCharacters");
					if (ignoreCharacters != null
							&& ignoreCharacters.childrenNames() != null) {
						// Only the values are used, so the keys in [IgnoreCharacters] can be
						// arbitrary. Empty values are skipped.
						for (String character : ignoreCharacters.values()) {
							if (!character.equals("")) {
								slc.addIgnoreCharacter(character);
							}
						}
					}
					ignoreCharacters = null;

					// Initialise characterNames section
					characterNames = ini.get("CharacterNames");
					if (characterNames != null
							&& characterNames.childrenNames() != null) {
						// Underscores become spaces in both name and replacement, so multi-word
						// names can be written as single ini tokens. The key itself is the fetch
						// default.
						for (String character : characterNames.keySet()) {
							if (!character.equals("")) {
								slc.setCharacterName(
										character.replace("_", " "),
										characterNames.fetch(character,
												character).replace("_", " "));
							}
						}
					}
					characterNames = null;
				}

				ini = null;

			}
			iniFile = null;

			// Read ignore character list from 'other file'
			if (new File("ScriptLineCounter-IgnoreCharacters.properties")
					.exists()) {
				Properties props = new Properties();
				// An explicit UTF-8 reader is used because Properties.load on a raw stream would
				// assume ISO-8859-1. The try-with-resources block closes the file even if load
				// fails.
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
						"ScriptLineCounter-IgnoreCharacters.properties"),
						"utf-8")) {
					props.load(reader);
				}
				String value;
				for (String prop : props.stringPropertyNames()) {
					value = props.getProperty(prop);
					// Entries with an empty key or value are skipped. Only the value is used as
					// the ignored name.
					if (!prop.equals("") && !value.equals("")) {
						slc.addIgnoreCharacter(value.replace("_", " "));
					}
				}
				props = null;
			}

			// Read character names from 'other file'
			if (new File("ScriptLineCounter-CharacterNames.properties")
					.exists()) {
				Properties props = new Properties();
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
						"ScriptLineCounter-CharacterNames.properties"),
						"utf-8")) {
					props.load(reader);
				}
				String value;
				for (String prop : props.stringPropertyNames()) {
					value = props.getProperty(prop);
					if (!prop.equals("") && !value.equals("")) {
						// Unlike the ignore list, both key and value are used here. For example,
						// "Dr_Who=The_Doctor" maps "Dr Who" to "The Doctor".
						slc.setCharacterName(prop.replace("_", " "),
								value.replace("_", " "));
					}
				}
				props = null;
			}

			// Read mapping of one character name to others from 'other file'
			if (new File("ScriptLineCounter-CharacterMapping.properties")
					.exists()) {
				Properties props = new Properties();
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
						"ScriptLineCounter-CharacterMapping.properties"),
						"utf-8")) {
					props.load(reader);
				}
				String value;
				for (String prop : props.stringPropertyNames()) {
					value = props.getProperty(prop);
					if (!prop.equals("") && !value.equals("")) {
						// Each entry maps the key name to the value text through
						// addCharacterMapping, with underscores also turned into spaces.
						slc.addCharacterMapping(prop.replace("_", " "),
								value.replace("_", " "));
					}
				}
				props = null;
			}
		} catch (IOException e) {
			// A null processor means this message always appears as a dialog.
			messageOut(null, ScriptLineCounter.getExceptionMsg(e), "Exception",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds the exact-string lookup table that parseCommandlineArgs uses. It is rebuilt on each
	 * call. Several keys can share a code: -0 to -4 all map to PARAM_DEBUG_LEVEL, and the digit is
	 * read back from the argument text itself.
	 */
	private static HashMap<String, Integer> buildArguments() {
		HashMap<String, Integer> result = new HashMap<>();
		// Add entries to let them be parsed
		result.put("-d", PARAM_DEBUG);
		result.put("-d-", PARAM_DEBUG_OFF);
		// Add debug level entries
		result.put("-0", PARAM_DEBUG_LEVEL);
		result.put("-1", PARAM_DEBUG_LEVEL);
		result.put("-2", PARAM_DEBUG_LEVEL);
		result.put("-3", PARAM_DEBUG_LEVEL);
		result.put("-4", PARAM_DEBUG_LEVEL);

		result.put("-x", PARAM_EXCEL);
		result.put("-xe", PARAM_EXCEXTRA);
		result.put("-p", PARAM_PATH);
		result.put("-q", PARAM_QUIET);
		result.put("-q-", PARAM_QUIET_OFF);
		result.put("-v", PARAM_VERBOSE);
		result.put("-r", PARAM_REACTS);
		result.put("-m", PARAM_MATCH);
		result.put("-s", PARAM_SORTBYLINES);
		result.put("-n", PARAM_SORTBYNAME);
		result.put("-a", PARAM_ALTERNATE);
		result.put("-z", PARAM_ZEROES);
		result.put("-ff", PARAM_FILEFORMAT);
		result.put("-gui", PARAM_GUI);
		result.put("-pp", PARAM_PASS);
		result.put("-pe", PARAM_ENCODE);
		result.put("-cs", PARAM_SEPLINES);
		result.put("-oc", PARAM_CONTENT);
		result.put("-im", PARAM_IGNMIN);		
		result.put("-noconsole", PARAM_NOCONSOLE);
		result.put("-cn", PARAM_CSVNAMECOL);
		result.put("-ct", PARAM_CSVTEXTCOL);
		result.put("-ci", PARAM_CSVTEXTSKIP);
		result.put("-cm", PARAM_MAXCHARPARTS);

		result.put("-?", PARAM_HELP);
		return result;
	}

	/**
	 * Get the mappings of error to missing .jar's
	 * 
	 * @return HashMap<String, String> with errortext to 'required/missing' .jar
	 */
	public static HashMap<String, String> getMissingJarErrorMappings() {
		// The keys must match main's lookup exactly: the full ClassNotFoundException text wrapped
		// in double quotes. Several keys can name the same jar, which main's listing removes.
		HashMap<String, String> result = new HashMap<>();
		result.put("\"java.lang.ClassNotFoundException: org.apache.poi.ss.usermodel.Workbook\"",
				"poi-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.poi.xssf.usermodel.XSSFWorkbook\"",
				"poi-ooxml-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.poi.xwpf.extractor.XWPFWordExtractor\"",
				"poi-ooxml-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet\"",
				"poi-ooxml-schemas-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.xmlbeans.XmlException\"",
				"xmlbeans-2.3.0.jar");
		result.put("\"java.lang.ClassNotFoundException: org.dom4j.DocumentException\"",
				"dom4j-1.6.1.jar");
		result.put("\"java.lang.ClassNotFoundException: org.ini4j.Ini\"",
				"ini4j-0.5.2.jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.log4j.Logger\"",
				"log4j-1.2.17.jar");
		result.put("\"java.lang.ClassNotFoundException: junit.framework.Assert\"",
				"junit-3.8.1.jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.commons.logging.Log\"",
				"commons-logging-1.1.1.jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.commons.logging.LogFactory\"",
				"commons-logging-1.1.1.jar");
		result.put("\"java.lang.ClassNotFoundException: javax.xml.stream.XMLStreamReader\"",
				"stax-api-1.0.1.jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.poi.hwpf.extractor.WordExtractor\"",
				"poi-scratchpad-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.openxmlformats.schemas.wordprocessingml.x2006.main.DocumentDocument$Factory\"",
				"poi-ooxml-schemas-" + POI_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: net.miginfocom.layout.ComponentWrapper\"",
				"miglayout-core-4.2.jar");
		result.put("\"java.lang.ClassNotFoundException: net.miginfocom.swing.MigLayout\"",
				"miglayout-swing-4.2.jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.fontbox.afm.AFMParser\"",
				"fontbox-" + PDFBOX_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.apache.pdfbox.pdmodel.PDDocument\"",
				"pdfbox-" + PDFBOX_VERSION + ".jar");
		// Protected PDFs are opened through BouncyCastle
		result.put("\"java.lang.ClassNotFoundException: org.bouncycastle.jce.provider.BouncyCastleProvider\"",
				"bcprov-jdk15-1.44.jar");
		result.put("\"java.lang.ClassNotFoundException: org.jopendocument.dom.text.TextDocument\"",
				"jOpenDocument-" + JOPENDOC_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: org.jopendocument.dom.spreadsheet.SpreadSheet\"",
				"jOpenDocument-" + JOPENDOC_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: au.com.bytecode.opencsv.CSVReader\"",
				"opencsv-" + OPENCSV_VERSION + ".jar");
		result.put("\"java.lang.ClassNotFoundException: au.com.bytecode.opencsv.CSVWriter\"",
				"opencsv-" + OPENCSV_VERSION + ".jar");
		return result;
	}

	private static String getBanner() {
		// This one text serves as the console banner, the level 2 log line and the usage header in
		// no-console mode.
		return "ScriptLineCounter 1.8.1.0: Count scriptlines per character into an Excel sheet";
	}

	private static void displayBanner() {
		// Printed unconditionally, even in quiet or GUI mode.
		System.out.println(getBanner());
	}

	/**
	 * Builds the full help text and sends it through messageOut with the processor, so it prints
	 * to the console unless -noconsole is on.
	 */
	private static void displayUsage(final ScriptLineCounter slc) {
		StringBuilder msg = new StringBuilder(500);
		// The banner is added only when a dialog will be used, since on a console displayBanner
		// has already printed it.
		if (slc.isNoConsole()) {
			msg.append(getBanner() + "\n");
		}
		msg.append("Usage:\n");
		msg.append("ScriptLineCounter [-d|-0..-4|-d-] [-x excelfile [-xe]] [-p directory] [-q|-q-]\n");
		msg.append("    [-r] [-m name[,more...]] [-s] [-n] [-a] [-z] [-pp password] [-pe encoding]\n");
		msg.append("    [-gui] [-v] [-cs] [-oc] [-im] [-noconsole] [-ff fileformat]\n");
		msg.append("    [-cn Name] [-ct Text] [-ci <lines>] [-cm <max>]\n");
		msg.append("Parameters:\n");
		msg.append("-d : Debuglog mode enabled, writes using Log4J into it's configured logfile\n");
		msg.append("-d-|-0 : Debuglog mode disabled\n");
		msg.append("-1..-4 : Debuglog level set, writes using Log4J into it's configured logfile\n");
		msg.append("-x excelfile : Specify the Excel output file, specify .xls or .xlsx extension\n");
		msg.append("-xe : Add a sheet to the .xls/.xlsx file with episode info (-x required)\n");
		msg.append("-p directory : Directory with .doc/.docx/.rtf/.txt/.odt/.ods/.pdf/.csv inputfiles\n");
		msg.append("-q | -q- : Enable or disable Quiet mode, -q by default\n");
		msg.append("-v : Set Verbose mode, displays all input to console if -q- set\n");
		msg.append("-r : Set IncludeReacts mode, add Reacts to Lines count\n");
		msg.append("-m name[,more...] : Match the character name(s) to display to screen\n");
		msg.append("   in -q- mode like Verbose. Use for finding issues with scripts.\n");
		msg.append("-s : Set SortByLines mode, order output by lines count, descending\n");
		msg.append("-n : Set SortByName mode, order output by name alphabetically\n");
		msg.append("-a : Set Alternate mode, alternate output grey/white background, default on\n");
		msg.append("-z : Set Zeroes mode, include 0 counts in output, default off\n");
		// The upper bound is computed from the number of FileFormats entries. For example, 5
		// formats would show "0..4".
		msg.append("-ff fileformat : Force use of specific fileformat, 0.."
				+ (ScriptLineCounter.FileFormats.values().length - 1)
				+ ", invalid name is 0/autodetect\n");
		msg.append("-pp password : Set the optional password for reading pdf's\n");
		msg.append("-pe encoding : Set the file encoding when reading pdf, default UTF-8\n");
		msg.append("-cs : Count separate lines (only for supported formats: Format3)\n");
		msg.append("-oc : Output converted file-content as text to screen\n");
		msg.append("-im : Ignore minimal recognition percentage set per FileFormat\n");		
		msg.append("-cn Name : Set columname for .csv 'Name' column, default 'Name'\n");
		msg.append("-ct Text : Set columname for .csv 'Text' column, default 'Text'\n");
		msg.append("-ci <lines> : Set number of lines to ignore/skip when reading a file\n");
		msg.append("-cm <max> : Set max parts of a character-name, default 4\n");
		msg.append("-gui : Switch to GUI mode, default "
				+ (slc.isGuiMode() ? "on" : "off") + "\n");
		msg.append("    Most parameters can also be set in ScriptLineCounter.ini, see readme");

		messageOut(slc, msg.toString(), "ScriptLineCounter Usage");
	}

	public static void messageOut(final ScriptLineCounter slc, String message) {
		// The title is null, which is passed through to SLCGui.showMessage when no console is
		// available.
		messageOut(slc, message, null, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void messageOut(final ScriptLineCounter slc, String message,
			String title) {
		// Defaults the dialog type to an information message.
		messageOut(slc, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Print the message to the console, or show it in a dialog when there is
	 * no processor or no console available.
	 */
	public static void messageOut(final ScriptLineCounter slc, String message,
			String title, int messageType) {
		// The console is used only when a processor exists and -noconsole is off. A null
		// processor, as passed from main's error handlers, always leads to a dialog. print adds no
		// newline, so callers include their own.
		if (slc != null && !slc.isNoConsole()) {
			System.out.print(message);
		} else {
			SLCGui.showMessage(message, title, messageType);
		}
	}
}
