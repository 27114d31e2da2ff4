/*
 * Runs the script line counter's command on small script files and checks the counts table it
 * prints, the workbooks it writes and its log. Before every test, writeScripts puts one episode in
 * each of three formats into a fresh folder. The table helper cuts the console output down to the
 * table from its Character heading and squeezes runs of spaces, so expectations read as
 * space-separated words. The command reads its ini and properties files from the working folder,
 * so tearDown deletes them and the log after each test.
 */
package org.ellarex.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jdom.Element;
import org.jopendocument.dom.ODPackage;
import org.jopendocument.dom.spreadsheet.SpreadSheet;
import org.jopendocument.dom.text.Paragraph;
import org.jopendocument.dom.text.TextDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptLineCounterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File scripts;

	// The settings files are read from the working folder
	private static final String[] SETTINGS_FILES = { "ScriptLineCounter.ini", "ScriptLineCounter.log",
			"ScriptLineCounter-IgnoreCharacters.properties", "ScriptLineCounter-CharacterNames.properties",
			"ScriptLineCounter-CharacterMapping.properties" };

	/**
	 * Writes three episodes: Format1 with a title and a prose line, Format4,
	 * and a Format3 screenplay.
	 */
	public static File writeScripts(File dir) throws Exception {
		// ep1 has seven lines, and the title page and the prose line are not speech: 5 of 7 is the
		// 71% the test expects.
		write(new File(dir, "ep1.txt"), "Title page of episode one\nAnna: Hello there.\nBob: Hi Anna.\n"
				+ "Anna: (laughs)\nLater that day they met again in the park: nobody spoke.\n"
				+ "Both: Goodbye!\nNarrator: It was a dark night.\n");
		// ep2 has a header row and four speeches, so 4 of its 5 lines are recognised; the second
		// of Bob's rows is a single parenthetical.
		write(new File(dir, "ep2.csv"), "Name,Text\nBob,\"Where is everybody?\"\nAnna,\"Here, with me.\"\n"
				+ "Carl,Me too\nBob,(sighs)\n");
		// ep3 has nine non-blank lines; the scene heading and the action line are not speech,
		// which leaves 7 of 9, about 77.78%.
		write(new File(dir, "ep3.txt"), "INT. HOUSE - NIGHT\n\nAnna walks in.\n\nANNA\nWho is there?\n"
				+ "Show yourself.\n\nCARL\n(whispers)\n\nBOB\nJust me.\n");
		return dir;
	}

	/**
	 * Written as UTF-8, replacing any file already there.
	 */
	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void writeProperties() throws Exception {
		// Both is mapped to two characters and Narrator is ignored. Anna gets an actor name whose
		// underscore the table shows as a space.
		write(new File("ScriptLineCounter-CharacterMapping.properties"), "Both=Anna,Bob\n");
		write(new File("ScriptLineCounter-IgnoreCharacters.properties"), "1=Narrator\n");
		write(new File("ScriptLineCounter-CharacterNames.properties"), "Anna=Anna_Actress\n");
	}

	/** The table's lines, with runs of spaces made one. */
	public static String table(String out) {
		// Everything before the first Character heading is dropped. The heading must appear in the
		// output, or indexOf gives -1 and substring throws.
		return out.substring(out.indexOf("Character")).replaceAll(" +", " ");
	}

	/** The character names of the table, in order. */
	private static List<String> names(String out) {
		List<String> result = new ArrayList<String>();
		for (String line : table(out).split("\n")) {
			result.add(line.split(" ")[0]);
		}
		// The first entry is the heading's own word, Character, so it is skipped.
		return result.subList(1, result.size());
	}

	private String run(String... args) throws Exception {
		return CommandRunner.main(SLCCommand.class, args);
	}

	@Before
	public void setUp() throws Exception {
		// Every test starts from a fresh scripts folder inside the temporary folder, which the
		// rule removes afterwards.
		scripts = writeScripts(folder.newFolder("scripts"));
	}

	@After
	public void tearDown() {
		for (String name : SETTINGS_FILES) {
			new File(name).delete();
		}
	}

	@Test
	public void countsLinesPerCharacterAndEpisode() throws Exception {
		String out = run("-p", scripts.getPath());
		// The title and the prose line with a colon are no speech
		assertTrue(out, out.contains("ep1.txt : Format1, 71% recognised (5 of 7 lines)\n"));
		assertTrue(out, out.contains("ep2.csv : Format4, 80% recognised (4 of 5 lines)\n"));
		// ep3 is weighed over its non-blank lines only: nine lines, of which seven are speech.
		assertTrue(out, out.contains("ep3.txt : Format3, 78% recognised (7 of 9 lines)\n"));
		// Reacts are left out, names match ignoring case, in order of first appearance
		assertEquals("Character Actor ep1 ep2 ep3 Total\nAnna 1 1 1 3\nBob 1 1 1 3\nBoth 1 1\n"
				+ "Narrator 1 1\nCarl 1 1\n", table(out));

		// Files of the same name are episodes of their own
		File dir = folder.newFolder("same");
		// Both files share the base name ep1, so both columns are titled ep1: Anna's 2 comes from
		// the .csv and her 1 from the .txt.
		write(new File(dir, "ep1.csv"), "Name,Text\nAnna,Hey\nAnna,Again\n");
		write(new File(dir, "ep1.txt"), "Anna: Hi\nBob: Yo\n");
		assertEquals("Character Actor ep1 ep1 Total\nAnna 2 1 3\nBob 1 1\n", table(run("-p", dir.getPath())));
	}

	@Test
	public void appliesReactsIgnoredNamesActorsAndMappings() throws Exception {
		writeProperties();
		// Worked: with the mapping, the Both speech in ep1 adds one to Anna and one to Bob, giving
		// 2 each, and the ignored Narrator drops out.
		assertEquals("Character Actor ep1 ep2 ep3 Total\nAnna Anna Actress 2 1 1 4\nBob 2 1 1 4\nCarl 1 1\n",
				table(run("-p", scripts.getPath())));
		// -r counts reacts too. Anna gains her laugh in ep1 (3), Bob his sigh in ep2 (2), and Carl
		// his whisper in ep3, for a total of 2.
		assertEquals("Character Actor ep1 ep2 ep3 Total\nAnna Anna Actress 3 1 1 5\nBob 2 2 1 5\nCarl 1 1 2\n",
				table(run("-p", scripts.getPath(), "-r")));

		// Only a speech that is one parenthetical is a react
		File dir = folder.newFolder("reacts");
		write(new File(dir, "a.txt"), "Carl: (laughs) I knew it (smiles)\nCarl: (sighs)\n");
		write(new File(dir, "b.txt"), "DORA\n(quietly) Look at that (points)\n");
		// Carl's first speech has text between its parentheticals, so it counts; his second is a
		// single parenthetical and doesn't. DORA's screenplay speech counts by the same rule.
		assertEquals("Character Actor a b Total\nCarl 1 1\nDORA 1 1\n", table(run("-p", dir.getPath())));
	}

	@Test
	public void ordersAndShowsZeroes() throws Exception {
		// -s orders by total, highest first. With -r, Anna and Bob have 4, Carl 2, and Both and
		// Narrator 1; tied names keep their first-appearance order.
		assertEquals(Arrays.asList("Anna", "Bob", "Carl", "Both", "Narrator"), names(run("-p", scripts.getPath(), "-s", "-r")));
		// Without -r, Both, Narrator and Carl tie at 1 and stay in the order they first appear.
		assertEquals(Arrays.asList("Anna", "Bob", "Both", "Narrator", "Carl"), names(run("-p", scripts.getPath(), "-s")));
		// -n sorts by name and wins over -s; with -r it gives the same order.
		assertEquals(Arrays.asList("Anna", "Bob", "Both", "Carl", "Narrator"), names(run("-p", scripts.getPath(), "-s", "-n")));
		assertEquals(Arrays.asList("Anna", "Bob", "Both", "Carl", "Narrator"), names(run("-p", scripts.getPath(), "-n", "-r")));
		// -z writes 0 for the episodes where Both never speaks instead of leaving them blank.
		assertTrue(table(run("-p", scripts.getPath(), "-z")).contains("\nBoth 1 0 0 1\n"));
	}

	@Test
	public void writesWorkbooks() throws Exception {
		writeProperties();
		File xlsx = new File(folder.getRoot(), "out.xlsx");
		// -xe adds the sheets Episode info, Mappings and Ignored names beside the counts sheet.
		String out = run("-p", scripts.getPath(), "-x", xlsx.getPath(), "-xe");
		assertTrue(out, out.contains("Anna Actress"));
		Workbook wb = WorkbookFactory.create(xlsx);
		assertTrue(wb instanceof XSSFWorkbook);
		Sheet lines = wb.getSheetAt(0);
		assertEquals("Anna", lines.getRow(1).getCell(0).getStringCellValue());
		// Column 5 is the total, after name, actor and three episodes: with the mapping Anna has
		// 2+1+1 = 4.
		assertEquals(4, lines.getRow(1).getCell(5).getNumericCellValue(), 0);
		// Rows are shaded grey and white in turn by default
		assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), lines.getRow(1).getCell(0).getCellStyle().getFillForegroundColor());
		assertEquals(IndexedColors.WHITE.getIndex(), lines.getRow(2).getCell(0).getCellStyle().getFillForegroundColor());
		Sheet info = wb.getSheet("Episode info");
		// Row 3 of Episode info is the third episode, ep3, read as Format3; its share is 7/9 kept
		// to two decimals, 77.78.
		assertEquals("Format3", info.getRow(3).getCell(2).getStringCellValue());
		assertEquals(77.78, info.getRow(3).getCell(3).getNumericCellValue(), 0);
		assertEquals("Anna,Bob", wb.getSheet("Mappings").getRow(1).getCell(1).getStringCellValue());
		assertEquals("Narrator", wb.getSheet("Ignored names").getRow(1).getCell(0).getStringCellValue());

		File xls = new File(folder.getRoot(), "out.xls");
		// Without -xe only the counts sheet is written, and with -a the first data row is not
		// filled grey.
		run("-p", scripts.getPath(), "-x", xls.getPath(), "-a");
		wb = WorkbookFactory.create(xls);
		assertTrue(wb instanceof HSSFWorkbook);
		assertEquals(1, wb.getNumberOfSheets());
		assertFalse(wb.getSheetAt(0).getRow(1).getCell(0).getCellStyle().getFillForegroundColor()
				== IndexedColors.GREY_25_PERCENT.getIndex());

		File txt = new File(folder.getRoot(), "out.txt");
		out = run("-p", scripts.getPath(), "-x", txt.getPath());
		// An extension other than .xls or .xlsx is rejected with this message, and no out.txt is
		// created.
		assertTrue(out, out.contains("ERROR: Excelfile should be of type .xls, .xlsx (" + txt.getPath() + ")"));
		assertFalse(txt.exists());
	}

	@Test
	public void readsIniWithTheCommandLineWinning() throws Exception {
		File other = new File(folder.getRoot(), "other.xlsx");
		File given = new File(folder.getRoot(), "given.xlsx");
		// An unknown fileformat autodetects, and debug=1 writes the log
		write(new File("ScriptLineCounter.ini"), "[Settings]\ninputdirectory=" + scripts.getPath()
				+ "\nexcelfile=" + other.getPath() + "\nsortbyname=true\ndisplayzeroes=true\nfileformat=bogus\ndebug=1\n"
				+ "[Titles]\ncharactertitle=Role\ntotaltitle=Sum\n[IgnoreCharacters]\n1=Narrator\n"
				+ "[CharacterNames]\nBob=Bob_Actor\n");
		// The command line's -x wins over the ini's excelfile, so only given.xlsx is written.
		// Sorting by name, zeroes, the Role and Sum titles, the ignored Narrator and Bob's actor
		// all come from the ini. The replaceAll drops the line naming the Excel file.
		String out = run("-x", given.getPath());
		assertEquals("Role Actor ep1 ep2 ep3 Sum\nAnna 1 1 1 3\nBob Bob Actor 1 1 1 3\nBoth 1 0 0 1\nCarl 0 1 0 1\n",
				out.substring(out.indexOf("Role")).replaceAll(" +", " ").replaceAll("Excel file.*\n", ""));
		assertTrue(given.exists());
		assertFalse(other.exists());
		File log = new File("ScriptLineCounter.log");
		// The log from debug=1 must exist; deleting it lets the debug=0 run show that it writes
		// none.
		assertTrue(log.delete());
		write(new File("ScriptLineCounter.ini"), "[Settings]\ndebug=0\ninputdirectory=" + scripts.getPath() + "\n");
		run();
		assertFalse(log.exists());
	}

	@Test
	public void reportsMissingOrEmptyFolder() throws Exception {
		File missing = new File(folder.getRoot(), "missing");
		write(new File("ScriptLineCounter.ini"), "[Settings]\ninputdirectory=" + missing.getPath() + "\n");
		// The folder comes from the ini alone, and the error is the last line printed.
		assertTrue(run().endsWith("\nERROR: Input directory '" + missing.getPath() + "' not found\n"));
		File empty = folder.newFolder("empty");
		// A folder that exists but holds no files gives an error of its own.
		assertTrue(run("-p", empty.getPath()).endsWith("\nERROR: No input files found in '" + empty.getPath() + "'\n"));
	}

	@Test
	public void choosesFormatsByTheirRules() throws Exception {
		// Forcing Format2 recognises 0% of ep1, below the 30% needed, and the table is left with
		// no episode columns.
		String out = run("-p", scripts.getPath(), "-ff", "2");
		assertTrue(out, out.contains("ERROR: 'ep1.txt' not recognised: Format2 recognises 0% of 7 lines, 30% needed"));
		assertEquals("Character Actor Total\n", table(out));
		// Forcing Format1 with -im and -ci 1 changes how many lines each file is weighed over: ep1
		// becomes 5 of 6, 83%, and ep3 gets none of its 8.
		out = run("-p", scripts.getPath(), "-ff", "format1", "-im", "-ci", "1");
		assertTrue(out, out.contains("ep1.txt : Format1, 83% recognised (5 of 6 lines)"));
		assertTrue(out, out.contains("ep3.txt : Format1, 0% recognised (0 of 8 lines)"));
		// Each line of a Format3 speech counts with -cs
		assertTrue(table(run("-p", scripts.getPath(), "-cs")).contains("\nAnna 1 1 2 4\n"));

		File dir = folder.newFolder("columns");
		// -cn and -ct pick the name and text columns by heading, ignoring case, as who matches
		// Who; the two-word name is kept whole.
		write(new File(dir, "ep.csv"), "Who,Says\nDoctor Who,Hello\nAnna,Hi\n");
		assertEquals("Character Actor ep Total\nDoctor Who 1 1\nAnna 1 1\n",
				table(run("-p", dir.getPath(), "-cn", "who", "-ct", "Says")));
		// With -cm 1 the line whose name is two words is not counted, while the one-word names
		// still are.
		write(new File(dir, "ep.csv"), "Doctor Who: Hello\nAnna: Hi\nBob: Hey\n");
		assertEquals("Character Actor ep Total\nAnna 1 1\nBob 1 1\n", table(run("-p", dir.getPath(), "-cm", "1")));
		// A row whose quoted cell holds line breaks weighs as the lines that it spans
		write(new File(dir, "ep.csv"), "Name,Text\nAnna,\"Hello\nthere\nyou\"\nBob,\"Hi\nAnna\"\nCarl,Good morning\n");
		// The file has seven physical lines: the header, three for Anna's row, two for Bob's and
		// one for Carl's. The rows weigh 3+2+1 = 6, so 6 of 7 is 86%, yet each row is still one
		// speech.
		out = run("-p", dir.getPath());
		assertTrue(out, out.contains("ep.csv : Format4, 86% recognised (6 of 7 lines)\n"));
		assertEquals("Character Actor ep Total\nAnna 1 1\nBob 1 1\nCarl 1 1\n", table(out));
	}

	@Test
	public void showsLinesReadAndContent() throws Exception {
		// -v echoes every line with the name recognised for it, padded to 20 characters, or with
		// blanks where no name was found.
		String out = run("-p", scripts.getPath(), "-v");
		assertTrue(out, out.contains("\n                    | Title page of episode one\n"));
		assertTrue(out, out.contains("\nAnna                | Anna: Hello there.\n"));
		// -m limits the echo to the named characters, matched ignoring case, so CARL's lines show
		// and Anna's don't.
		out = run("-p", scripts.getPath(), "-m", "carl,Both");
		assertTrue(out, out.contains("\nBoth                | Both: Goodbye!\nep2.csv"));
		assertTrue(out, out.contains("\nCARL                | CARL\nCARL                | (whispers)\n"));
		assertFalse(out, out.contains("Anna: Hello"));
		// -oc prints each file's content under a --- name --- heading, blank lines included.
		out = run("-p", scripts.getPath(), "-oc");
		assertTrue(out, out.contains("--- ep3.txt ---\nINT. HOUSE - NIGHT\n\nAnna walks in.\n"));
	}

	@Test
	public void writesDebugLogOnlyWhenAsked() throws Exception {
		File log = new File("ScriptLineCounter.log");
		run("-p", scripts.getPath());
		assertFalse(log.exists());
		// -3 writes the log at level 3, recording where the level came from and each file's line
		// count; ep2.csv has 5.
		run("-p", scripts.getPath(), "-3");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains(" - Debug level set to 3 from commandline\n"));
		assertTrue(text, text.contains("processFile: 'ep2.csv' has 5 lines"));
	}

	@Test
	public void showsUsage() throws Exception {
		// -q prints the same usage as -?.
		for (String option : new String[] { "-?", "-q" }) {
			String out = run(option);
			assertTrue(out, out.contains("Usage:\n"));
			assertTrue(out, out.contains("-ff fileformat : Force use of specific fileformat, 0..4, invalid"));
		}
	}

	@Test
	public void namesTheMissingJar() throws Exception {
		// CommandRunner is the child JVM's main, so the missing-jar dialog is closed and its text
		// printed. Without opencsv the run exits with 1, and the message lists every required jar.
		String out = CommandRunner.withoutJar("opencsv", CommandRunner.class, "-p", scripts.getPath());
		assertTrue(out, out.startsWith("exit 1\n"));
		assertTrue(out, out.contains("A required file is missing from ./lib : 'opencsv-2.3.jar'"));
		assertTrue(out, out.contains("- ini4j-0.5.2.jar\n"));
		// The jars are named as the build ships them, also those that read .ods and .pdf files
		assertTrue(out, out.contains("- poi-ooxml-schemas-3.10-FINAL.jar\n- poi-scratchpad-3.10-FINAL.jar\n"));
		File dir = folder.newFolder("types");
		// Empty .ods and .pdf files are enough to make the run need the jOpenDocument and pdfbox
		// jars, which the next two runs remove in turn.
		write(new File(dir, "a.ods"), "");
		write(new File(dir, "b.pdf"), "");
		out = CommandRunner.withoutJar("jOpenDocument", CommandRunner.class, "-p", dir.getPath());
		assertTrue(out, out.contains("A required file is missing from ./lib : 'jOpenDocument-1.3.jar'"));
		out = CommandRunner.withoutJar("pdfbox", CommandRunner.class, "-p", dir.getPath());
		assertTrue(out, out.contains("A required file is missing from ./lib : 'pdfbox-1.8.4.jar'"));
	}

	@Test
	public void readsEveryInputType() throws Exception {
		File dir = folder.newFolder("types");
		// The same four lines go into every format, so each file should count Anna twice, since
		// her laugh is a react, and Bob once.
		String[] lines = { "Anna: Hello there.", "Bob: Hi Anna.", "Anna: (laughs)", "Anna: See you." };
		String script = String.join("\n", lines) + "\n";
		write(new File(dir, "a.txt"), script);
		// The csv keeps the Name,Text layout and quotes the parenthetical cell.
		write(new File(dir, "b.csv"), "Name,Text\n" + script.replaceAll(": ", ",").replace("(laughs)", "\"(laughs)\""));
		Files.copy(getClass().getResourceAsStream("/script.doc"), new File(dir, "c.doc").toPath());
		XWPFDocument docx = new XWPFDocument();
		for (String line : lines) {
			docx.createParagraph().createRun().setText(line);
		}
		save(docx, new File(dir, "d.docx"));
		RTFEditorKit kit = new RTFEditorKit();
		Document rtf = kit.createDefaultDocument();
		rtf.insertString(0, script, null);
		OutputStream out = new FileOutputStream(new File(dir, "e.rtf"));
		kit.write(out, rtf, 0, rtf.getLength());
		out.close();
		TextDocument odt = TextDocument.createEmpty(lines[0]);
		for (int n = 1; n < lines.length; n++) {
			odt.add(new Paragraph(lines[n]));
		}
		odt.saveAs(new File(dir, "f.odt"));
		// i.odt and j.ods are the same documents, marked with version 1.3.
		odt.saveAs(setVersion13(odt.getPackage(), new File(dir, "i.odt")));
		String[][] rows = new String[lines.length][];
		for (int n = 0; n < lines.length; n++) {
			rows[n] = lines[n].split(": ");
		}
		SpreadSheet ods = SpreadSheet.createEmpty(new DefaultTableModel(rows, new String[] { "Name", "Text" }));
		ods.saveAs(new File(dir, "g.ods"));
		ods.saveAs(setVersion13(ods.getPackage(), new File(dir, "j.ods")));
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream content = new PDPageContentStream(pdf, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 12);
		content.moveTextPositionByAmount(50, 700);
		for (String line : lines) {
			content.drawString(line);
			content.moveTextPositionByAmount(0, -20);
		}
		content.endText();
		content.close();
		// The PDF is encrypted with a user password, so it is read only when -pp supplies that
		// password.
		pdf.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
		pdf.save(new File(dir, "h.pdf"));
		pdf.close();
		// The same PDF protected with AES-128 by qpdf, user password "secret"
		Files.copy(getClass().getResourceAsStream("/aes128.pdf"), new File(dir, "k.pdf").toPath());

		// The eleven files a to k give Anna 2 each, 22 in all, and Bob 11.
		String counts = table(run("-p", dir.getPath(), "-pp", "secret"));
		assertEquals("Character Actor a b c d e f g h i j k Total\nAnna 2 2 2 2 2 2 2 2 2 2 2 22\n"
				+ "Bob 1 1 1 1 1 1 1 1 1 1 1 11\n", counts);
		String withoutPassword = run("-p", dir.getPath());
		assertTrue(withoutPassword, withoutPassword.contains("ERROR: Could not read 'h.pdf'"));
		assertTrue(withoutPassword, withoutPassword.contains("ERROR: Could not read 'k.pdf'"));
		// Without the password both PDFs are reported unreadable and drop out of the columns,
		// leaving nine episodes.
		assertTrue(table(withoutPassword).startsWith("Character Actor a b c d e f g i j Total\n"));
	}

	/**
	 * Marks an ODF package as version 1.3, as LibreOffice 7 saves it, and
	 * returns the file to save it as.
	 */
	private static File setVersion13(ODPackage pkg, File file) {
		// Called with true first, so that meta.xml is there for the loop below.
		pkg.getMeta(true);
		for (String part : new String[] { "content.xml", "styles.xml", "meta.xml" }) {
			Element root = pkg.getDocument(part).getRootElement();
			// Sets version in each root element's own namespace; the package is changed in place,
			// and the caller saves it to the returned file.
			root.setAttribute("version", "1.3", root.getNamespace());
		}
		return file;
	}

	private static void save(XWPFDocument doc, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		doc.write(out);
		out.close();
	}
}
