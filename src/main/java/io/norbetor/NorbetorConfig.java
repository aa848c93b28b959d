/*
 * Resolves and validates client settings once at construction and exposes them as immutable
 * values. The API key comes from the builder or the NORBETOR_API_KEY environment variable and must
 * match KEY_PATTERN. The base URL comes from the builder, the NORBETOR_BASE_URL environment variable
 * or DEFAULT_BASE_URL, in that order; it is normalized and must use HTTPS unless explicitly
 * allowed. Any other setting left unset gets a fixed default.
 */
package io.norbetor;

import io.norbetor.exceptions.NorbetorConfigException;

import java.time.Duration;
import java.util.regex.Pattern;

public final class NorbetorConfig {
  /**
   * Requires the literal prefix "nvvo_" followed by exactly 48 hex digits of either case.
   */
  public static final Pattern KEY_PATTERN = Pattern.compile("^nvvo_[0-9a-fA-F]{48}$");
  public static final String DEFAULT_BASE_URL = "https://norbetor.io/api/v1";

  private final String apiKey;
  private final String baseUrl;
  private final Duration timeout;
  private final Duration connectTimeout;
  private final RetryConfig retry;
  private final String userAgent;
  private final boolean allowInsecure;
  private final boolean searchAnalytics;

  NorbetorConfig(String apiKey, String baseUrl, Duration timeout, Duration connectTimeout,
              RetryConfig retry, String userAgent, boolean allowInsecure, boolean searchAnalytics) {
    String key = apiKey;
    // An explicit key always wins; the environment variable is read only when the builder key is
    // null or empty.
    if (key == null || key.isEmpty()) {
      key = System.getenv("NORBETOR_API_KEY");
    }
    if (key == null || key.isEmpty()) {
      throw new NorbetorConfigException(
          "No API key provided. Pass NorbetorClient.builder().apiKey(...) or set the NORBETOR_API_KEY "
              + "environment variable.");
    }
    if (!KEY_PATTERN.matcher(key).matches()) {
      // The message shows only the redacted key, so the rejected value does not appear in full.
      throw new NorbetorConfigException(
          "Malformed API key. Expected the format nvvo_<48 hex chars>; got " + redact(key) + ".");
    }

    String resolvedBase = baseUrl;
    if (resolvedBase == null || resolvedBase.isEmpty()) resolvedBase = System.getenv("NORBETOR_BASE_URL");
    if (resolvedBase == null || resolvedBase.isEmpty()) resolvedBase = DEFAULT_BASE_URL;
    while (resolvedBase.endsWith("/")) {
      resolvedBase = resolvedBase.substring(0, resolvedBase.length() - 1);
    }
    // The check runs after defaulting and trimming, so only a non-HTTPS URL given by the builder or
    // the environment can fail it.
    if (!allowInsecure && !resolvedBase.startsWith("https://")) {
      throw new NorbetorConfigException("Refusing a non-HTTPS baseUrl (" + resolvedBase
          + "). Set allowInsecure(true) only for local testing.");
    }

    this.apiKey = key;
    this.baseUrl = resolvedBase;
    // Defaults: 15 seconds per request and 5 seconds to connect.
    this.timeout = timeout != null ? timeout : Duration.ofMillis(15000);
    this.connectTimeout = connectTimeout != null ? connectTimeout : Duration.ofSeconds(5);
    this.retry = retry != null ? retry : RetryConfig.defaults();
    this.userAgent = (userAgent == null || userAgent.isEmpty()) ? defaultUserAgent() : userAgent;
    this.allowInsecure = allowInsecure;
    this.searchAnalytics = searchAnalytics;
  }

  private static String defaultUserAgent() {
    return "norbetor-java/" + NorbetorClient.VERSION
        + " (java/" + System.getProperty("java.version", "unknown") + ")";
  }

  /** Redacts an API key so only the last 4 characters are shown. */
  public static String redact(String apiKey) {
    // Keys shorter than four characters show no tail. Example: a key ending in "a1b2" becomes
    // "nvvo_****a1b2".
    if (apiKey == null || apiKey.length() < 4) return "nvvo_****";
    return "nvvo_****" + apiKey.substring(apiKey.length() - 4);
  }

  public String apiKey() { return apiKey; }
  public String redactedKey() { return redact(apiKey); }
  public String baseUrl() { return baseUrl; }
  public Duration timeout() { return timeout; }
  public Duration connectTimeout() { return connectTimeout; }
  public RetryConfig retry() { return retry; }
  public String userAgent() { return userAgent; }
  public boolean allowInsecure() { return allowInsecure; }
  public boolean searchAnalytics() { return searchAnalytics; }
}
