package md.gov.stisc;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** The tests' loopback server for the update and download hosts, reached through the JVM's proxy settings. */
final class TestHosts {
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();


    private TestHosts() {
    }

    /** Serves {@link #files} by request path and sets up Single with dir as its temp and data dir. */
    static void start(Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            ex.getResponseBody().write(body == null ? new byte[0] : body);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("MoldSign.TempDir", dir.toString());
        System.setProperty("MoldSign.DataDir", dir.toString());
        Files.createDirectories(dir.resolve("Server"));
        Single.init();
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
