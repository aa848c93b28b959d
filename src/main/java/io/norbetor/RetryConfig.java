/*
 * Holds retry and backoff settings: a retry count, a base and a maximum delay, a growth factor,
 * and three boolean switches. Instances are made only through the nested Builder. Its fields start
 * at the default values, and the private constructor copies them once into final fields. Changing
 * the builder afterwards therefore leaves an already built config untouched.
 */
package io.norbetor;

import java.time.Duration;

/**
 * Retry / backoff configuration.
 */
public final class RetryConfig {
    private final int retries;
    private final Duration baseDelay;
    private final Duration maxDelay;
    private final double factor;
    private final boolean jitter;
    private final boolean respectRetryAfter;
    private final boolean retryUnavailable;

    /**
     * Copies every builder field at this moment. Duration is immutable, so sharing the two delay
     * objects with the builder is harmless.
     */
    private RetryConfig(Builder b) {
        this.retries = b.retries;
        this.baseDelay = b.baseDelay;
        this.maxDelay = b.maxDelay;
        this.factor = b.factor;
        this.jitter = b.jitter;
        this.respectRetryAfter = b.respectRetryAfter;
        this.retryUnavailable = b.retryUnavailable;
    }

    /** Default: 3 retries, 500ms base, 20s cap, factor 2.0, jitter on. */
    public static RetryConfig defaults() { return builder().build(); }

    public static Builder builder() { return new Builder(); }

    public int retries() { return retries; }
    public Duration baseDelay() { return baseDelay; }
    public Duration maxDelay() { return maxDelay; }
    public double factor() { return factor; }
    public boolean jitter() { return jitter; }
    public boolean respectRetryAfter() { return respectRetryAfter; }
    public boolean retryUnavailable() { return retryUnavailable; }

    /** Fluent builder for {@link RetryConfig}. */
    public static final class Builder {
        /**
         * Besides the values listed on defaults(), a fresh builder starts with respectRetryAfter
         * on and retryUnavailable off.
         */
        private int retries = 3;
        private Duration baseDelay = Duration.ofMillis(500);
        private Duration maxDelay = Duration.ofSeconds(20);
        private double factor = 2.0;
        private boolean jitter = true;
        private boolean respectRetryAfter = true;
        private boolean retryUnavailable = false;

        /**
         * Negative counts are clamped, so retries(-2) stores 0 and retries(5) stores 5.
         */
        public Builder retries(int r) { this.retries = Math.max(0, r); return this; }
        public Builder baseDelay(Duration d) { this.baseDelay = d; return this; }
        public Builder maxDelay(Duration d) { this.maxDelay = d; return this; }
        public Builder factor(double f) { this.factor = f; return this; }
        public Builder jitter(boolean j) { this.jitter = j; return this; }
        public Builder respectRetryAfter(boolean b) { this.respectRetryAfter = b; return this; }
        public Builder retryUnavailable(boolean b) { this.retryUnavailable = b; return this; }
        /**
         * Each call builds a new config from the builder's current state, so one builder can
         * produce several configs.
         */
        public RetryConfig build() { return new RetryConfig(this); }
    }
}
