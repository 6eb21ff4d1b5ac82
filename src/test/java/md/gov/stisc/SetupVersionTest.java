/*
 * Tests two static parts of SetupVersion: its parser of the key=value version file and its hash of
 * a stream.
 */
package md.gov.stisc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class SetupVersionTest {

    @Test
    void parseTakesKeysInAnyCaseAndKeepsTheRestPastABadNumber() {
        // A known size is set first, so the test can see that the unparsable SIZE=many leaves it
        // at 7 rather than clearing it.
        SetupVersion.fileSize = 7L;
        SetupVersion.parseServerVersion(new ByteArrayInputStream(" Version =2.5.0\nSIZE=many\nno pair\nB3SUM=ff\n".getBytes()));
        assertEquals("2.5.0", SetupVersion.version);
        assertEquals(7L, SetupVersion.fileSize);
        assertEquals("ff", SetupVersion.b3sum);
    }

    @Test
    void calculateHashIsBlake3InHex() {
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262",
            SetupVersion.calculateHash(new ByteArrayInputStream(new byte[0])));
    }
}
