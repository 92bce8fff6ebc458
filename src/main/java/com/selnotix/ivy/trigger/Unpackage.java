/*
 * An Ivy trigger that deletes previously unpacked content of packaged artifacts. Before an
 * artifact download it finds where the unpacked form of the artifact sits in the resolver's cache
 * and deletes it. Before a retrieve it deletes the retrieve destination. Each branch acts only
 * when the event's attributes contain a packaging key.
 */
package com.selnotix.ivy.trigger;

import java.io.File;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.event.IvyEvent;
import org.apache.ivy.core.event.download.StartArtifactDownloadEvent;
import org.apache.ivy.core.event.retrieve.StartRetrieveArtifactEvent;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.pack.PackagingManager;
import org.apache.ivy.plugins.trigger.AbstractTrigger;
import org.apache.ivy.util.Message;

public class Unpackage extends AbstractTrigger {
    public void progress(IvyEvent event) {
        if (event instanceof StartArtifactDownloadEvent) {
            System.out.println("PRE-DOWNLOAD-TRIGGERED:" + event);
            // Every download event is printed, but only events for packaged artifacts continue
            // past this check.
            if (!event.getAttributes().containsKey("packaging"))
                return;

            StartArtifactDownloadEvent sde = (StartArtifactDownloadEvent) event;
            // Built per event from the current context's settings and used only to derive the
            // unpacked artifact from the downloaded one.
            PackagingManager mgr = new PackagingManager();
            mgr.setSettings(IvyContext.getContext().getSettings());

            // The cache root and path lookup below exist only on DefaultRepositoryCacheManager, so
            // any other cache manager is logged and skipped.
            if (!(sde.getResolver().getRepositoryCacheManager() instanceof DefaultRepositoryCacheManager)) {
                Message.info("Cannot invalidate unpacked version of the " + sde.getArtifact() + " because the "
                                + "resolver does not use DefaultRepositoryCacheManger");
                return;
            }
            DefaultRepositoryCacheManager manager = (DefaultRepositoryCacheManager) sde.getResolver()
                            .getRepositoryCacheManager();

            Artifact baseArtifact = sde.getArtifact();
            Artifact unpacked = mgr.getUnpackedArtifact(baseArtifact);
            // The archive path is relative to the cache root and is computed here without an
            // origin.
            File file = new File(manager.getRepositoryCacheRoot(), manager.getArchivePathInCache(unpacked, null));

            Message.info("\tinvalidating unpacked content of " + baseArtifact);
            if (file.exists()) {
                Message.info("\t\tdeleting " + file);
                delete(file);
            }
        }
        if (event instanceof StartRetrieveArtifactEvent) {
            if (!event.getAttributes().containsKey("packaging"))
                return;
            StartRetrieveArtifactEvent se = (StartRetrieveArtifactEvent) event;
            Artifact baseArtifact = se.getReport().getArtifact();
            // For a retrieve, the destination itself holds the unpacked content, so it is deleted
            // directly.
            File file = se.getDestFile();
            Message.info("\tinvalidating unpacked content of " + baseArtifact);
            if (file.exists()) {
                Message.info("\t\tdeleting " + file);
                delete(file);
            }
        }
    }

    /**
     * Deletes depth-first: children first, then the directory itself. An empty directory is
     * deleted in its own branch and again at the end, where the second delete has nothing left to
     * remove. Return values from delete are not checked, so failures pass silently.
     */
    private void delete(File file) {
        if (file.isDirectory()) {
            if (file.list().length == 0) {
                file.delete();
            } else {
                for (String child : file.list()) {
                    delete(new File(file, child));
                }
            }
        }
        file.delete();
    }
}
