package com.dalvevia.scanner.api;

import com.google.common.base.Preconditions;
import com.dalvevia.scanner.api.account.AccessTokenService;
import com.dalvevia.scanner.api.account.AccountService;
import com.dalvevia.scanner.api.authentication.AuthenticationRequest;
import com.dalvevia.scanner.api.authentication.AuthenticationService;
import com.dalvevia.scanner.api.authentication.Credentials;
import com.dalvevia.scanner.api.authentication.JWTToken;
import com.dalvevia.scanner.api.gates.GateService;
import com.dalvevia.scanner.api.group.GroupService;
import com.dalvevia.scanner.api.issues.IssuesService;
import com.dalvevia.scanner.api.products.AuditCenterService;
import com.dalvevia.scanner.api.project.ProjectService;
import com.dalvevia.scanner.api.resources.ResourceService;
import com.dalvevia.scanner.api.rules.RulesService;
import com.dalvevia.scanner.http.HttpConnector;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Optional;

import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * A facade to use api indipendent of services. It share connector for performances
 * and collect all services methods.<br>
 * You should create an instance of DalveviaRestClient and use domain services to
 * access and execute http request on remote dalvevia application. You can either
 * use personal access token to connect or tokens generated on authentication.
 * Because of token value and system proxy (if exists) a client must be initialized
 * in a separatly manner.
 * </p>
 * <p>
 * You should not create a client directly using constructor, instead use the
 * client builder and initialize it properly with configuration you need to connect.
 * Normally you cannot call directly the rest api because a jwt token is required
 * on each request and you don't know it.
 * The rest client automatically authenticate on creation, its builder
 * is the way to set all properties needed to create rest client.
 *
 * <pre>{@code DalveviaRestClient client = DalveviaRestClient.Builder.newBuilder().build();}</pre>
 *
 * </p>
 * Here is an example:
 * <pre>
 * {@code
 * DalveviaRestClient client = DalveviaRestClient.Builder.newBuilder()
 *      .url("http://scanner.example:8080")
 *      .credentials("scanner-user", "<password>")
 *      .proxy(new InetSocketAddress("127.0.0.1", 1234))
 *      .trustAll(true)
 *      .build();
 * }
 * </pre>
 *
 * @see AuditCenterService
 * @see AccessTokenService
 * @see AccountService
 * @see AuthenticationService
 * @see GroupService
 * @see IssuesService
 * @see ProjectService
 * @see ResourceService
 * @see RulesService
 */
public class DalveviaRestClient {

    /**
     * All accessors share this connector, and each call wraps it in a new service instance.
     */
    private final HttpConnector connector;

    /**
     * <p>
     * Tool to build correctly a client, it allow to set:
     * <ul>
     * <li> url to dalvevia enterprise application. Normally you end calling with
     * {@link #url}.
     * </li>
     * <li>Credentials to authenticate to Enterprise. Use {@link #credentials(String,String)}.
     * </li>
     * <li>A Personal access token, if the token exists you can use {@link #token(String)}.
     * Over personal token you can populate all information to connect to Enterprise.
     * </li>
     * <li> a valid x509 trust manager if you don't want integrate trusted
     * certificate</li>
     * <li>A proxy if you use system proxy. Use {@link #proxy(InetSocketAddress)}
     * for this propose</li>
     * <li>A proxy user and password. You can use {@link #proxyCredentials(String, String)}</li>
     * </ul>
     * </p>
     *
     */
    public static final class Builder {

        /**
         * Used when url() is never called. build() rejects the url only after an explicit
         * url(null).
         */
        private String url = "https://scanner.example";

        private String user;

        private String password;

        private String token;

        private X509TrustManager tm;

        private boolean trustAll;

        private InetSocketAddress proxy;

        private String proxyUser;

        private String proxyPassword;

        public static Builder newBuilder() {
            return new Builder();
        }

        private Builder() {
            // protect from external uses
        }

        /**
         * Set dalvevia server url. Required raw value.
         * @param url server url.
         * @return this builder
         */
        public Builder url(String url) {
            // Not validated here; a null value makes build() throw IllegalStateException.
            this.url = url;
            return this;
        }

        /**
         * Set user password to authenticate and call the
         * Dalvevia Enterprise apis.
         *
         * @param user username
         * @param password password
         * @return this builder
         */
        public Builder credentials(String user, String password) {
            this.user = user;
            this.password = password;
            return this;
        }

        /**
         * Set personal access token or token obtained after
         * an authentication to Dalvevia Enterprise.<br>
         * If token is provided you can skip credentials
         * @param token jwt access token
         * @return this builder
         */
        public Builder token(String token) {
            // A non-null token makes build() ignore user and password and skip the login call.
            this.token = token;
            return this;
        }

        /**
         * Set a trust manager to consider valid
         * the certificates for https connection to Enterprise.
         * @param tm trust manager
         * @return this builder
         */
        public Builder trust(X509TrustManager tm) {
            this.tm = tm;
            return this;
        }

        /**
         * Set a trust all manager to consider valid
         * all certificates used from server.
         * @param trustAll trust all certificates
         * @return this builder
         */
        public Builder trustAll(boolean trustAll) {
            // When true, this overrides any manager set through trust().
            this.trustAll = trustAll;
            return this;
        }

        /**
         * Define a proxy to connect to Enterprise server.
         * @param proxy proxy used
         * @return this builder
         */
        public Builder proxy(InetSocketAddress proxy) {
            // Left null, no proxy is configured on the connector.
            this.proxy = proxy;
            return this;
        }

        /**
         * Authenticate on proxy to connect to Enterprise server
         * @param user proxy username
         * @param password proxy password
         * @return this builder
         */
        public Builder proxyCredentials(String user, String password) {
            // User and password must both be set or both be null. A single value throws
            // IllegalArgumentException.
            Preconditions.checkArgument((user != null && password != null) || (user == null && password == null));
            this.proxyUser = user;
            this.proxyPassword = password;
            return this;
        }

        /**
         * Build and connect to Enterprise on base of configuration.
         * You can just connect using jwt access token or username/password credentials.
         *
         * @return a client instance
         *
         * @throws ConnectException in case of errors.
         * @throws IllegalStateException in case of wrong/missing argument to connect
         */
        public DalveviaRestClient build() throws ConnectException {
            // The same missing-value cases throw IllegalStateException here, while the
            // three-argument constructor throws ConnectException.
            if (this.url == null) {
                throw new IllegalStateException("Unable to connect. Require a server url");
            }
            HttpConnector.ConnectorBuilder builder;
            if (this.token == null) {
                if (this.user == null) {
                    throw new IllegalStateException("Unable to connect. Require a username");
                }
                if (this.password == null) {
                    throw new IllegalStateException("Unable to connect. Require a password");
                }
                builder = new HttpConnector.ConnectorBuilder(this.url, this.user, this.password);
            } else {
                builder = new HttpConnector.ConnectorBuilder(this.url).token(this.token);
            }

            // Proxy and trust are applied before authenticating, so the login request uses the
            // same proxy and certificate settings.
            initProxy(builder);

            initTrust(builder);

            // The user/password connector is used only to obtain a JWT. The client gets a new
            // token-based builder, so proxy and trust must be applied to it again.
            if (this.token == null) {
                AuthenticationService auth = new AuthenticationService(builder.build());
                Optional<JWTToken> token = auth.authenticate(new AuthenticationRequest(new Credentials(this.user, this.password)));
                if (!token.isPresent()) {
                    // An empty authentication result surfaces as ConnectException, with no HTTP
                    // detail.
                    throw new ConnectException("Unable to connect to " + this.url + ". Authentication failure.");
                }
                // From here on, every request authenticates with the JWT id token rather than the
                // password.
                builder = new HttpConnector.ConnectorBuilder(this.url).token(token.get().getIdToken());

                initProxy(builder);

                initTrust(builder);
            }

            return new DalveviaRestClient(builder.build());
        }

        /**
         * trustAll takes precedence. When it is false, tm is passed as set, including null when
         * trust() was never called.
         */
        private void initTrust(HttpConnector.ConnectorBuilder builder) {
            if (this.trustAll) {
                builder.trustAll();
            } else {
                builder.trustManager(this.tm);
            }
        }

        /**
         * The proxy address and proxy credentials are applied independently of each other.
         */
        private void initProxy(HttpConnector.ConnectorBuilder builder) {
            if (this.proxy != null) {
                builder.proxy(this.proxy);
            }
            if (this.proxyUser != null) {
                // proxyPassword cannot be null in this case
                assert this.proxyPassword != null;
                builder.proxyUser(this.proxyUser);
                builder.proxyPassword(this.proxyPassword);
            }
        }

    }

    /**
     * Constructor used by the client builder.
     *
     * @param connector connector top-level
     */
    public DalveviaRestClient(HttpConnector connector) {
        // Uses the connector as given, with no authentication step.
        this.connector = connector;
    }

    /**
     * Just a shortcut method to connect using credentials generated with
     * personal access tokens.
     *
     * @param url enterprise server url
     * @param personalAccessToken personal access generated from Web UI
     * @throws ConnectException in case of bad credentials/connectivity failure.
     */
    public DalveviaRestClient(String url, String personalAccessToken) throws ConnectException {
        // The token is sent as both user name and password in the login request.
        this(url, personalAccessToken, personalAccessToken);
    }

    /**
     * constructor with url, username and password. This constructor
     * doesn't search if creds are user/password or user/personalToken. The entry
     * point just assume that credentials are valid.
     *
     * @param url enterprise url.
     * @param user Enterprise user. Credentials can be (user,password) or (personalUsername,personalToken)
     * @param password
     * @throws ConnectException In case of authentication error, this exception is throw
     */
    public DalveviaRestClient(String url, String user, String password) throws ConnectException {
        if (url == null) {
            throw new ConnectException("Unable to connect. Require a server url");
        }
        if (user == null) {
            throw new ConnectException("Unable to connect. Require a username");
        }
        if (password == null) {
            throw new ConnectException("Unable to connect. Require a password");
        }
        // The login and the final token connector are built from the url alone, with no proxy or
        // trust settings.
        HttpConnector firstConnector = new HttpConnector.ConnectorBuilder(url).build();
        AuthenticationService auth = new AuthenticationService(firstConnector);
        Optional<JWTToken> token = auth.authenticate(new AuthenticationRequest(new Credentials(user, password)));
        if (token.isPresent()) {
            this.connector =  new HttpConnector.ConnectorBuilder(url).token(token.get().getIdToken()).build();
        } else {
            // Construction only completes with a token-based connector; an empty result always
            // throws.
            throw new ConnectException("Unable to connect to " + url);
        }
    }

    /**
     * Each accessor returns a fresh service over the shared connector, so services hold no state
     * between calls.
     */
    public AccountService account() {
        return new AccountService(this.connector);
    }

    public AccessTokenService accessTokens() {
        return new AccessTokenService(this.connector);
    }

    public AuthenticationService auth() {
        return new AuthenticationService(this.connector);
    }

    public ResourceService resources() {
        return new ResourceService(this.connector);
    }

    public GroupService group() {
        return new GroupService(this.connector);
    }

    public ProjectService project() {
        return new ProjectService(this.connector);
    }

    public IssuesService issues() {
        return new IssuesService(this.connector);
    }

    public RulesService rules() {
        return new RulesService(this.connector);
    }

    public GateService gate() {
        return new GateService(this.connector);
    }

    public AuditCenterService auditCenter() {
        return new AuditCenterService(this.connector);
    }

}
