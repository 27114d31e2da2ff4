/*
 * Holds one episode's name, script file name, file format and line statistics: a percentage, the
 * total line count and the matched line count. There are three constructors, and each fills more
 * of the fields. Fields a constructor leaves out keep their defaults, which are empty strings,
 * zero numbers and a null format.
 */
package org.ellarex.converters;

import org.ellarex.converters.ScriptLineCounter.FileFormats;

public class Episode {
	private String name = "";
	// GGBS-01x01-Whats-past-is-present.txt
	private String fileName = "";
	// .txt
	private FileFormats fileFormat;
	// % of total
	private float percentage = 0;
	// # of lines total
	private int lines = 0;
	// # of lines matched
	private int matched = 0;
	
	/**
	 * Only the name is set, so the file format stays null until setFileFormat is called.
	 */
	public Episode(String name){
		this.name = name;
	}
	
	public Episode(String name, String fileName, FileFormats fileFormat){
		this.name = name;
		this.fileName = fileName;
		this.fileFormat = fileFormat;
	}
	
	public Episode(String name, String fileName, FileFormats fileFormat, float percentage, int lines, int matched){
		this.name = name;
		this.fileName = fileName;
		this.fileFormat = fileFormat;
		this.percentage = percentage;
		this.lines = lines;
		this.matched = matched;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public FileFormats getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormats fileFormat){
		this.fileFormat = fileFormat;
	}
	
	public float getPercentage() {
		return percentage;
	}

	/**
	 * The parameter is an int that widens to float, so a fractional percentage can only come from
	 * the six-argument constructor.
	 */
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getLines() {
		return lines;
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

	public int getMatched() {
		return matched;
	}

	public void setMatched(int matched) {
		this.matched = matched;
	}

}
