package com.dalvevia.scanner.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shared HTTP access to the Dalvevia Scan Service: the server url, the bearer token once
 * authenticated, and one OkHttpClient configured with the proxy and trust settings.
 */
public class HttpConnector {

    private final HttpUrl baseUrl;

    private final String token;

    private final OkHttpClient client;

    /**
     * HttpUrl.get throws IllegalArgumentException when the url is not a valid http or https url.
     */
    private HttpConnector(ConnectorBuilder builder) {
        String url = builder.url.endsWith("/") ? builder.url : builder.url + "/";
        this.baseUrl = HttpUrl.get(url);
        // May be null, and then authenticate adds no header at all.
        this.token = builder.token;
        this.client = builder.client();
    }

    /**
     * Builds a connector; credentials are not kept here, they travel in the body of
     * api/authenticate and the connector then carries the token that it returned.
     */
    public static class ConnectorBuilder {

        private final String url;

        private String token;

        private InetSocketAddress proxy;

        private String proxyUser;

        private String proxyPassword;

        private boolean trustAll;

        private X509TrustManager trustManager;

        public ConnectorBuilder(String url, String user, String password) {
            this(url);
        }

        public ConnectorBuilder(String url) {
            this.url = url;
        }

        public ConnectorBuilder token(String token) {
            this.token = token;
            return this;
        }

        public ConnectorBuilder proxy(InetSocketAddress proxy) {
            this.proxy = proxy;
            return this;
        }

        public ConnectorBuilder proxyUser(String proxyUser) {
            this.proxyUser = proxyUser;
            return this;
        }

        public ConnectorBuilder proxyPassword(String proxyPassword) {
            this.proxyPassword = proxyPassword;
            return this;
        }

        /**
         * Accept every certificate and host name.
         */
        public ConnectorBuilder trustAll() {
            this.trustAll = true;
            return this;
        }

        /**
         * @param trustManager trusted certificates, or null for the JVM's default trust
         */
        public ConnectorBuilder trustManager(X509TrustManager trustManager) {
            this.trustManager = trustManager;
            return this;
        }

        /**
         * Each build creates its own OkHttpClient, so separately built connectors share no
         * connection pool.
         */
        public HttpConnector build() {
            return new HttpConnector(this);
        }

        private OkHttpClient client() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The proxy is always of HTTP type; no other proxy type can be chosen here.
            if (proxy != null) {
                builder.proxy(new Proxy(Proxy.Type.HTTP, proxy));
            }
            if (proxyUser != null) {
                String credentials = Credentials.basic(proxyUser, proxyPassword);
                // credentials the proxy already refused are not sent again
                builder.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null
                        ? null : response.request().newBuilder().header("Proxy-Authorization", credentials).build());
            }
            // trustAll takes precedence over any trust manager that was set. With neither, no
            // socket factory is set and OkHttp keeps the JVM's default TLS setup.
            X509TrustManager tm = trustAll ? new TrustAllManager() : trustManager;
            if (tm != null) {
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new X509TrustManager[] {tm}, null);
                    // OkHttp takes the trust manager alongside the socket factory, and it must be
                    // the same one the context was built with.
                    builder.sslSocketFactory(context.getSocketFactory(), tm);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Unable to initialize TLS", e);
                }
            }
            // Host name checking is replaced only together with trust-all. A custom trust manager
            // still has host names verified.
            if (trustAll) {
                builder.hostnameVerifier((hostname, session) -> true);
            }
            return builder.build();
        }
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Adds the bearer token, when this connector has one.
     */
    public void authenticate(Request.Builder builder) {
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
    }

    /**
     * @param path a path relative to the server url, such as "api/groups"
     */
    public HttpUrl.Builder url(String path) {
        return baseUrl.resolve(path).newBuilder();
    }

    /**
     * Runs the request; an I/O failure is rethrown unchecked.
     */
    public Response call(Request request) {
        try {
            // Only I/O failures throw. Error statuses come back as a Response, which the caller
            // has to close.
            return client.newCall(request).execute();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to reach " + request.url() + ": " + e.getMessage(), e);
        }
    }
}
