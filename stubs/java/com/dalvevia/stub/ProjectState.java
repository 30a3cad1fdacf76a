package com.dalvevia.stub;

import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.scanner.api.settings.ConfigurationProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What the stand-in keeps of a project: its uploads, settings, selected rule repository and
 * scans. Callers lock the instance around a read-and-change.
 */
final class ProjectState {

    /** An uploaded archive. */
    record Upload(String id, String name, byte[] content) {
    }

    /** The setting that points at the upload to scan. */
    static final String UPLOAD_SETTING = "pscm.upload.file";

    final Project project;
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, ConfigurationProperty> settings = new LinkedHashMap<>();
    final List<ScanJob> scans = new ArrayList<>();
    Upload lastUpload;
    /** Key of the selected rule repository in the service's map, or null for the default. */
    String repository;

    ProjectState(long id, String name, long groupId) {
        this.project = new Project(name);
        project.setId(id);
        project.setGroupId(groupId);
    }

    /** The upload that the pscm.upload.file setting points at. */
    synchronized Optional<Upload> selectedUpload() {
        ConfigurationProperty setting = settings.get(UPLOAD_SETTING);
        if (setting == null || setting.getFile() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(uploads.get(setting.getFile().getId()));
    }

    /** The project's sources: the selected upload, else the last one. */
    synchronized Optional<Upload> sources() {
        return selectedUpload().or(() -> Optional.ofNullable(lastUpload));
    }

    synchronized Optional<ScanJob> latestScan() {
        return scans.isEmpty() ? Optional.empty() : Optional.of(scans.get(scans.size() - 1));
    }

    /** The successful scans, the latest last. */
    synchronized List<ScanJob> successfulScans() {
        return scans.stream().filter(ScanJob::isSuccess).toList();
    }

    /** The findings of the latest successful scan, none before it. */
    List<ScanJob.Finding> findings() {
        List<ScanJob> done = successfulScans();
        return done.isEmpty() ? List.of() : done.get(done.size() - 1).findings();
    }
}
