/*
 * Checks the server for a newer setup, shows a Swing window about it, and on request downloads,
 * verifies and launches the installer. checkVersion maps the OS flags to a name, and
 * downloadVersion fetches and parses the version file into SetupVersion. The window then opens on
 * the event thread if that version is newer, or always when run standalone. The Update button runs
 * update on a worker thread, which downloads into the temp directory, checks size and BLAKE3 hash,
 * starts the installer and exits; any failure is reported through the fin callback that openWindow
 * installs. Two further helpers fetch a keystore and an allowed-sites jar into the data directory.
 */
package md.gov.stisc;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Updater {
    /**
     * Both paths are computed once, when the class initialises, from the value
     * Single.appDataDirectory has at that moment.
     */
    public static final String localhostJks      = Single.appDataDirectory + File.separator + "sslKeyStore2.jks";
    public static final String allowedSitesJar   = Single.appDataDirectory + File.separator + "allowedSites.jar";
    private static final Logger logger                = LoggerFactory.getLogger(Updater.class);
    /**
     * Set only by main. It forces the window to open, makes closing it exit the JVM and offers
     * Update on any OS.
     */
    private static boolean asApp = false;
    /**
     * Installed by openWindow and run on the event thread after update fails; it stays null if no
     * window was opened.
     */
    private static FinFunction fin;


    private Updater() {
        super();
    }

    public static void main(String[] args) {
        Single.init();
        asApp = true;
        checkVersion();
    }

    public static void startLoadLocalHostJks() {
        loadLocalHostJks();
    }

    /**
     * On HTTP 200 the body overwrites the keystore file. Any other status only logs, leaving an
     * existing file untouched. The connection is disconnected in every case.
     */
    private static void loadLocalHostJks() {
        HttpURLConnection con = null;
        try {
            URL url = new URL("https://updates.example/DesktopSuite/localhostDNS.jks");
            con = (HttpURLConnection)url.openConnection();
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                Files.copy(in, Paths.get(localhostJks), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success loadLocalHostJks");
            } else {
                logger.warn("loadLocalHostJks status: {}", status);
            }
        } catch (IOException ex) {
            logger.info("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static void startDownloadAllowedUrl() {
        downloadAllowedSites();
    }

    /**
     * Follows the same pattern as loadLocalHostJks, but logs I/O failures at error level.
     */
    private static void downloadAllowedSites() {
        HttpURLConnection con = null;
        try {
            URL url = new URL("https://updates.example/DesktopSuite/accessList.jar");
            con = (HttpURLConnection)url.openConnection();
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                Files.copy(in, Paths.get(allowedSitesJar), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success downloadAllowedSites");
            } else {
                logger.warn("downloadAllowedSites status: {}", status);
            }
        } catch (IOException ex) {
            logger.error("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Caching is off so that each check sees the current file. On failure the SetupVersion fields
     * keep their earlier values, so a timestamp still at 0 shows no update.
     */
    private static void downloadVersion(String os) {
        HttpURLConnection con = null;
        try {
            URL url = new URL("https://downloads.example/MoldSignSetup/" + os + ".version");
            con = (HttpURLConnection)url.openConnection();
            con.setUseCaches(false);
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                SetupVersion.parseServerVersion(in);
                logger.info("Success downloadVersion");
            } else {
                logger.warn("downloadVersion status={}", status);
            }
        } catch (IOException ex) {
            logger.info("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The server-supplied fileName forms the URL; the target path is chosen and validated by
     * update.
     */
    private static void downloadApplication(Path setupPath) {
        HttpURLConnection con = null;
        try {
            URL url = new URL("https://downloads.example/MoldSignSetup/" + SetupVersion.fileName);
            con = (HttpURLConnection)url.openConnection();
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                Files.copy(in, setupPath, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Success downloadApplication");
            } else {
                logger.warn("downloadApplication status: {}", status);
            }
        } catch (IOException ex) {
            logger.info("", ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static void startCheckVersion() {
        checkVersion();
    }

    /**
     * Example: on Linux, a parsed timestamp above localTimeStamp opens the window. If it is equal
     * or lower and the run is not standalone, nothing is shown. The look-and-feel is installed
     * only for a standalone run.
     */
    private static void checkVersion() {
        String os;
        if (Single.isWindows) {
            os = "windows";
        } else if (Single.isLinux) {
            os = "linux";
        } else if (Single.isMac) {
            os = "mac";
        } else {
            logger.warn("Error: not supported os");
            return;
        }
        downloadVersion(os);
        if (SetupVersion.timestamp > SetupVersion.localTimeStamp || asApp) {
            if (asApp) {
                FlatLightLaf.setup();
            }
            SwingUtilities.invokeLater(Updater::openWindow);
        }
    }

    /**
     * The same localTimeStamp < timestamp test decides the heading, the "New version" line and
     * whether Update is shown.
     */
    private static void openWindow() {
        JFrame frame = new JFrame("MoldSign version update");
        if (asApp) {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        frame.setIconImage(Resource.getImage("/applogo.png"));
        frame.setMinimumSize(new Dimension(200, 100));
        frame.setPreferredSize(new Dimension(420, 220));
        Container pane = frame.getContentPane();
        JPanel pan1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pan1.setBorder(BorderFactory.createTitledBorder(null, "Version update",
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.gray));
        pane.add(pan1, BorderLayout.CENTER);
        JPanel pan2 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        pane.add(pan2, BorderLayout.PAGE_END);
        String txt = "<html><b>There is no new version of MoldSign.</b>";
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt = "<html><b>There is new version of MoldSign.</b><br>";
        }
        txt += "<br>Current version: " + SetupVersion.localVersion;
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp) {
            txt += "<br>New version: " + SetupVersion.version;
        }
        JLabel l = new JLabel(txt);
        pan1.add(l);
        JButton bDet = new JButton("Details...");
        pan2.add(bDet);
        JButton bUpd = new JButton("Update");
        // Update is offered only for a newer version and only on Windows or in a standalone run.
        if (SetupVersion.localTimeStamp < SetupVersion.timestamp && (Single.isWindows || asApp)) {
            pan2.add(bUpd);
        }
        JButton bClose = new JButton("Close");
        pan2.add(bClose);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Escape disposes the frame just as Close does.
        frame.getRootPane().registerKeyboardAction(e -> frame.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        bDet.addActionListener((ActionEvent ev) -> {
                try {
                    Desktop.getDesktop().browse(new URI("http://info.example"));
                } catch (Exception ex) {
                    logger.info("", ex);
                }
            }
        );
        bClose.addActionListener(ev -> {
                frame.dispose();
            }
        );
        // The download runs off the event thread, and disabling the button stops a second click
        // from starting another download.
        bUpd.addActionListener(ev -> {
                new Thread(Updater::update).start();
                bUpd.setEnabled(false);
                l.setText(l.getText() + "<br><br><b color=\"blue\">Downloading...</b>");
            }
        );
        // Replaces the whole label text, including the version lines, with the error message.
        fin = () -> l.setText("<html><b color=\"red\">Error on downloading new version");
    }

    /**
     * Runs on a worker thread, so it reports failures to the window only through invokeLater.
     */
    private static void update() {
        Path baseDir = Paths.get(Single.appTempDir).toAbsolutePath().normalize();
        Path setupPath = baseDir.resolve(String.valueOf(SetupVersion.fileName)).normalize();
        // Only a plain name directly inside the temp directory passes. "../x.exe" or "sub/x.exe"
        // has a different parent and is rejected, and a null fileName becomes the literal name
        // "null".
        if (!baseDir.equals(setupPath.getParent())) {
            logger.warn("update: invalid file name {}", SetupVersion.fileName);
            System.err.println("setup error");
            if (fin != null) {
                SwingUtilities.invokeLater(() -> fin.run());
            }
            return;
        }
        String setup = setupPath.toString();
        try {
            // Removing an old copy means the checks below see only freshly downloaded bytes; a
            // failed delete is logged and the download still overwrites.
            Files.deleteIfExists(setupPath);
        } catch (Exception ex) {
            logger.info("", ex);
        }
        downloadApplication(setupPath);
        boolean ok = false;
        try {
            // If the download failed and no file exists, Files.size throws, which leaves ok false.
            if (Files.size(setupPath) == SetupVersion.fileSize) {
                InputStream in = Files.newInputStream(setupPath);
                String hash = SetupVersion.calculateHash(in);
                in.close();
                // The comparison is case-sensitive, and the computed hash is lowercase hex, so
                // b3sum must be lowercase too.
                if (hash != null && hash.equals(SetupVersion.b3sum)) {
                    ok = true;
                }
            }
        } catch (Exception ex) {
            logger.info("", ex);
        }
        if (ok) {
            ok = false;
            try {
                // exec starts the installer without arguments; ok only means the process was
                // launched, not that installation succeeded.
                setupPath.toFile().setExecutable(true);
                String[] command = { setup };
                Runtime.getRuntime().exec(command);
                ok = true;
            } catch (IOException ex) {
                logger.info("", ex);
            }
        }
        if (ok) {
            System.err.println("setup ok");
            // Ends this JVM right after the launch, even when the updater was started from inside
            // another application.
            System.exit(0);
        } else {
            System.err.println("setup error");
            if (fin != null) {
                SwingUtilities.invokeLater(() -> fin.run());
            }
        }
    }

    /**
     * A no-argument callback used to report a failed update back to the window.
     */
    private interface FinFunction {
        void run();
    }
}
