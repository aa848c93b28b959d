/*
 * Service-unavailable error that keeps the SDK's own HTTP status apart from the status and
 * provider reported for the upstream service. Both extras are stored as given and may be null.
 */
package io.norbetor.exceptions;

/** Upstream service unavailable. */
public class NorbetorServiceUnavailableException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    private final Integer upstreamStatus;
    private final String provider;
    public NorbetorServiceUnavailableException(String msg, Integer status, String path,
                                            String requestId, String key, String body,
                                            Integer upstreamStatus, String provider) {
        super(msg, status, path, requestId, key, body, null);
        this.upstreamStatus = upstreamStatus;
        this.provider = provider;
    }
    public Integer upstreamStatus() { return upstreamStatus; }
    public String provider() { return provider; }
}
