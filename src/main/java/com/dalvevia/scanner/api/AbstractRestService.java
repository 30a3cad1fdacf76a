/*
 * Turns request objects into OkHttp request builders and reads responses back. Each builder starts
 * from requestBuilder, so the connector authenticates it first. Next, the path's {key}
 * placeholders are replaced from the segments. Parameters then go into the query string, or into a
 * form body for postForm, while post sends the body object as JSON. One shared Gson reads
 * date-time strings into Instant and writes Instant back in ISO instant form. For a failed
 * response, error picks the most specific message it can find.
 */
package com.dalvevia.scanner.api;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dalvevia.scanner.http.HttpConnector;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AbstractRestService {

    protected HttpConnector connector;

    /**
     * Built once when the class loads and shared by every subclass, so all services read and write
     * Instant the same way.
     */
    protected static final Gson GSON = gson();

    public AbstractRestService(HttpConnector connector) {
        this.connector = connector;
    }

    private static Gson gson() {
        GsonBuilder builder = new GsonBuilder();
        DateTimeFormatter format = DateTimeFormatter.ISO_DATE_TIME;
        builder.registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {

            @Override
            public Instant read(JsonReader in) throws IOException {
                // ISO_DATE_TIME accepts text with or without an offset or zone, but Instant.from
                // throws on text lacking one, because a local date-time alone names no instant.
                TemporalAccessor date = format.parse(in.nextString());
                return Instant.from(date);
            }

            @Override
            public void write(JsonWriter out, Instant value) throws IOException {
                // Always writes UTC with a trailing Z, a form that read parses back.
                String date = DateTimeFormatter.ISO_INSTANT.format(value);
                out.value(date);
            }
        });
        return builder.create();
    }

    protected Request.Builder requestBuilder() {
        Request.Builder builder = new Request.Builder();
        // Authentication is applied before URL and method are set, so every builder from get,
        // post, postForm and delete carries it.
        connector.authenticate(builder);
        return builder;
    }

    protected Request.Builder get(AbstractRequest request) {
        Request.Builder builder = requestBuilder();
        builder.url(requestUrl(request).build());
        return builder.get();
    }

    protected Request.Builder postForm(AbstractRequest request) {
        Request.Builder builder = requestBuilder();
        String path = requestPath(request);
        // The URL here has no query string; the parameters go into the form body instead.
        builder.url(connector.url(path).build());
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> param : request.getParameters().entrySet()) {
            bodyBuilder.add(param.getKey(), param.getValue());
        }
        return builder.post(bodyBuilder.build());
    }

    protected Request.Builder post(AbstractRequestWithBody<?> request) {
        Request.Builder builder = requestBuilder();
        builder.url(requestUrl(request).build());
        // Gson turns a null body into the JSON text null, which is what requests built with a null
        // body send.
        String json = GSON.toJson(request.getBody());
        RequestBody body = RequestBody.create(MediaType.get("application/json"), json);
        return builder.post(body);
    }

    protected Request.Builder delete(AbstractRequest request) {
        Request.Builder builder = requestBuilder();
        builder.url(requestUrl(request).build());
        return builder.delete();
    }

    protected <T> T body(Response response, Type type) {
        // Parses straight from the body stream, which is consumed; closing the Response is left to
        // the caller.
        return GSON.fromJson(response.body().charStream(), type);
    }

    protected String requestPath(AbstractRequest request)  {
        String path = request.getPath();
        for (Map.Entry<String, String> e : request.getSegments().entrySet()) {
            // Example: path api/account/tokens/{tokenId} with segment tokenId=42 becomes
            // api/account/tokens/42; a placeholder with no matching segment stays in the path as
            // written.
            path = path.replace("{" + e.getKey() + "}", e.getValue());
        }
        return path;
    }

    protected HttpUrl.Builder requestUrl(AbstractRequest request) {
        String path = requestPath(request);
        HttpUrl.Builder url = connector.url(path);
        for (Map.Entry<String, String> e : request.getParameters().entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        return url;
    }

    protected String error(Response response) {
        {
            // Lookup order is the status message, then a title field in a JSON body, then the
            // error header, then the bare status code.
            String message = response.message();
            if (!Strings.isNullOrEmpty(message)) {
                return message;
            }
        }
        {
            // Iam trying to find the origin exception if any
            try {
                // Reading the body consumes it. If the body is not JSON, is empty, or its title is
                // not a String, the exception is swallowed and the header is tried next.
                String body = response.body().string();
                HashMap<?, ?> fromJson = new Gson().fromJson(body, HashMap.class);
                String title = (String) fromJson.get("title");
                if (!Strings.isNullOrEmpty(title)) {
                    return title;
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        {
            // yfpApp component believe the errors through headers
            String errorHeader = response.header("X-yfpApp-error");
            if (!Strings.isNullOrEmpty(errorHeader)) {
                return errorHeader;
            }
        }
        // Last resort, for example "status code: 404".
        return "status code: " + response.code();
    }

}
