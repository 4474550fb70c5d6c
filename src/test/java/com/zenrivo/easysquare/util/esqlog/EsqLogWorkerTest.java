/*
 * Fills the log file with 400 old lines, starts an EsqLogWorker with a 4,000-byte limit and logs
 * one line. It then polls the file until that line appears and the size is within the limit, and
 * checks that the newest old lines are kept and the oldest dropped.
 */
package com.zenrivo.easysquare.util.esqlog;

import static org.junit.Assert.assertTrue;

import com.zenrivo.easysquare.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EsqLogWorkerTest {

    @Test
    public void logLinesReachTheFileWhichIsTrimmedToItsLimit() throws Exception {
        File logFile = new File(FileUtils.getOrCreateFilePathForLog());
        StringBuilder old = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            // Lines are 53 to 56 bytes, about 22,190 bytes for all 400, far over the limit, so
            // trimming must happen.
            old.append("\"2024-01-01T00:00:000Z\";\"INFO\";\"RUNTIME\";\"old line ").append(i).append("\"\n");
        }
        Files.write(logFile.toPath(), old.toString().getBytes(StandardCharsets.UTF_8));
        long limit = 4_000;

        new EsqLogWorker(limit);
        EsqLog.i("written by the test", LogCategory.RUNTIME);

        String content = "";
        // Up to 150 polls of 100 ms, about 15 seconds, since the write is not assumed done when
        // EsqLog.i returns.
        for (int i = 0; i < 150 && !(content.contains("written by the test") && logFile.length() <= limit); i++) {
            Thread.sleep(100);
            content = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue("the new line is in the file", content.contains("written by the test"));
        assertTrue("trimmed to " + logFile.length() + " bytes", logFile.length() <= limit);
        assertTrue("the newest old lines stay", content.contains("old line 399"));
        assertTrue("the oldest go", !content.contains("old line 0\""));
    }
}
