/*
 * Tests the buildpath task, which turns the artifacts of an Ivy resolve into an Ant path stored
 * under pathid. Each test resolves app, which depends on the workspace sibling lib, and then
 * compares only file names, so the temporary folder's location does not matter.
 */
package com.selnotix.ivy.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.selnotix.ivy.AntWorkspace;

public class BuildpathTest {
	@Rule
	public AntWorkspace workspace = new AntWorkspace();

	@Before
	public void writeWorkspace() throws IOException {
		workspace.sibling("lib", "");
		app("example", "app");
	}

	/**
	 * Rewrites app/ivy.xml with the given organisation and module, keeping its single dependency
	 * on lib.
	 */
	private void app(String organisation, String module) throws IOException {
		workspace.ivy("app", "organisation='" + organisation + "' module='" + module + "'",
				"<dependencies><dependency org='example' name='lib' rev='latest.integration'/></dependencies>");
	}

	/** The names of the files in the path that the run left under ID. */
	private static List<String> names(Project project, String id) {
		List<String> names = new ArrayList<String>();
		for (String element : ((Path) project.getReference(id)).list()) {
			// Path.list gives full file names; only the last part is kept.
			names.add(new File(element).getName());
		}
		return names;
	}

	@Test
	public void pathHoldsTheArtifactsOfThePlainResolve() throws IOException {
		assertEquals(Arrays.asList("lib.swc"),
				names(workspace.run(AntWorkspace.SETTINGS + "<ivy:resolve/><buildpath pathid='cp'/>"), "cp"));
	}

	@Test
	public void moduleNamedAfterItsOrganisationFindsItsConfs() throws IOException {
		// The module name acme-app begins with its organisation acme, and the path must still hold
		// lib.swc.
		app("acme", "acme-app");
		assertEquals(Arrays.asList("lib.swc"),
				names(workspace.run(AntWorkspace.SETTINGS + "<ivy:resolve/><buildpath pathid='cp'/>"), "cp"));
	}

	@Test
	public void explicitResolveIdWorksFromMemoryAndInALaterRun() throws IOException {
		assertEquals(Arrays.asList("lib.swc"), names(workspace.run(AntWorkspace.SETTINGS
				+ "<ivy:resolve resolveId='r1'/><buildpath pathid='cp' resolveId='r1'/>"), "cp"));
		// This second run is a new Ant project with no resolve in it, so the path can only come
		// from what the first run left in the workspace cache under r1.
		assertEquals(Arrays.asList("lib.swc"),
				names(workspace.run(AntWorkspace.SETTINGS + "<buildpath pathid='cp' resolveId='r1'/>"), "cp"));
	}

	@Test
	public void resolveIdWithoutReportsStopsTheBuild() throws IOException {
		assertEquals("no resolved configurations found in the cache for resolve id 'none': call <resolve/> first",
				workspace.failure(AntWorkspace.SETTINGS + "<buildpath pathid='cp' resolveId='none'/>"));
	}

	@Test
	public void typeKeepsOnlyArtifactsOfThoseTypes() throws IOException {
		// Gives lib a second artifact, notes.txt of type doc, and writes that file so the
		// workspace resolver finds it.
		workspace.ivy("lib", "organisation='example' module='lib'",
				"<publications><artifact type='swc'/><artifact name='notes' type='doc' ext='txt'/></publications>");
		workspace.write("lib/build/notes.txt", "notes");
		Project project = workspace.run(AntWorkspace.SETTINGS
				+ "<ivy:resolve/><buildpath pathid='all'/><buildpath pathid='cp' type='swc'/>");
		// Without type the path holds both artifacts; with type='swc' only lib.swc remains.
		assertEquals(2, names(project, "all").size());
		assertEquals(Arrays.asList("lib.swc"), names(project, "cp"));
	}
}
