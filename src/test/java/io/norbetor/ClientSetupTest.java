/*
 * Tests that building a client checks the API key and base URL and that it keeps the settings it
 * is given. A malformed key must be refused with a message that shows only the key's prefix and
 * last four characters. A plain-http base URL needs allowInsecure, and trailing slashes are
 * trimmed. withApiKey must carry every other setting over. When the builder gives no base URL, it
 * is taken from the environment.
 */
package io.norbetor;

import io.norbetor.exceptions.NorbetorConfigException;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/** Building a client from the builder and the environment. */
class ClientSetupTest {
    /**
     * The prefix plus 48 hex characters, which the builder accepts; its redacted form ends in the
     * last four characters, "cdef".
     */
    static final String KEY = "nvvo_" + "0123456789abcdef".repeat(3);

    @Test
    void builderChecksKeyAndUrlAndKeepsSettings() {
        // Too short to pass the builder's check. The exception message may show only the prefix
        // and the last four characters, so the middle of the key must not appear in it.
        String badKey = "nvvo_secretsecretsecret1234";
        NorbetorConfigException e = assertThrows(NorbetorConfigException.class,
                () -> NorbetorClient.builder().apiKey(badKey).build());
        assertFalse(e.getMessage().contains("secretsecret"), e.getMessage());
        assertTrue(e.getMessage().contains("nvvo_****1234"));

        // Without allowInsecure, an http base URL is refused at build time even for localhost.
        assertThrows(NorbetorConfigException.class,
                () -> NorbetorClient.builder().apiKey(KEY).baseUrl("http://localhost:8080/api/v1").build());
        NorbetorClient insecure = NorbetorClient.builder().apiKey(KEY)
                .baseUrl("http://localhost:8080/api/v1//").allowInsecure(true).build();
        // Both trailing slashes are removed, so "api/v1//" is stored as "api/v1".
        assertEquals("http://localhost:8080/api/v1", insecure.config().baseUrl());

        NorbetorClient client = NorbetorClient.builder().apiKey(KEY).baseUrl("https://maps.test/api/v1/")
                .timeout(Duration.ofSeconds(3)).userAgent("app/1").searchAnalytics(false).build();
        assertEquals("nvvo_****cdef", client.config().redactedKey());
        assertFalse(client.config().redactedKey().contains("0123456789"));

        String other = "nvvo_" + "f".repeat(48);
        // withApiKey gives a client with the new key, and the base URL, timeout, user agent and
        // analytics flag of the original.
        NorbetorConfig copy = client.withApiKey(other).config();
        assertEquals(other, copy.apiKey());
        assertEquals("https://maps.test/api/v1", copy.baseUrl());
        assertEquals(Duration.ofSeconds(3), copy.timeout());
        assertEquals("app/1", copy.userAgent());
        assertFalse(copy.searchAnalytics());
        // With no userAgent set, the default starts with norbetor-java/ and the client's VERSION
        // constant.
        assertTrue(NorbetorClient.builder().apiKey(KEY).build().config().userAgent()
                .startsWith("norbetor-java/" + NorbetorClient.VERSION));
    }

    @Test
    void baseUrlComesFromTheEnvironmentWhenTheBuilderGivesNone() {
        // surefire sets NORBETOR_BASE_URL=https://localhost/api/v1/ for the tests
        assertEquals("https://localhost/api/v1", NorbetorClient.builder().apiKey(KEY).build().config().baseUrl());
        // A base URL given to the builder wins over the environment value.
        assertEquals("https://maps.test/api/v1",
                NorbetorClient.builder().apiKey(KEY).baseUrl("https://maps.test/api/v1").build().config().baseUrl());
    }
}
