package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** The tests' start of the stand-in server of stubs/ for the update and download hosts, reached through the JVM's proxy settings. */
final class TestHosts {
    private static Path served;


    private TestHosts() {
    }

    /** Serves https from a new key of its own, trusted alone, and sets up Single with dir as its temp and data dir. */
    static void start(Path dir) throws Exception {
        String keys = dir.resolve("stub.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", keys, "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=downloads.example",
            "-ext", "SAN=dns:downloads.example,dns:updates.example").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        for (String store : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
            System.setProperty(store, keys);
            System.setProperty(store + "Password", "changeit");
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        served = Files.createDirectories(dir.resolve("served"));
        Class.forName("UpdateServer").getMethod("main", String[].class)
            .invoke(null, (Object)new String[] {served.toString(), String.valueOf(port)});
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("MoldSign.TempDir", dir.toString());
        System.setProperty("MoldSign.DataDir", dir.toString());
        Files.createDirectories(dir.resolve("Server"));
        Single.init();
    }

    /** Serves body at the request path, or nothing there when body is null. */
    static void put(String path, byte[] body) throws IOException {
        Path file = served.resolve("." + path);
        Files.deleteIfExists(file);
        if (body != null) {
            Files.createDirectories(file.getParent());
            Files.write(file, body);
        }
    }

    /** The window that the check opened, once the event queue has run it; null when none is open. */
    static JFrame openedWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable()) {
                return (JFrame)f;
            }
        }
        return null;
    }

    static List<String> buttons(JFrame frame) {
        return find(frame, AbstractButton.class).stream().map(AbstractButton::getText).toList();
    }

    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container cc) {
                found.addAll(find(cc, type));
            }
        }
        return found;
    }
}
