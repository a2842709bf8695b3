/*
 * Builds a Maven pom.xml from a template file in a base directory, taken from the first argument
 * or else the current one. It collects readable *.profile.xml files from the profile directory
 * tree and inserts their tab-indented text just after the first <profiles> tag in the template.
 * main runs the steps in order: load the template, scan and load the profiles, find the insertion
 * point, then write pom.xml next to the template. Any failure prints its stack trace and exits
 * with the failure code.
 */
package com.ralrador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PomAssembler {
	protected String templatePath;
	protected String prefix;

	public PomAssembler(String prefix) {
		this.prefix=prefix;
		// The template path is relative to the prefix, so a prefix of "." gives
		// "./template.pom.xml".
		this.templatePath=prefix+File.separator+Config.TEMPLATE_FILE;
	}

	public static void main(String...args) {
		PomAssembler assembler;
		if (args.length==0)
			assembler = new PomAssembler(".");
		else assembler = new PomAssembler(args[0]);
		try {
			StringBuilder templateData = assembler.loadFile(assembler.templatePath);
			StringBuilder profileData = new StringBuilder(Config.PREALLOC_SIZE);

			File profilePool = new File(assembler.prefix+File.separator+"profile");
			for (File profile: assembler.scanProfilePool(profilePool))
				profileData.append(assembler.loadFile(profile.getAbsolutePath()));

			// insert right after the marker and the line break following it
			int insertionPoint = templateData.indexOf(Config.INSERTION_MARKER);
			if (insertionPoint<0) throw new IllegalStateException(Config.INSERTION_MARKER+" not found in "+assembler.templatePath);
			// The +1 skips one character, which is the newline after the tag when the tag ends its
			// line. With the tag at index 10, the insertion point is 10+10+1=21.
			insertionPoint += Config.INSERTION_MARKER.length()+1;
			templateData.insert(insertionPoint, profileData);

			assembler.serialize(templateData.toString());

			System.exit(Config.EXIT_SUCCESS);
		} catch(Throwable err) {
			err.printStackTrace();
			System.exit(Config.EXIT_FAILURE);
		}
	}

	protected StringBuilder loadFile(String path) throws FileNotFoundException,IllegalAccessException {
		File f = new File(path);
		if (!f.exists()) throw new FileNotFoundException(path);
		if (!f.canRead()) throw new IllegalAccessException(path);

		// profile lines are indented to fit inside the template's profiles section
		boolean isProfile = !path.contains(Config.TEMPLATE_FILE);
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			StringBuilder retval = new StringBuilder(Config.PREALLOC_SIZE);
			// Every line is rewritten to end in "\n", whatever line endings the source used.
			reader.lines().forEach(line ->
				retval.append((isProfile?"\t\t":"")).append(line).append("\n"));
			return retval;
		} catch(RuntimeException err) {
			throw err;
		} catch(Throwable err) {
			throw new RuntimeException(err);
		}
	}

	protected List<File> scanProfilePool(File pool) throws IOException {
		List<File> retval = new ArrayList<>();

		// A missing or untraversable pool yields an empty list, so the template is written out
		// unchanged.
		if (!pool.isDirectory() || !pool.canExecute())
			return retval;

		// A directory's own profiles come before those found in its subdirectories, each in name
		// order, which fixes their order in the output.
		File[] profiles = pool.listFiles((f)->f.isFile() && f.canRead() && f.getName().endsWith(".profile.xml"));
		Arrays.sort(profiles);
		retval.addAll(Arrays.asList(profiles));

		File[] subdirs = pool.listFiles((f)->f.isDirectory() && f.canExecute());
		Arrays.sort(subdirs);
		for (File dir: subdirs)
			retval.addAll(this.scanProfilePool(dir));

		return retval;
	}

	protected PomAssembler serialize(String text) {
		// Any existing pom.xml under the prefix is overwritten.
		File pom = new File(this.prefix + File.separator + "pom.xml");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(pom))) {
			writer.write(text);
			writer.flush();
			writer.close();
			System.out.println("Maven pom '"+pom.getAbsolutePath()+"' updated");
			return this;
		} catch(RuntimeException err) {
			throw err;
		} catch(Throwable err) {
			throw new RuntimeException(err);
		}
	}
	

	public static class Config {
		public static Integer 	PREALLOC_SIZE = 2048;
		public static Integer 	EXIT_SUCCESS = 0;
		public static Integer 	EXIT_FAILURE = 1;
		public static String 	TEMPLATE_FILE = "template.pom.xml";
		public static String 	INSERTION_MARKER = "<profiles>";
	}
}
