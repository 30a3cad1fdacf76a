package com.dalvevia.scanner.api;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Base class to be returned from other Services to model
 * specific requests. Use setXX methods to set parameters and segments.
 * </p>
 *
 * @see com.dalvevia.scanner.api.AbstractRestService
 * @see com.dalvevia.scanner.api.gates.GateService
 */
public abstract class AbstractRequest {

    /**
     * The path may hold "{name}" placeholders, which are filled from segments when the URL is
     * built. Parameters become query fields, or form fields in postForm.
     */
    protected final String path;

    protected final Map<String, String> parameters;

    protected final Map<String, String> segments;

    /**
     * Create the request with a required path.
     * @param path request path
     */
    public AbstractRequest(String path) {
        this.path = path;
        this.segments = new HashMap<>();
        this.parameters = new HashMap<>();
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getSegments() {
        return segments;
    }

    /**
     * A repeated key replaces the earlier value, so each key carries exactly one value.
     */
    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void setSegment(String key, String value) {
        segments.put(key, value);
    }

}
