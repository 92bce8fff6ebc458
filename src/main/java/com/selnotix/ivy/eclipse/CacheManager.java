/*
 * Repository cache manager whose isUseOrigin always returns true, so Ivy uses resolved artifacts
 * from their original location instead of cached copies.
 */
package com.selnotix.ivy.eclipse;

import java.io.File;

import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.settings.IvySettings;

public class CacheManager extends DefaultRepositoryCacheManager {

    public CacheManager(String name, IvySettings settings, File basedir) {
        super(name, settings, basedir);

    }

    public boolean isUseOrigin() {
        return true;
    }
}
