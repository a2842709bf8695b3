/*
 * Checks PomAssembler by running its main in a separate JVM against temporary folders and
 * comparing the pom.xml it writes. Each test builds a template.pom.xml and profile files with
 * write, runs the tool through run and reads the result back with pom. The tests expect profile
 * files to be inserted after the profiles line, each line indented by two tabs. A run without a
 * template or marker line is expected to exit with 1 and leave no pom.xml.
 */
package com.ralrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PomAssemblerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// main ends in System.exit, so it runs in a child JVM started in the given folder
	private int run(File workDir, String...args) throws Exception {
		// Reusing java.home and the test class path lets the child JVM load the class under test.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java",
			"-cp", System.getProperty("java.class.path"), PomAssembler.class.getName()));
		cmd.addAll(List.of(args));
		// waitFor returns the child's exit status, which the tests compare with 0 or 1.
		return new ProcessBuilder(cmd).directory(workDir).inheritIO().start().waitFor();
	}

	private void write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		// Creates missing folders such as profile/sub before writing.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	private String pom(File dir) throws Exception {
		return Files.readString(new File(dir, "pom.xml").toPath());
	}

	@Test
	public void insertsProfilesAfterMarker() throws Exception {
		File dir = tmp.newFolder();
		// The template uses CRLF but the expected pom uses LF, so line endings are rewritten;
		// notes.txt shows only .profile.xml files are used.
		write(dir, "template.pom.xml", "<project>\r\n<profiles>\r\n</profiles>\r\n</project>\r\n");
		write(dir, "profile/a.profile.xml", "<profile>\n<id>a</id>\n</profile>\n");
		write(dir, "profile/sub/b.profile.xml", "<profile><id>b</id></profile>\n");
		write(dir, "profile/notes.txt", "left out\n");
		// The working folder is the root, so the path argument must choose dir.
		assertEquals(0, run(tmp.getRoot(), dir.getPath()));
		assertEquals("<project>\n<profiles>\n\t\t<profile>\n\t\t<id>a</id>\n\t\t</profile>\n"
			+"\t\t<profile><id>b</id></profile>\n</profiles>\n</project>\n", pom(dir));
	}

	@Test
	public void profilesFollowNameOrder() throws Exception {
		File dir = tmp.newFolder();
		write(dir, "template.pom.xml", "<profiles>\n");
		// Files are created in reverse order, so the expected a to f order comes from names, with
		// each top-level file before any file in a subfolder.
		for (String id: List.of("f", "e", "d", "c", "b", "a")) {
			write(dir, "profile/"+id+".profile.xml", id+"\n");
			write(dir, "profile/"+id+"/x.profile.xml", id+"/x\n");
		}
		assertEquals(0, run(tmp.getRoot(), dir.getPath()));
		assertEquals("<profiles>\n\t\ta\n\t\tb\n\t\tc\n\t\td\n\t\te\n\t\tf\n"
			+"\t\ta/x\n\t\tb/x\n\t\tc/x\n\t\td/x\n\t\te/x\n\t\tf/x\n", pom(dir));
	}

	@Test
	public void noArgumentUsesWorkingDirectoryWithoutProfiles() throws Exception {
		write(tmp.getRoot(), "template.pom.xml", "<project>\n<profiles>\n</profiles>\n</project>\n");
		assertEquals(0, run(tmp.getRoot()));
		assertEquals("<project>\n<profiles>\n</profiles>\n</project>\n", pom(tmp.getRoot()));
	}

	@Test
	public void missingTemplateOrMarkerFails() throws Exception {
		// This run has no template; the next has a template but no profiles line.
		assertEquals(1, run(tmp.getRoot(), tmp.getRoot().getPath()));
		assertFalse(new File(tmp.getRoot(), "pom.xml").exists());
		write(tmp.getRoot(), "template.pom.xml", "<project>\n</project>\n");
		write(tmp.getRoot(), "profile/a.profile.xml", "<profile/>\n");
		assertEquals(1, run(tmp.getRoot(), tmp.getRoot().getPath()));
		assertFalse(new File(tmp.getRoot(), "pom.xml").exists());
	}
}
