/*
 * Drives a spreadsheet-to-HTML conversion from the command line. main creates one Excel2Html
 * object and fills it in two passes: first from the command-line switches, then from an
 * Excel2HTML.ini file in the working directory. After that it prints help, prints the template tag
 * list, or runs the conversion. The static have* flags are the state the two passes share: a
 * switch that stores a value raises its flag, and loadSettingsFromIni skips every setting whose
 * flag is raised, so command-line values win over ini values. For that to work, parsing must
 * finish before the ini is read. The exit code is 2 when the conversion reports failure, and 1
 * when a class is missing or another exception escapes main.
 */
package org.ellarex.converters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

/**
 * Excel2HTML command-line driver
 */
public class E2HCommand {
    // Versions
    private static final String AppName        = "Excel2HTML";
    /**
     * AppVersion is printed only in the banner. PoiVersion is built into the POI jar names that
     * getMissingJarErrorMappings lists when a class cannot be loaded.
     */
    private static final String AppVersion      = "2.2.1.0";
    // POI library version
    private static final String PoiVersion      = "3.10-FINAL";

    /** Have had debug command-line parameter */
    private static boolean haveDbg = false;
    /** Have had Excel command-line parameter */
    private static boolean haveExcel = false;
    /** Have had Sheet command-line parameter */
    private static boolean haveSheet = false;
    /** Have had Template command-line parameter */
    private static boolean haveTemplate = false;
    /** Have had Output command-line parameter */
    private static boolean haveOutput = false;
    /** Have had HeadRow command-line parameter */
    private static boolean haveHeadRow = false;
    /** Have had Repeat command-line parameter */
    private static boolean haveRepeat = false;
    /** Have had Header command-line parameter */
    private static boolean haveHeader = false;
    /** Have had Footer command-line parameter */
    private static boolean haveFooter = false;
    /** Have had TBLHeader command-line parameter */
    private static boolean haveTBLHeader = false;
    /** Have had TBLFooter command-line parameter */
    private static boolean haveTBLFooter = false;
    /** Have had Startrow command-line parameter */
    private static boolean haveStartrow = false;
    /** Have had Rowformat command-line parameter */
    private static boolean haveRowFmt = false;
    /** Have had Dateformat command-line parameter */
    private static boolean haveDateFmt = false;
    /** Have had Maxrow command-line parameter */
    private static boolean haveMaxrow = false;
    /** Have had Quiet command-line parameter */
    private static boolean haveQuiet = false;
    /** Have had Condition command-line parameter */
    private static boolean haveCondition = false;

    /** Show help or not */
    private static boolean showHelp = false;

    /** Show tags or not */
    private static boolean showTags = false;

    /**
     * These integer codes are what buildArguments maps option strings to and what the switch in
     * parseCommandlineArgs branches on. They are private and used only as switch keys, so only
     * their distinctness matters here.
     */
    private static final int PARAM_DEBUG                = 0;    /* -d */
    private static final int PARAM_EXCEL                = 1;    /* -f excelfile */
    private static final int PARAM_SHEET                = 2;    /* -fs sheet */
    private static final int PARAM_TEMPLATE             = 3;    /* -t template */
    private static final int PARAM_OUTPUT               = 4;    /* -o output */
    private static final int PARAM_HEADROW              = 5;    /* -hr */
    private static final int PARAM_REPEAT               = 6;    /* -r number */
    private static final int PARAM_HEADER               = 7;    /* -p pageheader */
    private static final int PARAM_FOOTER               = 8;    /* -pf pagefooter */
    private static final int PARAM_TBLHEADER            = 9;    /* -th headers */
    private static final int PARAM_TBLFOOTER            = 10;   /* -tf footers */
    private static final int PARAM_STARTROW             = 11;   /* -s startrow */
    private static final int PARAM_ROWFMT               = 12;   /* -rf format */
    private static final int PARAM_MAXROW               = 13;   /* -m maxrow */
    private static final int PARAM_QUIET                = 14;   /* -q */
    private static final int PARAM_HELP                 = 16;   /* -? (help) */
    private static final int PARAM_DEBUG_OFF            = 17;   /* -d- */
    private static final int PARAM_HEADROW_OFF          = 18;   /* -hr- */
    private static final int PARAM_QUIET_OFF            = 19;   /* -q- */
    private static final int PARAM_DATEFMT              = 20;   /* -df dateformat */
    /**
     * Five option strings, -0 through -4, share this code; the handler reads the level digit back
     * out of the option text itself.
     */
    private static final int PARAM_DEBUG_LEVEL          = 21;   /* -0 .. -4 */
    private static final int PARAM_SHOWFORMAT           = 22;   /* -sf  */
    private static final int PARAM_DISPLAYTAGS          = 23;   /* -dt  */
    private static final int PARAM_CONDITION_IN_OUTPUT  = 24;   /* -c  */
    private static final int PARAM_LOOP_IN_OUTPUT       = 25;   /* -l  */


    /**
     * Main command-line functions
     * 
     * @param args cmd-line parameters
     */
        public static void main(String[] args) {
        // Everything runs inside one try so that a NoClassDefFoundError, raised when a library
        // class such as the POI or ini4j classes is first needed, is reported as a list of
        // required jars rather than a bare stack trace.
        try {
            // This single object carries every setting through parsing, the ini load and
            // execution. It is created first so that the log calls made during parsing already
            // have a target.
            Excel2Html excel2Html = new Excel2Html();
    
            // The command line is parsed before the ini file on purpose: the have* flags raised
            // here are what stop the ini values from overwriting command-line values.
            parseCommandlineArgs(args, excel2Html);
                excel2Html.writeLogLine(3, "main: parsed command-line");

            // Fill the Excel2Html vars from ini file after cmd-line parse
                excel2Html.writeLogLine(3, "main: read parameters from ini");
                // Only the settings whose have* flag is still false after parsing are taken from
                // the ini. If the ini file is absent, the command-line and default values stay as
                // they are.
                loadSettingsFromIni(excel2Html);
                excel2Html.writeLogLine(3, "main: done reading parameters from ini");
    
            // The banner is suppressed in quiet mode, but a help request shows it anyway, so the
            // usage text is never printed without the program name and version.
            if (!excel2Html.isQuiet() || showHelp ) {
                displayBanner();
            } // if !quiet
    
            // Now run
                if (showHelp) {
                // Help takes precedence over -dt and over the conversion. showHelp is raised by -?
                // and also by an empty argument list, so running with no arguments prints usage
                // instead of converting.
                excel2Html.writeLogLine(3, "main: display help");
                    displayUsage(excel2Html);
            }
                else
                if (showTags) {
                // With -dt the tag reference is printed and no conversion is attempted.
                excel2Html.writeLogLine(3, "main: display tags");
                    displayTags();
                }
                else {
                excel2Html.writeLogLine(3, "main: start execution of conversion");
                // execute reports failure by returning false. Exit code 2 keeps that case apart
                // from the code 1 used for startup errors below.
                if ( !excel2Html.execute() ) {
                    System.exit(2);
                }
            }
        }
        catch (java.lang.NoClassDefFoundError e) {
                // The banner is printed here without checking quiet, because the failure may have
                // happened before any settings were loaded.
                displayBanner();
                // The cause is normally the ClassNotFoundException, whose text has the form
                // "java.lang.ClassNotFoundException: <class name>". That is the text the map below
                // is keyed on.
                System.out.println("\nError: " + e.getCause());
            HashMap<String,String> causes = getMissingJarErrorMappings();
                String missingJar;
                // The map keys carry surrounding double quotes, so the lookup wraps the cause text
                // in quotes. For example, a missing org.ini4j.Ini gives the key
                // "\"java.lang.ClassNotFoundException: org.ini4j.Ini\"", and the message names the
                // ini4j jar. A cause not in the map prints no specific jar, only the full list
                // that follows.
                if ( (missingJar = causes.get("\""+e.getCause()+"\"")) != null ) {
                System.out.println(String.format("\nA required file is missing from ."+
                                                    System.getProperty("file.separator")+"lib : '%s'\n",missingJar));
            }
                // Whether or not the missing jar was identified, every jar in the mapping is
                // listed so the user can check the whole lib directory.
                System.out.println("Required .jar files in ."+System.getProperty("file.separator")+"lib directory:");
                // Show unique sorted list
                List<String> donejars = new ArrayList<String>();
                // The jar names are sorted so the list prints alphabetically and repeated names
                // end up next to each other.
                Object[] values = causes.values().toArray();
                Arrays.sort(values);
                for (Object req:values) {
                    // The commons-logging jar is mapped from two different classes; donejars keeps
                    // it from being printed twice.
                    if ( !donejars.contains(req) ) {
                        System.out.println("- " + req);
                    }
                    donejars.add((String)req);
                } // for
            // A missing class leaves nothing useful to run, so the program stops with code 1.
            System.exit(1);
            } // catch NoClassDefFound
        catch (Exception e) {
            // Any other exception escaping the run is shown with its stack trace and also ends the
            // program with code 1.
            e.printStackTrace();
            System.exit(1);
        } // catch
        } // main

    /**
     * Fill a map with missing classes and which .jar lib to display on problems
     *
     * @return HashMap(String,String) of errors with corresponding jar files
     */
    private static HashMap<String, String> getMissingJarErrorMappings() {
        // Each key is the quoted text of a ClassNotFoundException for a class the program depends
        // on, and each value is the jar file expected in the lib directory. main uses the map both
        // to look up one missing jar and to print the full requirement list.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("\"java.lang.ClassNotFoundException: org.apache.poi.ss.usermodel.Workbook\"","poi-" + PoiVersion + ".jar");
        result.put("\"java.lang.ClassNotFoundException: org.apache.poi.xssf.usermodel.XSSFWorkbook\"","poi-ooxml-" + PoiVersion + ".jar");
        result.put("\"java.lang.ClassNotFoundException: org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet\"","poi-ooxml-schemas-" + PoiVersion + ".jar");
        result.put("\"java.lang.ClassNotFoundException: org.apache.xmlbeans.XmlException\"","xmlbeans-2.3.0.jar");
        result.put("\"java.lang.ClassNotFoundException: org.dom4j.DocumentException\"","dom4j-1.6.1.jar");
        result.put("\"java.lang.ClassNotFoundException: org.ini4j.Ini\"","ini4j-0.5.2.jar");
        result.put("\"java.lang.ClassNotFoundException: org.apache.log4j.Logger\"","log4j-1.2.17.jar");
        result.put("\"java.lang.ClassNotFoundException: junit.framework.Assert\"","junit-3.8.1.jar");
        // This line and the next map two classes to the same jar, which is why main removes
        // duplicates when it prints the list.
        result.put("\"java.lang.ClassNotFoundException: org.apache.commons.logging.Log\"","commons-logging-1.1.1.jar");
        result.put("\"java.lang.ClassNotFoundException: org.apache.commons.logging.LogFactory\"","commons-logging-1.1.1.jar");
        result.put("\"java.lang.ClassNotFoundException: javax.xml.stream.XMLStreamReader\"","stax-api-1.0.1.jar");
        return result;
    } // getMissingJarErrorMappings
    
    /**
     * Parse the Excel2HTML command-line arguments;
     * 
     * Builds an argument map and then walks through the command-line arguments.
     * Performs some checks on set values and updates corresponding flags
     * 
     * @param args the set of command-line parameters
     * @param excel2Html the Excel2Html class with values to update
     */
    private static void parseCommandlineArgs(String[] args, Excel2Html excel2Html) {
        // n is the index into args. Options that take a value advance n themselves to consume it,
        // and the single n++ at the end of the loop then steps past whatever was last read.
        int n=0;
        // Option matching is an exact, case-sensitive lookup in this map, so "-F" or "-f=book.xls"
        // is not recognised and falls through to the unknown-parameter log.
        HashMap<String, Integer> arguments = buildArguments();
            excel2Html.writeLogLine(3, String.format("buildArguments: set up %d known arguments",arguments.size()));
            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: parsing %d command-line arguments",args.length));
            
        // Walk through arguments
        while (n < args.length) {
            // Any string that is not a known option is logged and skipped, including a value left
            // behind when its option rejected or did not consume it.
            if ( arguments.containsKey(args[n]) ) {
                    int argument = arguments.get(args[n]);
                    excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: parsing argument %d : %s",n,args[n]));
                switch(argument) {
                    case PARAM_DEBUG:           // -d     
                        // -d turns debugging on with the fixed log file Excel2HTML.log and raises
                        // haveDbg, so the ini debug key is then ignored.
                        excel2Html.setDbg(true);
                        excel2Html.setDbgfile("Excel2HTML.log");
                        excel2Html.writeLogLine("Debugging enabled from commandline");
                        haveDbg = true;
                        break;
                    case PARAM_EXCEL:           // -f excelfile
                                                // string parameter
                                                if ( n < args.length-1 ) {
                                                    // Every value-taking option first checks n <
                                                    // args.length-1. An option given as the last
                                                    // argument, with no value after it, is therefore
                                                    // ignored without an error message.
                                                    n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                                                    // Check if the file exists
                                                File exl = new File(args[n]);
                                                // A file that does not exist is reported but not
                                                // stored. haveExcel stays false, so an excelfile key
                                                // in the ini can still supply the source.
                                                if ( !exl.exists() ) {
                                                    excel2Html.writeErrorLog(String.format("ERROR: Excelfile '%s' not found",args[n]));
                                                }
                                    else {
                                            // Check valid extensions
                                        try {
                                        // The extension test runs on the lowercased canonical
                                        // path, so a name like Report.XLSX is accepted.
                                        // getCanonicalPath can throw IOException, which the catch
                                        // below reports without storing the file.
                                        if ( exl.getCanonicalPath().toLowerCase().endsWith(".xls")
                                        ||   exl.getCanonicalPath().toLowerCase().endsWith(".xlsx") ) {
                                            // The argument is stored exactly as typed, not as the
                                            // canonical path used for the extension check.
                                            excel2Html.setExcelfile(args[n]);
                                            haveExcel = true;
                                            excel2Html.writeLogLine(String.format("Excelfile set to '%s' from commandline",excel2Html.getExcelfile()));
                                            }
                                        else {
                                            excel2Html.writeErrorLog(String.format("ERROR: Excelfile should be of type .xls or .xlsx (%s)",args[n]));
                                            }
                                        } // try 
                                        catch (IOException e) {
                                            excel2Html.writeErrorLog("ERROR: Excelfile check exception: " + e.getMessage());
                                        }
                                    } // else
                                            exl = null;
                                                } // if
                        break;
                    case PARAM_SHEET:           // -fs <sheet>
                        // num or name parameter
                        if ( n < args.length-1 ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            // Check if numeric or string
                            if ( args[n].matches("[0-9]+") ) {
                                // An all-digit value is taken as a sheet number. Parsing can still
                                // fail when the digits exceed the int range (for example
                                // 99999999999); the empty catch then leaves the sheet unchanged
                                // and haveSheet false, so the ini value applies.
                                try {
                                excel2Html.setSheet(Integer.parseInt(args[n]));
                                    excel2Html.writeLogLine(String.format("Sheet set to %d from commandline",excel2Html.getSheet()));
                                haveSheet = true;
                            }
                                catch (NumberFormatException e) {};
                            } // if isNumber
                            else {
                                // Anything that is not all digits, such as "Sales" or "-1", is
                                // stored as a sheet name rather than a number.
                                excel2Html.setSheetname(args[n]);
                                haveSheet = true;
                                excel2Html.writeLogLine(String.format("Sheetname set to '%s' from commandline",excel2Html.getSheetname()));
                            } // else
                        } // if
                        break;
                    case PARAM_TEMPLATE:        // -t template
                        // string parameter
                        if ( n < args.length-1 ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            // Check if the file exists
                            File tpl = new File(args[n]);
                            // Only the template's existence is checked. A missing template is
                            // reported and left unset, and haveTemplate stays false, so the ini
                            // templatefile can supply one.
                            if ( !tpl.exists() ) {
                                excel2Html.writeErrorLog(String.format("ERROR: Templatefile '%s' not found",args[n]));
                    }
                    else {
                                excel2Html.setTemplatefile(args[n]);
                                haveTemplate = true;
                                excel2Html.writeLogLine(String.format("Templatefile set to '%s' from commandline",excel2Html.getTemplatefile()));
                            } // else
                            tpl = null;
                        } // if
                        break;
                    case PARAM_OUTPUT:          // -o outputfile
                        // string parameter
                        if ( n < args.length-1 ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            // The output name is stored without any check, because it may contain
                            // the multi-file placeholders that the usage text describes.
                            excel2Html.setHtmlfile(args[n]);
                            haveOutput = true;
                            excel2Html.writeLogLine(String.format("Outputfile set to '%s' from commandline",excel2Html.getHtmlfile()));
                    }
                    break;
                    case PARAM_HEADROW:         // -hr
                        excel2Html.setTableheadrow(true);
                        excel2Html.writeLogLine("Headrow mode enabled from commandline");
                        haveHeadRow = true;
                        break;
                    case PARAM_REPEAT:          // -r number (rows)
                        // number parameter
                        if ( n < args.length-1 ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                                try {
                            // A non-numeric count is still consumed as this option's value, but
                            // the repeat count keeps its previous value and haveRepeat stays
                            // false, so the ini repeatcount can still apply.
                            excel2Html.setRepeatcount(Integer.parseInt(args[n]));
                                    excel2Html.writeLogLine(String.format("Repeatcount set to %d from commandline",excel2Html.getRepeatcount()));
                            haveRepeat = true;
                                }
                                // Leave default value if conversion fails
                                catch (NumberFormatException e) {};
                            } // if
                            break;
                    case PARAM_HEADER:          // -p pageheader
                            // string parameter
                            if ( n < args.length-1 ) {
                                n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setNewheader(args[n]);
                                haveHeader = true;
                                excel2Html.writeLogLine(String.format("PageHeader set to '%s' from commandline",excel2Html.getNewheader()));
                    }
                    break;
                    case PARAM_FOOTER:          // -pf pagefooter
                        // string parameter
                            if ( n < args.length-1 ) {
                                n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setNewfooter(args[n]);
                                haveFooter = true;
                                excel2Html.writeLogLine(String.format("PageFooter set to '%s' from commandline",excel2Html.getNewfooter()));
                    }
                    break;
                    case PARAM_TBLHEADER:       // -th "header,title"
                        // string parameter
                        if ( n < args.length-1 ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setTblheader(args[n]);
                            // Giving table headers also turns on the head-row mode and raises
                            // haveHeadRow, so the ini tableheadrow key is ignored. Because
                            // arguments are processed in order, a later -hr- on the same command
                            // line still turns the mode off.
                            excel2Html.setTableheadrow(true);
                                haveTBLHeader = true;
                                haveHeadRow = true;
                                excel2Html.writeLogLine(String.format("TableHeader set to '%s' from commandline",excel2Html.getTblheader()));
                    }
                    break;
                    case PARAM_TBLFOOTER:       // -tf "footer,notes"
                        // string parameter
                        if ( n < args.length-1 )
                        {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setTblfooter(args[n]);
                                haveTBLFooter = true;
                                excel2Html.writeLogLine(String.format("TableFooter set to '%s' from commandline",excel2Html.getTblfooter()));
                    }
                    break;
                    case PARAM_STARTROW:        // -s [row]
                        // optional number parameter
                        if ( n < args.length-1 && args[n+1].matches("[0-9]+") ) {
                            n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                                try {
                                    // An all-digit value too large for an int cannot be parsed; in
                                    // that case the start row falls back to 1.
                                    excel2Html.setStartrow(Integer.parseInt(args[n]));
                                }
                                catch (NumberFormatException e) {
                                    excel2Html.setStartrow(1);
                                }
                            } // if
                        else {
                            excel2Html.writeLogLine(3, "parseCommandlineArgs: -s with no parameter");
                            // A bare -s means start at row 2, which skips a single header or title
                            // row.
                            excel2Html.setStartrow(2);
                        }
                            // haveStartrow is raised on every path through this option, so once -s
                            // appears the ini startrow is never used.
                            haveStartrow = true;
                            excel2Html.writeLogLine(String.format("Startrow set to %d from commandline",excel2Html.getStartrow()));
                            break;
                    case PARAM_ROWFMT:          // -rf format
                        // string parameter (rownr field formatting)
                            if ( n < args.length-1 ) {
                                n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setRowformat(args[n]);
                                haveRowFmt = true;
                                excel2Html.writeLogLine(String.format("Row format set to '%s' from commandline",excel2Html.getRowformat()));
                    }
                    break;
                    case PARAM_MAXROW:          // -m maxrow
                        // number parameter (highest row to write)
                            if ( n < args.length-1 ) {
                                n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                                try {
                                // This follows the same rule as -r: a bad number is consumed,
                                // leaves maxrow unchanged and keeps haveMaxrow false, so the ini
                                // value can apply.
                                excel2Html.setMaxrow(Integer.parseInt(args[n]));
                                    excel2Html.writeLogLine(String.format("Maxrow set to %d from commandline",excel2Html.getMaxrow()));
                            haveMaxrow = true;
                                }
                                // Leave default value if conversion fails
                                catch (NumberFormatException e) {};
                            } // if
                            break;
                    case PARAM_QUIET:           // -q     
                        excel2Html.setQuiet(true);
                        excel2Html.writeLogLine("Quiet mode enabled from commandline");
                        haveQuiet = true;
                        break;
                    case PARAM_HELP:  // -? for Help
                        // Help is only flagged here. Parsing continues over the remaining
                        // arguments, and main decides what to print after the ini has been read.
                        showHelp = true;    
                        break;
                    case PARAM_DEBUG_OFF:       // -d-    
                        // -d- clears the log file name and raises haveDbg, so a debug key in the
                        // ini cannot turn debugging back on.
                        excel2Html.setDbg(false);
                        excel2Html.setDbgfile("");
                        excel2Html.writeLogLine("Debugging disabled from commandline");
                        haveDbg = true;
                        break;
                    case PARAM_HEADROW_OFF:     // -hr-   
                        excel2Html.setTableheadrow(false);
                        excel2Html.writeLogLine("Headrow mode disabled from commandline");
                        haveHeadRow = true;
                        break;
                    case PARAM_QUIET_OFF:       // -q-    
                        excel2Html.setQuiet(false);
                        excel2Html.writeLogLine("Quiet mode disabled from commandline");
                        haveQuiet = true;
                        break;
                    case PARAM_DATEFMT:         // -df format
                        // string parameter (dateformat)
                            if ( n < args.length-1 ) {
                                n++;
                            excel2Html.writeLogLine(3, String.format("parseCommandlineArgs: with parameter: %s",args[n]));
                            excel2Html.setDateformat(args[n]);
                                haveDateFmt = true;
                                excel2Html.writeLogLine(String.format("Date format set to '%s' from commandline",excel2Html.getDateformat()));
                    }
                    break;
                    case PARAM_DEBUG_LEVEL:         // -0 .. -4 set debuglevel
                        // The level is read from the option text, for example "-3" becomes
                        // substring "3" and level 3. Level 0 clears the log file name; any other
                        // level sets Excel2HTML.log. This case does not raise haveDbg, so the ini
                        // debug key is still applied afterwards.
                        excel2Html.setDbglevel(Integer.parseInt(args[n].substring(1)));
                        excel2Html.setDbgfile((excel2Html.getDbglevel() > 0)?"Excel2HTML.log":"");
                        excel2Html.writeLogLine(String.format("Debug level set to %d from commandline",excel2Html.getDbglevel()));
                        break;
                    case PARAM_SHOWFORMAT:      // -sf    
                        // -sf toggles the current value rather than setting it, so giving it twice
                        // cancels out. No have flag is needed because the ini loader never reads
                        // this setting.
                        excel2Html.setShowformulas(!excel2Html.isShowformulas());
                        excel2Html.writeLogLine("ShowFormulas mode "+(excel2Html.isShowformulas()?"enabled":"disabled")+" from commandline");
                        break;
                    case PARAM_DISPLAYTAGS:      // -dt   
                        showTags = true;
                        break;
                    case PARAM_CONDITION_IN_OUTPUT:      // -c    
                        // -c is also a toggle. Unlike -sf it raises haveCondition, because the ini
                        // has a conditioninoutput key that would otherwise overwrite it.
                        excel2Html.setConditionOutput(!excel2Html.isConditionOutput());
                        haveCondition = true;
                        excel2Html.writeLogLine("ConditionInOutput mode "+(excel2Html.isConditionOutput()?"enabled":"disabled")+" from commandline");
                        break;
                    case PARAM_LOOP_IN_OUTPUT:      // -l   
                        // -l is a toggle with no have flag; the ini loader never reads a loop
                        // setting, so nothing can overwrite it.
                        excel2Html.setLoopOutput(!excel2Html.isLoopOutput());
                        excel2Html.writeLogLine("LoopInOutput mode "+(excel2Html.isLoopOutput()?"enabled":"disabled")+" from commandline");
                        break;
                    default :
                        excel2Html.writeErrorLog(String.format("Parameter '%s' not recognized or implemented.",args[n]));
                }
                    } // if argument found
            else {
                        // Unrecognised strings are only logged, not treated as errors, so a typo
                        // in an option does not stop the run.
                        excel2Html.writeLogLine(String.format("Parameter '%s' unknown",args[n]));
            } // else 
            // This steps past the option, or past its value when the case already advanced n.
            n++;
        } // while
        // Show help if no arguments
        if ( args.length == 0 ) showHelp = true;
    } // parseCommandlineArgs
    
    /**
     * Read settings from ini file, if any.
     * 
     * When clauses are used, the parameters may have been set by command-line
     * and the ini will not override those parameters.
     * 
     * @param excel2Html the Excel2Html class with values to update
     * 
     * @throws java.lang.NoClassDefFoundError
     * @throws org.ini4j.InvalidFileFormatException
     */
    private  static void loadSettingsFromIni(Excel2Html excel2Html) throws java.lang.NoClassDefFoundError, org.ini4j.InvalidFileFormatException {
            excel2Html.writeLogLine(3, "loadSettingsFromIni: start");
            try {
                // The ini file name is relative, so it is looked up in the process working
                // directory, not next to the jar or the spreadsheet.
                File iniFile = new File("Excel2HTML.ini");
                if ( iniFile.exists() ) {
                    excel2Html.writeLogLine(3, String.format("loadSettingsFromIni: found file '%s'",iniFile.getAbsolutePath()));
                Ini ini = new Ini(iniFile);
                if ( !ini.isEmpty() && ini.get("Settings") != null ) {
                    // An ini file without a [Settings] section leaves every setting as it is.
                    Profile.Section settings = ini.get("Settings");
                        excel2Html.writeLogLine(3, String.format("loadSettingsFromIni: read [Settings] section with %d values",settings.childrenNames().length));
                    if ( !haveDbg ) {
                            // A debug value above 1 is taken as a debug level; 0 or 1 turns
                            // debugging off or on.
                            int debugval = settings.fetch("debug",Integer.class,(excel2Html.isDbg()?1:0));
                        // Values above 1 are a debug level
                        if ( debugval > 1 ) {
                            // A debug value above 1 only sets the level. Whether debugging counts
                            // as enabled then depends on how Excel2Html's level setter affects the
                            // flag, and the log file name two lines down follows that result.
                            excel2Html.setDbglevel(debugval);
                            }
                        else {
                            // Val 0/1 is std debug off/on
                            excel2Html.setDbg(debugval == 1);
                        }
                        // The log file name is chosen after either setter has run, so it matches
                        // the final debug state: Excel2HTML.log when enabled, empty when not.
                        excel2Html.setDbgfile(excel2Html.isDbg()?"Excel2HTML.log":"");
                        excel2Html.writeLogLine("Debugging " + (excel2Html.isDbg()?"enabled":"disabled") + " from ini");
                    }
                if ( !haveExcel ) {
                    // Every fetch below passes the current value as its default. A key missing
                    // from [Settings] therefore re-stores the value already held, whether that
                    // came from a default or from earlier steps.
                    excel2Html.setExcelfile(settings.fetch("excelfile",excel2Html.getExcelfile()));
                        excel2Html.writeLogLine(String.format("Excelfile set to %s from ini",excel2Html.getExcelfile()));
                }
                if ( !haveSheet ) {
                        // The current sheet number is turned into a string to serve as the
                        // default, so a missing sheet key yields digits and simply re-sets the
                        // same number.
                        String sheetval = settings.fetch("sheet",""+excel2Html.getSheet());
                        // This uses the same rule as -fs: all digits means a sheet number,
                        // anything else means a sheet name. A digit string that overflows an int
                        // leaves the sheet unchanged.
                        if ( sheetval.matches("[0-9]+") ) {
                            try {
                                // Set sheet#, if numeric
                                excel2Html.setSheet(Integer.parseInt(sheetval)); 
                                excel2Html.writeLogLine(String.format("Sheet set to %d from ini",excel2Html.getSheet()));
                            }
                            // Leave default value if conversion fails
                            catch (NumberFormatException e) {};
                        }
                        else {
                            // If not, assume a sheetname
                            excel2Html.setSheetname(sheetval);
                            excel2Html.writeLogLine(String.format("Sheetname set to %s from ini",excel2Html.getSheetname()));
                        }
                }
                if ( !haveTemplate ) {
                    excel2Html.setTemplatefile(settings.fetch("templatefile",excel2Html.getTemplatefile()));
                        excel2Html.writeLogLine(String.format("Templatefile set to %s from ini",excel2Html.getTemplatefile()));
                }
                if ( !haveOutput ) {
                    excel2Html.setHtmlfile(settings.fetch("outputfile",excel2Html.getHtmlfile()));
                        excel2Html.writeLogLine(String.format("Outputfile set to %s from ini",excel2Html.getHtmlfile()));
                }
                if ( !haveRowFmt ) {
                    excel2Html.setRowformat(settings.fetch("rowformat",excel2Html.getRowformat()));
                        excel2Html.writeLogLine(String.format("Row format set to %s from ini",excel2Html.getRowformat()));
                }
                if ( !haveDateFmt ) {
                    excel2Html.setDateformat(settings.fetch("dateformat",excel2Html.getDateformat()));
                        excel2Html.writeLogLine(String.format("Date format set to %s from ini",excel2Html.getDateformat()));
                }
                if ( !haveQuiet ) {
                    excel2Html.setQuiet(settings.fetch("quiet",Boolean.class,excel2Html.isQuiet()));
                        excel2Html.writeLogLine(String.format("Quiet set to %s from ini",""+excel2Html.isQuiet()));
                }
                if ( !haveHeadRow ) {
                    // The ini tableheadrow is used only if none of -hr, -hr- or -th appeared on
                    // the command line, since all three raise haveHeadRow.
                    excel2Html.setTableheadrow(settings.fetch("tableheadrow",Boolean.class,excel2Html.isTableheadrow()));
                        excel2Html.writeLogLine(String.format("Tableheadrow set to %s from ini",""+excel2Html.isTableheadrow()));
                }
                if ( !haveRepeat ) {
                    // For numeric keys the fetch converts the ini text to the requested Integer
                    // type. The current value is used when the key is absent.
                    excel2Html.setRepeatcount(settings.fetch("repeatcount",Integer.class,excel2Html.getRepeatcount()));
                        excel2Html.writeLogLine(String.format("Repeat count set to %d from ini",excel2Html.getRepeatcount()));
                }
                if ( !haveTBLHeader ) {
                    excel2Html.setTblheader(settings.fetch("tableheader",excel2Html.getTblheader()));
                        excel2Html.writeLogLine(String.format("Table header set to %s from ini",excel2Html.getTblheader()));
                }
                if ( !haveTBLFooter ) {
                    excel2Html.setTblfooter(settings.fetch("tablefooter",excel2Html.getTblfooter()));
                        excel2Html.writeLogLine(String.format("Table footer set to %s from ini",excel2Html.getTblfooter()));
                }
                if ( !haveStartrow ) {
                    excel2Html.setStartrow(settings.fetch("startrow",Integer.class,excel2Html.getStartrow()));
                        excel2Html.writeLogLine(String.format("Startrow set to %d from ini",excel2Html.getStartrow()));
                }
                if ( !haveMaxrow ) {
                    excel2Html.setMaxrow(settings.fetch("maxrow",Integer.class,excel2Html.getMaxrow()));
                        excel2Html.writeLogLine(String.format("Maxrow set to %d from ini",excel2Html.getMaxrow()));
                }
                if ( !haveHeader ) {
                    excel2Html.setNewheader(settings.fetch("header",excel2Html.getNewheader()));
                        excel2Html.writeLogLine(String.format("Header set to %s from ini",excel2Html.getNewheader()));
                }
                if ( !haveFooter ) {
                    excel2Html.setNewfooter(settings.fetch("footer",excel2Html.getNewfooter()));
                        excel2Html.writeLogLine(String.format("Footer set to %s from ini",excel2Html.getNewfooter()));
                }
                if ( !haveCondition ) {
                    // The ini can set condition output directly, while on the command line -c can
                    // only toggle it. An ini value therefore applies only when -c was not given.
                    excel2Html.setConditionOutput(settings.fetch("conditioninoutput",Boolean.class,excel2Html.isConditionOutput()));
                        excel2Html.writeLogLine(String.format("ConditionInOutput set to %s from ini",""+excel2Html.isConditionOutput()));
                }
                settings = null;
                } // if !empty
                ini = null;
                } // if iniFile.exists
                iniFile = null;
            } // try
            catch (IOException e) {
                // A read or parse failure of the ini is printed but not rethrown, so main carries
                // on with the command-line and default values.
                e.printStackTrace();
            } // catch
    } // loadSettingsFromIni
    
    /**
     * Build a map with known arguments
     * 
     * @return set of known argumentname:value 
     */
        private static HashMap<String,Integer> buildArguments() {
        // The map is rebuilt on every call. Each key is an exact option string and each value one
        // of the PARAM codes; putting a second entry under the same key would replace the first.
        HashMap<String,Integer> result = new HashMap<String,Integer>();
        // Add known arguments:
        result.put("-d"     , PARAM_DEBUG);
        result.put("-d-"    , PARAM_DEBUG_OFF);
        // -0 through -4 all map to PARAM_DEBUG_LEVEL; the handler takes the digit from the option
        // string, so adding a level needs only a new key here.
        result.put("-0"     , PARAM_DEBUG_LEVEL);
        result.put("-1"     , PARAM_DEBUG_LEVEL);
        result.put("-2"     , PARAM_DEBUG_LEVEL);
        result.put("-3"     , PARAM_DEBUG_LEVEL);
        result.put("-4"     , PARAM_DEBUG_LEVEL);
        result.put("-f"     , PARAM_EXCEL);
        result.put("-fs"    , PARAM_SHEET);
        result.put("-t"     , PARAM_TEMPLATE);
        result.put("-o"     , PARAM_OUTPUT);
        result.put("-hr"    , PARAM_HEADROW);
        result.put("-hr-"   , PARAM_HEADROW_OFF);
        result.put("-r"     , PARAM_REPEAT);
        result.put("-p"     , PARAM_HEADER);
        result.put("-pf"    , PARAM_FOOTER);
        result.put("-th"    , PARAM_TBLHEADER);
        result.put("-tf"    , PARAM_TBLFOOTER);
        result.put("-s"     , PARAM_STARTROW);
        result.put("-rf"    , PARAM_ROWFMT);
        result.put("-df"    , PARAM_DATEFMT);
        result.put("-m"     , PARAM_MAXROW);
        result.put("-q"     , PARAM_QUIET);
        result.put("-q-"    , PARAM_QUIET_OFF);
        result.put("-sf"    , PARAM_SHOWFORMAT);
        result.put("-dt"    , PARAM_DISPLAYTAGS);
        result.put("-c"     , PARAM_CONDITION_IN_OUTPUT);
        result.put("-l"     , PARAM_LOOP_IN_OUTPUT);
        // -? is the only help switch. Help is also shown when no arguments are given at all, which
        // parseCommandlineArgs decides separately.
        result.put("-?"     , PARAM_HELP);
        return result;
    }
    
    /**
     * Display the program banneer
     */
    private  static void displayBanner() {
        // One fixed line with the program name and version. main prints it before help, before the
        // tag list, before a normal run unless quiet, and on a missing-class error.
        System.out.println(AppName+" "+AppVersion+": Convert Excel sheet to HTML output");
    }
    
    /**
     * Display the program help
     * 
     * @param excel2Html the Excel2Html class with values to show help for
     */
    private  static void displayUsage(Excel2Html excel2Html) {
        // The usage text is fixed. It prints the same lines whatever values were parsed or read
        // from the ini.
        System.out.println("Usage:");
        System.out.println("Excel2HTML [-d|-0..-4|-d-] -f excelfile [-fs sheet] [-t template] -o outputfile");
        System.out.println("    [-hr|-hr-] [-s [row]] [-rf format] [-r <rows>] [-m <row>] [-p \"pageheader\"]");
        System.out.println("    [-pf \"pagefooter\"] [-th \"tableheaders\"] [-tf \"tablefooters\"] [-q|-q-]");
        System.out.println("    [-et timeout] [-df dateformat] [-sf] [-dt] [-c] [-l]");
        System.out.println("Parameters:");
        System.out.println("-d : Debuglog mode enabled, writes info to Excel2HTML.log");
        System.out.println("-d-|-0 : Debuglog mode disabled");
        System.out.println("-1..-4 : Debuglog level set, writes info to Excel2HTML.log");
        System.out.println("-f excelfile : Specify the Excel source");
        System.out.println("-fs sheet : The sheet nr or name of the Excelfile to read (default: 1)");
        System.out.println("-t template : Specify the html template (default: Excel2Html-template.html)");
        System.out.println("-o outputfile : Specify the output html file,");
        // These lines only describe how the output name is interpreted in multi-file mode. This
        // class stores the name unchanged and leaves that interpretation to the conversion.
        System.out.println("    - when ?, * or [ is used in the filename, multi-file mode is enabled");
        System.out.println("    - when ? or * is used the row number is inserted, (see -rf parameter)");
        System.out.println("    - when [<col>] is used the data from the column(s) is inserted");
        System.out.println("-rf format : Specify the format string used for the rownr (default: \"%d\")");
        System.out.println("-df format : Specify the date format string (default: \"dd-MM-yyyy\")");
        System.out.println("-hr : Use row 1 as header for table (single-file)");
        System.out.println("-hr- : Do not use row 1 as tableheader");
        System.out.println("-r <rows> : Repeat the table-footer & table-header after <row> rows");
        System.out.println("-s [<row>] : Set startrow to 2 or <row>, to skip any header/title-rows");
        System.out.println("-m <row> : Set the max. row to stop writing more rows/files");
        System.out.println("-p \"Pageheader\" : Set the title of the page, matching tag required");
        System.out.println("-pf \"Pagefooter\" : Set the footer of the page, matching tag required");
        System.out.println("-th \"Table headers\" : A comma-separated list of table headers");
        System.out.println("-tf \"Table footers\" : A comma-separated list of table footers");
        System.out.println("-sf : ShowFormula option enabled, adds formula to value (command-line only!)");
        System.out.println("-dt : DisplayTags option, shows the tags that can be used (command-line only!)");
        System.out.println("-c : ConditionInOutput option, emits the IF/ENDIF tags in the output");
        System.out.println("-l : LoopInOutput option, emits the LOOP tags in the output");
        System.out.println("-q | -q- : Enable or disable quiet mode, to control error messageboxes");
        System.out.println("    Most parameters can also be set in Excel2HTML.ini, see readme");
        }
    
    /**
     * Display the Tags that can be put in the HTML template
     * 
     * Shows the tags that can be put in the OutputFile and processed.<br />
     * This is a kind of reference/mnemonics guide
     */
    private static void displayTags() {
        // The tag reference is printed as fixed text. Each line pairs a template comment marker
        // with the option that feeds it or the data it is replaced by.
        System.out.println("Tags available for use in template:");
        System.out.println("<!-- EXCEL2HTML - PAGE-HEADER -->\t: -p \"Pageheader\"");
        System.out.println("<!-- EXCEL2HTML - PAGE-FOOTER -->\t: -pf \"Pagefooter\"");
        System.out.println("<!-- EXCEL2HTML - TABLE-HEADER -->\t: -th \"Table headers\" adds <tr> and <th> tags");
        System.out.println("<!-- EXCEL2HTML - TABLE-FOOTER -->\t: -tf \"Table footers\" adds <tr> and <th> tags");
        System.out.println("<!-- EXCEL2HTML - TABLE-ROWS -->\t: all table data with <tr> and <td> tags");
        System.out.println("<!-- EXCEL2HTML - COLUMN <cellnr> -->\t: insert cell data from current row without tags");
        System.out.println("<!-- EXCEL2HTML - LOOP-START -->\t: Start a loop over all selected columns, requires next tag also:");
        System.out.println("<!-- EXCEL2HTML - LOOP-STOP -->\t: Defines the end of the loop and activates execution");
    }
    
}
