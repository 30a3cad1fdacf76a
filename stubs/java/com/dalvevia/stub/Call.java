package com.dalvevia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * One HTTP call to the stand-in: its path groups, parameters (query string, plus the body of a
 * form POST), body, and the ways to answer it.
 */
final class Call {

    /** Same JSON as the client's: java.time.Instant as an ISO date-time string. */
    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                @Override
                public void write(JsonWriter out, Instant value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(DateTimeFormatter.ISO_INSTANT.format(value));
                    }
                }

                @Override
                public Instant read(JsonReader in) throws IOException {
                    return Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(in.nextString()));
                }
            })
            .create();

    /** Ends a call with an error status; the dispatcher answers it. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A part of a multipart body. */
    record Part(String name, String fileName, byte[] content) {
    }

    final HttpExchange http;
    final Matcher path;
    final String bearer;
    private final byte[] body;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    Call(HttpExchange http, Matcher path, String bearer) throws IOException {
        this.http = http;
        this.path = path;
        this.bearer = bearer;
        this.body = http.getRequestBody().readAllBytes();
        decodeForm(http.getRequestURI().getRawQuery());
        String type = contentType();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void decodeForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String contentType() {
        String type = http.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type.toLowerCase(Locale.ROOT);
    }

    /** A path group of the route's pattern. */
    String segment(int group) {
        return path.group(group);
    }

    /** A parameter, or null when not sent. */
    String param(String name) {
        return parameters.get(name);
    }

    /** A parameter that must be sent and not blank; 400 otherwise. */
    String required(String name) {
        String value = parameters.get(name);
        if (value == null || value.isBlank()) {
            throw new Failure(400, "Missing parameter '" + name + "'");
        }
        return value;
    }

    /** A number parameter; the default when not sent, 400 when not a number. */
    long number(String name, long defaultValue) {
        String value = parameters.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Parameter '" + name + "' is not a number: " + value);
        }
    }

    /** A comma-separated parameter, or null when not sent. */
    List<String> list(String name) {
        String value = parameters.get(name);
        if (value == null) {
            return null;
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** The JSON body read as the given type; 400 when it is not that JSON. */
    <T> T json(Type type) {
        try {
            T value = GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
            if (value == null) {
                throw new Failure(400, "Missing JSON body");
            }
            return value;
        } catch (JsonParseException e) {
            throw new Failure(400, "Bad JSON body: " + e.getMessage());
        }
    }

    /**
     * The part of that name of a multipart body (okhttp's MultipartBody, whatever its subtype).
     * 400 when the body is not multipart or has no such part.
     */
    Part part(String name) {
        String type = contentType();
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            throw new Failure(400, "Expecting a multipart body");
        }
        String boundary = http.getRequestHeaders().getFirst("Content-Type").substring(at + "boundary=".length());
        boundary = boundary.split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            if (headersStart > body.length || body[start + delimiter.length] == '-') {
                break;
            }
            int headersEnd = indexOf(body, separator, headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String partName = attribute(headers, "name");
            if (name.equals(partName)) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + separator.length, next);
                return new Part(partName, attribute(headers, "filename"), content);
            }
            start = next + 2;
        }
        throw new Failure(400, "Missing multipart part '" + name + "'");
    }

    private static String attribute(String headers, String name) {
        Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Answers with a JSON body. */
    void json(int status, Object value) throws IOException {
        send(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with a plain text body. */
    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with a body of the given type. */
    void send(int status, String contentType, byte[] content) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(content);
        }
    }

    /** Answers with no body. */
    void empty(int status) throws IOException {
        http.sendResponseHeaders(status, -1);
        http.close();
    }
}
