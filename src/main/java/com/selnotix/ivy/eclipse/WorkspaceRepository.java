/*
 * A file repository that resolves each resource path against the parent of the current Ant
 * project's base directory, which it reads from the Ivy context, so paths reach sibling projects
 * of a workspace. getResource, get and list all turn their path into a file through resolve. get
 * fires a transfer-initiated event and then copies with progress reporting. copy reports any
 * IOException or RuntimeException as a transfer error before rethrowing it.
 */
package com.selnotix.ivy.eclipse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.repository.TransferEvent;
import org.apache.ivy.plugins.repository.file.FileRepository;
import org.apache.ivy.plugins.repository.file.FileResource;
import org.apache.ivy.util.FileUtil;
import org.apache.tools.ant.Project;

public class WorkspaceRepository extends FileRepository {
	public Resource getResource(String source) throws IOException {
		return new FileResource(this, resolve(source));
	}

	public void get(String source, File destination) throws IOException {
		fireTransferInitiated(getResource(source), TransferEvent.REQUEST_GET);
		copy(resolve(source), destination, true);
	}

	/**
	 * Returns null when the resolved parent is missing or is not a directory. Each entry is built
	 * from the caller's unresolved parent string plus the child name, so callers get back paths in
	 * the form they passed in.
	 */
	public List list(String parent) throws IOException {
		File parentFile = resolve(parent);
		if (parentFile.exists() && parentFile.isDirectory()) {
			String[] names = parentFile.list();
			if (names != null) {
				List ret = new ArrayList(names.length);
				for (int i = 0; i < names.length; i++) {
					ret.add(parent + getFileSeparator() + names[i]);
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * Returns the parent directory of the current ant project's basedir.
	 * 
	 * @return Parent of the current ant project's basedir or null if there is no ant project.
	 */
	public File getBaseDir() {
		IvyContext ivyContext = IvyContext.getContext();
		Object antProject = ivyContext.peek("ant-project");
		if (antProject == null) {
			return null;
		}
		Project p = (Project) antProject;

		// The workspace root is one level above the Ant project's directory; getParentFile yields
		// null if that directory has no parent.
		return p.getBaseDir().getParentFile();
	}

	/**
	 * With an Ant project present, the source is made absolute against the workspace root; without
	 * one, it is only normalized.
	 */
	public String standardize(String source) {
		// get base dir from ant
		File baseDir = getBaseDir();
		if (baseDir != null) {
			return FileUtil.resolveFile(baseDir, source).getPath();
		} else {
			return FileUtil.normalize(source).getPath();
		}
	}

	private File resolve(String source) {
		return FileUtil.resolveFile(getBaseDir(), source);
	}

	private void copy(File sourceFile, File destFile, boolean overwrite)
			throws IOException {
		try {
			// The total length lets the progress listener report a percentage; the finally block
			// clears it so a later transfer does not report against this file's size.
			getProgressListener().setTotalLength(new Long(sourceFile.length()));
			if (!FileUtil.copy(sourceFile, destFile, getProgressListener(),
					overwrite)) {
				// Separates a refusal to overwrite an existing destination from any other failed
				// copy, so the message names the real cause.
				if (!overwrite && destFile.exists()) {
					throw new IOException("file copy not done from "
							+ sourceFile + " to " + destFile
							+ ": destination already exists and overwrite is false");
				} else {
					throw new IOException("file copy not done from "
							+ sourceFile + " to " + destFile);
				}
			}
		} catch (IOException ex) {
			fireTransferError(ex);
			throw ex;
		} catch (RuntimeException ex) {
			fireTransferError(ex);
			throw ex;
		} finally {
			getProgressListener().setTotalLength(null);
		}
	}
}
