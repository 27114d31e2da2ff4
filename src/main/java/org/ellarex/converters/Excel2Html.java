/*
 * Converts one sheet of an Excel workbook into HTML by filling a line-based template. execute
 * opens the workbook with Apache POI and passes the chosen sheet to processThisSheet, which reads
 * the template and writes either one file or one file per data row. Each template line goes
 * through replaceSingleTags, which swaps page and table header and footer tags, a whole-table rows
 * tag and single COLUMN tags for cell text, and evaluates IF and ENDIF tags through
 * parseFilterQuery. The filterStatus field carries the number of open false conditions from one
 * template line to the next, so text inside them is dropped. Lines between LOOP-START and
 * LOOP-STOP are gathered and repeated once per sheet row. The wb and frmEval fields are set only
 * while execute runs, and cell formatting relies on them.
 */
package org.ellarex.converters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Excel2Html {
	// Excelfile filename with the Excel Workbook to convert
	private String excelfile = "";
	
	// Sheet the sheetnumber 1st sheet = 1, default is 1 
	private int sheet = 1;
	
	// Sheetname name of the sheet to process. If set to anything else than "" the sheetnumber is overriden.
	private String sheetname = "";
	
	// HTMLfile filename of the HTML file to create
	private String htmlfile = "";
	
	// If htmlfile contains an ?,* or a [ it will be rewritten as a mask.
	private String htmlmask = "";
	// Flag is set (true), when a multifile output is requested
	private boolean multifile = false;
	
	// Templatefile filename of the template html file, default = "Excel2Html-template.html"); 
	private String templatefile = "Excel2Html-template.html";
	
	// Headerrow boolean flag indicating presence of header row in the Excelfile, default is false;
	private boolean tableheadrow = false;
	
	// Repeatcount number of rows after which the table header is repeated, 0 if no repeat is needed
	private int repeatcount = 0;
	
	// Newheader optional content for new header  
	private String newheader = "";
	
	// Newfooter optional content for new footer  
	private String newfooter = "";
	
	// Tblheader optional content for the new table header  
	private  String tblheader = "";
	
	// Tblfooter optional content for the new table footer  
	private String tblfooter = "";
	
	// Startrow the starting row number, default is 1 
	private int startrow = 1;
	
	// Maxrow the ending row number, 0 or < startrow is no maximum used, default is 0
	private int maxrow = 0;
	
	// Showhelp boolean flag that trigger to show the help for the command line parameters
	private boolean showhelp = false;
	
	// Rowformat format expression for the ?, * substitution in the filename
	private String rowformat = "%d";
	
	// Dateformate (SimpleDateFormat in Java)  for date fields
	private String dateformat = "dd-MM-yyyy";

	// Flag to surpress all output(on screen), error output will be written to the logfile
	private boolean quiet = false;
	
	// Flag to indicate the output of the formulas after reading 
	private boolean showformulas = false;

	//  Flag indicating the output of the condition tags in the html file
	private boolean conditionOutput = false;
	
	//  Flag indicating the output of the loop tags in the html file
	private boolean loopOutput = false;
	
	// The complete If Condition
	private String filterQuery = null;
	
	// Filter status (0 = ok, > 0 is NOK)
	private int filterStatus = 0;
	
	// Flag that turns debugging on and off, default is off (false)
	private boolean dbg = false;
	
	// Name of the debugfile
	private String dbgfile = "";
	
	// Debuglevel (off, 1 = errors, 2 = global, 3 = detailed, 4 = cells)
	private int dbglevel = 1;
	
	// pagination & other tags
	public static final String TMP_PAGEHEADER 	 = "<!-- EXCEL2HTML - PAGE-HEADER -->";
	public static final String TMP_PAGEFOOTER 	 = "<!-- EXCEL2HTML - PAGE-FOOTER -->";
	public static final String TMP_TABLEHEADER 	 = "<!-- EXCEL2HTML - TABLE-HEADER -->";
	public static final String TMP_TABLEROWS 	 = "<!-- EXCEL2HTML - TABLE-ROWS -->";
	public static final String TMP_TABLEFOOTER 	 = "<!-- EXCEL2HTML - TABLE-FOOTER -->";
	public static final String TMP_LOOPSTART	 = "<!-- EXCEL2HTML - LOOP-START -->";
	public static final String TMP_LOOPSTOP		 = "<!-- EXCEL2HTML - LOOP-STOP -->";
	
	// Table replacement columns
	public static final String TMP_COLUMN 		 = "COLUMN";
	/**
	 * A single-cell tag reads like "<!-- EXCEL2HTML - COLUMN 3 -->". The text between this prefix
	 * and TMP_TABLECOLUMN2 is a 1-based column number, and the tag is replaced with that cell of
	 * the current row.
	 */
	public static final String TMP_TABLECOLUMN1  = "<!-- EXCEL2HTML - " + TMP_COLUMN;
	public static final String TMP_TABLECOLUMN2  = "-->";
	
	// Filter condititions
	// Debug
	public static final String TMP_IFBEGIN1  	 = "<!-- EXCEL2HTML - IF";
	public static final String TMP_IFBEGIN2  	 = "FI -->";

	// Release
	public static final String TMP_IFBG1  	     = "<!--E2H-IF";
	public static final String TMP_IFBG2  	     = "FI-->";

	// Empty replacement query
	public static final String TMP_QRY_RPL  	 = "(CONDITION)";

	// Debug
	public static final String TMP_ENDIF 	 	 = "<!-- EXCEL2HTML - ENDIF -->";

	// Release
	public static final String TMP_EIF 	 	 	 = "<!--E2H-ENDIF-->";

	// HTML openings & closings
	private static final String TBL_TH_OPEN		 = "<th>";
	/**
	 * Filled by String.format with the span n from a "text|n" entry of tblheader or tblfooter.
	 */
	private static final String TBL_TH_OPEN_COLSPAN  = "<th colspan=\"%s\">";
	private static final String TBL_TH_CLOSE	 = "</th>";
	private static final String TBL_TR_OPEN		 = "<tr>";
	private static final String TBL_TR_CLOSE	 = "</tr>";
	private static final String TBL_TD_OPEN		 = "<td>";
	private static final String TBL_TD_CLOSE	 = "</td>";

	// Square brackets
	private static final String SQ_BRK_OPEN		 = "[";
	private static final String SQ_BRK_CLOSE	 = "]";
	
	/**
	 * Both are set by execute for the sheet being converted and set back to null when it returns.
	 * getCellAsString evaluates formulas through frmEval, so cell text can only be read while
	 * execute runs.
	 */
	private Workbook wb = null;
	private FormulaEvaluator frmEval = null;

	// Parameterless constructor
	public Excel2Html() {}
	
	// Constructor with the basic parameters:
	public Excel2Html(String excelfile, String htmlfile)
	{
		// Assigns the field directly, so a name containing *, ? or [ does not switch to multi-file
		// output here as setHtmlfile would.
		this.excelfile = excelfile;
		this.htmlfile = htmlfile;
	}

	// reads all parameters and starts the conversion
	public boolean execute() throws IOException {

		// Stays true when the sheet number lies past the last sheet; in that case nothing is
		// processed and the call still returns true.
		boolean result = true;
		
		// Reading input Excel file as defined by the excelfile field.
		try (FileInputStream excelstream = new FileInputStream(excelfile))
		{
			// The file name picks the POI format: a name ending in ".xls", in any case, opens as
			// the binary HSSF format, and any other name opens as XSSF.
			wb = excelfile.toLowerCase().endsWith(".xls") ? new HSSFWorkbook(excelstream) : new XSSFWorkbook(excelstream); 
		}
		catch (Exception e)
		{
			// A workbook that can't be opened fails the conversion; a -f that named none was reported
			if (!excelfile.equals(""))
				writeErrorLog(String.format("ERROR: Reading Excelfile '%s': %s", excelfile, e.getMessage()));
			return false;
		}
		
		writeLogLine(2, String.format("execute(): Workbook has %d sheets", wb.getNumberOfSheets()));
		// A sheet name found in the workbook overrides the sheet number. getSheetIndex is 0-based,
		// so the first sheet becomes 1. An unknown name leaves the number unchanged.
		if (!sheetname.equals(""))
		{
			int shnum =  wb.getSheetIndex(sheetname);
			if (shnum > -1)
			{
				sheet = shnum + 1;
				writeLogLine(2, String.format("execute(): Found sheet with name '%s' as %d", sheetname, sheet));
			}
		}
		
		if (wb != null && sheet <= wb.getNumberOfSheets())
		{
			 Sheet dataSheet = wb.getSheetAt(sheet-1);
			 // Formulas are marked for recalculation, and the evaluator created next computes
			 // formula cells as getCellAsString reads them.
			 dataSheet.setForceFormulaRecalculation(true);
			 frmEval = wb.getCreationHelper().createFormulaEvaluator();
			 // getLastRowNum is the 0-based index of the last row, so a sheet of 10 rows logs 9. A
			 // missing first row logs 0 columns.
			 writeLogLine(2, String.format("execute(): Processing sheet %d with %d rows and %d columns (in row 0)", sheet, dataSheet.getLastRowNum(), dataSheet.getRow(0) == null ? 0 : dataSheet.getRow(0).getLastCellNum()));
			 result = processThisSheet(dataSheet);
			 dataSheet = null;
		}
		frmEval = null;
		wb = null;
		return result;
	}

	private boolean processThisSheet(Sheet sheet) {
		
		boolean result = true;
		// 1) Read template file.
		ArrayList<String> template = readFile(templatefile);
		// When the template can't be read, the method returns before any output file is opened.
		if (template == null)
			return false;
		
		// In single-file mode lmax stays at startrow - 1, so the row loop below runs once, with
		// row set to the startrow row. The rows tag and any loops still cover the whole range by
		// themselves. Example: startrow 3 gives rn 2 only.
		int lmax = startrow - 1;
		String currentfile = htmlfile;
		
		BufferedWriter outHtml = null;
		int lastrow = sheet.getLastRowNum();
		if (multifile)
		{
			// maxrow counts from 1 and is used only when it lies between startrow and one past the
			// last row index; maxrow 5 makes 0-based row 4 the last page. Otherwise each row up to
			// the end of the sheet gets its own file.
			if (maxrow > 0 && maxrow >= startrow && maxrow <= lastrow + 1)
			{
				lmax = maxrow - 1;
			}
			else
			{
				lmax = lastrow;
			}
		}
		else
		{
			// Open the single output file
			try {
				// One writer serves the whole run in single-file mode. It is closed after the row
				// loop.
				outHtml = new BufferedWriter(new FileWriter(currentfile));
			} catch (IOException e) {
				writeErrorLog(String.format("ERROR: Creating (single)outputfile %s", currentfile));
				result = false;
			}
		}
		
		if (result)
		{
			writeLogLine(String.format("Processing rows from %d to %d", startrow, lmax));
			
			// All defined rows (one row per output file for multi files)
			for (int rn = startrow - 1; rn <= lmax; rn++)
			{
				Row row = sheet.getRow(rn); // getRow returns the row with number "rn", numbering starts with 0, so first row = excelrow 1
				
				if (multifile)
				{
					// Each row names its own file from the mask. If that file can't be created,
					// the row is skipped, the rest are still written, and the method returns
					// false.
					currentfile = processFilenameMask(htmlmask, rn, row);
					// Open new file
					try {
						outHtml = new BufferedWriter(new FileWriter(currentfile));
					} catch (IOException e) {
						writeErrorLog(String.format("ERROR: Creating (multi)outputfile %s", currentfile));				
						// Skip the page, and write the others
						result = false;
						continue;
					}
				}
				// modify template
				boolean inLoop = false;
				// Reset for each page, so a condition left open at the end of the previous row's
				// template does not hide this one.
				filterStatus = 0;
				ArrayList<String> loopTmp = null;
				for (String templateLine : template) {
					// The text before an IF that turns false is written, as the line began outside it
					int oFilterStatus = filterStatus;
		
					// Lines inside a loop are stored with their tags intact, because they are
					// filled once per table row, not with the page's row.
					if (!inLoop)
					{
						templateLine = replaceSingleTags(templateLine, row, sheet, lastrow);
					}
					// The stop line arrives with its tags unreplaced. Its marker is replaced by
					// the gathered body, repeated for each row from startrow to the same last row
					// the rows tag uses, with the stop line's own text appended after each
					// repetition.
					if (inLoop && templateLine.contains(TMP_LOOPSTOP))
					{
						StringBuilder replace = new StringBuilder();
						int rowmax;
						if (maxrow > 0 && maxrow >= startrow && maxrow <= lastrow + 1)
						{
							rowmax = maxrow - 1;
						}
						else
						{
							rowmax = lastrow;
						}
						for (int tRows = startrow - 1; tRows <= rowmax; tRows++)
						{
							Row rRow = sheet.getRow(tRows);
							for (String loopLine : loopTmp) {
								String work = replaceSingleTags(loopLine, rRow, sheet, lastrow);
								// A body line is kept if it was blank to begin with or still has
								// text after replacement. A line emptied by a false IF or an empty
								// tag therefore disappears instead of leaving a blank line.
								if (loopLine.trim().length() > 0 && work.trim().length() > 0 ||
									loopLine.trim().length() == 0)
								{
									replace.append(work);
									// filterStatus carries over from one body line to the next, so
									// an IF opened on one body line and closed on a later one
									// removes the lines between, together with their line breaks.
									if (filterStatus == 0)
									{
										replace.append(System.getProperty("line.separator"));							
									}
								}
							}
							if (filterStatus == 0)
							{
								// With loopOutput the stop marker is kept in lowercase, so it no
								// longer matches TMP_LOOPSTOP. The separator goes only between
								// repetitions, not after the last one.
								String endloop = templateLine.replace(TMP_LOOPSTOP, (loopOutput ? TMP_LOOPSTOP.toLowerCase() : ""));
								replace.append(endloop + ((tRows < rowmax && endloop.trim().length() > 0)  ? System.getProperty("line.separator") : ""));
							}
						}
						templateLine = templateLine.replace(TMP_LOOPSTOP, replace.toString());
						// With loopOutput off, a stop line left with nothing but spaces becomes
						// null, and null lines are never written.
						if (!loopOutput) 
						{
							if (templateLine.trim().length() == 0)
								templateLine = null;
						}
						inLoop = false;
						if (dbglevel == 3) writeLogLine(3, "processThisSheet(): finished a loop");
					}
					
					// With loopOutput the start line, its marker lowercased, becomes the first
					// body line and is repeated for each row. Otherwise the start line is dropped.
					if (!inLoop && templateLine != null && templateLine.contains(TMP_LOOPSTART))
					{
						// Start of a loop
						loopTmp = new ArrayList<String>();
						inLoop = true;
						templateLine = loopOutput ? templateLine.replace(TMP_LOOPSTART, TMP_LOOPSTART.toLowerCase()) : null;
						if (dbglevel == 3) writeLogLine(3, "processThisSheet(): started a loop");
					}
					
					if (!inLoop)
					{
						// 5) Write (new) html page
						try {
							if ((filterStatus == 0 || oFilterStatus == 0) && templateLine != null)
							{
								outHtml.write(templateLine);
								// The line break belongs to the part that a false IF leaves out
								if (filterStatus == 0 && !templateLine.endsWith(System.getProperty("line.separator")))
									outHtml.write(System.getProperty("line.separator"));
							}
							if (dbglevel == 3) writeLogLine(3, String.format("processThisSheet(): wrote output line, filterstatus : %d", filterStatus));
						} catch (IOException e) {
							writeErrorLog(String.format("ERROR: Writing to file %s", currentfile));
							result = false;
						}
					}
					else
					{
						if (templateLine != null)
							loopTmp.add(templateLine);
					}
				}
				
				// In multi-file mode the page's writer is closed here, but only when its template
				// pass ended outside a loop.
				if (!inLoop && multifile)
				{
					// Close file
					try {
						outHtml.close();
					} catch (IOException e) {
						writeErrorLog(String.format("ERROR: Closing (multi)outputfile %s", currentfile));
						result = false;
					}
				}
			}
	
			if(!multifile && outHtml != null)	// If still a file open, close it.
			{
				try {
					outHtml.close();
				} catch (IOException e) {
					writeErrorLog(String.format("ERROR: Closing (single)outputfile %s", currentfile));
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Replaces every recognised tag in one template line for the given row and returns the result.
	 * The while loop repeats until no tag is left, and it handles at most one IF and one ENDIF per
	 * pass because those markers are removed with replaceFirst. While filterStatus is above 0,
	 * tags become empty text. templateIfStore holds the part written before a false IF.
	 */
	private String replaceSingleTags(String templateLine, Row row, Sheet sheet, int lastrow)
	{
		String templateIfStore = null;
		if (filterStatus > 0)
		{
			// When the line starts inside a false condition, the default result is empty. Only
			// text after an ENDIF that brings filterStatus back to 0 survives.
			templateIfStore = "";
		}
		// Markers kept for conditionOutput are lowercased, so they no longer match these uppercase
		// constants, and that lets this loop end.
		while (templateLine.contains(TMP_PAGEHEADER) ||
			   templateLine.contains(TMP_TABLEHEADER) ||
			   templateLine.contains(TMP_TABLEROWS) ||
			   (templateLine.contains(TMP_TABLECOLUMN1) && templateLine.contains(TMP_TABLECOLUMN2)) ||
			   (templateLine.contains(TMP_IFBEGIN1) && templateLine.contains(TMP_IFBEGIN2)) ||
			   templateLine.contains(TMP_ENDIF) ||
			   templateLine.contains(TMP_TABLEFOOTER) ||
			   templateLine.contains(TMP_PAGEFOOTER)
			   )
		{
			if (templateLine.contains(TMP_PAGEHEADER))
			{
				templateLine = templateLine.replace(TMP_PAGEHEADER, (filterStatus == 0  ? newheader : ""));
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced pageheader");
			}

			if (templateLine.contains(TMP_TABLEHEADER))
			{
				templateLine = templateLine.replace(TMP_TABLEHEADER, (filterStatus == 0 ? getTableHeader(sheet) : ""));
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced tableheader");
			}

			if (templateLine.contains(TMP_TABLEROWS))
			{
				StringBuilder replace = new StringBuilder();
				int rowCounter = 0;
				int rowmax;
				// Same last-row rule as for multi-file output. With startrow 2, maxrow 4 and a
				// sheet of 10 rows, 0-based rows 1 to 3 are written.
				if (maxrow > 0 && maxrow >= startrow && maxrow <= lastrow + 1)
				{
					rowmax = maxrow - 1;
				}
				else
				{
					rowmax = lastrow;
				}

				for (int tRows = startrow - 1; tRows <= rowmax; tRows++)
				{
					replace.append(TBL_TR_OPEN);
					// Cells run from getFirstCellNum up to, but not including, getLastCellNum. A
					// row whose first cell is in column C gets no cells for A and B, and a gap
					// inside the row gives an empty cell through getCellAsString.
					Row rRow = sheet.getRow(tRows);
					// An empty row has no Row, and gives a row without cells
					if (rRow != null)
					for (int rCell=rRow.getFirstCellNum(); rCell < rRow.getLastCellNum(); rCell++)
					{
						replace.append(TBL_TD_OPEN);
						Cell cell = rRow.getCell(rCell);
						replace.append(getCellAsString(cell));
						replace.append(TBL_TD_CLOSE);
					}
					replace.append(TBL_TR_CLOSE);
					replace.append(System.getProperty("line.separator"));
					
					// With repeatcount 2 and 5 rows, the table footer and then the header are
					// inserted after the 2nd and 4th row. The test tRows < rowmax keeps them from
					// following the last row.
					if (repeatcount > 0)
					{
						rowCounter++;
						if (tRows < rowmax && rowCounter == repeatcount)
						{
							rowCounter = 0;
							String tfoot = getTableFooter();
							if (!tfoot.equals(""))
							{
								replace.append(tfoot);
								replace.append(System.getProperty("line.separator"));
								
							}
							String thead = getTableHeader(sheet);
							if (!thead.equals(""))
							{ 
								replace.append(thead);
								replace.append(System.getProperty("line.separator"));
							}
						}
					}
				}
				templateLine = templateLine.replace(TMP_TABLEROWS, (filterStatus == 0 ? replace.toString() : ""));
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced all tablerows");
			}

			if (templateLine.contains(TMP_TABLECOLUMN1) && templateLine.contains(TMP_TABLECOLUMN2))
			{
				//  Replace Column with number "colnum"
				templateLine = replaceFieldsWithCellvalue(templateLine, row, TMP_TABLECOLUMN1, TMP_TABLECOLUMN2, filterStatus);
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced a single column");
			}

			if (templateLine.contains(TMP_IFBEGIN1) && templateLine.contains(TMP_IFBEGIN2))
			{
				// fsb is where the condition text starts, just after TMP_IFBEGIN1. The condition
				// runs to the first TMP_IFBEGIN2 and goes into the shared filterQuery field that
				// parseFilterQuery reads.
				int fsb = templateLine.indexOf(TMP_IFBEGIN1) + TMP_IFBEGIN1.length();
				int fse = templateLine.indexOf(TMP_IFBEGIN2);
				filterQuery = templateLine.substring(fsb, fse);

				int oFilterStatus = filterStatus;
				// A false condition, or one that parseFilterQuery rejects, adds one to
				// filterStatus. A true one leaves filterStatus unchanged.
				if (!parseFilterQuery(row))
					filterStatus ++;
				
				// Remove template markings
				templateLine = templateLine.replaceFirst(Pattern.quote(TMP_IFBEGIN1), conditionOutput ? (dbglevel > 1 ? TMP_IFBEGIN1 : TMP_IFBG1).toLowerCase() : ""); 
				// Only at dbglevel 1 or lower is the condition text itself replaced, either by the
				// placeholder or by nothing.
				if (dbglevel <= 1)
					templateLine = templateLine.replaceFirst(Pattern.quote(filterQuery), conditionOutput ? (TMP_QRY_RPL).toLowerCase() : ""); 
				templateLine = templateLine.replaceFirst(Pattern.quote(TMP_IFBEGIN2), conditionOutput ? (dbglevel > 1 ? TMP_IFBEGIN2 : TMP_IFBG2).toLowerCase() : "");
				
				if (filterStatus > oFilterStatus)
				{
					// The cut point is where the IF began plus the length of any marker and
					// condition text now standing in its place. With conditionOutput off, that is
					// just where the IF began, so the store holds the text before it. The line
					// then continues from one character past the cut point, and that remainder is
					// searched for an ENDIF.
					templateIfStore = templateLine.substring(0, fsb - TMP_IFBEGIN1.length() + (conditionOutput ? (dbglevel > 1 ? TMP_IFBEGIN1 : TMP_IFBG1).length() : 0) + (conditionOutput ? (dbglevel > 1 ? filterQuery : TMP_QRY_RPL).length() : 0) + (conditionOutput ? (dbglevel > 1 ?TMP_IFBEGIN2 : TMP_IFBG2).length() : 0));
					if (templateIfStore.length() < templateLine.length())
						templateLine = templateLine.substring(fsb - TMP_IFBEGIN1.length() + (conditionOutput ? (dbglevel > 1 ? TMP_IFBEGIN1 : TMP_IFBG1).length() : 0) + (conditionOutput ? (dbglevel > 1 ? filterQuery : TMP_QRY_RPL).length() : 0) + (conditionOutput ? (dbglevel > 1 ?TMP_IFBEGIN2 : TMP_IFBG2).length() : 0) + 1);
					else
						templateLine = "";
				}

				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced filter if condition");
			}

			if (templateLine.contains(TMP_ENDIF))
			{
				// fsb marks where the ENDIF stood. Once the marker is removed, the text from that
				// position on follows the closed condition.
				int fsb = templateLine.indexOf(TMP_ENDIF);
				// Remove template markings
				templateLine = templateLine.replaceFirst(Pattern.quote(TMP_ENDIF), conditionOutput ? (dbglevel > 1 ? TMP_ENDIF : TMP_EIF).toLowerCase() : "");
				
				if (filterStatus > 0)
				{
					filterStatus--;
				}
				// Joins the stored prefix to the line. When filterStatus has reached 0 it takes
				// the line from the ENDIF position on; otherwise it takes the whole remaining
				// line. The store is then cleared.
				if (templateIfStore != null)
				{
					templateLine = templateIfStore + templateLine.substring(filterStatus == 0 ? fsb : 0);
					templateIfStore = null;
				}
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced filter endif");
			}

			if (templateLine.contains(TMP_TABLEFOOTER))
			{
				templateLine = templateLine.replace(TMP_TABLEFOOTER, (filterStatus == 0 ? getTableFooter() : ""));
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced tablefooter");
			}

			if (templateLine.contains(TMP_PAGEFOOTER))
			{
				templateLine = templateLine.replace(TMP_PAGEFOOTER, (filterStatus == 0 ? newfooter : ""));
				if (dbglevel == 3) writeLogLine(3, "processThisSheet(): replaced pagefooter");
			}
		}
		
		// A false condition with no ENDIF on this line leaves only the text before the IF.
		if (templateIfStore != null)
			templateLine = templateIfStore;
		
		return templateLine;
	}

	/**
	 * The logical word waiting at each bracket level. NOT after AND or OR becomes AND_NOT or
	 * OR_NOT. AND or OR after NOT, or a second NOT, is an error.
	 */
	enum AndOrNot {	NONE, AND, OR, NOT,	AND_NOT, OR_NOT	}
 	/**
 	 * NONE means no comparator has been read at this level yet, and DONE means its comparison has
 	 * been evaluated. The others stand for "=", "==", "<", "<=", ">", ">=", "!=" and "!==", where
 	 * the doubled forms compare case-sensitively.
 	 */
 	enum E2HComparators { NONE ,	EQ,	EQ_CS,	LT ,LE ,GT ,GE ,NEQ, NEQ_CS, DONE }
 	
	/**
	 * Evaluates filterQuery against row and returns whether it holds; syntax errors and uneven
	 * brackets are logged and give false. Tokens split only on brackets, spaces and tabs, so
	 * operators must stand apart from their operands. Each bracket level keeps its left operand,
	 * comparator, right operand, pending word and state so far in parallel lists indexed by level.
	 * A comparison is evaluated as soon as its right operand is complete.
	 */
	private boolean parseFilterQuery(Row row)
	{
		boolean result = false;
		
		String msg = "";
		int errorCode = 0;

		// The position in this array is the case number in the switch below, so a new operator
		// must be added at the end to keep the existing cases.
		String[] operatorArray = {"(", ")", "NOT", "AND" , "OR",  "=", "==" , "<" , "<=" , ">" , ">=", "!=" , "!==" };
		List<String> comparators = new ArrayList<String>();
		for (String ops : operatorArray) {    
			comparators.add(ops);
		} 

		List<Boolean> states = new ArrayList<Boolean>();
		List<AndOrNot> aons = new ArrayList<AndOrNot>();
		List<String> left = new ArrayList<String>();
		List<E2HComparators> oper = new ArrayList<E2HComparators>();
		List<String> right = new ArrayList<String>();

		int index = 0;
		int maxIndex = 0;
		// Level 0 is the whole expression, and its slots start empty.
		states.add(null);
		aons.add(AndOrNot.NONE);
		left.add(null);
		oper.add(E2HComparators.NONE);
		right.add(null);
		boolean needColNr = false;
		boolean nextNeedColNr = false;
		
		msg += filterQuery;
		// With returnDelims true, brackets come back as tokens of their own. The spaces and tabs
		// between words are dropped by the trim check below.
		StringTokenizer stok = new StringTokenizer(filterQuery, "() \t", true);
		while (stok.hasMoreTokens() && errorCode == 0 && index >= 0) {
			String token = stok.nextToken();
			if (token.trim().length() > 0)
			{
				switch (comparators.indexOf(token))
				{
					// (
					case 0:  {
							// maxIndex records the deepest level reached, so the end of the parse
							// knows whether a level 1 exists to fold into level 0.
							if (maxIndex < ++index)
							{
								maxIndex++;
							}
							if (needColNr) errorCode = 1;
							
							// A group starts a new level in front of the ones an earlier group left
							states.add(index, null);
							aons.add(index, AndOrNot.NONE);
							left.add(index, null);
							oper.add(index, E2HComparators.NONE);
							right.add(index, null);
						}
						break;

					// )
					case 1:
						{
							// A comparison without its value
							if (lacksValue(oper.get(index), right.get(index)))
							{
								errorCode = 11;
							}
							else if (!needColNr)
							{
							// Closing a level evaluates any comparison still open on it and folds
							// the result into the level's state. A comparator of NONE or DONE
							// compares as false, which with no pending word leaves the state as it
							// was.
							states.set(index, testAndOr(states.get(index), aons.get(index), testCompare(left.get(index), oper.get(index), right.get(index))));
								aons.set(index, AndOrNot.NONE);
								oper.set(index, E2HComparators.NONE);
							}
							else
							{
								errorCode = 1;
							}
							// An extra ")" takes index below 0, which also stops the token loop.
							index--;
							// One brace too many ends the parse, and is reported as uneven
							if (errorCode == 0 && index >= 0)
							{
								// Example "(COLUMN1 = a) AND (COLUMN2 = b)": the first group's
								// result reaches level 0 here, AND then waits at level 0, and
								// closing the second group folds its result in with AND.
								states.set(index, testAndOr(states.get(index), aons.get(index), states.get(index+1)));
								aons.set(index, AndOrNot.NONE);
							}
						}
						break;

					// NOT
					case 2:
						if (!needColNr && aons.get(index).equals(AndOrNot.NONE))
						{
							aons.set(index, AndOrNot.NOT);
						}
						else if (!needColNr && aons.get(index).equals(AndOrNot.AND))
						{
							aons.set(index, AndOrNot.AND_NOT);
						}
						else if (!needColNr && aons.get(index).equals(AndOrNot.OR))
						{
							aons.set(index, AndOrNot.OR_NOT);
						}
						else
						{
							errorCode = 2;
						}
						break;

					// AND
					case 3:
						if (!needColNr && aons.get(index).equals(AndOrNot.NONE))
						{
							aons.set(index, AndOrNot.AND);
						}
						else
						{
							errorCode = 3;
						}
						break;

					// OR
					case 4:
						if (!needColNr && aons.get(index).equals(AndOrNot.NONE))
						{
							aons.set(index, AndOrNot.OR);
						}
						else
						{
							errorCode = 4;
						}
						break;

					// =
					case 5:	// Case insensitive compare
						// Each level takes only one comparator. Once one is set, or DONE after its
						// comparison, another one is an error, so combined tests are written as
						// bracketed groups as in the example at ")".
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.EQ);
						}
						else
						{
							errorCode = 5;
						}
						break;

					// ==
					case 6:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.EQ_CS);
						}
						else
						{
							errorCode = 5;
						}
						break;

					// <
					case 7:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.LT);
						}
						else
						{
							errorCode = 6;
						}
						break;

					// <=
					case 8:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.LE);
						}
						else
						{
							errorCode = 7;
						}
						break;

					// >
					case 9:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.GT);
						}
						else
						{
							errorCode = 8;
						}
						break;

					// >=
					case 10:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.GE);
						}
						else
						{
							errorCode = 9;
						}
						break;

					// !=
					case 11:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.NEQ);
						}
						else
						{
							errorCode = 10;
						}
						break;

					// !==
					case 12:
						if (!needColNr && oper.get(index).equals(E2HComparators.NONE))
						{
							oper.set(index, E2HComparators.NEQ_CS);
						}
						else
						{
							errorCode = 10;
						}
						break;
						
					// default
					default:
						{
						// Check for COLUMN
						if (token.equals(TMP_COLUMN)) 
						{
							// COLUMN as a word of its own expects its number as the next token.
							// COLUMNn written as one word is read directly.
							if (!needColNr)
							{
								nextNeedColNr = true;
							}
							else
							{
								errorCode = 1;
							}
						}
						if (token.matches(TMP_COLUMN + "[0-9]+") && needColNr)
						{
							errorCode = 1;
						}
						
						if (errorCode == 0)
						{
							if (oper.get(index).equals(E2HComparators.NONE))
							{
								// A word that is not all digits, or any word when no column number
								// is pending, becomes the operand as written. A pending number
								// joins as "COLUMN 3" and is swapped for the text of the third
								// cell.
								if (!token.matches("[0-9]*") || !needColNr)
								{
									if (needColNr) errorCode = 1;
									left.set(index, token);
									// Appending TMP_TABLECOLUMN2 turns the operand into a field
									// that replaceFieldsWithCellvalue can read. "COLUMN12" becomes
									// "COLUMN12-->", whose number 12 selects the 12th cell of the
									// row.
									if (token.matches(TMP_COLUMN + "[0-9]+"))
										left.set(index, replaceFieldsWithCellvalue(left.get(index) + TMP_TABLECOLUMN2, row, TMP_COLUMN, TMP_TABLECOLUMN2, 0));
								}
								else
								{
									left.set(index, left.get(index) + " " + token);
									left.set(index, replaceFieldsWithCellvalue(left.get(index) + TMP_TABLECOLUMN2, row, TMP_COLUMN, TMP_TABLECOLUMN2, 0));
									nextNeedColNr = false;
								}
								
							}
							else
							{
								if (!token.matches("[0-9]*") || !needColNr)
								{
									if (needColNr) errorCode = 1;
									right.set(index, token);
									if (token.matches(TMP_COLUMN + "[0-9]+"))
										right.set(index, replaceFieldsWithCellvalue(right.get(index) + TMP_TABLECOLUMN2, row, TMP_COLUMN, TMP_TABLECOLUMN2, 0));
								}
								else
								{
									right.set(index, right.get(index) + " " + token);
									right.set(index, replaceFieldsWithCellvalue(right.get(index) + TMP_TABLECOLUMN2, row, TMP_COLUMN, TMP_TABLECOLUMN2, 0));
									nextNeedColNr = false;
								}
								
								// A COLUMN on the right is compared once its number is read
								if (!nextNeedColNr)
								{
								// The new comparison is the left argument and the level's state so
								// far is the right one, so a pending NOT inverts the comparison
								// itself.
								states.set(index, testAndOr(testCompare(left.get(index), oper.get(index), right.get(index)), aons.get(index), states.get(index)));
								oper.set(index, E2HComparators.DONE);
								aons.set(index, AndOrNot.NONE);
								}
							}
						}
					}
				}
				needColNr = nextNeedColNr;
			}
		}
		
		// A comparison left without its value, as at ")"
		if (index == 0 && errorCode == 0 && lacksValue(oper.get(index), right.get(index)))
			errorCode = 11;
		if (index == 0 && errorCode == 0)
		{
			if (errorCode == 0)
			{
				if (!oper.get(index).equals(E2HComparators.DONE) && 
					left.get(index) != null && right.get(index) != null)
				{
					states.set(index, testAndOr(testCompare(left.get(index), oper.get(index), right.get(index)), aons.get(index), states.get(index)));
					oper.set(index, E2HComparators.DONE);
					aons.set(index, AndOrNot.NONE);
				}

				// When brackets were used, level 1 is folded into level 0 once more with whatever
				// word is still pending there.
				if (maxIndex > 0)
				{
					states.set(index, testAndOr(states.get(index), aons.get(index), states.get(index+1)));
				}
				
				// No comparison completed is false
				result = states.get(index) != null && states.get(index);
			}
		}
		else
		{
			// With no token error, a non-zero index means the brackets did not balance.
			writeErrorLog(
				(errorCode != 0 ? "Expression error: " + getCompareError(errorCode) + ", '" + filterQuery + "'" : "Level of braces not even: " + index));
			result = false;
		}
		msg += " Final result : " + (result ? "true" : "false") + " max: " + maxIndex + " error: " + getCompareError(errorCode);
		writeLogLine(3, msg);

		return result;
	}
	
	// A comparator whose value has not been read; at ")" and at the end of the expression
	private boolean lacksValue(E2HComparators comparator, String value)
	{
		return !comparator.equals(E2HComparators.NONE) && !comparator.equals(E2HComparators.DONE) && value == null;
	}
	
	/**
	 * Maps the parse error codes to log text. 0 and unknown codes give an empty string.
	 */
	private String getCompareError(int error)
	{
		String result = "";
		switch (error)
		{
			case 1 :
				result = "Missing column number";
				break;
			case 2:
				result = "Wrong NOT usage in IF";
				break;
			case 3:
				result = "Wrong AND usage in IF";
				break;
			case 4:
				result = "Wrong OR usage in IF";
				break;
			case 5:
				result = "Wrong = or == usage in IF";
				break;
			case 6:
				result = "Wrong < usage in IF";
				break;
			case 7:
				result = "Wrong <= usage in IF";
				break;
			case 8:
				result = "Wrong > usage in IF";
				break;
			case 9:
				result = "Wrong >= usage in IF";
				break;
			case 10:
				result = "Wrong != or !== usage in IF";
				break;
			case 11:
				result = "Missing value in IF";
				break;
		}
		return result;
	}

	/**
	 * Starts from left, or from right when left is null, or from false when both are null. AND and
	 * OR then join right in, the _NOT forms join its negation, and NOT negates the start value.
	 * For AND and OR, a null right counts as false.
	 */
	private boolean testAndOr(Boolean left, AndOrNot aon, Boolean right)
	{
		boolean result = left != null ? left : (right != null ? right : false);

		if (!aon.equals(AndOrNot.NONE))
		{
			if (aon.equals(AndOrNot.AND))
				result = result && right != null && right;
			else if (aon.equals(AndOrNot.AND_NOT))
				result = result && (right == null || !right);
			else if (aon.equals(AndOrNot.OR))
				result = result || right != null && right;
			else if (aon.equals(AndOrNot.OR_NOT))
				result = result || right == null || !right;
			else if (aon.equals(AndOrNot.NOT))
				result = !result;
		}
		return result;
	}
	
	/**
	 * Equality tests strip one pair of surrounding quotes from both sides first. Ordering tests
	 * use the raw strings: as numbers when both parse as doubles, otherwise as dates in
	 * dateformat, and false when neither works. Example: "10" > "9" is true as numbers, although
	 * "10" sorts before "9" as text.
	 */
	private boolean testCompare(String left, E2HComparators comparator, String right)
	{
		boolean result = false;
		if (comparator.equals(E2HComparators.EQ))
		{
			result = removeQuotes(left).equalsIgnoreCase(removeQuotes(right));
		}
		else if (comparator.equals(E2HComparators.EQ_CS))
		{
			result = removeQuotes(left).equals(removeQuotes(right));
		}
		else if (comparator.equals(E2HComparators.NEQ))
		{
			result = !removeQuotes(left).equalsIgnoreCase(removeQuotes(right));
		}
		else if (comparator.equals(E2HComparators.NEQ_CS))
		{
			result = !removeQuotes(left).equals(removeQuotes(right));
		}
		else if (	comparator.equals(E2HComparators.LT ) ||
					comparator.equals(E2HComparators.LE ) ||
					comparator.equals(E2HComparators.GT ) || 
					comparator.equals(E2HComparators.GE ))
		{
			boolean isnum = false;
			boolean isdat = false;
			
			Double nLeft=0D, nRight=0D;
			try
			{
				nLeft = Double.parseDouble(left);
				nRight = Double.parseDouble(right);
				isnum = true;
			}
			catch (NumberFormatException nfe)
			{
				// No number over here.
			}		
			
			if (isnum)
			{
				if (comparator.equals(E2HComparators.LT))
				{
					result = nLeft < nRight;
				}
				else if (comparator.equals(E2HComparators.LE))
				{
					result = nLeft <= nRight;
				}
				else if (comparator.equals(E2HComparators.GT))
				{
					result = nLeft > nRight;
				}
				else if (comparator.equals(E2HComparators.GE))
				{
					result = nLeft >= nRight;
				}
			}				
			else // maybe dates?
			{
				Date dLeft= new Date(0);
				Date dRight=new Date(0);
				// Both sides must parse with the configured dateformat, the same pattern used to
				// print date cells, so a date read from a cell and a typed date compare alike.
				SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
				{
					try
					{
						dLeft = sdf.parse(left);
						dRight = sdf.parse(right);
						isdat = true;
					}
					catch (ParseException pe)
					{
						// No date over here.
					}
				}

				// unknown types : compare == false
				if (isdat)
				{
					if (comparator.equals(E2HComparators.LT))
					{
						result = dLeft.before(dRight);
					}
					else if (comparator.equals(E2HComparators.LE))
					{
						result = dLeft.before(dRight) || dLeft.equals(dRight);
					}
					else if (comparator.equals(E2HComparators.GT))
					{
						result = dLeft.after(dRight);
					}
					else if (comparator.equals(E2HComparators.GE))
					{
						result = dLeft.after(dRight) || dLeft.equals(dRight);
					}
				}				
			}
		}
		return result;
	}
	
	/**
	 * Repeats str a number of times into a buffer sized to the final length; ("ab", 3) gives
	 * "ababab" with capacity 6.
	 */
	private String StrRepeat(String str, int repeats)
	{
	    StringBuilder sb = new StringBuilder(repeats*str.length());
	    for(int i=0; i<repeats; i++)
	        sb.append(str);
	    return sb.toString();
	}
	

	/**
	 * Strips one matching pair of double or single quotes. "'abc'" gives abc, while a lone quote
	 * is longer than nothing but not above 1 character, so it stays as it is.
	 */
	private String removeQuotes(String str)
	{
		if (str.length() > 1 && (
			(str.startsWith("\"") && str.endsWith("\"") ) || 
			(str.startsWith("'") && str.endsWith("'"))))
			return str.substring(1, str.length() - 1);
		else
		return str;
	}
	
	//=======================================================================================
	// Helper methods from here
	
	// Returns the cell's values as a String
	private String getCellAsString(Cell cell)
	{
		// Gives the text shown for a cell. A null cell counts as blank and gives empty text.
		// Formula cells are computed through frmEval, and numbers under a date format are printed
		// with dateformat.
		String result = "";
		
		boolean notLogged = true;
		
		// An empty cell has no Cell, and is an empty value
		switch (cell == null ? Cell.CELL_TYPE_BLANK : cell.getCellType())
		{
			// Numeric formula results under a date format use dateformat. Other results go through
			// DataFormatter with the evaluator, so the cell's own number format applies to the
			// computed value.
			case Cell.CELL_TYPE_FORMULA: 
				CellValue cv = frmEval.evaluate(cell);
				switch (cv.getCellType()) {	
					case Cell.CELL_TYPE_NUMERIC:
						double d = cv.getNumberValue();
						if (DateUtil.isCellDateFormatted(cell))
						{
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(DateUtil.getJavaDate(d));
							SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
							result += sdf.format(cal.getTime());
						}
						else
						{
							DataFormatter df = new DataFormatter();
							result += df.formatCellValue(cell, frmEval);
						}
						break;
					case Cell.CELL_TYPE_BOOLEAN:
						// As Excel shows it
						result += cv.getBooleanValue() ? "TRUE" : "FALSE";
						break;
					default:
						// Text and error results, through the evaluator as numbers are
						result += new DataFormatter().formatCellValue(cell, frmEval);
						break;
				}
				
				// showformulas appends the formula in brackets after the value, as in "42
				// [SUM(A1:A3)]".
				if (showformulas)
				{
					result += " [" + cell.getCellFormula().trim() + "]";
				}
				// notLogged keeps the generic cell log at the end from repeating a formula cell
				// that was already logged.
				if (dbglevel == 4) { 
					writeLogLine(4, String.format("getCellAsString(): formula: '%s' processed, result: '%s'",cell.getCellFormula(), result));
					notLogged = false;
				}
				break;
			case Cell.CELL_TYPE_NUMERIC:
				// A date-formatted number is printed with dateformat and breaks out here. Any
				// other number falls through to the default and is formatted by DataFormatter as
				// Excel displays it.
				if (DateUtil.isCellDateFormatted(cell))
				{
					SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
					Date dd = cell.getDateCellValue();
					result = result + sdf.format(dd);
					break;
				}
			default:
				result = result + new DataFormatter().formatCellValue(cell);
				break;
		}
		
		if (dbglevel == 4 && notLogged) 
			writeLogLine(4, String.format("getCellAsString(): cell, result: '%s'", result));
		return result;
	}
	
	
	// Creates the "header" of the table
	private String getTableHeader(Sheet sheet)
	{
		// A set tblheader wins over the sheet's first row. With neither, the header is empty and
		// callers leave it out.
		StringBuilder result = new StringBuilder();
		if (tblheader.equals(""))
		{
			if (tableheadrow)
			{
				// The title always comes from sheet row 0, independent of startrow.
				Row row = sheet.getRow(0);
				result.append(TBL_TR_OPEN);
				// An empty title row gives a row without cells
				if (row != null)
				for (int rc=row.getFirstCellNum(); rc < row.getLastCellNum(); rc++)
				{
					result.append(TBL_TH_OPEN);
					Cell cell = row.getCell(rc);
					result.append(getCellAsString(cell));
					result.append(TBL_TH_CLOSE);
				}
				result.append(TBL_TR_CLOSE);
			}
		}
		else
		{
			// Entries are comma-separated, and "text|n" spans n columns: "Name|2,Age" gives
			// <tr><th colspan="2">Name</th><th>Age</th></tr>.
			String[] headers = tblheader.split(",");
			result.append(TBL_TR_OPEN);
			for (String header : headers)
			{
				if (header.contains("|"))
				{
					result.append(String.format(TBL_TH_OPEN_COLSPAN, header.split("\\|")[1]));
					result.append(header.split("\\|")[0]);
					result.append(TBL_TH_CLOSE);
				}
				else
				{
					result.append(TBL_TH_OPEN);
					result.append(header);
					result.append(TBL_TH_CLOSE);
				}
			}
			result.append(TBL_TR_CLOSE);
		}
		writeLogLine(2, String.format("getTableHeader(): created header: '%s'", result.toString()));
		return result.toString();
	}

	// Creates the "footer" of the table
	private String getTableFooter()
	{
		StringBuilder result = new StringBuilder();
		
		// Unlike the header, the footer comes only from tblfooter, in the same "text|n" comma
		// format and also with <th> cells. An empty tblfooter gives an empty footer.
		if (!tblfooter.equals(""))
		{
			String[] footers = tblfooter.split(",");
			result.append(TBL_TR_OPEN);
			for (String footer : footers)
			{
				if (footer.contains("|"))
				{
					result.append(String.format(TBL_TH_OPEN_COLSPAN, footer.split("\\|")[1]));
					result.append(footer.split("\\|")[0]);
					result.append(TBL_TH_CLOSE);
				}
				else
				{
					result.append(TBL_TH_OPEN);
					result.append(footer);
					result.append(TBL_TH_CLOSE);
				}
			}
			result.append(TBL_TR_CLOSE);
			writeLogLine(2, String.format("getTableFooter(): created footer: '%s'", result.toString()));
		}
		return result.toString();
	}

	
	/* For multi file output, the filenamemask is the htmlfile name containing one of the following values,
	 * that will be substituted in the filename:
	 * - * or ?	==> row number
	 * - [n]    ==> content of the cell (# = n) of the current row
	 */
	private String processFilenameMask(String filenameMask, int rowNumber, Row row)
	{
		// rowNumber is the 0-based sheet row. With rowformat "%03d", the mask "page?.html" gives
		// "page004.html" for Excel row 5.
		String result = filenameMask;
		
		if (result.contains("?"))
		{
			result = result.replace("?", String.format(rowformat, rowNumber));
		}
		if (result.contains("*"))
		{
			result = result.replace("*",  "" + String.format(rowformat, rowNumber));
		}
		if (result.contains(SQ_BRK_OPEN))
		{
			// Brackets take the trimmed text of that 1-based cell. "[2].html" for a row whose B
			// cell holds report gives "report.html".
			result = replaceFieldsWithCellvalue(result, row, SQ_BRK_OPEN, SQ_BRK_CLOSE, filterStatus);
		}
		writeLogLine(2, String.format("processFilenameMask(): created filename: %s", result));

		return result;
	}

	/*	Replaces the indicated field by cell content. 
	 *  The fields to replace must start with "prefix" and is closed with "postfix".
	 *  Between the two, the number of a cell is contained.
	 */
	private String replaceFieldsWithCellvalue(String result, Row row, String prefix, String postfix, int filterStatus)
	{
		// Replaces prefix…postfix fields, left to right, with the trimmed text of the 1-based cell
		// each one numbers. After each replacement it searches again from the start, and it stops
		// when no prefix is left or the next one is not further right than the last. A field with
		// no postfix after it, or with an empty number, is left as it is. When filterStatus is not
		// 0, the whole result is empty.
		int t1Pos = result.indexOf(prefix);
		int t2Pos;
		int lastT1Pos = -1;
		if (dbglevel == 3) writeLogLine(3, (String.format("replaceFieldsWithCellValue(): prefix: %s, postfix: %s", prefix, postfix)));

		while (lastT1Pos < t1Pos)
		{
			t2Pos = result.indexOf(postfix, t1Pos);
			if (dbglevel == 3) writeLogLine(3, (String.format("replaceFieldsWithCellValue(): found at: %d - %d, fieldresult: %s", t1Pos, t2Pos, result)));
			String replace = "";	// String to replace by 
			lastT1Pos = t1Pos;
			if (t2Pos > t1Pos)	// If found?
			{
				// With prefix "[" and postfix "]", the field "[ 3 ]" gives cellNo "3", source "[ 3
				// ]" and, after the decrement below, cell index 2. A number that does not parse
				// counts as 1.
				String cellNo = result.substring(t1Pos + prefix.length(), t2Pos).trim();
				String source = result.substring(t1Pos, t2Pos + postfix.length());
				if (!cellNo.equals(""))
				{
					int cellNum = 1;
					try
					{
						cellNum = Integer.parseInt(cellNo);
					}
					catch(NumberFormatException e)
					{
					}
					cellNum--; // Excelsheet count from 1, Java from 0
					// getLastCellNum is one past the last cell; an empty row has no Row
					if (row != null && cellNum >= row.getFirstCellNum() && cellNum < row.getLastCellNum())
					{
						replace = getCellAsString(row.getCell(cellNum)).trim();
					}
					if (dbglevel == 3) writeLogLine(3, (String.format("replaceFieldsWithCellValue(): cell no: %d, cell content: %s", (cellNum + 1), replace)));
					// String.replace swaps every copy of the same field text in one step.
					result = result.replace(source, (filterStatus == 0 ? replace:""));
				}
			}
			t1Pos = result.indexOf(prefix);
			if (dbglevel == 3) writeLogLine(3, String.format("replaceFieldsWithCellValue(): next at: %d, fieldresult: %s", t1Pos, result));
		}
		
		return filterStatus == 0 ? result:"";
	}

	// Reads HTML template file into ArrayList, one line per entry; null when it can't be read.
	private ArrayList<String> readFile(String filename)
	{
		// readLine drops line terminators, which is why processThisSheet adds the platform
		// separator back when it writes.
		ArrayList<String> result = new ArrayList<String>();
		try (BufferedReader templatefilereader = new BufferedReader(new FileReader(filename)))
		{			
			String templateline = null;
			while ((templateline = templatefilereader.readLine()) != null) {
				result.add(templateline);
			}
			writeLogLine(3, String.format("readFile(): file: '%s', lines: %d", filename, result.size()));
		}
		catch (Exception e) {
			// A template that can't be read fails the conversion, instead of writing empty pages
			writeErrorLog(String.format("ERROR: Reading templatefile '%s': %s", filename, e.getMessage()));
			return null;
		}
		
		return result;
	}
	
	// write a error message to stdout and if in debug mode also to the debugfile
	public void writeErrorLog(String msg)
	{
		// quiet hides only the console copy. The message still goes to the debug log when that is
		// on.
		if (!this.quiet)
		{
			System.out.println(msg);
		}
		writeLogLine(msg);
	}
	
	// write a generic logline, do nothing if not in debugmode or no debugfile specified
	public void writeLogLine(String msg)
	{
		// Opens a new append-mode FileWriter for each message, so each entry is written at once
		// and the log grows across runs. A write failure is printed to the console without
		// stopping the conversion.
		if (this.dbg && !this.dbgfile.equals(""))
		{
			File log = new File(this.dbgfile);
			FileWriter fow;
			try {
				fow = new FileWriter(log, true);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				fow.write(String.format("%s - %s\n", sdf.format(new Date()), msg));
				fow.close();
			} catch (IOException e) {
				System.out.println(String.format("Error writing to logfile %s :", this.dbgfile));
				e.printStackTrace();
			}
		}
	}
	
	//	write a log line that has a debugging level
	public void writeLogLine(int level, String msg)
	{
		// Level 1 is for errors and 4 for cell detail, so dbglevel 2 writes messages of levels 1
		// and 2.
		if (level <= dbglevel)
		{
			writeLogLine(msg);
		}
	}

	
	//=======================================================================================
	// getters and setters
	
	public String getExcelfile() { return excelfile; }
	public void setExcelfile(String excelfile) { this.excelfile = excelfile; }

	public int getSheet() { return sheet; }
	public void setSheet(int sheet) { this.sheet = sheet; }

	public String getSheetname() { return sheetname; }
	public void setSheetname(String sheetname) { this.sheetname = sheetname; }

	public String getHtmlfile() { return htmlfile; }
	/**
	 * Any of *, ? or [ in the name turns on one file per row and keeps the name as the mask for
	 * processFilenameMask.
	 */
	public void setHtmlfile(String htmlfile)
	{
		this.htmlfile = htmlfile;
		if (this.htmlfile.contains("*") ||
			this.htmlfile.contains("?") ||	
			this.htmlfile.contains("["))
			{
				multifile = true;
				htmlmask = this.htmlfile;
			}
	}

	public String getHtmlmask() { return htmlmask; }
	public boolean isMultifile() {	return multifile; }

	public String getTemplatefile() { return templatefile; }
	public void setTemplatefile(String templatefile) { this.templatefile = templatefile; }

	public boolean isTableheadrow() { return tableheadrow; }
	public void setTableheadrow(boolean tableheadrow) { this.tableheadrow = tableheadrow; }

	public int getRepeatcount() { return repeatcount; }
	public void setRepeatcount(int repeatcount) { this.repeatcount = repeatcount; }

	public String getNewheader() { return newheader; }
	public void setNewheader(String newheader) { this.newheader = newheader; }

	public String getNewfooter() { return newfooter; }
	public void setNewfooter(String newfooter) { this.newfooter = newfooter; }

	public String getTblheader() { return tblheader; }
	public void setTblheader(String tblheader) { this.tblheader = tblheader; }

	public String getTblfooter() { return tblfooter; }
	public void setTblfooter(String tblfooter) { this.tblfooter = tblfooter; }

	public int getStartrow() { return startrow; }
	/**
	 * 1-based: processThisSheet subtracts 1 to get the sheet's row index.
	 */
	public void setStartrow(int startrow) { this.startrow = startrow; }

	public int getMaxrow() { return maxrow; }
	public void setMaxrow(int maxrow) { this.maxrow = maxrow; }

	public boolean isShowhelp() { return showhelp; }
	public void setShowhelp(boolean showhelp) { this.showhelp = showhelp; }

	public String getRowformat() { return rowformat; }
	/**
	 * Passed to String.format with one int, the 0-based row, so the pattern must take an integer,
	 * such as "%d" or "%05d".
	 */
	public void setRowformat(String rowformat) { this.rowformat = rowformat; }

	public boolean isQuiet() { return quiet; }
	public void setQuiet(boolean quiet) { this.quiet = quiet; }

	public boolean isDbg() { return dbg; }
	public void setDbg(boolean dbg) { this.dbg = dbg; }

	public String getDbgfile() { return dbgfile; }
	public void setDbgfile(String dbgfile) { this.dbgfile = dbgfile; }

	public int getDbglevel() { return dbglevel; }
	public void setDbglevel(int dbglevel) { 
		// A level above 0 also turns logging on, and 0 or less turns it off. A dbgfile must still
		// be set for anything to be written.
		this.dbglevel = dbglevel;
		this.dbg = this.dbglevel > 0; 
		}

	public String getDateformat() { return dateformat; }
	public void setDateformat(String dateformat) {	this.dateformat = dateformat; }

	public boolean isShowformulas() { return showformulas; }
	public void setShowformulas(boolean showformulas) { this.showformulas = showformulas; }
	
	public String getFilterQuery() { return filterQuery;}
	/**
	 * replaceSingleTags overwrites this value with each IF condition it meets.
	 */
	public void setFilterQuery(String filterQuery) { this.filterQuery = filterQuery;}

	public boolean isConditionOutput() { return conditionOutput;	}
	public void setConditionOutput(boolean conditionOutput) {	this.conditionOutput = conditionOutput;	}

	public boolean isLoopOutput() { return loopOutput;	}
	public void setLoopOutput(boolean loopOutput) {	this.loopOutput = loopOutput;	}

}
