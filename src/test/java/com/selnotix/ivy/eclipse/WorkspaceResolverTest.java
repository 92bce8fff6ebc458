/*
 * Tests WorkspaceResolver, the default resolver of the workspace settings, which finds modules as
 * sibling folders beside app. Each test writes app depending on one module, runs ivy:resolve and
 * reads the resolve report left in the project.
 */
package com.selnotix.ivy.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.junit.Rule;
import org.junit.Test;

import com.selnotix.ivy.AntWorkspace;

public class WorkspaceResolverTest {
	@Rule
	public AntWorkspace workspace = new AntWorkspace();

	private String app(String dependency) throws IOException {
		workspace.ivy("app", "organisation='example' module='app'", "<dependencies><dependency org='example' name='"
				+ dependency + "' rev='latest.integration'/></dependencies>");
		return AntWorkspace.SETTINGS + "<ivy:resolve/>";
	}

	private ArtifactDownloadReport resolveDependencyOn(String name) throws IOException {
		// With one dependency that publishes one artifact, index 0 is that artifact.
		return AntWorkspace.report(workspace.run(app(name))).getAllArtifactsReports()[0];
	}

	@Test
	public void siblingWithoutRevisionIsUsedInPlaceAtTheWorkingRevision() throws IOException {
		workspace.sibling("lib", "");
		ArtifactDownloadReport report = resolveDependencyOn("lib");
		// Canonical files are compared so that two forms of the same path still match.
		assertEquals(workspace.file("lib/build/lib.swc").getCanonicalFile(), report.getLocalFile().getCanonicalFile());
		// lib declares no revision, so it resolves at a revision starting with working@.
		assertTrue(report.getArtifact().getModuleRevisionId().getRevision().startsWith("working@"));
	}

	@Test
	public void siblingWithRevisionIsFoundAtThatRevision() throws IOException {
		workspace.sibling("lib", "revision='2.0'");
		assertEquals("2.0", resolveDependencyOn("lib").getArtifact().getModuleRevisionId().getRevision());
	}

	@Test
	public void moduleMissingFromTheWorkspaceFailsTheResolve() throws IOException {
		String message = workspace.failure(app("absent"));
		assertTrue(message, message.contains("resolve failed"));
	}
}
