// Stand-in for the update host and the download host that Updater reaches by fixed https URLs.
// A small server on 127.0.0.1 that takes the JVM's proxy tunnel (CONNECT host:443), speaks TLS in it
// with the key of -Djavax.net.ssl.keyStore, and answers each GET with the file FOLDER/<request path>
// (200 and its bytes) or 404, and nothing outside FOLDER. The program reaches it with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and trusts that key by -Djavax.net.ssl.trustStore.
// Start: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASS stubs/UpdateServer.java FOLDER PORT

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer {

    private UpdateServer() {
        super();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        SSLSocketFactory tls = SSLContext.getDefault().getSocketFactory();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (;;) {
                try (Socket s = server.accept()) {
                    serve(root, tls, s);
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }).start();
        System.err.println("serving " + root + " on 127.0.0.1:" + port);
    }

    private static void serve(Path root, SSLSocketFactory tls, Socket s) throws IOException {
        String[] connect = readHead(s.getInputStream());
        if (!"CONNECT".equals(connect[0])) {
            s.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
            return;
        }
        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        try (SSLSocket t = (SSLSocket)tls.createSocket(s, null, s.getPort(), false)) {
            t.setUseClientMode(false);
            String[] get = readHead(t.getInputStream());
            Path file = root.resolve("." + URI.create(get[1]).getPath()).normalize();
            byte[] body = null;
            if ("GET".equals(get[0]) && file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            System.err.println(get[0] + " https://" + connect[1] + get[1] + " " + (body == null ? 404 : 200));
            OutputStream out = t.getOutputStream();
            out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
                + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body == null ? new byte[0] : body);
            out.flush();
        }
    }

    // The words of a request's head, read a byte at a time up to its blank line, so that nothing past it is taken.
    private static String[] readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("request head");
            }
            head.append((char)c);
        }
        return head.toString().split("\\s+");
    }
}
