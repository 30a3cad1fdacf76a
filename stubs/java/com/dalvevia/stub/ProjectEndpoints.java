package com.dalvevia.stub;

import com.dalvevia.scanner.api.group.Group;
import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.scanner.api.project.QueryResults;
import com.dalvevia.scanner.api.project.ScanAccessDetails;
import com.dalvevia.scanner.api.project.Summary;
import com.dalvevia.scanner.api.resources.Resource;
import com.dalvevia.scanner.api.rules.ScanRepositoryDescrition;
import com.dalvevia.scanner.api.scm.UploadedFile;
import com.dalvevia.scanner.api.settings.ConfigurationProperty;
import com.dalvevia.scanner.scan.ScanStatus;
import com.dalvevia.scanner.utils.Counter;
import com.dalvevia.scanner.utils.Trend;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Project calls of the stand-in: projects, uploads, settings, scans, summary, query, resources
 * and rule repositories.
 */
final class ProjectEndpoints {

    private final ScanServiceStandIn service;

    ProjectEndpoints(ScanServiceStandIn service) {
        this.service = service;
    }

    void routes() {
        service.route("GET", "api/project", this::find);
        service.route("POST", "api/project", this::create);
        service.route("GET", "api/projects/basic", call -> call.json(200,
                service.projects.values().stream().map(p -> p.project)
                        .sorted(Comparator.comparing(Project::getId)).toList()));
        service.route("DELETE", "api/project/(\\d+)", this::delete);
        service.route("GET", "api/project/(\\d+)\\.zip", this::download);
        service.route("POST", "api/project/(\\d+)/upload", this::upload);
        service.route("POST", "api/project/(\\d+)/settings", this::settings);
        service.route("GET", "api/project/(\\d+)/remote", this::remote);
        service.route("POST", "api/project/(\\d+)/query", this::query);
        service.route("GET", "api/launch-scan/(\\d+)", this::launch);
        service.route("GET", "api/scan-status/(\\d+)", this::status);
        service.route("GET", "api/data/summary", this::summary);
        service.route("POST", "api/dalvevia/resource", this::resource);
        service.route("POST", "api/rules/profile/(\\d+)", this::uploadRepository);
        service.route("GET", "api/rules/profile/(\\d+)", this::downloadRepository);
        service.route("GET", "api/rules/profiles", call -> call.json(200, service.repositories.values().stream()
                .map(ScanServiceStandIn.StoredRepository::description)
                .sorted(Comparator.comparing(ScanRepositoryDescrition::getGroupId)
                        .thenComparing(ScanRepositoryDescrition::getName)).toList()));
        service.route("POST", "api/rules/project/(\\d+)/profile", this::selectRepository);
        service.route("GET", "api/rules/project/(\\d+)/profile", this::projectRepository);
    }

    private void find(Call call) throws IOException {
        String name = call.required("name");
        ProjectState project = service.projects.values().stream()
                .filter(p -> p.project.getName().equals(name)).findFirst()
                .orElseThrow(() -> new Call.Failure(404, "No project named " + name));
        call.json(200, project.project);
    }

    private synchronized void create(Call call) throws IOException {
        Project asked = call.json(Project.class);
        if (asked.getName() == null || asked.getName().isBlank()) {
            throw new Call.Failure(400, "A project needs a name");
        }
        if (service.groups.stream().map(Group::getId).noneMatch(id -> id.equals(asked.getGroupId()))) {
            throw new Call.Failure(400, "No group " + asked.getGroupId());
        }
        if (service.projects.values().stream().anyMatch(p -> p.project.getName().equals(asked.getName()))) {
            throw new Call.Failure(409, "A project named " + asked.getName() + " exists");
        }
        ProjectState project = new ProjectState(service.nextId(), asked.getName(), asked.getGroupId());
        service.projects.put(project.project.getId(), project);
        call.json(201, project.project);
    }

    private void delete(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        service.projects.remove(project.project.getId());
        call.empty(204);
    }

    private void download(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        ProjectState.Upload upload;
        synchronized (project) {
            upload = project.lastUpload;
        }
        if (upload == null) {
            throw new Call.Failure(404, "Nothing uploaded to project " + call.segment(1));
        }
        call.send(200, "application/zip", upload.content());
    }

    private void upload(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        Call.Part part = call.part("file");
        String name = part.fileName() == null ? "upload.zip" : part.fileName();
        ProjectState.Upload upload = new ProjectState.Upload("upload-" + service.nextId(), name, part.content());
        synchronized (project) {
            project.uploads.put(upload.id(), upload);
            project.lastUpload = upload;
        }
        UploadedFile answer = new UploadedFile();
        answer.setId(upload.id());
        answer.setName(upload.name());
        call.json(200, answer);
    }

    /** Keeps the given properties, replacing those of the same key. */
    private void settings(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        List<ConfigurationProperty> properties = call.json(new TypeToken<List<ConfigurationProperty>>() {}.getType());
        for (ConfigurationProperty property : properties) {
            if (property == null || property.getKey() == null || property.getKind() == null) {
                throw new Call.Failure(400, "A setting needs a key and a kind");
            }
            if (property.getKind() == ConfigurationProperty.Kind.FILE && property.getFile() == null) {
                throw new Call.Failure(400, "Setting " + property.getKey() + " of kind FILE needs a file");
            }
        }
        synchronized (project) {
            properties.forEach(p -> project.settings.put(p.getKey(), p));
        }
        call.empty(204);
    }

    private void remote(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        ScanAccessDetails details = new ScanAccessDetails();
        details.setProjectId(String.valueOf(project.project.getId()));
        details.setDbUrl(service.url() + "api/project/" + project.project.getId());
        details.setKnowledgeUrl(service.url() + "api/issues/all?pid=" + project.project.getId());
        details.setDbToken(call.bearer);
        call.json(200, details);
    }

    /** Each line of the sources where the regular expression is found. */
    private void query(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        String regex = call.json(String.class);
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new Call.Failure(400, "Bad regular expression: " + e.getDescription());
        }
        QueryResults results = new QueryResults();
        for (Map.Entry<String, String> file : sources(project).entrySet()) {
            String[] lines = file.getValue().split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++) {
                if (pattern.matcher(lines[i]).find()) {
                    QueryResults.QueryEntry entry = new QueryResults.QueryEntry();
                    entry.setFile(file.getKey());
                    entry.setLine(i + 1);
                    entry.setSourceCode(lines[i]);
                    results.add(entry);
                }
            }
        }
        call.json(200, results);
    }

    private Map<String, String> sources(ProjectState project) {
        ProjectState.Upload upload = project.sources()
                .orElseThrow(() -> new Call.Failure(404, "Nothing uploaded to project " + project.project.getId()));
        try {
            return ScanJob.textFiles(upload.content());
        } catch (IOException e) {
            throw new Call.Failure(409, "The upload is not a readable zip: " + e.getMessage());
        }
    }

    /** Starts a scan of the upload that the pscm.upload.file setting points at. */
    private void launch(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        ScanJob job;
        synchronized (project) {
            ScanJob latest = project.latestScan().orElse(null);
            if (latest != null && latest.isRunning()) {
                call.json(200, latest.status());
                return;
            }
            ProjectState.Upload upload = project.selectedUpload().orElse(null);
            if (upload == null) {
                job = ScanJob.rejected("No uploaded sources to scan: setting " + ProjectState.UPLOAD_SETTING
                        + " points at no upload of this project (this stand-in fetches no git or GitHub sources)");
            } else {
                job = ScanJob.of(upload.content(), service.rulesOf(project));
                service.scanThreads.submit(job);
            }
            project.scans.add(job);
        }
        call.json(200, job.status());
    }

    private void status(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        call.json(200, project.latestScan().map(ScanJob::status).orElseGet(ProjectEndpoints::notRunning));
    }

    private static ScanStatus notRunning() {
        ScanStatus status = new ScanStatus();
        status.setState(ScanStatus.State.NOTRUNNING);
        return status;
    }

    /**
     * The latest scan's status and the counts of the latest successful one, each with its trend
     * against the successful scan before. Risk = min(100, 10 x critical + 3 x major + 1 x minor).
     */
    private void summary(Call call) throws IOException {
        ProjectState project = service.project(call.required("pid"));
        Summary summary = new Summary();
        summary.setProject(project.project);
        summary.setStatus(project.latestScan().map(ScanJob::status).orElseGet(ProjectEndpoints::notRunning));
        List<ScanJob> done = project.successfulScans();
        if (!done.isEmpty()) {
            ScanJob last = done.get(done.size() - 1);
            ScanJob previous = done.size() > 1 ? done.get(done.size() - 2) : null;
            summary.setCritical(counter(last, previous, j -> j.count("critical")));
            summary.setMajor(counter(last, previous, j -> j.count("major")));
            summary.setMinor(counter(last, previous, j -> j.count("minor")));
            summary.setRisk(counter(last, previous, ProjectEndpoints::risk));
            summary.setLocs(counter(last, previous, ScanJob::linesOfCode));
            summary.setSize(FileUtils.byteCountToDisplaySize(last.zipSize()));
            summary.setLastScan(last.end().toString());
        }
        call.json(200, summary);
    }

    private static int risk(ScanJob job) {
        return Math.min(100, 10 * job.count("critical") + 3 * job.count("major") + job.count("minor"));
    }

    private static Counter<Integer> counter(ScanJob last, ScanJob previous, ToIntFunction<ScanJob> value) {
        Counter<Integer> counter = new Counter<>(value.applyAsInt(last));
        if (previous != null) {
            int before = value.applyAsInt(previous);
            counter.setTrend(counter.getValue() > before ? Trend.INC : counter.getValue() < before ? Trend.DEC : Trend.STABLE);
        }
        return counter;
    }

    /** The asked file of the project's sources, with its source filled in. */
    private void resource(Call call) throws IOException {
        Resource asked = call.json(Resource.class);
        ProjectState project = service.project(String.valueOf(asked.getProjectId()));
        String source = sources(project).get(asked.getPath());
        if (source == null) {
            throw new Call.Failure(404, "No file " + asked.getPath() + " in project " + asked.getProjectId());
        }
        Resource answer = new Resource(asked.getProjectId(), asked.getPath());
        answer.setSource(source);
        call.json(200, answer);
    }

    private Group group(String gid) {
        return service.groups.stream().filter(g -> String.valueOf(g.getId()).equals(gid)).findFirst()
                .orElseThrow(() -> new Call.Failure(404, "No group " + gid));
    }

    /** Keeps the single file of the uploaded zip, once it reads as a rule file. */
    private void uploadRepository(Call call) throws IOException {
        Group group = group(call.segment(1));
        String name = call.required("name");
        Map<String, String> files;
        try {
            files = ScanJob.textFiles(call.part("file").content());
        } catch (IOException e) {
            throw new Call.Failure(400, "The repository is not a readable zip: " + e.getMessage());
        }
        if (files.size() != 1) {
            throw new Call.Failure(400, "Expecting a zip of a single text file, got " + files.size());
        }
        Map.Entry<String, String> file = files.entrySet().iterator().next();
        RuleRepository rules;
        try {
            rules = RuleRepository.parse(file.getValue());
        } catch (IllegalArgumentException e) {
            throw new Call.Failure(400, "Not a rule file: " + e.getMessage());
        }
        ScanRepositoryDescrition description = new ScanRepositoryDescrition(group.getId(), name, call.param("description"));
        service.repositories.put(group.getId() + "/" + name, new ScanServiceStandIn.StoredRepository(description, file.getKey(), rules));
        call.json(200, description);
    }

    private ScanServiceStandIn.StoredRepository stored(Long groupId, String name) {
        ScanServiceStandIn.StoredRepository stored = service.repositories.get(groupId + "/" + name);
        if (stored == null) {
            throw new Call.Failure(404, "No rule repository " + name + " in group " + groupId);
        }
        return stored;
    }

    private void downloadRepository(Call call) throws IOException {
        ScanServiceStandIn.StoredRepository stored = stored(group(call.segment(1)).getId(), call.required("name"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(stored.fileName()));
            out.write(stored.rules().text().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        call.send(200, "application/zip", zip.toByteArray());
    }

    private void selectRepository(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        ScanRepositoryDescrition asked = call.json(ScanRepositoryDescrition.class);
        ScanServiceStandIn.StoredRepository stored = stored(asked.getGroupId(), asked.getName());
        synchronized (project) {
            project.repository = asked.getGroupId() + "/" + asked.getName();
        }
        call.json(200, stored.description());
    }

    /** The selected repository, or a JSON null when the project uses the default one. */
    private void projectRepository(Call call) throws IOException {
        ProjectState project = service.project(call.segment(1));
        String key;
        synchronized (project) {
            key = project.repository;
        }
        ScanServiceStandIn.StoredRepository stored = key == null ? null : service.repositories.get(key);
        call.json(200, stored == null ? null : stored.description());
    }
}
