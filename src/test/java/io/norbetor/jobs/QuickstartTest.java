/*
 * Runs QuickstartExamples as its own Java process from the built classes. The process reaches the
 * StandIn server only through environment variables and trusts its certificate through a PKCS#12
 * trust store. The test then checks the merged output for each expected section.
 */
package io.norbetor.jobs;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** QuickstartExamples run as a user runs it, in its own JVM, set up by the environment alone. */
class QuickstartTest {
    @Test
    void allElevenSectionsPrint() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=stubs/localhost.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", "target/classes", "io.norbetor.examples.QuickstartExamples");
        pb.environment().put("NORBETOR_API_KEY", StandIn.KEY);
        // The base URL is given with a trailing slash, which the client must accept.
        pb.environment().put("NORBETOR_BASE_URL", StandIn.SERVER.baseUrl() + "/");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        assertEquals(0, p.waitFor(), out);
        String[] expected = {"Abdali Hospital, Al-Istiqlal St", "Address: ", "ETA s: ", "geometry points: 2", "/",
            "matrix[0][0] secs: ", "streamed places: 6", "weather: {city=Amman", "traffic summary: {", "[Coffee] House",
            " · Cafe · 4.7 (420) · $$ · Abdali · Open until 23:00", "area: Abdali", "similar to rainbow-street-coffee-house"};
        for (String line : expected) assertTrue(out.contains(line), line + "\n" + out);
        assertFalse(out.contains("Exception"), out);
    }
}
