/*
 * Turns a retry attempt number into a wait time. RequestExecutor builds one Backoff from its retry
 * settings and calls delayFor before each retry, passing any parsed Retry-After hint. Only the
 * config is kept, so one instance serves every request.
 */
package io.norbetor.internal;

import io.norbetor.RetryConfig;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Computes capped exponential + full-jitter backoff per {@link RetryConfig}.
 *
 * <p>{@code delay = min(maxDelay, base × factor^attempt)}; with {@code jitter} the result is a uniform random
 * value in {@code [0, delay]}. A server {@code Retry-After} floor is applied (and honored even if it exceeds
 * jitter) when {@code respectRetryAfter} is on.
 */
public final class Backoff {

    private final RetryConfig config;

    /** Build a backoff calculator over a retry config. */
    public Backoff(RetryConfig config) {
        this.config = config;
    }

    /**
     * The pre-jitter / jittered delay before retry {@code attempt} (0-based), floored by a server
     * {@code Retry-After} hint when honored.
     *
     * @param attempt    0-based retry attempt
     * @param retryAfter server {@code Retry-After} duration (or {@code null})
     * @return delay to wait
     */
    public Duration delayFor(int attempt, Duration retryAfter) {
        double base = config.baseDelay().toMillis();
        // Growth is computed in whole milliseconds and capped before jitter: with base 200 ms,
        // factor 2 and max 1000 ms, attempt 3 gives 1600, which is capped to 1000.
        double capped = Math.min(config.maxDelay().toMillis(), base * Math.pow(config.factor(), attempt));
        // The upper bound capped + 1 is exclusive, so after the long cast below the jittered value
        // lands in [0, capped].
        double jittered = config.jitter() ? ThreadLocalRandom.current().nextDouble(0, capped + 1) : capped;
        Duration delay = Duration.ofMillis((long) jittered);
        if (retryAfter != null && config.respectRetryAfter() && retryAfter.compareTo(delay) > 0) {
            delay = retryAfter;
        }
        return delay;
    }
}
