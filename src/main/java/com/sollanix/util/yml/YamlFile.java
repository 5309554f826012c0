/*
 * Reads a file's lines once and finds simple key: value entries by text match, ignoring
 * indentation, so nested keys match like top-level ones.
 */
package com.sollanix.util.yml;

import com.sollanix.util.file.FileUtil;

import java.io.File;

public class YamlFile {
	String[] content = null;
	public YamlFile(File file) {
		if(file!=null && file.exists()) {
			this.content = FileUtil.readFileLines(file);
		}
	}
	
	public String getAttribute(String attr) {
		if(content==null) {
			return null;
		}
		for(String line:content) {
			line = line.trim();
			// The first matching line wins: for "  port: 8080" and attr port, the text after the
			// first colon gives 8080.
			if(line.startsWith(attr+": ")) {
				return line.substring(line.indexOf(":")+1).trim();
			}
			
		}
		return null;
	}
}
