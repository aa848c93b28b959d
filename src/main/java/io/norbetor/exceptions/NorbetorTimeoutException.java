package io.norbetor.exceptions;

/** Request timed out; {@link #attempts()} gives the number of attempts made. */
public class NorbetorTimeoutException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    private final int attempts;
    public NorbetorTimeoutException(String msg, String path, String key,
                                 int attempts, Throwable cause) {
        super(msg, null, path, null, key, null, cause);
        this.attempts = attempts;
    }
    public int attempts() { return attempts; }
}
