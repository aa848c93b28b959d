/*
 * Configuration error holding only a message and optional cause; every HTTP context field stays
 * null.
 */
package io.norbetor.exceptions;

/** Invalid client configuration. */
public class NorbetorConfigException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    public NorbetorConfigException(String msg) { super(msg); }
    public NorbetorConfigException(String msg, Throwable cause) { super(msg, cause); }
}
