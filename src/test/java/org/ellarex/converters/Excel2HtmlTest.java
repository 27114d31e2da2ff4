/*
 * Drives the Excel-to-HTML command end to end. Each test builds a workbook with POI in a temporary
 * folder, writes a small template of EXCEL2HTML tags, runs the command through CommandRunner, and
 * compares the written pages or the console output with exact text. Runs that end the JVM go
 * through CommandRunner.withoutJar, whose returned text begins with the exit code. The command
 * reads and writes its ini, log and default template in the working folder, so tearDown removes
 * them after each test and no test's settings reach the next.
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
import java.nio.file.StandardCopyOption;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Excel2HtmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Read from and written to the working folder
	private static final String[] WORKING_FILES = { "Excel2HTML.ini", "Excel2HTML.log", "Excel2Html-template.html" };

	@After
	public void tearDown() {
		// Deleting a file that was never written just returns false, so this works whatever the
		// test left behind.
		for (String name : WORKING_FILES) {
			new File(name).delete();
		}
	}

	/**
	 * Writes a sheet "Data" with a title row and three people, with a date and
	 * a formula, a second sheet "Other", and a sheet "Gaps" with empty cells,
	 * an empty row and text, error and boolean formulas.
	 */
	private File book(String name) throws Exception {
		// The extension picks the format: .xls gives the binary workbook and anything else gives
		// .xlsx, so the same data can be tested in both.
		Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
		Sheet sheet = wb.createSheet("Data");
		CellStyle date = wb.createCellStyle();
		// A built-in date format, so the cells given this style are read as dates rather than
		// plain numbers.
		date.setDataFormat((short) 14);
		Object[][] people = { { "Anna", 31 }, { "Bob", 25 }, { "Carl", 40 } };
		Row title = sheet.createRow(0);
		String[] titles = { "Name", "Age", "Born", "Double" };
		for (int col = 0; col < titles.length; col++) {
			title.createCell(col).setCellValue(titles[col]);
		}
		for (int n = 0; n < people.length; n++) {
			Row row = sheet.createRow(n + 1);
			row.createCell(0).setCellValue((String) people[n][0]);
			row.createCell(1).setCellValue((Integer) people[n][1]);
			// GregorianCalendar counts months from zero, so month 1 is the second month, which is
			// why the expected pages show 02 as the month.
			row.createCell(2).setCellValue(new GregorianCalendar(1990 + n, 1, 1).getTime());
			row.getCell(2).setCellStyle(date);
			// Sheet row n+1 is Excel row n+2, so the formula doubles the age on its own row; for
			// the first person B2*2 is 31*2 = 62.
			row.createCell(3).setCellFormula("B" + (n + 2) + "*2");
		}
		wb.createSheet("Other").createRow(0).createCell(0).setCellValue("other");
		// Gaps has cells only in columns A to C, leaves some of them empty, and has no row at
		// index 2, so the reader meets missing cells and a missing row.
		Sheet gaps = wb.createSheet("Gaps");
		gaps.createRow(0).createCell(0).setCellValue("Name");
		gaps.getRow(0).createCell(2).setCellValue("Note");
		gaps.createRow(1).createCell(0).setCellValue("Anna");
		gaps.getRow(1).createCell(2).setCellFormula("A2&\"!\"");
		gaps.createRow(3).createCell(0).setCellValue("Emil");
		gaps.getRow(3).createCell(1).setCellFormula("1/0");
		gaps.getRow(3).createCell(2).setCellFormula("A4=\"Emil\"");
		File file = new File(folder.getRoot(), name);
		OutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	private File template(String text) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private String run(String... args) throws Exception {
		return CommandRunner.main(E2HCommand.class, args);
	}

	@Test
	public void writesOnePage() throws Exception {
		// Without the template the run fails after the report, and writes no page (in a new JVM,
		// with every jar: it exits)
		File page = new File(folder.getRoot(), "page.html");
		// No class-path entry starts with this name, so the child JVM keeps every jar; it only
		// captures the exit code of a run that ends its process.
		String out = CommandRunner.withoutJar("no such jar", E2HCommand.class, "-f", book("book.xlsx").getPath(), "-o",
				page.getPath());
		assertTrue(out, out.startsWith("exit 2\n") && out.contains("\nERROR: Reading templatefile 'Excel2Html-template.html': "));
		assertFalse(page.exists());
		// Without -t the template shipped beside the jar is used
		Files.copy(new File(System.getProperty("basedir"), "Excel2Html-template.html").toPath(),
				new File("Excel2Html-template.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Without -t, the command takes this working-folder copy of the template.
		run("-f", book("book.xlsx").getPath(), "-o", page.getPath(), "-p", "People", "-hr");
		String html = read(page);
		assertTrue(html, html.contains("<title>People</title>"));
		assertTrue(html, html.contains("<tr><th>Name</th><th>Age</th><th>Born</th><th>Double</th></tr>"));
		assertTrue(html, html.contains("<tr><td>Anna</td><td>31</td><td>01-02-1990</td><td>62</td></tr>"));

		File tags = template("<h1><!-- EXCEL2HTML - PAGE-HEADER --></h1>\n<table>\n<!-- EXCEL2HTML - TABLE-HEADER -->\n"
				+ "<!-- EXCEL2HTML - TABLE-ROWS --><!-- EXCEL2HTML - TABLE-FOOTER -->\n</table>\n"
				+ "<p><!-- EXCEL2HTML - PAGE-FOOTER --></p>\n");
		// Expected: -th and -tf give header and footer cells with a colspan taken from the number
		// after the bar, -df reformats the dates, and -sf appends the formula text in brackets.
		// These row options keep only the first two people and repeat the header and footer around
		// each row.
		run("-f", book("book.xls").getPath(), "-t", tags.getPath(), "-o", page.getPath(), "-p", "Head", "-pf", "Foot",
				"-th", "Who|2,Born", "-tf", "Sum|3", "-r", "1", "-s", "2", "-m", "3", "-df", "yyyy/MM/dd", "-sf");
		String header = "<tr><th colspan=\"2\">Who</th><th>Born</th></tr>";
		String footer = "<tr><th colspan=\"3\">Sum</th></tr>";
		String nl = System.getProperty("line.separator");
		// Rows end with the platform line separator, while the template's own breaks stay \n.
		// Before comparing, the replace turns a separator followed directly by \n into a single
		// separator.
		assertEquals("<h1>Head</h1>\n<table>\n" + header + "\n<tr><td>Anna</td><td>31</td><td>1990/02/01</td>"
				+ "<td>62 [B2*2]</td></tr>" + nl + footer + nl + header + nl + "<tr><td>Bob</td><td>25</td>"
				+ "<td>1991/02/01</td><td>50 [B3*2]</td></tr>" + nl + footer + "\n</table>\n<p>Foot</p>\n",
				read(page).replace(nl + "\n", nl));

		File rows = template("<!-- EXCEL2HTML - TABLE-ROWS -->");
		// -fs takes the sheet either by its 1-based position or by its name, and both of these
		// select the sheet Other.
		for (String sheet : new String[] { "2", "Other" }) {
			run("-f", book("book.xlsx").getPath(), "-t", rows.getPath(), "-o", page.getPath(), "-fs", sheet);
			assertTrue(read(page).startsWith("<tr><td>other</td></tr>"));
		}

		// Empty cells are empty values, an empty row has no cells, formulas show their results
		File head = template("<!-- EXCEL2HTML - TABLE-HEADER --><!-- EXCEL2HTML - TABLE-ROWS -->");
		// The header reaches column C because the title row's last cell is there, so the gap at B
		// becomes an empty th. The division by zero shows as Excel's error text and the comparison
		// shows as TRUE.
		run("-f", book("book.xlsx").getPath(), "-t", head.getPath(), "-o", page.getPath(), "-fs", "Gaps", "-hr", "-s");
		assertEquals("<tr><th>Name</th><th></th><th>Note</th></tr><tr><td>Anna</td><td></td><td>Anna!</td></tr>" + nl
				+ "<tr></tr>" + nl + "<tr><td>Emil</td><td>#DIV/0!</td><td>TRUE</td></tr>" + nl, read(page));

		// A workbook that isn't there ends the run after the report, as a failed conversion
		// (in a new JVM, with every jar: it exits)
		assertEquals("exit 2\nERROR: Excelfile 'missing.xlsx' not found\nExcel2HTML 2.2.1.0: Convert Excel sheet to HTML output\n",
				CommandRunner.withoutJar("no such jar", E2HCommand.class, "-f", "missing.xlsx", "-o", page.getPath()));
	}

	@Test
	public void writesOnePagePerRow() throws Exception {
		// COLUMN 5 is one past the row's last cell, and empty
		File tags = template("<h1><!-- EXCEL2HTML - COLUMN 1 --></h1><!-- EXCEL2HTML - COLUMN 2 --><!-- EXCEL2HTML - COLUMN 5 -->");
		File dir = folder.newFolder("pages");
		// A ? in the output name is replaced by the data row's number, giving one page per person:
		// p1 for the first and p3 for the third.
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", dir.getPath() + "/p?.html", "-s");
		assertEquals("<h1>Anna</h1>31", read(new File(dir, "p1.html")).trim());
		assertEquals("<h1>Carl</h1>40", read(new File(dir, "p3.html")).trim());
		// In this pattern [1] takes column 1's value and * takes the row number formatted by -rf,
		// so %03d turns 2 into 002 and gives Bob-002.html. -m 3 stops after sheet row 3, so the
		// third person gets no page.
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", dir.getPath() + "/[1]-*.html", "-s",
				"-rf", "%03d", "-m", "3");
		assertEquals("<h1>Bob</h1>25", read(new File(dir, "Bob-002.html")).trim());
		assertFalse(new File(dir, "Carl-003.html").exists());

		// An empty cell and an empty row give empty values
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", dir.getPath() + "/g?.html", "-fs", "Gaps", "-s");
		// g1 is the first Gaps row, whose column 2 is empty; g2 is the missing sheet row, so every
		// tag on it is empty.
		assertEquals("<h1>Anna</h1>", read(new File(dir, "g1.html")).trim());
		assertEquals("<h1></h1>", read(new File(dir, "g2.html")).trim());
		// A page that can't be created is reported and skipped (in a new JVM, with every jar: it exits)
		assertTrue(new File(dir, "Bob").mkdir());
		String out = CommandRunner.withoutJar("no such jar", E2HCommand.class, "-f", book("book.xlsx").getPath(), "-t",
				tags.getPath(), "-o", dir.getPath() + "/[1]/x.html", "-s");
		assertEquals("exit 2\nExcel2HTML 2.2.1.0: Convert Excel sheet to HTML output\nERROR: Creating (multi)outputfile "
				+ dir.getPath() + "/Anna/x.html\nERROR: Creating (multi)outputfile " + dir.getPath() + "/Carl/x.html\n", out);
		assertEquals("<h1>Bob</h1>25", read(new File(dir, "Bob/x.html")).trim());
	}

	@Test
	public void writesConditionalParts() throws Exception {
		// Covers the IF syntax: = and == comparisons, !=, NOT, AND, OR and nested brackets,
		// followed by three malformed IFs. The third page shows that = ignores case: "carl"
		// matches, so line a stays empty there even though 40 >= 30.
		File tags = template("<!-- EXCEL2HTML - COLUMN 1 -->\n"
				+ "<!-- EXCEL2HTML - IF COLUMN 2 > 30 FI -->old<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (COLUMN 2 >= 30) AND NOT (COLUMN 1 = carl) FI -->a<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (COLUMN 1 == Anna) OR NOT (COLUMN 1 != Bob) FI -->b<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF COLUMN 2 < 30 AND COLUMN 1 = Bob FI -->c<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (31 = COLUMN 2) FI -->d<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (COLUMN 2 > 30) AND ((COLUMN 1 = Bob) OR (COLUMN 1 = Emil)) FI -->e<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (COLUMN 2 >) FI -->f<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF COLUMN 2 > FI -->h<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<!-- EXCEL2HTML - IF (COLUMN 2 > 30)) FI -->g<!-- EXCEL2HTML - ENDIF -->\n"
				+ "<p><!-- EXCEL2HTML - COLUMN 1 --> <!-- EXCEL2HTML - IF (COLUMN 1 = Bob) FI -->\nis Bob\n<!-- EXCEL2HTML - ENDIF --></p>\n");
		File dir = folder.newFolder("pages");
		String out = run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", dir.getPath() + "/p?.html", "-s");
		// The messages name each faulty expression: the = usage on line c, the missing value on f
		// and h, and the extra closing bracket on g, which leaves the brace level at -1.
		assertTrue(out, out.contains("Expression error: Wrong = or == usage in IF, ' COLUMN 2 < 30 AND COLUMN 1 = Bob '"));
		assertTrue(out, out.contains("Expression error: Missing value in IF, ' (COLUMN 2 >) '\n"
				+ "Expression error: Missing value in IF, ' COLUMN 2 > '\nLevel of braces not even: -1\n"));
		// A line whose condition fails stays, empty; a line with an error fails; the text around
		// a false IF stays
		assertEquals("Anna\nold\na\nb\n\nd\n\n\n\n\n<p>Anna </p>\n", read(new File(dir, "p1.html")));
		assertEquals("Bob\n\n\nb\n\n\n\n\n\n\n<p>Bob \nis Bob\n</p>\n", read(new File(dir, "p2.html")));
		assertEquals("Carl\nold\n\n\n\n\n\n\n\n\n<p>Carl </p>\n", read(new File(dir, "p3.html")));
		// -c leaves a short marker comment in place of each IF and ENDIF instead of removing them.
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", dir.getPath() + "/p?.html", "-s", "-c");
		assertTrue(read(new File(dir, "p2.html")).startsWith("Bob\n<!--e2h-if(condition)fi--><!--e2h-endif-->\n"));
		assertTrue(read(new File(dir, "p1.html")).endsWith("\n<p>Anna <!--e2h-if(condition)fi--><!--e2h-endif--></p>\n"));
	}

	@Test
	public void repeatsLoopLines() throws Exception {
		// The lines between LOOP-START and LOOP-STOP are written once per data row, each ending
		// with the platform separator.
		File tags = template("<ul>\n<!-- EXCEL2HTML - LOOP-START -->\n<li><!-- EXCEL2HTML - COLUMN 1 --></li>\n"
				+ "<!-- EXCEL2HTML - LOOP-STOP -->\n</ul>\n");
		File page = new File(folder.getRoot(), "page.html");
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", page.getPath(), "-s");
		String nl = System.getProperty("line.separator");
		assertEquals("<ul>\n<li>Anna</li>" + nl + "<li>Bob</li>" + nl + "<li>Carl</li>" + nl + "</ul>\n", read(page));
		// On Gaps the missing row still takes a turn of the loop, with an empty column value.
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", page.getPath(), "-s", "-fs", "Gaps");
		assertEquals("<ul>\n<li>Anna</li>" + nl + "<li></li>" + nl + "<li>Emil</li>" + nl + "</ul>\n", read(page));
		// -l keeps the loop markers in the page, in lower case, around every repetition.
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", page.getPath(), "-s", "-l");
		assertTrue(read(page).startsWith("<ul>\n<!-- excel2html - loop-start -->\n<li>Anna</li>" + nl
				+ "<!-- excel2html - loop-stop -->" + nl + "<!-- excel2html - loop-start -->"));
	}

	@Test
	public void showsTagsAndUsage() throws Exception {
		// -dt lists the tags a template may use and -? prints usage; a run with no arguments
		// prints the usage too.
		assertTrue(run("-dt").contains("Tags available for use in template:\n<!-- EXCEL2HTML - PAGE-HEADER -->"));
		assertTrue(run("-?").contains("Usage:\nExcel2HTML [-d|-0..-4|-d-] -f excelfile"));
		assertTrue(run().contains("Usage:\n"));
	}

	@Test
	public void readsIniWithTheCommandLineWinning() throws Exception {
		File page = new File(folder.getRoot(), "page.html");
		// The ini supplies every file and its own header. The command line's -p replaces that
		// header, while startrow=4 still applies, so the rows begin at sheet row 4, the third
		// person.
		Files.write(new File("Excel2HTML.ini").toPath(), ("[Settings]\nexcelfile=" + book("book.xlsx").getPath()
				+ "\noutputfile=" + page.getPath() + "\ntemplatefile="
				+ template("<!-- EXCEL2HTML - PAGE-HEADER --><!-- EXCEL2HTML - TABLE-ROWS -->").getPath()
				+ "\nheader=From ini\nstartrow=4\ndebug=1\n").getBytes(StandardCharsets.UTF_8));
		run("-p", "Given");
		assertTrue(read(page).startsWith("Given<tr><td>Carl</td>"));
		// debug=1 writes the log, debug=0 doesn't
		File log = new File("Excel2HTML.log");
		// The first ini's debug=1 wrote this log; deleting it proves it existed and clears the way
		// for the debug=0 check.
		assertTrue(log.delete());
		Files.write(new File("Excel2HTML.ini").toPath(), "[Settings]\ndebug=0\n".getBytes(StandardCharsets.UTF_8));
		run("-dt");
		assertFalse(log.exists());
	}

	@Test
	public void writesDebugLogOnlyWhenAsked() throws Exception {
		File log = new File("Excel2HTML.log");
		File page = new File(folder.getRoot(), "page.html");
		File tags = template("<!-- EXCEL2HTML - TABLE-ROWS -->");
		run("-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", page.getPath());
		assertFalse(log.exists());
		// -3 writes the log at level 3, recording where the level came from and each file read
		// with its line count.
		run("-3", "-f", book("book.xlsx").getPath(), "-t", tags.getPath(), "-o", page.getPath());
		String text = read(log);
		assertTrue(text, text.contains(" - Debug level set to 3 from commandline\n"));
		assertTrue(text, text.contains(" - readFile(): file: '" + tags.getPath() + "', lines: 1\n"));
	}

	@Test
	public void namesTheMissingJar() throws Exception {
		// Without the jar whose name starts with poi-3, even -? fails: the command exits with 1,
		// names the missing jar and lists the required ones.
		String out = CommandRunner.withoutJar("poi-3", E2HCommand.class, "-?");
		assertTrue(out, out.startsWith("exit 1\n"));
		assertTrue(out, out.contains("A required file is missing from ./lib : 'poi-3.10-FINAL.jar'"));
		assertTrue(out, out.contains("- ini4j-0.5.2.jar\n"));
		// This run reads an .xlsx workbook, and the missing schemas jar is reported in the same
		// way.
		out = CommandRunner.withoutJar("poi-ooxml-schemas", E2HCommand.class, "-f", book("book.xlsx").getPath(), "-o",
				new File(folder.getRoot(), "page.html").getPath());
		assertTrue(out, out.contains("A required file is missing from ./lib : 'poi-ooxml-schemas-3.10-FINAL.jar'"));
	}
}
