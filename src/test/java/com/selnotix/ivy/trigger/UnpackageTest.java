/*
 * Tests the Unpackage trigger, which these settings run before an artifact is downloaded to the
 * cache and before it is retrieved. The setup swaps in a filesystem resolver over a repo folder
 * holding example#zipped;1.0, whose zip holds fresh.txt, and makes app depend on it. Each test
 * plants stale content where the unpacked zip goes and checks the build replaces it.
 */
package com.selnotix.ivy.trigger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.selnotix.ivy.AntWorkspace;

public class UnpackageTest {
	@Rule
	public AntWorkspace workspace = new AntWorkspace();

	/** A filesystem repository holding example#zipped;1.0, whose zip artifact holds fresh.txt. */
	@Before
	public void writeRepositoryAndApp() throws IOException {
		// Written after the rule's before, so it replaces the workspace settings; the cache stays
		// inside the workspace so tests can plant files in it.
		workspace.write("app/ivysettings.xml", "<ivysettings>"
				+ "<caches defaultCacheDir='${ivy.settings.dir}/../cache'/>"
				+ "<typedef name='unpackage' classname='com.selnotix.ivy.trigger.Unpackage'/>"
				+ "<settings defaultResolver='fs'/><resolvers><filesystem name='fs'>"
				+ "<ivy pattern='${ivy.settings.dir}/../repo/[module]/ivy.xml'/>"
				+ "<artifact pattern='${ivy.settings.dir}/../repo/[module]/[artifact].[ext]'/>"
				+ "</filesystem></resolvers><triggers><unpackage event='pre-download-artifact'/>"
				+ "<unpackage event='pre-retrieve-artifact'/></triggers></ivysettings>");
		// packaging='zip' makes Ivy unpack the artifact into a folder rather than keep only the
		// zip.
		workspace.ivy("repo/zipped", "organisation='example' module='zipped' revision='1.0'",
				"<publications><artifact type='bundle' ext='zip' packaging='zip'/></publications>");
		// The stream must be closed before any build runs, so that the zip is complete when Ivy
		// reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(workspace.file("repo/zipped/zipped.zip")))) {
			zip.putNextEntry(new ZipEntry("fresh.txt"));
			zip.write("fresh".getBytes("UTF-8"));
		}
		workspace.ivy("app", "organisation='example' module='app'",
				"<dependencies><dependency org='example' name='zipped' rev='1.0'/></dependencies>");
	}

	@Test
	public void downloadDropsStaleUnpackedContentInTheCache() throws IOException {
		// Plants stale.txt in the cache folder of the unpacked zip before the first download.
		workspace.write("cache/example/zipped/bundle_unpackeds/zipped-1.0/stale.txt", "stale");
		workspace.run(AntWorkspace.SETTINGS + "<ivy:resolve/>");
		assertFalse(workspace.file("cache/example/zipped/bundle_unpackeds/zipped-1.0/stale.txt").exists());
		assertTrue(workspace.file("cache/example/zipped/bundle_unpackeds/zipped-1.0/fresh.txt").exists());
	}

	@Test
	public void retrieveDropsStaleContentAtTheDestination() throws IOException {
		// A stale file where the unpacked folder goes: Ivy alone cannot copy a folder over it.
		workspace.write("out/zipped", "stale");
		// The pattern puts the unpacked folder at out/zipped, where the stale file sits;
		// overwriteMode='always' makes Ivy copy even though the destination exists.
		workspace.run(AntWorkspace.SETTINGS + "<ivy:resolve/>"
				+ "<ivy:retrieve pattern='${basedir}/../out/[artifact]' overwriteMode='always'/>");
		assertTrue(workspace.file("out/zipped/fresh.txt").exists());
	}
}
