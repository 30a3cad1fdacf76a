/*
 * Manages projects on the server: it creates, finds, deletes and lists them, configures their SCM,
 * uploads or downloads sources, starts scans, runs queries and follows scan progress. Each call
 * builds an HTTP request from a request class and sends it through the shared connector. A failed
 * response becomes a ProjectException, except in find and getAll, which fall back to empty
 * results. progress polls status on a timer and pushes each result into a subject until the scan
 * ends, fails, stalls or the server keeps failing. scanWithResults chains scan, progress and
 * summary in that order.
 */
package com.dalvevia.scanner.api.project;

import com.google.gson.reflect.TypeToken;
import com.dalvevia.scanner.api.AbstractRequest;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.api.scm.ISourceConnector;
import com.dalvevia.scanner.api.scm.SourceConfigurationPropertyBuilder;
import com.dalvevia.scanner.api.scm.UploadedFile;
import com.dalvevia.scanner.api.settings.ConfigurationProperty;
import com.dalvevia.scanner.api.settings.SettingsService;
import com.dalvevia.scanner.api.settings.UpdateProjectSettingsRequest;
import com.dalvevia.scanner.http.HttpConnector;
import com.dalvevia.scanner.scan.ScanException;
import com.dalvevia.scanner.scan.ScanStatus;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observables.ConnectableObservable;
import io.reactivex.subjects.PublishSubject;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class ProjectService extends AbstractRestService {

    /**
     * Polling period used by progress. It also divides the stall timeout to give the number of
     * unchanged polls allowed.
     */
    private int refreshInMillis = 5 * 1000;
    /**
     * Stall timeout in progress. With the default 5000 ms period it allows 600000 / 5000 = 120
     * unchanged polls.
     */
    private int scanWithoutUpdateTimeoutInMillis = 10 * 60 * 1000;

    public ProjectService(HttpConnector connector) {
        super(connector);
    }

    /**
     * Change the time between two refresh calls of the progress or status of a project scan in milliseconds.<br/>
     * The default value is 5000 milliseconds.
     */
    public void setRefreshInMillis(int refreshInMillis) {
        this.refreshInMillis = refreshInMillis;
    }

    /**
     * Change the maximum time to wait if the progress or status of a project scan has not changed.<br/>
     * The default value is 600000 milliseconds.
     */
    public void setScanWithoutUpdateTimeoutInMillis(int scanWithoutUpdateTimeoutInMillis) {
        this.scanWithoutUpdateTimeoutInMillis = scanWithoutUpdateTimeoutInMillis;
    }

    /**
     * Start or restart a scan of the given project.
     *
     * @param project to scan
     * @return the scan status of the project
     */
    public ScanStatus scan(Project project) {
        Request request = get(new ScanProjectRequest(project))
                .build();
        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to scan project " + project.getName() + ": " + error(response));
            }

            return body(response, ScanStatus.class);
        }
    }

    /**
     * Start or restart a scan for the given project and wait for it to complete.<br/>
     * If the scan does not succeed a {@link ProjectException} will be thrown.
     *
     * @param project to scan
     * @param statusListener called for every project progress event
     * @return the project summary
     */
    public Summary scanWithResults(Project project, Consumer<? super Notification<ScanStatus>> statusListener) {
        // The launch comes first. Its returned status is not used, because progress is read from
        // the polling below.
        scan(project);

        // progress starts its timer now. blockingLast below subscribes at once, before the first
        // tick arrives one refresh period later, so no status is missed.
        PublishSubject<ScanStatus> progress = progress(project);

        // blockingLast waits on this thread for the stream to end and returns its last status. An
        // error from progress is rethrown here. If the stream completes with no status, as when
        // the first poll sees NOTRUNNING, blockingLast throws NoSuchElementException.
        ScanStatus last = progress.doOnEach(statusListener).blockingLast();
        // Terminal states other than SUCCESS are rejected even when the stream completed normally,
        // as it does for CANCEL and REJECTED.
        if(last.getState() == ScanStatus.State.FAILURE || last.getState() == ScanStatus.State.CANCEL || last.getState() == ScanStatus.State.REJECTED) {
            throw new ProjectException("Project has not been successfully scanned");
        }

        // The summary is fetched only after polling ends, and its own status must also report
        // SUCCESS.
        Summary summary = summary(project);
        if (summary.getStatus().getState() != ScanStatus.State.SUCCESS) {
            throw new ProjectException("Project has not been successfully scanned");
        }

        return summary;
    }

    /**
     * Posts the query text as the body to the project's query path and returns the parsed matches.
     */
    public QueryResults query(Project project, String query) {
        Request request = post(new QueryProjectRequest(project, query))
                .build();
        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                String error = error(response);
                throw new ProjectException("Unable to query project " + project.getName() + ": " + error);
            }

            return body(response, QueryResults.class);
        }
    }

    /**
     * Fetches the status once. progress calls this on each tick, and there any ProjectException it
     * throws counts as a communication error.
     */
    public ScanStatus status(Project project) {
        Request request = get(new ScanProgressRequest(project))
                .build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to get scan progress of project " + project.getName() + ": " + error(response));
            }

            return body(response, ScanStatus.class);
        }
    }

    /**
     * Get the scan summary of the given project.
     *
     * @return the summary
     */
    public Summary summary(Project project) {
        Request request = get(new GetProjectSummaryRequest(project))
                .build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to get scan summary of project " + project.getName() + ": " + error(response));
            }

            return body(response, Summary.class);
        }
    }

    /**
     * Returns a hot subject fed by calling status every refreshInMillis on the interval's
     * scheduler thread, so statuses pushed before a subscriber attaches are lost. SUCCESS, CANCEL
     * and REJECTED are emitted and then the stream completes. NOTRUNNING completes it without an
     * item. FAILURE, a stall, or the fifth failed call in a row ends it with an error.
     */
    public PublishSubject<ScanStatus> progress(Project project) {
        PublishSubject<ScanStatus> subject = PublishSubject.create();

        // publish shares one timer whose ticks reach the subscriber below; the timer only starts
        // once connect is called.
        ConnectableObservable<Long> refresh = Observable.interval(refreshInMillis, TimeUnit.MILLISECONDS).publish();
        // Falls back to 5 unchanged polls when the period is not shorter than the timeout.
        // Otherwise, for example, 600000 / 1000 gives 1000.
        int maxUnchangedState = 5;
        if(refreshInMillis < scanWithoutUpdateTimeoutInMillis) {
            maxUnchangedState = scanWithoutUpdateTimeoutInMillis / refreshInMillis;
        }

        // This handle stops the timer. Every terminal branch disposes it, so polling ends together
        // with the stream.
        Disposable connect = refresh.connect();

        MaxUnchangedStatePredicate maxUnchangedStatePredicate = new MaxUnchangedStatePredicate(maxUnchangedState);
        // Allows four failed calls in a row. The fifth ends the stream with that call's exception.
        MaxCommunicationsErrorCounter errorCounter = new MaxCommunicationsErrorCounter(5);

        refresh.subscribe(tick -> {
            // Skips any tick that still arrives after polling has been stopped.
            if(!connect.isDisposed()) {
                try {
                    ScanStatus status = status(project);

                    // Any successful fetch clears the run of errors, so only consecutive failures
                    // count.
                    errorCounter.reset();

                    // A null status also fails this test and is reported as a timeout.
                    if (maxUnchangedStatePredicate.test(status)) {
                        ScanStatus.State state = status.getState();
                        if (state == ScanStatus.State.CANCEL || state == ScanStatus.State.SUCCESS || state == ScanStatus.State.REJECTED) {
                            subject.onNext(status);
                            subject.onComplete();
                            connect.dispose();
                        } else if (state == ScanStatus.State.NOTRUNNING) {
                            subject.onComplete();
                            connect.dispose();
                        } else if (state == ScanStatus.State.FAILURE) {
                            subject.onError(new ScanException(status.getMessage()));
                            connect.dispose();
                        } else {
                            subject.onNext(status);
                        }
                    } else {
                        // The reported duration is the repeat count times the period, e.g. 121
                        // repeats at 5000 ms report 605000 ms.
                        int duration = maxUnchangedStatePredicate.nbSameStates *refreshInMillis;
                        subject.onError(new ScanException("Timeout: scan status or progress has not changed since " + duration + " ms."));
                        connect.dispose();
                    }
                } catch (Exception e) {
                    // Any exception from this tick, including a ProjectException from status, is
                    // absorbed until the counter reaches its limit.
                    if(!errorCounter.increment()) {
                        subject.onError(e);
                        connect.dispose();
                    }
                }
            }
        });

        return subject;
    }

    /**
     * Delegates to remote(Long) with the project's id.
     */
    public ScanAccessDetails remote(Project project) {
        return remote(project.getId());
    }

    /**
     * Fetches connection details for a remote scan. The id goes straight into the path.
     */
    public ScanAccessDetails remote(Long pid) {
        Request request = get(new RemoteScanAccessDetailsRequest(pid))
                .build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to get remote access details for project " + pid + ": " + error(response));
            }

            return body(response, ScanAccessDetails.class);
        }
    }

    /**
     * Configure a project for SCM
     */
    public void scm(Project project, ISourceConnector scm) {
        List<ConfigurationProperty> properties;

        // Properties are built from the project and the SCM connector, then saved as project
        // settings through a SettingsService that uses this same connector.
        properties = new SourceConfigurationPropertyBuilder(project)
                .connector(scm)
                .build();

        UpdateProjectSettingsRequest request = new UpdateProjectSettingsRequest(project, properties);

        new SettingsService(connector).update(request);
    }

    /**
     * Upload custom sources
     *
     * @param request containing the zip file to upload and the associated project
     */
    public UploadedFile upload(UploadProjectRequest request) {
        // The URL comes from the request's path with its pid segment filled. The body is set below
        // as a multipart form instead of through post().
        Request.Builder builder = requestBuilder();
        builder.url(requestUrl(request).build());

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        // The whole file is sent as one application/zip part named file, under the file's own
        // name.
        okhttp3.RequestBody file = okhttp3.RequestBody.create(MediaType.parse("application/zip"), request.getFile());

        bodyBuilder.addFormDataPart("file", request.getFile().getName(), file);

        Request httpRequest = builder.post(bodyBuilder.build()).build();
        try (Response response = connector.call(httpRequest)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to upload code: " + error(response));
            }

            return body(response, UploadedFile.class);
        }
    }

    /**
     * Download a project in ZIP format
     *
     * @param id of the project to download
     */
    public InputStream download(long id) {
        // An anonymous request puts the id and a .zip suffix in the path, e.g. id 42 gives
        // api/project/42.zip.
        Request request = get(new AbstractRequest("api/project/" + id + ".zip") {})
                .build();
        // The response is not closed on success, because the returned stream reads from it. The
        // caller must close that stream to release the connection.
        Response response = connector.call(request);
        if (!response.isSuccessful()) {
            response.close();
            throw new ProjectException("Unable to download project: " + error(response));
        }

        return response.body().byteStream();
    }

    public void deleteProject(Project project) {
        // Checked here because DeleteProjectRequest calls toString on the id and would otherwise
        // fail with a NullPointerException.
        if (project.getId() == null) {
            throw new IllegalArgumentException("Expecting a project with an identifier");
        }

        Request request = delete(new DeleteProjectRequest(project)).build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to delete project: " + error(response));
            }
        }
    }

    /**
     * Any unsuccessful response yields an empty Optional instead of an exception. Errors thrown by
     * the connector itself still propagate.
     */
    public Optional<Project> find(String name) {
        Request request = get(new FindProjectRequest(name)).build();

        try (Response response = connector.call(request)) {
            if (response.isSuccessful()) {
                return Optional.of(body(response, Project.class));
            }
        }

        return Optional.empty();
    }

    /**
     * Creates only when find returns empty, so a project already stored under this name is
     * returned as it is, even if its other fields differ.
     */
    public Project getOrCreate(Project project) {
        Optional<Project> existing = find(project.getName());
        if (existing.isPresent()) {
            return existing.get();
        }

        return create(project);
    }

    public Project create(Project project) {
        // A group id is required before any request is sent.
        if (project.getGroupId() == null) {
            throw new IllegalStateException("Project must have a group identifier");
        }

        Request request = post(new CreateProjectRequest(project)).build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                throw new ProjectException("Unable to create project " + project.getName() + ": " + error(response));
            }

            return body(response, Project.class);
        }
    }

    public List<Project> getAll() {
        Request request = get(new GetAllProjectsRequest()).build();

        try (Response response = connector.call(request)) {
            if (response.isSuccessful()) {
                // The TypeToken keeps the List<Project> element type for deserialization. A failed
                // response falls through to an empty immutable list.
                Type type = new TypeToken<List<Project>>() {}.getType();
                return body(response, type);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Counts how many polls in a row returned a status equal, by ScanStatus.equals, to the one
     * before, and fails once that count passes max. With max 120, the first poll only sets
     * previous, and the next 120 equal polls raise the count to 120 and still pass. The 122nd
     * poll, at count 121, fails. A different status resets the count to zero.
     */
    private static class MaxUnchangedStatePredicate implements Predicate<ScanStatus> {

        private ScanStatus previous;
        /**
         * progress reads this to report how long the status stayed unchanged.
         */
        private int nbSameStates = 0;
        private final int max;

        public MaxUnchangedStatePredicate(int max) {
            this.max = max;
        }

        @Override
        public boolean test(ScanStatus state) {
            if (state == null) {
                return false;
            }

            if(previous != null) {
                if(previous.equals(state)) {
                    nbSameStates++;
                } else {
                    nbSameStates = 0;
                }
            }

            previous = state;

            if (nbSameStates > max) {
                return false;
            }

            return true;
        }
    }

    /**
     * Counts consecutive failures. increment returns false once the count reaches max, so with max
     * 5 the fifth failure in a row is the first to return false.
     */
    private static class MaxCommunicationsErrorCounter {

        private int counter;
        private final int max;

        public MaxCommunicationsErrorCounter(int max) {
            this.max = max;
        }

        public void reset() {
            counter = 0;
        }

        public boolean increment() {
            counter++;

            return counter < max;
        }
    }
}
