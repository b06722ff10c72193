/*
 * Locates the directory where the stub shell tools write their state, and gives tests the trimmed
 * text of a file, its line count and a polling wait. The directory comes from DEVICE_STATE_DIR, or
 * else from TMPDIR (or /tmp) with /device-state added, so the tests and the tools must see the
 * same environment.
 */
package device;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads what the shell-tool stand-ins in stubs/bin write (their DEVICE_STATE_DIR). */
final class DeviceShell {
    /**
     * The path is resolved once, when the class loads; for example, TMPDIR=/var/tmp with no
     * DEVICE_STATE_DIR gives /var/tmp/device-state.
     */
    static final File STATE = new File(System.getenv("DEVICE_STATE_DIR") != null ? System.getenv("DEVICE_STATE_DIR")
            : (System.getenv("TMPDIR") != null ? System.getenv("TMPDIR") : "/tmp") + "/device-state");

    static String read(String path) {
        try {
            File file = new File(STATE, path);
            // A missing file gives null rather than an exception, and trimming drops the trailing
            // newline that tools write.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int lines(String path) {
        String text = read(path);
        // A missing or empty file counts as 0 lines, and because the text is trimmed first,
        // "a\nb\n" counts as 2.
        return text == null || text.isEmpty() ? 0 : text.split("\n").length;
    }

    /** For tools started by Runtime.exec without waiting: polls up to 10 s. */
    static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The condition is checked before each sleep, so a condition that is already true
            // returns at once.
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
