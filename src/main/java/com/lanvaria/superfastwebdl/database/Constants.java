/*
 * One shared table of constants; its only entry lists, in lower case, the file types the browser
 * treats as downloads.
 */
package com.lanvaria.superfastwebdl.database;

public class Constants {

	/** Extensions (with their dot) of the files that the browser offers to download. */
	public static final String[] EXTENSIONS = { ".mp4", ".3gp", ".3gpp", ".m4v", ".mkv", ".webm", ".flv", ".avi",
			".mov", ".wmv", ".mpg", ".mpeg", ".ts", ".pdf", ".doc" };
}
