/*
 * An Ivy pattern-based resolver that finds module descriptors and artifacts through a
 * WorkspaceRepository, so module paths are resolved relative to the parent of the current Ant
 * project's directory. getDependency pushes a copied Ivy context, finds the descriptor with the
 * configured patterns and parses it. It then rewrites the parsed module revision id through
 * getRevision before handing the result to checkLatest. findResourceUsingPattern fills in a
 * pattern and, when the pattern cannot express a revision, reads the revision from the parsed ivy
 * or pom file, falling back to working@ plus the resolver name. The cache manager is created
 * lazily on first request.
 */
package com.selnotix.ivy.eclipse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.IvyPatternHelper;
import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.ResolveData;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.ivy.plugins.repository.AbstractRepository;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.resolver.AbstractPatternsBasedResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.plugins.resolver.util.ResolverHelper;
import org.apache.ivy.plugins.resolver.util.ResourceMDParser;
import org.apache.ivy.util.Message;

public class WorkspaceResolver extends AbstractPatternsBasedResolver {
	/**
	 * Every lookup, download and token listing in this resolver goes through this one repository
	 * instance.
	 */
	private WorkspaceRepository repository = new WorkspaceRepository();
	/**
	 * Created on the first getRepositoryCacheManager call and reused afterwards.
	 */
	private RepositoryCacheManager cacheManager;

	/**
	 * Creates the destination's parent directories, copies through the repository, and reports the
	 * copied file's size as the downloaded length.
	 */
	protected long get(Resource resource, File dest) throws IOException {
		Message.verbose("\t" + getName() + ": downloading " + resource.getName());
		Message.debug("\t\tto " + dest);

		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		repository.get(resource.getName(), dest);
		return dest.length();
	}

	public ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data) throws ParseException {
		// The copied context takes the dependency descriptor and resolve data set below without
		// changing the caller's context; the finally block pops it on every exit path.
		IvyContext context = IvyContext.pushNewCopyContext();
		try {
			ResolvedModuleRevision mr = data.getCurrentResolvedModuleRevision();
			if (mr != null) {
				if (shouldReturnResolvedModule(dd, mr)) {
					return mr;
				}
			}

			// With force set, the requested revision becomes Ivy's working revision.
			if (isForce()) {
				dd = dd.clone(ModuleRevisionId.newInstance(dd.getDependencyRevisionId(), Ivy.getWorkingRevision()));
			}
			context.setDependencyDescriptor(dd);
			context.setResolveData(data);

			// Resets the record of tried locations before this search adds to it.
			clearIvyAttempts();
			ModuleRevisionId mrid = dd.getDependencyRevisionId();

			checkInterrupted();
			ResolvedResource ivyFileRef = findIvyFileRef(dd, data);
			if (ivyFileRef == null) {
				return null;
			}
			checkInterrupted();
			ResolvedModuleRevision rmr = parse(ivyFileRef, dd, data);
			if (rmr == null) {
				return null;
			}

			if (!rmr.getReport().isDownloaded()) {
				if (rmr.getReport().getLocalFile() != null) {
					System.out.println("something");
				}
			}
			// Only a DefaultModuleDescriptor can have its id replaced; other descriptor types keep
			// the id they were parsed with.
			if (rmr.getDescriptor() instanceof DefaultModuleDescriptor) {
				DefaultModuleDescriptor moduleDescriptor = (DefaultModuleDescriptor) rmr.getDescriptor();
				ModuleRevisionId resolvedMrid = getRevision(ivyFileRef, mrid, moduleDescriptor);
				moduleDescriptor.setModuleRevisionId(resolvedMrid);
				moduleDescriptor.setResolvedModuleRevisionId(resolvedMrid);
			}
			// This resolver is passed as both the resolver and the artifact resolver, and the
			// force flag is carried into the result.
			return checkLatest(dd, new ResolvedModuleRevision(this, this, rmr.getDescriptor(), rmr.getReport(),
					isForce()), data);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			IvyContext.popContext();
		}
	}

	public WorkspaceRepository getRepository() {
		return repository;
	}

	protected Resource getResource(String source) throws IOException {
		return repository.getResource(source);
	}

	/**
	 * Revision comes from the found resource if it has one; otherwise from the requested id.
	 * Example: no revision on the resource, requested revision latest.integration (dynamic),
	 * descriptor without revision, resolver named workspace, gives working@workspace.
	 */
	private ModuleRevisionId getRevision(ResolvedResource ivyFileRef, ModuleRevisionId mrid, ModuleDescriptor md)
			throws ParseException {
		String revision;
		Map qualifiedExtraAttributes = new HashMap();
		qualifiedExtraAttributes.putAll(md.getQualifiedExtraAttributes());
		// Added after the descriptor's attributes, so the requested id's extra attributes win on
		// any shared key.
		qualifiedExtraAttributes.putAll(mrid.getQualifiedExtraAttributes());
		revision = ivyFileRef.getRevision();
		if (revision == null) {
			String foundRevision = mrid.getRevision();
			Message.debug("no revision found in reference for " + mrid);
			if (getSettings().getVersionMatcher().isDynamic(mrid)) {

				if (md.getModuleRevisionId().getRevision() == null) {
					revision = "working@" + getName();
				} else {
					Message.debug("using " + mrid);
					revision = foundRevision;
				}
			} else {
				Message.debug("using " + mrid);
				revision = foundRevision;
			}
		}
		return ModuleRevisionId.newInstance(mrid.getOrganisation(), mrid.getName(), mrid.getBranch(), revision,
				qualifiedExtraAttributes);
	}

	public void setName(String name) {
		super.setName(name);
		// Keeps the repository's name equal to the resolver's name, so repository events carry the
		// resolver's name.
		if (repository instanceof AbstractRepository) {
			repository.setName(name);
		}
	}

	public RepositoryCacheManager getRepositoryCacheManager() {
		if (cacheManager == null) {
			IvySettings settings = (IvySettings) getSettings();
			// Uses a fixed cache name and the settings' default repository cache directory.
			cacheManager = new CacheManager("eclipse-workspace", settings, settings.getDefaultRepositoryCacheBasedir());
		}

		return cacheManager;
	}

	public void publish(Artifact artifact, File file, boolean overwrite) throws IOException {

	}

	@Override
	protected boolean exist(String path) {
		// A lookup that throws IOException counts as a missing path instead of failing the caller.
		try {
			Resource res = repository.getResource(path);
			return res.exists();
		} catch (IOException e) {
			Message.debug(e);
			return false;
		}
	}

	/**
	 * Returns null when the substituted resource does not exist. Checked exceptions become
	 * RuntimeException because this method declares none.
	 */
	protected ResolvedResource findResourceUsingPattern(ModuleRevisionId mrid, String pattern, Artifact artifact,
			ResourceMDParser rmdparser, Date date) {
		String name = getName();
		try {
			String resourceName = IvyPatternHelper.substitute(pattern, mrid, artifact);

			Message.debug("\t trying " + resourceName);
			logAttempt(resourceName);

			Resource res = repository.getResource(resourceName);
			if (res.exists()) {
				String revision;
				// A plain substring test: any occurrence of the text revision, such as a
				// [revision] token, means the path already encodes the requested revision.
				if (pattern.indexOf("revision") == -1) {
					if ("ivy".equals(artifact.getType()) || "pom".equals(artifact.getType())) {
						// The extension is used as the suffix without a dot, so ext xml gives a
						// name ending in xml.
						File file = File.createTempFile("ivy", artifact.getExt());
						// The temporary copy is removed once parsed, or when the JVM exits if parsing fails.
						file.deleteOnExit();
						repository.get(res.getName(), file);
						ModuleDescriptor md = ModuleDescriptorParserRegistry.getInstance().getParser(res)
								.parseDescriptor(getParserSettings(), file.toURI().toURL(), res, false);
						file.delete();

						revision = md.getRevision();
						// A descriptor with a null or empty revision falls back to working@ plus
						// the resolver name, for example working@workspace.
						if (revision == null || revision.length() == 0) {
							revision = "working@" + name;
						}
					} else {
						revision = "working@" + name;
					}
				} else {
					// The pattern carried the revision, so the requested one is taken as found.
					revision = mrid.getRevision();
				}
				return new ResolvedResource(res, revision);
			}
			Message.debug("\t" + name + ": resource not reachable for " + mrid + ": res=" + res);
			return null;
		} catch (IOException e) {
			throw new RuntimeException(name + ": unable to get resource for " + mrid + ": res="
					+ IvyPatternHelper.substitute(pattern, mrid, artifact) + ": " + e, e);
		} catch (ParseException e) {
			throw new RuntimeException(name + ": unable to get resource for " + mrid + ": res="
					+ IvyPatternHelper.substitute(pattern, mrid, artifact) + ": " + e, e);
		}
	}

	/**
	 * Token values are listed by scanning the workspace repository with the given pattern.
	 */
	protected String[] listTokenValues(String token, String pattern) {
		return ResolverHelper.listTokenValues(repository, token, pattern);
	}
}
