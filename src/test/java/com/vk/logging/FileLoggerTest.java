/*
 * Checks that FileLogger's sink can open its log when a VK.log from an earlier run is already in
 * the logs folder. The test writes that file first, starts the logger on the temporary root with
 * an enabled sink that does nothing, then asks a new FileLogger's sink to open.
 */
package com.vk.logging;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sova.app.utils.L;

/**
 * The single-file sink opens its log file also when an earlier run left one behind.
 */
public class FileLoggerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void singleFileSinkOpensOverALogLeftByAnEarlierRun() throws Exception {
        File logs = dir.newFolder("logs");
        // The leftover file goes into logs/VK.log under the same root later passed to start, so
        // the sink finds it there when it opens.
        Files.write(new File(logs, "VK.log").toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        FileLogger.Companion.start(dir.getRoot(), "", new L.LogSink() {
            @Override public boolean isEnabled() { return true; }
            @Override public void post(Runnable runnable, boolean forcePost) { }
            @Override public void write(String message, boolean forceWrite) { }
        });

        assertTrue(new FileLogger().getSink().open());
    }
}
