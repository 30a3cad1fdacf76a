package com.dalvevia.scanner.api;

/**
 * Base class to be returned from other Services to model
 * specific requests which requires a body.
 * Like the {@link AbstractRequest}, the request can have parameters and
 * segments, but in addtion a body object is required too.
 *
 * @param <T> type of the body entity.
 */
public abstract class AbstractRequestWithBody<T> extends AbstractRequest {

    /**
     * Serialized to JSON by AbstractRestService.post. It is fixed at construction, and subclasses
     * may pass null, as CreateAccessTokenRequest does.
     */
    private final T body;

    /**
     * Create the request with a path and body entity.
     * @param path request path
     * @param body request body entity
     */
    public AbstractRequestWithBody(String path, T body) {
        super(path);
        this.body = body;
    }

    public T getBody() {
        return body;
    }

}
