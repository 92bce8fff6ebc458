package com.selnotix.ivy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ivy.core.report.ResolveReport;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.rules.TemporaryFolder;

/**
 * A workspace in a temporary folder, as a JUnit rule: tests write its files, then run Ant in process
 * on a build file in its "app" folder, with Ivy's antlib and this project's two tasks declared.
 */
public class AntWorkspace extends TemporaryFolder {
	/** The task that loads app/ivysettings.xml. */
	public static final String SETTINGS = "<ivy:settings file='ivysettings.xml'/>";

	/** Ivy settings with the workspace resolver as default and the cache inside the workspace. */
	private static final String WORKSPACE_SETTINGS = "<ivysettings>"
			+ "<caches defaultCacheDir='${ivy.settings.dir}/../cache'/>"
			+ "<typedef name='workspace' classname='com.selnotix.ivy.eclipse.WorkspaceResolver'/>"
			+ "<settings defaultResolver='ws'/><resolvers><workspace name='ws'>"
			+ "<ivy pattern='[module]/ivy.xml'/><artifact pattern='[module]/build/[artifact].[ext]'/>"
			+ "</workspace></resolvers></ivysettings>";

	/** Creates the folder with app/ivysettings.xml in it, which a test may write anew. */
	@Override
	protected void before() throws Throwable {
		super.before();
		write("app/ivysettings.xml", WORKSPACE_SETTINGS);
	}

	public File file(String path) {
		return new File(getRoot(), path);
	}

	public File write(String path, String text) throws IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Writes DIR/ivy.xml, whose info element gets the attributes INFO, followed by BODY. */
	public void ivy(String dir, String info, String body) throws IOException {
		write(dir + "/ivy.xml", "<ivy-module version='2.0'><info " + info + "/>" + body + "</ivy-module>");
	}

	/** Writes a sibling project NAME of organisation "example" that publishes NAME.swc. */
	public void sibling(String name, String revisionAttribute) throws IOException {
		ivy(name, "organisation='example' module='" + name + "' " + revisionAttribute,
				"<publications><artifact type='swc'/></publications>");
		write(name + "/build/" + name + ".swc", "swc of " + name);
	}

	/** Runs TASKS as the one target of a new Ant project whose basedir is the "app" folder. */
	public Project run(String tasks) throws IOException {
		File build = write("app/build.xml", "<project xmlns:ivy='antlib:org.apache.ivy.ant'>"
				+ "<taskdef name='buildpath' classname='com.selnotix.ivy.ant.Buildpath'/>"
				+ "<taskdef name='aslibs' classname='com.selnotix.ivy.ant.ActionScriptLibraryPathEntries'/>"
				+ "<target name='t'>" + tasks + "</target></project>");
		Project project = new Project();
		project.init();
		project.setBasedir(build.getParent());
		ProjectHelper.configureProject(project, build);
		project.executeTarget("t");
		return project;
	}

	/** Runs TASKS as {@link #run} does, and returns the message of the build's failure. */
	public String failure(String tasks) throws IOException {
		try {
			run(tasks);
		} catch (BuildException e) {
			return e.getMessage();
		}
		throw new AssertionError("the build did not fail: " + tasks);
	}

	public static ResolveReport report(Project project) {
		return (ResolveReport) project.getReference("ivy.resolved.report");
	}
}
