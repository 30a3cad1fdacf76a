/*
 * A STAND-IN for the Dalvevia Scan Service, for tests and local tries: NOT the real service.
 * A small HTTP server (the JDK's com.sun.net.httpserver and Gson) that answers the REST calls of
 * DalveviaRestClient as its request classes define them, from state kept in memory: one user,
 * its groups, projects, uploads, scans computed with a plain rule file, and so on.
 *
 * Start it (after `mvn -B -q package -DskipTests`, which also compiles it into target/test-classes):
 *   java -cp target/test-classes:target/yag-scanner.jar com.dalvevia.stub.ScanServiceStandIn \
 *       --port 0 --user alice --password secret --groups team,other \
 *       [--gate <projectName>=<maxScore>,<maxHigh>,<maxModerate>,<maxLow>]... [--audit-center <dir>]
 */
package com.dalvevia.stub;

import com.dalvevia.scanner.api.account.AccessToken;
import com.dalvevia.scanner.api.authentication.Credentials;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.api.group.Group;
import com.dalvevia.scanner.api.rules.ScanRepositoryDescrition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in Scan Service: its settings, start and stop, routing and authentication, and the
 * account, group, gate and audit-center calls. Projects, scans and rule repositories are in
 * {@link ProjectEndpoints}, issues in {@link IssueEndpoints}.
 */
public final class ScanServiceStandIn {

    private static final String USAGE = "usage: ScanServiceStandIn --port <port, 0 for a free one> --user <name>"
            + " --password <password> --groups <group,...>"
            + " [--gate <projectName>=<maxScore>,<maxHigh>,<maxModerate>,<maxLow>]... [--audit-center <dir>]";

    /** A route: a method and a path pattern (relative to the root, no leading '/'). */
    private record Route(String method, Pattern path, Handler handler) {
    }

    /** Answers a call. */
    interface Handler {
        void handle(Call call) throws IOException;
    }

    /** A personal access token. */
    private record PersonalToken(long id, String name, Instant expiration, String token) {
    }

    /** A session, opened by a password or a personal access token (then patId is its id). */
    private record Session(Long patId) {
    }

    /** A rule repository uploaded for a group. */
    record StoredRepository(ScanRepositoryDescrition description, String fileName, RuleRepository rules) {
    }

    private final int port;
    final String user;
    private final String password;
    final List<Group> groups = new ArrayList<>();
    private final Map<String, ScanGate> gates;
    private final Path auditCenter;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, PersonalToken> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<Long, ProjectState> projects = new ConcurrentHashMap<>();
    /** Uploaded rule repositories, by "groupId/name". */
    final Map<String, StoredRepository> repositories = new ConcurrentHashMap<>();
    final RuleRepository defaultRepository = RuleRepository.defaults();

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService httpThreads;
    ExecutorService scanThreads;

    /**
     * @param port port to bind on 127.0.0.1, 0 for a free one
     * @param user the user name that logs in
     * @param password its password
     * @param groups its groups, given ids 1, 2, ... in this order
     * @param gates the security gate of each project name
     * @param auditCenter the folder of audit-center files, or null
     */
    public ScanServiceStandIn(int port, String user, String password, List<String> groups,
            Map<String, ScanGate> gates, Path auditCenter) {
        if (user == null || password == null || groups == null || groups.isEmpty()) {
            throw new IllegalArgumentException("a user, a password and at least one group are needed");
        }
        this.port = port;
        this.user = user;
        this.password = password;
        for (String name : groups) {
            Group group = new Group();
            group.setId((long) this.groups.size() + 1);
            group.setName(name);
            this.groups.add(group);
        }
        this.gates = Map.copyOf(gates);
        this.auditCenter = auditCenter;
        ProjectEndpoints projectCalls = new ProjectEndpoints(this);
        IssueEndpoints issueCalls = new IssueEndpoints(this);

        route("POST", "api/authenticate", this::authenticate);
        route("GET", "api/authenticate", call -> call.text(200, user));
        route("POST", "api/account/tokens/create", this::createToken);
        route("DELETE", "api/account/tokens/(\\d+)", this::revokeToken);
        route("GET", "api/account/token", call -> call.json(403, error(403, "No licence is available here")));
        route("GET", "api/account/repository", call -> call.text(200, defaultRepository.text()));
        route("GET", "api/groups", call -> call.json(200, this.groups));
        route("GET", "api/gates/project", this::gate);
        route("GET", "api/tools/audit-center/version", call -> auditFile(call, "version.txt", "text/plain; charset=utf-8"));
        route("GET", "api/tools/audit-center/changelog", call -> auditFile(call, "changelog.txt", "text/plain; charset=utf-8"));
        route("GET", "api/tools/audit-center/update", call -> auditFile(call, "update-site.zip", "application/zip"));
        route("GET", "api/tools/audit-center", this::auditCenterDownload);
        projectCalls.routes();
        issueCalls.routes();
    }

    /**
     * Reads the command-line options (see the usage).
     * @throws IllegalArgumentException on a missing or unknown option
     */
    public static ScanServiceStandIn fromArgs(String... args) {
        int port = 0;
        String user = null;
        String password = null;
        List<String> groups = new ArrayList<>();
        Map<String, ScanGate> gates = new LinkedHashMap<>();
        Path auditCenter = null;
        for (int i = 0; i < args.length; i++) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value of " + args[i]);
            }
            String value = args[++i];
            switch (args[i - 1]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--user" -> user = value;
                case "--password" -> password = value;
                case "--groups" -> groups.addAll(List.of(value.split(",")));
                case "--gate" -> {
                    String[] nameAndLimits = value.split("=", 2);
                    String[] limits = nameAndLimits.length == 2 ? nameAndLimits[1].split(",") : new String[0];
                    if (limits.length != 4) {
                        throw new IllegalArgumentException("--gate expects <projectName>=<maxScore>,<maxHigh>,<maxModerate>,<maxLow>");
                    }
                    ScanGate gate = new ScanGate();
                    gate.setMaxScore(Integer.parseInt(limits[0].trim()));
                    gate.setMaxHigh(Integer.parseInt(limits[1].trim()));
                    gate.setMaxModerate(Integer.parseInt(limits[2].trim()));
                    gate.setMaxLow(Integer.parseInt(limits[3].trim()));
                    gates.put(nameAndLimits[0], gate);
                }
                case "--audit-center" -> auditCenter = Path.of(value);
                default -> throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        return new ScanServiceStandIn(port, user, password, groups, gates, auditCenter);
    }

    /** Starts the stand-in from the command line and prints its URL. */
    public static void main(String[] args) throws IOException {
        ScanServiceStandIn standIn;
        try {
            standIn = fromArgs(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        standIn.start();
        System.out.println("Stand-in Scan Service listening on " + standIn.url());
    }

    /** Binds 127.0.0.1 and starts answering. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpThreads = Executors.newCachedThreadPool();
        scanThreads = Executors.newCachedThreadPool();
        server.setExecutor(httpThreads);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** The URL it answers on, with a trailing '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops answering and ends its threads. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            httpThreads.shutdownNow();
            scanThreads.shutdownNow();
            server = null;
        }
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void dispatch(HttpExchange http) throws IOException {
        try {
            String path = http.getRequestURI().getPath().replaceFirst("^/+", "");
            boolean known = false;
            for (Route route : routes) {
                Matcher matcher = route.path().matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                known = true;
                if (!route.method().equals(http.getRequestMethod())) {
                    continue;
                }
                boolean login = path.equals("api/authenticate") && route.method().equals("POST");
                String bearer = bearer(http);
                if (!login && !authorized(bearer)) {
                    http.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                    answer(http, 401, "A session or personal access token is required");
                    return;
                }
                try {
                    route.handler().handle(new Call(http, matcher, bearer));
                } catch (Call.Failure f) {
                    answer(http, f.status, f.getMessage());
                }
                return;
            }
            answer(http, known ? 405 : 404, known ? "Method not allowed" : "No such call: " + path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(http, 500, String.valueOf(e));
        } finally {
            http.close();
        }
    }

    private static void answer(HttpExchange http, int status, String message) throws IOException {
        byte[] body = Call.GSON.toJson(error(status, message)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.sendResponseHeaders(status, body.length);
        http.getResponseBody().write(body);
    }

    /** The JSON body of an error answer. */
    static Map<String, Object> error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("title", message);
        return body;
    }

    private static String bearer(HttpExchange http) {
        String header = http.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** A session token, or a live personal access token. */
    private boolean authorized(String bearer) {
        if (bearer == null) {
            return false;
        }
        Session session = sessions.get(bearer);
        if (session != null) {
            return session.patId() == null || tokens.containsKey(session.patId()) && live(tokens.get(session.patId()));
        }
        return liveToken(bearer).isPresent();
    }

    private static boolean live(PersonalToken token) {
        return token != null && Instant.now().isBefore(token.expiration());
    }

    private Optional<PersonalToken> liveToken(String value) {
        return tokens.values().stream().filter(t -> t.token().equals(value) && live(t)).findFirst();
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A new id, unique in this stand-in. */
    long nextId() {
        return ids.incrementAndGet();
    }

    private void authenticate(Call call) throws IOException {
        Credentials credentials = call.json(Credentials.class);
        Session session = null;
        if (user.equals(credentials.getUsername()) && password.equals(credentials.getPassword())) {
            session = new Session(null);
        } else if (credentials.getPassword() != null) {
            Optional<PersonalToken> token = liveToken(credentials.getPassword());
            if (token.isPresent() && (user.equals(credentials.getUsername())
                    || token.get().token().equals(credentials.getUsername()))) {
                session = new Session(token.get().id());
            }
        }
        if (session == null) {
            throw new Call.Failure(401, "Bad credentials");
        }
        String value = newSecret();
        sessions.put(value, session);
        call.http.getResponseHeaders().set("Authorization", "Bearer " + value);
        call.json(200, Map.of("id_token", value));
    }

    /** A token lives until the end of its date (in this machine's time zone). */
    private void createToken(Call call) throws IOException {
        String name = call.required("name");
        LocalDate date;
        try {
            date = LocalDate.parse(call.required("date"));
        } catch (DateTimeParseException e) {
            throw new Call.Failure(400, "Parameter 'date' is not yyyy-MM-dd");
        }
        Instant expiration = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        if (!Instant.now().isBefore(expiration)) {
            throw new Call.Failure(400, "The expiration date " + date + " has passed");
        }
        PersonalToken token = new PersonalToken(nextId(), name, expiration, newSecret());
        tokens.put(token.id(), token);
        AccessToken answer = new AccessToken();
        answer.setId(token.id());
        answer.setName(name);
        answer.setExpiration(expiration);
        answer.setToken(token.token());
        call.json(200, answer);
    }

    private void revokeToken(Call call) throws IOException {
        if (tokens.remove(Long.parseLong(call.segment(1))) == null) {
            throw new Call.Failure(404, "No token " + call.segment(1));
        }
        call.empty(204);
    }

    /** The project of a "pid" parameter or path group; 404 when unknown. */
    ProjectState project(String pid) {
        ProjectState project = null;
        try {
            project = projects.get(Long.parseLong(pid == null ? "" : pid.trim()));
        } catch (NumberFormatException e) {
            // unknown as well
        }
        if (project == null) {
            throw new Call.Failure(404, "No project " + pid);
        }
        return project;
    }

    /** The rules a scan of the project applies: its selected repository, else the default. */
    RuleRepository rulesOf(ProjectState project) {
        String key;
        synchronized (project) {
            key = project.repository;
        }
        StoredRepository stored = key == null ? null : repositories.get(key);
        return stored == null ? defaultRepository : stored.rules();
    }

    private void gate(Call call) throws IOException {
        ProjectState project = project(call.required("pid"));
        ScanGate gate = gates.get(project.project.getName());
        if (gate == null) {
            throw new Call.Failure(404, "No gate for project " + project.project.getName());
        }
        call.json(200, gate);
    }

    private void auditFile(Call call, String name, String contentType) throws IOException {
        Path file = auditCenter == null ? null : auditCenter.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            throw new Call.Failure(404, "No audit-center file " + name);
        }
        call.send(200, contentType, Files.readAllBytes(file));
    }

    /** The package of an os: audit-center-&lt;os&gt;.zip of the folder. */
    private void auditCenterDownload(Call call) throws IOException {
        String os = call.required("os");
        if (!os.matches("[A-Za-z0-9_-]+")) {
            throw new Call.Failure(400, "Bad os " + os);
        }
        auditFile(call, "audit-center-" + os + ".zip", "application/zip");
    }
}
