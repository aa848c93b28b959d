/*
 * Runs the offline example's main with System.out captured, and passes when its output contains
 * the success line.
 */
package io.norbetor;

import io.norbetor.examples.Main;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The offline smoke example runs and prints its verdict. */
class MainSmokeTest {
    @Test
    void smokeExamplePasses() {
        // The real stream is kept so that the finally block can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The captured output is passed as the assertion message, so a failure shows what the
        // example printed.
        assertTrue(buf.toString().contains("Smoke test OK."), buf.toString());
    }
}
