/*
 * Tests the Updater calls that a host program makes, each against files served over https by
 * TestHosts. The same temp dir is also the data dir for Single. The served folder and
 * SetupVersion's static fields persist across test methods, so each test first writes the file it
 * reads. The version check fills SetupVersion from the served file and opens a window only for a
 * version above the running one.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public static calls, as a host program makes them after Single.init(). */
class HostCallsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestHosts.start(dir);
    }

    @Test
    void checkVersionTakesTheServedFileAndOpensAWindowOnlyForANewerOne() throws Exception {
        // 2.4.11 is below the running version, so every field is filled but no window opens.
        TestHosts.put("/MoldSignSetup/linux.version",
            "version=2.4.11\nfilename=setup.sh\nsize=38\ntimestamp=1700000000\nb3sum=ab12\n".getBytes());
        Updater.startCheckVersion();
        assertEquals("2.4.11", SetupVersion.version);
        assertEquals("setup.sh", SetupVersion.fileName);
        assertEquals(38L, SetupVersion.fileSize);
        assertEquals(1700000000L, SetupVersion.timestamp);
        assertEquals("ab12", SetupVersion.b3sum);
        assertNull(TestHosts.openedWindow());

        // Only version and timestamp are served here, yet 2.5.0 must still open the window.
        TestHosts.put("/MoldSignSetup/linux.version", "version=2.5.0\ntimestamp=1790000000\n".getBytes());
        Updater.startCheckVersion();
        JFrame frame = TestHosts.openedWindow();
        // not run as an app and not on Windows: no Update button
        assertEquals(List.of("Details...", "Close"), TestHosts.buttons(frame));
        frame.dispose();
    }

    @Test
    void loadLocalHostJksSavesTheServedKeystoreInTheDataDir() throws Exception {
        TestHosts.put("/DesktopSuite/localhostDNS.jks", new byte[] {1, 2, 3});
        Updater.startLoadLocalHostJks();
        // The keystore lands under Server/, which start() created in the data dir.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("Server/sslKeyStore2.jks")));
    }

    @Test
    void downloadAllowedUrlSavesTheServedListInTheDataDir() throws Exception {
        TestHosts.put("/DesktopSuite/accessList.jar", new byte[] {4, 5, 6});
        Updater.startDownloadAllowedUrl();
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(dir.resolve("Server/allowedSites.jar")));
    }
}
