package org.ellarex.converters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.ellarex.converters.gui.SLCGui;
import org.jopendocument.dom.XMLFormatVersion;
import org.jopendocument.dom.spreadsheet.Range;
import org.jopendocument.dom.spreadsheet.SpreadSheet;
import org.jopendocument.dom.text.TextDocument;
import org.jopendocument.dom.text.TextNode;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

/**
 * Class containing the processing parts of the ScriptLineCounter program: it
 * reads the scripts in a folder, counts the lines each character speaks per
 * episode, and shows the counts on the console, in the window or in an Excel
 * workbook.
 */
public class ScriptLineCounter {

	/**
	 * The script formats; Autodetect picks the format that recognises the most
	 * lines of each file.
	 */
	public enum FileFormats {
		Autodetect, Format1, Format2, Format3, Format4
	}

	/**
	 * The Excel workbook types that can be written.
	 */
	public enum OutputFileState {
		XLS, XLSX;

		/**
		 * @return the file extension of the workbook type, e.g. ".xls"
		 */
		public static String getExt(OutputFileState state) {
			return "." + state.name().toLowerCase();
		}
	}

	// The least share of a file's non-empty lines, in percent, that a format must recognise, in
	// FileFormats order. Scripts mix speech with scene text, so none asks for every line, and a
	// screenplay's action lines leave Format3 the lowest share.
	private static final int[] MINIMAL_PERCENTAGE = { 0, 30, 30, 20, 50 };

	private static final List<String> INPUT_EXTENSIONS = Arrays.asList(".txt",
			".csv", ".rtf", ".doc", ".docx", ".odt", ".ods", ".pdf");

	// One word of a character name; the name itself must start with a letter
	private static final Pattern NAME_WORD = Pattern
			.compile("[\\p{L}\\p{N}.'\u2019-]+");
	private static final Pattern FORMAT1_LINE = Pattern
			.compile("^([^:]+):\\s*(\\S.*)$");
	private static final Pattern FORMAT2_LINE = Pattern
			.compile("^([^\\t]+)\\t+(\\S.*)$");
	// A speech that is only one parenthetical is a react, not a line; text beside it is spoken
	private static final Pattern REACT = Pattern.compile("^\\([^()]*\\)$");

	private static final String COUNT_SHEET_TITLE = "Lines";
	private static final String ERROR_TITLE = "ScriptLineCounter Error";

	private static final Logger logger = Logger
			.getLogger(ScriptLineCounter.class);
	// The appender is shared by all processors, since they share the class logger
	private static FileAppender logAppender = null;

	private boolean consoleMode = false;
	private boolean guiMode = false;
	private boolean noConsole = false;
	private boolean dbg = false;
	private String dbgfile = "";
	// Debuglevel (off, 1 = errors, 2 = global, 3 = detailed), as in Excel2Html
	private int dbglevel = 1;
	private String excelfile = "";
	private boolean excelExtra = false;
	private String directory = ".";
	private boolean consoleVerbose = false;
	private boolean includeReacts = false;
	private String match = "";
	private boolean sortedByLines = false;
	private boolean sortedByName = false;
	private boolean alternateLines = true;
	private boolean displayZero = false;
	private String password = "";
	private String encoding = "UTF-8";
	private boolean encodingIsSet = false;
	private boolean countSeparateLines = false;
	private boolean outputContent = false;
	private boolean ignoreMinimal = false;
	private FileFormats activeFileFormat = null;

	private String CSV_COLUMN_NAME = "Name";
	private String CSV_COLUMN_TEXT = "Text";
	private int CSV_SKIP_LINES = 0;
	private int CHARACTER_MAX_PARTS = 4;

	private String CHARACTER_TITLE = "Character";
	private String ACTOR_TITLE = "Actor";
	private String EPISODE_TITLE = "Episode";
	private String TOTAL_TITLE = "Total";
	private String EXTRAINFO_TITLE = "Episode info";
	private String EXTRANAMES_TITLE = "Mappings";
	private String IGNOREDNAMES_TITLE = "Ignored names";

	// Names are looked up ignoring case, and keep the case they were first given in
	private final Set<String> ignoreCharacters = new TreeSet<String>(
			String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> characterNames = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String[]> characterMappings = new TreeMap<String, String[]>(
			String.CASE_INSENSITIVE_ORDER);

	private SLCGui gui = null;

	// The results of one run, keyed by lower-cased name in order of first appearance
	private List<Episode> episodes;
	private Map<String, PlayerCounter> counters;
	private Map<String, PlayerCounter> ignoredFound;

	/**
	 * One speech found in a script, or with a null name a line that holds no
	 * speech.
	 */
	private static class Speech {
		String name;
		String text;
		int count = 1;
		List<String> source = new ArrayList<String>();

		Speech(String name, String text, String sourceLine) {
			this.name = name;
			this.text = text;
			source.add(sourceLine);
		}
	}

	/**
	 * Reads every input file of the directory, counts the lines per character
	 * and episode, and shows the counts, writing them into the Excel file when
	 * one is set.
	 */
	public void start() {
		// The results are reset, so the same processor can run again from the window.
		episodes = new ArrayList<Episode>();
		counters = new LinkedHashMap<String, PlayerCounter>();
		ignoredFound = new LinkedHashMap<String, PlayerCounter>();
		writeLogLine(2, String.format("start: reading directory '%s'", directory));

		// listFiles gives null when the path is no directory or cannot be read.
		File[] files = new File(directory).listFiles();
		if (files == null) {
			problem(String.format("ERROR: Input directory '%s' not found", directory));
			return;
		}
		// Files are sorted by path, so episode columns follow file name order; "ep10" comes before
		// "ep2".
		Arrays.sort(files);
		int inputFiles = 0;
		for (File file : files) {
			// The extension is lower-cased, so ".TXT" is read; folders are skipped.
			if (file.isFile() && INPUT_EXTENSIONS.contains(getExtension(file))) {
				inputFiles++;
				processFile(file);
			}
		}
		if (inputFiles == 0) {
			problem(String.format("ERROR: No input files found in '%s'", directory));
			return;
		}

		List<Object[]> table = getCountTable();
		output(formatTable(table));
		if (!excelfile.equals("")) {
			writeExcel(table);
		}
		writeLogLine(2, "start: done");
	}

	private static String getExtension(File file) {
		String name = file.getName().toLowerCase();
		return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
	}

	/**
	 * Reads one file as an episode, finds its format and counts its speeches.
	 */
	private void processFile(File file) {
		String name = file.getName().substring(0,
				file.getName().length() - getExtension(file).length());
		List<String> lines;
		try {
			lines = readLines(file);
		} catch (Exception e) {
			problem(String.format("ERROR: Could not read '%s': %s", file.getName(), e));
			writeLogLine(3, getExceptionMsg(e));
			return;
		}
		// The skip applies to every format. A skip beyond the file's length leaves no lines
		// instead of failing.
		lines = lines.subList(Math.min(CSV_SKIP_LINES, lines.size()), lines.size());
		writeLogLine(2, String.format("processFile: '%s' has %d lines", file.getName(), lines.size()));
		if (outputContent) {
			output(String.format("--- %s ---\n%s\n", file.getName(), String.join("\n", lines)));
		}

		int nonEmpty = 0;
		for (String line : lines) {
			nonEmpty += line.trim().isEmpty() ? 0 : 1;
		}
		FileFormats format = activeFileFormat;
		List<Speech> speeches = null;
		if (format == null || format == FileFormats.Autodetect) {
			// The first of the formats that recognise the most lines wins
			int best = -1;
			for (FileFormats candidate : FileFormats.values()) {
				if (candidate != FileFormats.Autodetect) {
					List<Speech> found = parse(candidate, lines);
					int recognised = getMatched(found);
					if (recognised > best) {
						best = recognised;
						format = candidate;
						speeches = found;
					}
				}
			}
		} else {
			speeches = parse(format, lines);
		}
		int matched = getMatched(speeches);
		// Recognised lines as a share of non-empty lines, e.g. 45 of 60 gives 75.0; a file with no
		// text gives 0 instead of dividing by zero.
		float percentage = nonEmpty == 0 ? 0 : matched * 100f / nonEmpty;
		// The format is never null or Autodetect here, since the loop above always picks a
		// candidate. MINIMAL_PERCENTAGE is indexed by ordinal, so it needs one entry per
		// FileFormats value, in order.
		int minimal = MINIMAL_PERCENTAGE[format.ordinal()];
		// A rejected file gets no episode column and none of its speeches are counted; with
		// ignoreMinimal every file is counted whatever its share.
		if (percentage < minimal && !ignoreMinimal) {
			problem(String.format(
					"ERROR: '%s' not recognised: %s recognises %d%% of %d lines, %d%% needed",
					file.getName(), format, Math.round(percentage), nonEmpty, minimal));
			return;
		}
		output(String.format("%s : %s, %d%% recognised (%d of %d lines)\n",
				file.getName(), format, Math.round(percentage), matched, nonEmpty));
		episodes.add(new Episode(name, file.getName(), format, percentage, nonEmpty, matched));
		// Counted by file name, since ep1.txt and ep1.csv are two episodes of the same name
		countSpeeches(file.getName(), speeches);
	}

	/**
	 * Reads the file's text as lines; .ods sheets become Format4 table lines.
	 */
	private List<String> readLines(File file) throws Exception {
		String ext = getExtension(file);
		String text;
		if (ext.equals(".ods")) {
			text = readSheet(file);
		} else if (ext.equals(".odt")) {
			TextDocument doc = TextDocument.createFromFile(file);
			StringBuilder paragraphs = new StringBuilder();
			for (int n = 0; n < doc.getParagraphCount(); n++) {
				// Read in the default ODF version, since jOpenDocument knows none above 1.2 and
				// LibreOffice saves 1.3; true is jOpenDocument's own (OpenOffice) text mode
				paragraphs.append(TextNode.getCharacterContent(doc.getParagraph(n).getElement(),
						XMLFormatVersion.getDefault(), true)).append('\n');
			}
			text = paragraphs.toString();
		} else if (ext.equals(".pdf")) {
			text = readPdf(file);
		} else if (ext.equals(".txt") || ext.equals(".csv")) {
			// An unknown encoding name throws here, and processFile reports it as a read error.
			text = new String(Files.readAllBytes(file.toPath()), encoding);
		} else {
			InputStream in = new FileInputStream(file);
			try {
				if (ext.equals(".doc")) {
					text = new WordExtractor(in).getText();
				} else if (ext.equals(".docx")) {
					text = new XWPFWordExtractor(new XWPFDocument(in)).getText();
				} else {
					RTFEditorKit kit = new RTFEditorKit();
					Document doc = kit.createDefaultDocument();
					kit.read(in, doc, 0);
					text = doc.getText(0, doc.getLength());
				}
			} finally {
				in.close();
			}
		}
		// CRLF is tried first so that it is one break, not two. split drops trailing empty lines,
		// and empty text still gives one empty line.
		return Arrays.asList(text.split("\r\n|\r|\n"));
	}

	private String readPdf(File file) throws Exception {
		// The non-sequential parser decrypts while loading, with RC4 and AES-128 alike; a wrong or
		// missing password (-pp) throws, which reports the file and skips it
		PDDocument doc = PDDocument.loadNonSeq(file, null, password);
		try {
			return new PDFTextStripper(encoding).getText(doc);
		} finally {
			doc.close();
		}
	}

	/**
	 * Writes the first sheet's rows as CSV lines, so that they are read as a
	 * Format4 table.
	 */
	private String readSheet(File file) throws IOException {
		org.jopendocument.dom.spreadsheet.Sheet sheet = SpreadSheet
				.createFromFile(file).getSheet(0);
		StringWriter text = new StringWriter();
		CSVWriter csv = new CSVWriter(text);
		// The used range leaves out the empty rows and columns that office programs repeat up to
		// the sheet's size
		Range used = sheet.getUsedRange();
		if (used != null) {
			// Rows and columns start at 0, not at the used range's start, so cells keep their
			// sheet positions. Rows of empty cells are skipped later by parseTable.
			for (int row = 0; row <= used.getEndPoint().y; row++) {
				String[] cells = new String[used.getEndPoint().x + 1];
				for (int col = 0; col < cells.length; col++) {
					// As for .odt, read in the default ODF version, which 1.3 sheets need
					cells[col] = TextNode.getChildrenCharacterContent(sheet.getImmutableCellAt(col, row)
							.getElement(), XMLFormatVersion.getDefault(), true);
				}
				csv.writeNext(cells);
			}
		}
		// Closing flushes the writer's buffer into the StringWriter, so it must come before
		// toString.
		csv.close();
		return text.toString();
	}

	/**
	 * Splits the lines into speeches in the given format; lines that hold no
	 * speech come as speeches without a name.
	 */
	private List<Speech> parse(FileFormats format, List<String> lines) {
		List<Speech> result = new ArrayList<Speech>();
		if (format == FileFormats.Format4) {
			return parseTable(lines);
		}
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty()) {
				continue;
			}
			if (format == FileFormats.Format3) {
				// A capitalised name line only starts a speech when the next line is speech. A
				// name line followed by an empty line or another name counts as a line without a
				// speech.
				if (isScreenplayName(line) && n + 1 < lines.size()
						&& isSpeechLine(lines.get(n + 1))) {
					// The speech runs up to an empty line or the next name
					Speech speech = new Speech(line, "", line);
					while (n + 1 < lines.size() && isSpeechLine(lines.get(n + 1))) {
						n++;
						speech.source.add(lines.get(n).trim());
					}
					// The source lines after the name line are the speech
					List<String> speechLines = speech.source.subList(1, speech.source.size());
					speech.text = String.join(" ", speechLines);
					// For "JOHN" followed by "Hello." and "How are you?", the count is 2 with
					// countSeparateLines and 1 without.
					speech.count = countSeparateLines ? speechLines.size() : 1;
					result.add(speech);
					continue;
				}
			} else {
				Matcher matcher = (format == FileFormats.Format1 ? FORMAT1_LINE
						: FORMAT2_LINE).matcher(line);
				// The name is the text before the first colon, e.g. "JOHN" in "JOHN: Hi, it's
				// 10:30".
				if (matcher.matches() && isName(matcher.group(1).trim())) {
					result.add(new Speech(matcher.group(1).trim(), matcher.group(2).trim(), line));
					continue;
				}
			}
			// Lines without a speech are kept so that -v can show them; they add nothing to the
			// matched count.
			result.add(new Speech(null, line, line));
		}
		return result;
	}

	private boolean isSpeechLine(String line) {
		return !line.trim().isEmpty() && !isScreenplayName(line.trim());
	}

	private boolean isScreenplayName(String line) {
		// "DR. SMITH" is a screenplay name; "Dr. Smith" is not.
		return isName(line) && line.equals(line.toUpperCase());
	}

	/**
	 * A name has 1 to CHARACTER_MAX_PARTS words and starts with a letter, so
	 * prose before a colon is no name.
	 */
	private boolean isName(String name) {
		if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
			return false;
		}
		// A leading letter rules out an empty first word, and split drops trailing empty words.
		String[] words = name.split("\\s+");
		for (String word : words) {
			if (!NAME_WORD.matcher(word).matches()) {
				return false;
			}
		}
		// "THE OLD MAN" has 3 words and passes with the default limit of 4.
		return words.length <= CHARACTER_MAX_PARTS;
	}

	/**
	 * Reads the lines as a CSV table whose first row names the columns.
	 */
	private List<Speech> parseTable(List<String> lines) {
		List<Speech> result = new ArrayList<Speech>();
		List<String[]> rows;
		try {
			// The lines are joined again so that quoted cells spanning line breaks parse as one
			// row. A parse failure gives no speeches, so Format4 scores 0 in autodetect.
			rows = new CSVReader(new StringReader(String.join("\n", lines))).readAll();
		} catch (IOException e) {
			return result;
		}
		int nameColumn = -1;
		int textColumn = -1;
		// Only the first column of each title counts. If either title is missing, no row is a
		// speech and the file recognises nothing.
		for (int col = 0; !rows.isEmpty() && col < rows.get(0).length; col++) {
			String title = rows.get(0)[col].trim();
			nameColumn = title.equalsIgnoreCase(CSV_COLUMN_NAME) && nameColumn < 0 ? col : nameColumn;
			textColumn = title.equalsIgnoreCase(CSV_COLUMN_TEXT) && textColumn < 0 ? col : textColumn;
		}
		for (int n = 0; n < rows.size(); n++) {
			String[] row = rows.get(n);
			String source = String.join(",", row);
			if (source.replace(",", "").trim().isEmpty()) {
				continue;
			}
			Speech speech;
			// Row 0 is the header and is never a speech. Rows too short to hold both columns, or
			// with an empty text cell, are kept as lines without a speech.
			if (n > 0 && nameColumn >= 0 && textColumn >= 0
					&& row.length > Math.max(nameColumn, textColumn)
					&& isName(row[nameColumn].trim())
					&& !row[textColumn].trim().isEmpty()) {
				speech = new Speech(row[nameColumn].trim(), row[textColumn].trim(), source);
			} else {
				speech = new Speech(null, source, source);
			}
			// A quoted cell may hold line breaks; the row's non-empty lines are its source lines,
			// so that it weighs in the share as the text lines that it spans
			speech.source.clear();
			for (String line : source.split("\n")) {
				if (!line.trim().isEmpty()) {
					speech.source.add(line);
				}
			}
			result.add(speech);
		}
		return result;
	}

	private static int getMatched(List<Speech> speeches) {
		int result = 0;
		for (Speech speech : speeches) {
			// Source lines are counted, not speeches, so a Format3 name line and its two speech
			// lines add 3. This keeps the count comparable to the non-empty line total.
			result += speech.name == null ? 0 : speech.source.size();
		}
		return result;
	}

	/**
	 * Counts each speech for its character, or for the characters it is mapped
	 * to, and shows the lines asked for with -v or -m.
	 */
	private void countSpeeches(String episode, List<Speech> speeches) {
		List<String> matchNames = new ArrayList<String>();
		for (String name : match.split(",")) {
			if (!name.trim().isEmpty()) {
				matchNames.add(name.trim().toLowerCase());
			}
		}
		for (Speech speech : speeches) {
			// -v alone shows every line, including lines without a speech. Names given with -m
			// limit the output to those speakers, with or without -v.
			if ((consoleVerbose && matchNames.isEmpty())
					|| (speech.name != null && matchNames.contains(speech.name.toLowerCase()))) {
				for (String line : speech.source) {
					output(String.format("%-20s| %s\n",
							speech.name == null ? "" : speech.name, line));
				}
			}
			if (speech.name == null) {
				continue;
			}
			// "(laughs)" is a react; "(laughs) Yes" and nested parentheses are not.
			boolean react = REACT.matcher(speech.text.trim()).matches();
			// Ignored names are checked before mappings, so an ignored name is never mapped. Both
			// lookups ignore case.
			if (ignoreCharacters.contains(speech.name)) {
				count(ignoredFound, speech.name, episode, speech.count, react);
			} else if (characterMappings.containsKey(speech.name)) {
				// Each target gets the speech's full count; a mapping to no names counts the
				// speech for nobody. Targets are not looked up again in the ignore list or
				// mappings.
				for (String other : characterMappings.get(speech.name)) {
					count(counters, other, episode, speech.count, react);
				}
			} else {
				count(counters, speech.name, episode, speech.count, react);
			}
		}
	}

	private void count(Map<String, PlayerCounter> target, String character,
			String episode, int lines, boolean react) {
		// Keys are lower-cased, so "John" and "JOHN" share one counter, which keeps the case of
		// the first occurrence.
		PlayerCounter counter = target.get(character.toLowerCase());
		if (counter == null) {
			String actor = characterNames.get(character);
			counter = new PlayerCounter(character, actor == null ? "" : actor);
			target.put(character.toLowerCase(), counter);
		}
		if (react) {
			counter.setReacts(episode, lines);
		} else {
			counter.setLines(episode, lines);
		}
	}

	/**
	 * Builds the count table: a header row, then a row per character in the
	 * order asked for. Numbers stay Integers for Excel; a null cell is empty.
	 */
	private List<Object[]> getCountTable() {
		List<Object[]> table = new ArrayList<Object[]>();
		// The columns are character, actor, one per episode, and total.
		Object[] header = new Object[episodes.size() + 3];
		header[0] = CHARACTER_TITLE;
		header[1] = ACTOR_TITLE;
		for (int n = 0; n < episodes.size(); n++) {
			header[n + 2] = episodes.get(n).getName();
		}
		header[header.length - 1] = TOTAL_TITLE;
		table.add(header);

		List<PlayerCounter> characters = new ArrayList<PlayerCounter>(counters.values());
		final Comparator<PlayerCounter> byName = new Comparator<PlayerCounter>() {
			@Override
			public int compare(PlayerCounter a, PlayerCounter b) {
				return a.getCharacter().compareToIgnoreCase(b.getCharacter());
			}
		};
		if (sortedByLines) {
			characters.sort(new Comparator<PlayerCounter>() {
				@Override
				public int compare(PlayerCounter a, PlayerCounter b) {
					// The sort is descending by total. List.sort is stable, so without -n equal
					// totals keep their order of first appearance.
					int result = b.getAllCounts(includeReacts) - a.getAllCounts(includeReacts);
					// With both -s and -n, equal totals are ordered by name
					return result == 0 && sortedByName ? byName.compare(a, b) : result;
				}
			});
		} else if (sortedByName) {
			characters.sort(byName);
		}
		for (PlayerCounter counter : characters) {
			Object[] row = new Object[header.length];
			row[0] = counter.getCharacter();
			row[1] = counter.getName();
			for (int n = 0; n < episodes.size(); n++) {
				String episode = episodes.get(n).getFileName();
				// With reacts included, 5 lines and 2 reacts in an episode show as 7.
				row[n + 2] = countOrEmpty(getCount(counter.getEpisodeLines(), episode)
						+ (includeReacts ? getCount(counter.getReactLines(), episode) : 0));
			}
			row[row.length - 1] = countOrEmpty(counter.getAllCounts(includeReacts));
			table.add(row);
		}
		return table;
	}

	private static int getCount(Map<String, Integer> counts, String episode) {
		return counts.containsKey(episode) ? counts.get(episode) : 0;
	}

	private Integer countOrEmpty(int count) {
		// A null cell is blank in the text table and left empty in the workbook.
		return count == 0 && !displayZero ? null : count;
	}

	/**
	 * Lays the table out in columns as wide as their widest cell.
	 */
	private static String formatTable(List<Object[]> table) {
		int[] widths = new int[table.get(0).length];
		for (Object[] row : table) {
			for (int col = 0; col < row.length; col++) {
				widths[col] = Math.max(widths[col], String.valueOf(row[col] == null ? "" : row[col]).length());
			}
		}
		StringBuilder result = new StringBuilder();
		for (Object[] row : table) {
			StringBuilder line = new StringBuilder();
			for (int col = 0; col < row.length; col++) {
				// Each column is padded 2 beyond its widest cell; trim drops the trailing padding
				// of each line.
				line.append(String.format("%-" + (widths[col] + 2) + "s", row[col] == null ? "" : row[col]));
			}
			result.append(line.toString().trim()).append('\n');
		}
		return result.toString();
	}

	/**
	 * Writes the count table, and with excelExtra the episode info, mappings
	 * and ignored names, into excelfile; .xls as HSSF, anything else as XSSF.
	 */
	private void writeExcel(List<Object[]> table) {
		// The extension test ignores case: ".xls" gives an HSSF workbook, and ".xlsx" or any other
		// name an XSSF one.
		Workbook wb = excelfile.toLowerCase().endsWith(
				OutputFileState.getExt(OutputFileState.XLS)) ? new HSSFWorkbook() : new XSSFWorkbook();
		addSheet(wb, COUNT_SHEET_TITLE, table);
		if (excelExtra) {
			List<Object[]> info = new ArrayList<Object[]>();
			info.add(new Object[] { EPISODE_TITLE, "File", "Format", "Percentage", "Lines", "Matched" });
			for (Episode episode : episodes) {
				info.add(new Object[] { episode.getName(), episode.getFileName(),
						episode.getFileFormat().toString(), Math.round(episode.getPercentage() * 100) / 100.0,
						episode.getLines(), episode.getMatched() });
			}
			addSheet(wb, EXTRAINFO_TITLE, info);
			if (!characterMappings.isEmpty()) {
				List<Object[]> mappings = new ArrayList<Object[]>();
				mappings.add(new Object[] { CHARACTER_TITLE, "Mapped to" });
				for (Map.Entry<String, String[]> mapping : characterMappings.entrySet()) {
					mappings.add(new Object[] { mapping.getKey(), String.join(",", mapping.getValue()) });
				}
				addSheet(wb, EXTRANAMES_TITLE, mappings);
			}
			if (!ignoredFound.isEmpty()) {
				List<Object[]> ignored = new ArrayList<Object[]>();
				ignored.add(new Object[] { CHARACTER_TITLE, TOTAL_TITLE });
				for (PlayerCounter counter : ignoredFound.values()) {
					ignored.add(new Object[] { counter.getCharacter(), counter.getAllCounts(includeReacts) });
				}
				addSheet(wb, IGNOREDNAMES_TITLE, ignored);
			}
		}
		try {
			OutputStream out = new FileOutputStream(excelfile);
			try {
				// The stream is closed even when writing fails; failures are reported, not thrown.
				wb.write(out);
			} finally {
				out.close();
			}
			output(String.format("Excel file '%s' written\n", excelfile));
		} catch (IOException e) {
			problem(String.format("ERROR: Could not write Excel file '%s': %s", excelfile, e));
		}
	}

	private void addSheet(Workbook wb, String title, List<Object[]> rows) {
		Sheet sheet = wb.createSheet(title);
		// Two styles are made per sheet and shared by its cells rather than made per cell, since a
		// workbook holds a limited number of cell styles.
		CellStyle[] shades = new CellStyle[2];
		short[] colors = { IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.WHITE.getIndex() };
		for (int n = 0; n < shades.length; n++) {
			shades[n] = wb.createCellStyle();
			shades[n].setFillForegroundColor(colors[n]);
			shades[n].setFillPattern(CellStyle.SOLID_FOREGROUND);
		}
		for (int r = 0; r < rows.size(); r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows.get(r).length; c++) {
				Cell cell = row.createCell(c);
				Object value = rows.get(r)[c];
				if (value instanceof Number) {
					// Numbers are written as numeric cells, not as text; null leaves the cell
					// blank.
					cell.setCellValue(((Number) value).doubleValue());
				} else if (value != null) {
					cell.setCellValue(value.toString());
				}
				if (alternateLines && r > 0) {
					// The header row keeps the default style; row 1 is grey, row 2 white, and so
					// on.
					cell.setCellStyle(shades[(r - 1) % 2]);
				}
			}
		}
	}

	/**
	 * Shows the text on the console in console mode, in the window in GUI mode,
	 * and nowhere with -noconsole.
	 */
	private void output(String text) {
		// GUI mode takes precedence over console mode; without a window set, output is dropped.
		if (guiMode) {
			if (gui != null) {
				gui.addOutput(text);
			}
		} else if (consoleMode && !noConsole) {
			System.out.print(text);
		}
	}

	/**
	 * Logs a problem and shows it where the output goes, or in a dialog when
	 * there is no console.
	 */
	private void problem(String message) {
		writeErrorLog(message);
		// Only without a console and outside GUI mode does a problem open a dialog.
		if (noConsole && !guiMode) {
			SLCGui.showMessage(message, ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
		} else {
			output(message + "\n");
		}
	}

	/**
	 * @return the exception's class, message and stack trace as text
	 */
	public static String getExceptionMsg(Exception e) {
		StringWriter result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		return result.toString();
	}

	/**
	 * Logs an error; showing it is left to the caller.
	 */
	public void writeErrorLog(String msg) {
		writeLogLine(msg);
	}

	/**
	 * Writes a line through log4j into dbgfile; does nothing while debugging is
	 * off, so no file is made then.
	 */
	public void writeLogLine(String msg) {
		if (dbg && !dbgfile.equals("")) {
			// The appender is static, so processors writing at once must not replace it while
			// another logs.
			synchronized (logger) {
				// A log deleted since, between two runs of the window, is made anew
				if (logAppender == null || !dbgfile.equals(logAppender.getFile())
						|| !new File(dbgfile).exists()) {
					try {
						FileAppender appender = new FileAppender(new PatternLayout(
								"%d{yyyy-MM-dd HH:mm:ss.SSS} - %m%n"), dbgfile, true);
						// The old appender is removed only after the new one exists, so a failed
						// open leaves logging as it was.
						if (logAppender != null) {
							logger.removeAppender(logAppender);
							logAppender.close();
						}
						logger.addAppender(appender);
						// Lines go only to the log file, not also to the root logger's appenders.
						logger.setAdditivity(false);
						logAppender = appender;
					} catch (IOException e) {
						System.out.println(String.format("Error writing to logfile %s :", dbgfile));
						e.printStackTrace();
						return;
					}
				}
				logger.info(msg);
			}
		}
	}

	/**
	 * Writes a log line when its level is at most dbglevel.
	 */
	public void writeLogLine(int level, String msg) {
		// writeErrorLog bypasses the level, so errors are logged whenever debugging is on.
		if (level <= dbglevel) {
			writeLogLine(msg);
		}
	}

	/**
	 * Selects a format by its name, ignoring case, or by its number; anything
	 * else selects Autodetect.
	 */
	public void setActiveFileFormat(String format) {
		// This resets first, so an unknown name gives Autodetect, not the earlier choice. "0"
		// selects Autodetect, "1" Format1, and so on.
		activeFileFormat = FileFormats.Autodetect;
		for (FileFormats value : FileFormats.values()) {
			if (value.name().equalsIgnoreCase(format.trim())
					|| String.valueOf(value.ordinal()).equals(format.trim())) {
				activeFileFormat = value;
			}
		}
	}

	/**
	 * @return the format set; null or Autodetect for autodetect
	 */
	public FileFormats getActiveFileFormat() {
		return activeFileFormat;
	}

	/**
	 * Names a character whose lines are left out of the counts.
	 */
	public void addIgnoreCharacter(String name) {
		ignoreCharacters.add(name.trim());
	}

	/**
	 * Gives the actor shown beside the character.
	 */
	public void setCharacterName(String character, String actor) {
		characterNames.put(character.trim(), actor.trim());
	}

	/**
	 * Counts the lines of a name for each of the comma-separated others
	 * instead.
	 */
	public void addCharacterMapping(String name, String others) {
		List<String> names = new ArrayList<String>();
		for (String other : others.split(",")) {
			if (!other.trim().isEmpty()) {
				names.add(other.trim());
			}
		}
		// A later mapping for the same name, in any case, replaces the earlier one. Blank others
		// give an empty mapping.
		characterMappings.put(name.trim(), names.toArray(new String[0]));
	}

	/**
	 * @param gui the window that shows the output in GUI mode
	 */
	public void setGui(SLCGui gui) {
		this.gui = gui;
	}

	/** @return true when output goes to the console */
	public boolean isConsoleMode() {
		return consoleMode;
	}

	/** @param consoleMode true to show output on the console */
	public void setConsoleMode(boolean consoleMode) {
		this.consoleMode = consoleMode;
	}

	/** @return true when output goes to the window */
	public boolean isGuiMode() {
		return guiMode;
	}

	/** @param guiMode true to show output in the window */
	public void setGuiMode(boolean guiMode) {
		this.guiMode = guiMode;
	}

	/** @return true when there is no console, so problems show as dialogs */
	public boolean isNoConsole() {
		return noConsole;
	}

	/** @param noConsole true when there is no console */
	public void setNoConsole(boolean noConsole) {
		this.noConsole = noConsole;
	}

	/** @return true when debug logging is on */
	public boolean isDbg() {
		return dbg;
	}

	/** @param dbg true to turn debug logging on */
	public void setDbg(boolean dbg) {
		this.dbg = dbg;
	}

	/** @param dbgfile the log file, "" for none */
	public void setDbgfile(String dbgfile) {
		this.dbgfile = dbgfile;
	}

	/** @return the debug level */
	public int getDbglevel() {
		return dbglevel;
	}

	/** @param dbglevel the debug level; above 0 also turns debugging on */
	public void setDbglevel(int dbglevel) {
		this.dbglevel = dbglevel;
		// A later setDbg can still turn logging off or on regardless of the level.
		this.dbg = dbglevel > 0;
	}

	/** @return the Excel output file, "" for none */
	public String getExcelfile() {
		return excelfile;
	}

	/** @param excelfile the Excel output file, "" for none */
	public void setExcelfile(String excelfile) {
		this.excelfile = excelfile;
	}

	/** @return true to add the extra sheets to the workbook */
	public boolean isExcelExtra() {
		return excelExtra;
	}

	/** @param excelExtra true to add the extra sheets to the workbook */
	public void setExcelExtra(boolean excelExtra) {
		this.excelExtra = excelExtra;
	}

	/** @return the folder with the scripts */
	public String getDirectory() {
		return directory;
	}

	/** @param directory the folder with the scripts */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** @return true to show every line read */
	public boolean isConsoleVerbose() {
		return consoleVerbose;
	}

	/** @param consoleVerbose true to show every line read */
	public void setConsoleVerbose(boolean consoleVerbose) {
		this.consoleVerbose = consoleVerbose;
	}

	/** @return true to add reacts to the counts */
	public boolean isIncludeReacts() {
		return includeReacts;
	}

	/** @param includeReacts true to add reacts to the counts */
	public void setIncludeReacts(boolean includeReacts) {
		this.includeReacts = includeReacts;
	}

	/** @return the comma-separated names whose lines are shown */
	public String getMatch() {
		return match;
	}

	/** @param match the comma-separated names whose lines are shown */
	public void setMatch(String match) {
		this.match = match;
	}

	/** @return true to order by total, descending */
	public boolean isSortedByLines() {
		return sortedByLines;
	}

	/** @param sortedByLines true to order by total, descending */
	public void setSortedByLines(boolean sortedByLines) {
		this.sortedByLines = sortedByLines;
	}

	/** @return true to order by name */
	public boolean isSortedByName() {
		return sortedByName;
	}

	/** @param sortedByName true to order by name */
	public void setSortedByName(boolean sortedByName) {
		this.sortedByName = sortedByName;
	}

	/** @return true to shade the workbook's rows grey and white in turn */
	public boolean isAlternateLines() {
		return alternateLines;
	}

	/** @param alternateLines true to shade the workbook's rows in turn */
	public void setAlternateLines(boolean alternateLines) {
		this.alternateLines = alternateLines;
	}

	/** @return true to show counts of 0 */
	public boolean isDisplayZero() {
		return displayZero;
	}

	/** @param displayZero true to show counts of 0 */
	public void setDisplayZero(boolean displayZero) {
		this.displayZero = displayZero;
	}

	/** @return the password for encrypted PDFs */
	public String getPassword() {
		return password;
	}

	/** @param password the password for encrypted PDFs */
	public void setPassword(String password) {
		this.password = password;
	}

	/** @return the encoding of text files and PDF text */
	public String getEncoding() {
		return encoding;
	}

	/** @param encoding the encoding of text files and PDF text */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** @param encodingIsSet true when the encoding was given explicitly */
	public void setEncodingIsSet(boolean encodingIsSet) {
		this.encodingIsSet = encodingIsSet;
	}

	/** @return true to count each speech line of Format3 */
	public boolean isCountSeparateLines() {
		return countSeparateLines;
	}

	/** @param countSeparateLines true to count each speech line of Format3 */
	public void setCountSeparateLines(boolean countSeparateLines) {
		this.countSeparateLines = countSeparateLines;
	}

	/** @return true to show the text read from each file */
	public boolean isOutputContent() {
		return outputContent;
	}

	/** @param outputContent true to show the text read from each file */
	public void setOutputContent(boolean outputContent) {
		this.outputContent = outputContent;
	}

	/** @return true to count files below their format's minimal share */
	public boolean isIgnoreMinimal() {
		return ignoreMinimal;
	}

	/** @param ignoreMinimal true to count files below their format's minimal share */
	public void setIgnoreMinimal(boolean ignoreMinimal) {
		this.ignoreMinimal = ignoreMinimal;
	}

	/** @return the Format4 column holding the speaker */
	public String getCSV_COLUMN_NAME() {
		return CSV_COLUMN_NAME;
	}

	/** @param name the Format4 column holding the speaker */
	public void setCSV_COLUMN_NAME(String name) {
		CSV_COLUMN_NAME = name;
	}

	/** @return the Format4 column holding the speech */
	public String getCSV_COLUMN_TEXT() {
		return CSV_COLUMN_TEXT;
	}

	/** @param text the Format4 column holding the speech */
	public void setCSV_COLUMN_TEXT(String text) {
		CSV_COLUMN_TEXT = text;
	}

	/** @return the number of lines skipped at the start of each file */
	public int getCSV_SKIP_LINES() {
		return CSV_SKIP_LINES;
	}

	/** @param lines the number of lines skipped at the start of each file */
	public void setCSV_SKIP_LINES(int lines) {
		CSV_SKIP_LINES = lines;
	}

	/** @return the most words a character name has */
	public int getCHARACTER_MAX_PARTS() {
		return CHARACTER_MAX_PARTS;
	}

	/** @param parts the most words a character name has */
	public void setCHARACTER_MAX_PARTS(int parts) {
		CHARACTER_MAX_PARTS = parts;
	}

	/** @return the title of the character column */
	public String getCHARACTER_TITLE() {
		return CHARACTER_TITLE;
	}

	/** @param title the title of the character column */
	public void setCHARACTER_TITLE(String title) {
		CHARACTER_TITLE = title;
	}

	/** @return the title of the actor column */
	public String getACTOR_TITLE() {
		return ACTOR_TITLE;
	}

	/** @param title the title of the actor column */
	public void setACTOR_TITLE(String title) {
		ACTOR_TITLE = title;
	}

	/** @return the title of the episode column of the episode-info sheet */
	public String getEPISODE_TITLE() {
		return EPISODE_TITLE;
	}

	/** @param title the title of the episode column of the episode-info sheet */
	public void setEPISODE_TITLE(String title) {
		EPISODE_TITLE = title;
	}

	/** @return the title of the total column */
	public String getTOTAL_TITLE() {
		return TOTAL_TITLE;
	}

	/** @param title the title of the total column */
	public void setTOTAL_TITLE(String title) {
		TOTAL_TITLE = title;
	}

	/** @return the name of the episode-info sheet */
	public String getEXTRAINFO_TITLE() {
		return EXTRAINFO_TITLE;
	}

	/** @param title the name of the episode-info sheet */
	public void setEXTRAINFO_TITLE(String title) {
		EXTRAINFO_TITLE = title;
	}

	/** @return the name of the mappings sheet */
	public String getEXTRANAMES_TITLE() {
		return EXTRANAMES_TITLE;
	}

	/** @param title the name of the mappings sheet */
	public void setEXTRANAMES_TITLE(String title) {
		EXTRANAMES_TITLE = title;
	}

	/** @return the name of the ignored-names sheet */
	public String getIGNOREDNAMES_TITLE() {
		return IGNOREDNAMES_TITLE;
	}

	/** @param title the name of the ignored-names sheet */
	public void setIGNOREDNAMES_TITLE(String title) {
		IGNOREDNAMES_TITLE = title;
	}
}
