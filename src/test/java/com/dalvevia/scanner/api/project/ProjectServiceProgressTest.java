/*
 * Runs ProjectService.progress against a JDK HttpServer on a free loopback port. Its
 * /api/scan-status/ handler plays back a script of answers, one per poll, and then repeats the
 * last. Each service() call starts its own server and records it, so stop() closes them all after
 * the test. statuses() blocks until the stream ends and collects every status emitted; a stream
 * ending in an error throws that exception from there. With polls 50 ms apart and a 150 ms limit,
 * the tests show which scripts finish with SUCCESS and which end early with an exception.
 */
package com.dalvevia.scanner.api.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.scanner.http.HttpConnector;
import com.dalvevia.scanner.scan.ScanException;
import com.dalvevia.scanner.scan.ScanStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The polling rules of {@link ProjectService#progress(Project)}: the time-out on a status that
 * does not change and the count of failed polls, against a server answering the polls in turn.
 */
class ProjectServiceProgressTest {

    /**
     * Two statuses that differ only in tasksDone: going from RUNNING_1 to RUNNING_2 counts as
     * progress.
     */
    private static final String RUNNING_1 = "{\"state\": \"RUNNING\", \"tasksDone\": 1, \"expectedAmountOfTasks\": 2}";
    private static final String RUNNING_2 = "{\"state\": \"RUNNING\", \"tasksDone\": 2, \"expectedAmountOfTasks\": 2}";
    private static final String SUCCESS = "{\"state\": \"SUCCESS\", \"tasksDone\": 2, \"expectedAmountOfTasks\": 2}";
    /**
     * Served with HTTP 500 instead of a status.
     */
    private static final String ERROR = "error";

    private final List<HttpServer> servers = new ArrayList<>();

    @AfterEach
    void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /** A service polling every 50 ms, with a time-out of 150 ms, a server giving the answers in turn and then the last. */
    private ProjectService service(String... answers) throws IOException {
        AtomicInteger polls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/api/scan-status/", exchange -> {
            // Math.min clamps the index: with three answers, the fifth poll still gets the third.
            String answer = answers[Math.min(polls.getAndIncrement(), answers.length - 1)];
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ERROR.equals(answer) ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange, so the client gets its complete answer.
            exchange.close();
        });
        server.start();
        ProjectService service = new ProjectService(
                new HttpConnector.ConnectorBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/").build());
        service.setRefreshInMillis(50);
        service.setScanWithoutUpdateTimeoutInMillis(150);
        return service;
    }

    private static Project project() {
        Project project = new Project("polled");
        // A fixed id; the name polled shows up in the failure message.
        project.setId(7L);
        return project;
    }

    private static List<ScanStatus> statuses(ProjectService service) {
        List<ScanStatus> seen = new ArrayList<>();
        service.progress(project()).blockingForEach(seen::add);
        return seen;
    }

    @Test
    void statusUnchangedPastTheTimeOutEndsPolling() throws IOException {
        ProjectService stuck = service(RUNNING_1);
        // Three repeats are allowed; the progress moving starts the count again.
        ProjectService moving = service(RUNNING_1, RUNNING_1, RUNNING_1, RUNNING_1, RUNNING_2, RUNNING_2, SUCCESS);

        ScanException timeout = assertThrows(ScanException.class, () -> statuses(stuck));
        // Every poll is emitted, repeats included: four RUNNING_1, two RUNNING_2 and SUCCESS give
        // 7 statuses.
        List<ScanStatus> seen = statuses(moving);

        // With polls 50 ms apart, the stuck status is still unchanged after 200 ms, past the 150
        // ms limit.
        assertEquals("Timeout: scan status or progress has not changed since 200 ms.", timeout.getMessage());
        assertEquals(7, seen.size());
        assertEquals(ScanStatus.State.SUCCESS, seen.get(6).getState());
    }

    @Test
    void fiveFailedPollsInARowEndPolling() throws IOException {
        // flaky never has five failures in a row, since RUNNING_1 starts the count again after
        // four; down reaches five before its SUCCESS.
        ProjectService flaky = service(ERROR, ERROR, ERROR, ERROR, RUNNING_1, ERROR, ERROR, ERROR, ERROR, SUCCESS);
        ProjectService down = service(ERROR, ERROR, ERROR, ERROR, ERROR, SUCCESS);

        List<ScanStatus> seen = statuses(flaky);
        ProjectException failure = assertThrows(ProjectException.class, () -> statuses(down));

        // Failed polls emit nothing, so flaky yields just RUNNING and SUCCESS.
        assertEquals(List.of(ScanStatus.State.RUNNING, ScanStatus.State.SUCCESS), seen.stream().map(ScanStatus::getState).toList());
        assertTrue(failure.getMessage().startsWith("Unable to get scan progress of project polled"), failure.getMessage());
    }
}
