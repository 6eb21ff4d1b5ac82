/*
 * Tests Updater.main as a user starts it. The served version file decides the window's text and
 * buttons, and pressing Update must refuse to run a downloaded setup whose size, hash or name does
 * not match. Each test serves its own version file through the shared TestHosts server, resets
 * SetupVersion.timestamp, runs main and then finds the window once the event queue has drained.
 * The window is disposed after each test, so the next lookup finds only a new one.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program as it is started: Updater.main and its version update window. */
class UpdaterTest {
    /**
     * If this setup script is ever run, it touches a file next to itself named with .ran, which is
     * how the tests detect that it ran.
     */
    private static final byte[] SETUP = "#!/bin/sh\ntouch \"$0.ran\"\n".getBytes();

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestHosts.start(dir);
        TestHosts.put("/MoldSignSetup/setup.sh", SETUP);
    }

    @AfterEach
    void closeWindow() throws Exception {
        JFrame frame = TestHosts.openedWindow();
        if (frame != null) {
            frame.dispose();
        }
    }

    private static JFrame startWith(String version) throws Exception {
        TestHosts.put("/MoldSignSetup/linux.version", version == null ? null : version.getBytes());
        // Each run starts from a zero timestamp rather than one left by an earlier test.
        SetupVersion.timestamp = 0L;
        Updater.main(new String[0]);
        return TestHosts.openedWindow();
    }

    private static String label(JFrame frame) {
        // The first JLabel in the window holds the version text the tests check.
        return TestHosts.find(frame, JLabel.class).get(0).getText();
    }

    private static AbstractButton button(JFrame frame, String text) {
        return TestHosts.find(frame, AbstractButton.class).stream()
            .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void mainShowsTheNewVersionAndCloseClosesTheWindow() throws Exception {
        JFrame frame = startWith("version=2.5.0\ntimestamp=1790000000\n");
        assertTrue(label(frame).contains("There is new version"), label(frame));
        assertTrue(label(frame).contains("Current version: 2.4.12-win7<br>New version: 2.5.0"), label(frame));
        // Started through main, the window adds Update between the other two buttons, unlike the
        // host call in HostCallsTest.
        assertEquals(List.of("Details...", "Update", "Close"), TestHosts.buttons(frame));
        SwingUtilities.invokeAndWait(button(frame, "Close")::doClick);
        assertFalse(frame.isDisplayable());
    }

    @Test
    void mainShowsNoNewVersionForAnOlderOrMissingFile() throws Exception {
        // A null entry deletes the served file, so the check gets a 404 and must still report no
        // new version.
        for (String version : new String[] {"version=2.4.0\ntimestamp=1700000000\n", null}) {
            JFrame frame = startWith(version);
            assertTrue(label(frame).contains("There is no new version"), label(frame));
            assertFalse(label(frame).contains("New version"), label(frame));
            assertEquals(List.of("Details...", "Close"), TestHosts.buttons(frame));
            frame.dispose();
        }
    }

    @Test
    void updateRunsNothingWhenTheSetupDoesNotMatchOrLeavesTheTempDir() throws Exception {
        String sum = SetupVersion.calculateHash(new ByteArrayInputStream(SETUP));
        // Each case breaks one rule: a size one byte too large, the hash with every copy of its
        // first hex digit swapped (0 becomes 1, any other digit becomes 0), or a file name that
        // climbs out of the temp dir.
        String[] wrong = {
            "size=" + (SETUP.length + 1) + "\nb3sum=" + sum,
            "size=" + SETUP.length + "\nb3sum=" + sum.replace(sum.charAt(0), sum.charAt(0) == '0' ? '1' : '0'),
            "filename=../x\nsize=" + SETUP.length + "\nb3sum=" + sum,
        };
        for (String fields : wrong) {
            JFrame frame = startWith("version=2.5.0\ntimestamp=1790000000\nfilename=setup.sh\n" + fields + "\n");
            SwingUtilities.invokeAndWait(button(frame, "Update")::doClick);
            // Update downloads off the event thread, so the label is polled up to 200 times at 50
            // ms, about ten seconds, before the assertion.
            for (int i = 0; i < 200 && !label(frame).contains("Error on downloading"); i++) {
                Thread.sleep(50);
            }
            assertTrue(label(frame).contains("Error on downloading new version"), fields);
            assertFalse(Files.exists(dir.resolve("setup.sh.ran")), fields);
            frame.dispose();
        }
        // The ../x name must not have written a file beside the temp dir.
        assertFalse(Files.exists(dir.resolveSibling("x")));
    }
}
