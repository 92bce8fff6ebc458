package com.selnotix.ivy.ant;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.ivy.ant.IvyTask;
import org.apache.ivy.core.cache.ResolutionCacheManager;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ConfigurationResolveReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.report.XmlReportParser;
import org.apache.ivy.util.filter.Filter;
import org.apache.ivy.util.filter.FilterHelper;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Retrieves the last ivy resolve test as a set of file resources
 * that can be used to setup the build path with other ant build tasks like &lt;javac/&gt;
 * 
 */
public class Buildpath extends IvyTask {

    String type;

    /**
     * Retrieves the last ivy resolve test as a set of path entries
     * that can be used to setup the build path with other ant build tasks like &lt;javac/&gt;.
     * There is no need for all parameters if ivy:resolve was the last ivy task.
     * 
     * @param pathid	The path of which the resolved modules will be added
     * @param conf (optional) list of conf to include in the path. Default all confs
     * @param organisation (optional) the name of the organisation
     * @param module (optional) the name of the module
     * @param type (optional) Comma separated list of artifact type to include in the path.
     */

    private String conf;

    private String resolveId;

    private ModuleRevisionId mRevId;

    private String organisation;

    private String module;
	private String pathid;

    private Filter artifactFilter = null;

    public String getConf() {
        return conf;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    public String getResolveId() {
        return resolveId;
    }

    public void setResolveId(String resolveId) {
        this.resolveId = resolveId;
    }

    public String getPathid() {
        return pathid;
    }

    public void setPathid(String pathid) {
		this.pathid = pathid;
	}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Filter getArtifactFilter() {
        // The filter is built once, on first use, from the type given at that time; a later
        // setType call does not change it.
        if (artifactFilter == null) {
            artifactFilter = FilterHelper.getArtifactTypeFilter(type);
        }
        return artifactFilter;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }


    public void doExecute() throws BuildException {
        IvySettings settings = getIvyInstance().getSettings();
    	
        if (resolveId == null) {
            organisation = getProperty(organisation, settings, "ivy.organisation",
                    resolveId);
            module = getProperty(module, settings, "ivy.module", resolveId);
            if (organisation == null) {
                throw new BuildException("no organisation provided for ivy report task: It can either be set explicitely via the attribute 'organisation' or via 'ivy.organisation' property or a prior call to <resolve/>");
            }
            if (module == null) {
                throw new BuildException("no module name provided for ivy report task: It can either be set explicitely via the attribute 'module' or via 'ivy.module' property or a prior call to <resolve/>");
            }
            // Without an explicit resolve id, the default id is derived from organisation and
            // module. From here on resolveId is never null, so the report lookups below always
            // take the resolve-id branch.
            resolveId = ResolveOptions.getDefaultResolveId(new ModuleId(organisation, module));
        }
        if (conf == null) {
            conf = "*";
        }
        
        
        // "*" is replaced by the list of confs whose reports sit in the cache for this resolve id.
        // This must follow the resolveId assignment above, since the cache lookup reads it.
        if ("*".equals(conf)) {
        	conf = getResolvedConfigurations(organisation, module);
        }

        try {
        	Path path = new Path(getProject());
        	// The Path is registered under pathid before it is filled. Elements added below are
        	// visible through the same reference.
        	getProject().addReference(pathid, path);
        	
            List artifacts = getArtifactReports(conf);
        	Iterator iter = artifacts.iterator();
        	while(iter.hasNext()) {
        		ArtifactDownloadReport report = (ArtifactDownloadReport) iter.next();
        		File file = report.getLocalFile();
        		addToPath(path, file);
        	}

        } catch (IOException e) {
        	throw new BuildException("failed to read the resolve reports: " + e, e);
        } 
        
    }
    
    /**
     * Searches and returns all the resolved configurations 
     * for this module
     * 
     * @param organisation	(mandatory) the organisation of the module
     * @param module		(mandatory) the name of the module
     * @return				list of all the resolved configurations 
     * 						as reported by <ivy:resolve/>
     */
    private String getResolvedConfigurations(String organisation, String module) {
    	String resolvedConfs = "";

    	File[] reports = getIvyInstance().getResolutionCacheManager()
		.getConfigurationResolveReportsInCache(getResolveId());
		if (reports == null || reports.length == 0) {
			throw new BuildException("no resolved configurations found in the cache for resolve id '"
					+ getResolveId() + "': call <resolve/> first");
		}
		for (int i = 0; i < reports.length; i++) {
		    String report = reports[i].toString();
		    // Keeps the file name, drops its last four characters (".xml"), then drops the
		    // "<resolveId>-" prefix that every listed report has. For example, org-mod-compile.xml
		    // gives compile.
		    String conf = report.substring(
		    		report.lastIndexOf(File.separator)+1, report.length()-4);
		    conf = conf.substring(getResolveId().length() + 1);
		    resolvedConfs += conf + ',';
		}
		
		return resolvedConfs.substring(0, resolvedConfs.length() - 1);
    }
    
    /**
     * Returns the list of ArtifactDownloadReport resulting from the last 
     * resolve performed in this task.
     * 
     * @param confs	a list of comma separated values that specifies the confs to 
     *              retrieve the download reports for
     * @return      a List of ArtifactDownloadReport
     * @throws 		BuildException if a problem occurs
     * @throws 		IOException if a problem occurs
     */
    protected List<ArtifactDownloadReport> getArtifactReports(String confs) 
    	throws BuildException, IOException {
    	
        Collection all = getAllArtifactReports(confs);
        List filtered = new ArrayList();
        for (Iterator iter = all.iterator(); iter.hasNext();) {
            ArtifactDownloadReport r = (ArtifactDownloadReport) iter.next();
            if (getArtifactFilter().accept(r.getArtifact())) {
                filtered.add(r);
            }
        }

        return filtered;

    }

    private Collection<ArtifactDownloadReport> getAllArtifactReports(String confs)  throws IOException {
        String[] conf = splitConfs(confs);
        // Insertion order is kept, and a report equal to one already added is kept only once, so
        // an artifact reached through several confs enters the path once.
        Collection r = new LinkedHashSet();
        ResolveReport report = getResolvedReport();

        // A report object left in this Ant run by a prior resolve is preferred. Otherwise the XML
        // reports stored in the resolution cache are parsed, one per conf.
        if (report != null) {
            log("using internal report instance to get artifacts list", Project.MSG_VERBOSE);
            for (int i = 0; i < conf.length; i++) {
                ConfigurationResolveReport confReport = report.getConfigurationReport(conf[i]);
                if (confReport == null) {
                    // An unknown conf stops the build and lists the confs the report does have.
                    throw new BuildException("bad confs provided: " + conf[i] + " not found among " + Arrays.asList(report.getConfigurations()));
                }
                for (Iterator itmrid = confReport.getModuleRevisionIds().iterator(); itmrid
                        .hasNext();) {
                    ModuleRevisionId mrid = (ModuleRevisionId) itmrid.next();
                    r.addAll(Arrays.asList(confReport.getDownloadReports(mrid)));
                }
            }
        } else {
            
            // resolve has been done in another ant run, try to find it 
            log("using stored report to get artifacts list", Project.MSG_VERBOSE);
            XmlReportParser parser = new XmlReportParser();
            ResolutionCacheManager cacheMgr = getIvyInstance().getResolutionCacheManager();
            String resolveId = getResolveId();
            for (int i = 0; i < conf.length; i++) {
                File reportFile = cacheMgr.getConfigurationResolveReportInCache(resolveId, conf[i]);
                try {
                    parser.parse(reportFile);
                } catch (ParseException e) {
                    throw new BuildException("failed to parse report '"
                            + reportFile.getAbsolutePath() + "'", e);
                }
                r.addAll(Arrays.asList(parser.getArtifactReports()));
            }
        }
        return r;
    }

    protected void addToPath(Path path, File file) {
        // Directories are never added; only plain file locations become path elements.
        if (!file.isDirectory()) {
            path.createPathElement().setLocation(file);
        }
    }

    protected ResolveReport getResolvedReport() {
        return getResolvedReport(getOrganisation(), getModule(), resolveId);
    }

    protected ResolveReport getResolvedReport(String organisation, String module,
            String resolveId) {
        ResolveReport report = null;
        // With no resolve id, the key qualified by organisation and module is tried first, then
        // the plain key. With a resolve id, only the id-suffixed key is used.
        if (resolveId == null) {
            report = (ResolveReport) getReference("ivy.resolved.report", organisation, module,
                    false);
        } else {
            report = (ResolveReport) getReference("ivy.resolved.report." + resolveId, null,
                    null, false);
        }
        return report;
    }

    private Object getReference(String key, String organisation, String module,
            boolean onlyIfOrganisationAndModuleAreProvided) {
        Object ret = null;
        if (organisation != null && module != null) {
            ret = getProject().getReference(key + "." + organisation + "." + module);
        }

        // The unqualified key is the fallback whenever the qualified lookup found nothing, unless
        // the caller asks for qualified lookups only.
        if (!onlyIfOrganisationAndModuleAreProvided && ret == null) {
            ret = getProject().getReference(key);
        }

        return ret;
    }

}
