/*
 * Tests the aslibs task, which after an Ivy resolve writes one libraryPathEntry line per resolved
 * module into an Ant property. Each test builds app in a fresh workspace where app depends on two
 * siblings, one with a source folder and one without, so both sourcepath cases appear in one run.
 */
package com.selnotix.ivy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.selnotix.ivy.AntWorkspace;

public class ActionScriptLibraryPathEntriesTest {
	@Rule
	public AntWorkspace workspace = new AntWorkspace();

	/** Siblings lib, with sources, and bare, without; app depends on both. */
	@Before
	public void writeWorkspace() throws IOException {
		workspace.sibling("lib", "");
		workspace.file("lib/src/main/as3").mkdirs();
		workspace.sibling("bare", "");
		workspace.ivy("app", "organisation='example' module='app'", "<dependencies>"
				+ "<dependency org='example' name='lib' rev='latest.integration'/>"
				+ "<dependency org='example' name='bare' rev='latest.integration'/></dependencies>");
	}

	/**
	 * Builds the expected line for MODULE: its swc path with backslashes turned to slashes so the
	 * text matches on Windows, ended by the platform line separator.
	 */
	private String entry(String module, String sourcepath) {
		return "      <libraryPathEntry kind=\"3\" linkType=\"1\" path=\"" + workspace.file(module + "/build/" + module
				+ ".swc").getPath().replace('\\', '/') + "\" sourcepath=\"" + sourcepath
				+ "\" useDefaultLinkType=\"false\"/>" + System.getProperty("line.separator");
	}

	@Test
	public void propertyHoldsOneEntryPerModuleWithItsSourcesWhereTheyExist() throws IOException {
		String libs = workspace.run(AntWorkspace.SETTINGS + "<ivy:resolve/><aslibs property='libs'/>")
				.getProperty("libs");
		String lib = entry("lib", workspace.file("lib/src/main/as3").getPath().replace('\\', '/'));
		String bare = entry("bare", "");
		// The two entries may come in either order, so both orders pass; the failure message shows
		// the actual property.
		assertTrue(libs, libs.equals(lib + bare) || libs.equals(bare + lib));
	}

	@Test
	public void errorsNameWhatIsMissing() throws IOException {
		assertEquals("no property was provided to store the action script library entries",
				workspace.failure(AntWorkspace.SETTINGS + "<ivy:resolve/><aslibs/>"));
		// The resolve only has the default configuration, so conf='nosuch' is rejected.
		assertEquals("bad confs provided: nosuch not found among [default]", workspace.failure(AntWorkspace.SETTINGS
				+ "<ivy:resolve resolveId='r1'/><aslibs property='libs' resolveId='r1' conf='nosuch'/>"));
		// No resolve ran in this build, and none left reports under 'none'.
		assertEquals("no resolved configurations found in the cache for resolve id 'none': call <resolve/> first",
				workspace.failure(AntWorkspace.SETTINGS + "<aslibs property='libs' resolveId='none'/>"));
	}
}
