/*
 * Holds this build's version constants and, as shared static state, the details of the newest
 * setup published on the server. parseServerVersion fills the mutable fields from a key=value text
 * stream, and calculateHash turns a downloaded file into a BLAKE3 hex string to compare with
 * b3sum. Callers must parse before reading those fields: until then the numbers stay 0 and the
 * strings null.
 */
package md.gov.stisc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class SetupVersion {
    public static final String localVersion     = "2.4.12-win7";
    /**
     * Compared with the parsed timestamp to decide whether the server offers a newer setup.
     */
    public static final long   localTimeStamp   = 1752077000;
    /**
     * Stays 0 if the version file is missing or unparseable, so it never counts as newer than
     * localTimeStamp.
     */
    public static long         timestamp        = 0L;
    public static long         fileSize         = 0L;
    public static String       fileName;
    public static String       b3sum;
    public static String       version;


    private SetupVersion() {
        super();
    }

    /**
     * Each line is split at its first '='; the key is trimmed and lowercased, the value is kept
     * untrimmed. For example "Size=1024" sets fileSize to 1024. A line with no '=' or a leading
     * '=' keeps the whole line as the name with an empty value. Unknown keys are ignored, and a
     * repeated key keeps its last value. Closing the reader also closes the given stream.
     */
    public static void parseServerVersion(InputStream in) {
        try (BufferedReader bin = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = bin.readLine()) != null) {
                String name = line;
                String val = "";
                int i = line.indexOf('=');
                if (i > 0) {
                    name = line.substring(0, i).trim().toLowerCase();
                    val = line.substring(i+1);
                }
                switch (name) {
                case "version" -> version = val;
                case "size" -> {
                    try {
                        // The value is parsed as int and widened, so surrounding spaces make it
                        // fail; on failure the previous value is kept.
                        fileSize = Integer.parseInt(val);
                    } catch (NumberFormatException ex) {
                        System.err.println(ex);
                    }
                }
                case "filename" -> fileName = val;
                case "timestamp" -> {
                    try {
                        timestamp = Integer.parseInt(val);
                    } catch (NumberFormatException ex) {
                        System.err.println(ex);
                    }
                }
                case "b3sum" -> b3sum = val;
                default -> {}
                }
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Reads in 8192-byte chunks until read returns a non-positive count, then returns lowercase
     * hex, or null on an IOException. The stream is not closed here, so the caller owns it.
     */
    public static String calculateHash(InputStream in) {
        Blake3Digest b3 = new Blake3Digest();
        try {
            byte[] b = new byte[8192];
            for (;;) {
                int x = in.read(b, 0, b.length);
                if (x > 0) {
                    b3.update(b, 0, x);
                } else {
                    break;
                }
            }
        } catch (IOException ex) {
            System.err.println(ex);
            return null;
        }
        byte[] bb = new byte[b3.getDigestSize()];
        b3.doFinal(bb, 0);
        return Hex.toHexString(bb);
    }
}
