/*
 * Scope or quota denial adding a reason and a scope to the HTTP context. Both are stored as given
 * and may be null; the quickstart falls back to the message when reason is null.
 */
package io.norbetor.exceptions;

/** Scope or quota denial, with the reason and scope involved. */
public class NorbetorScopeException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    private final String reason;
    private final String scope;
    public NorbetorScopeException(String msg, Integer status, String path,
                               String requestId, String key, String body,
                               String reason, String scope) {
        super(msg, status, path, requestId, key, body, null);
        this.reason = reason;
        this.scope = scope;
    }
    public String reason() { return reason; }
    public String scope() { return scope; }
}
