/*
 * Drives the export module end to end through CustomExportUtil, with the stub renderer started
 * once for the class on ports from 9910. Each test builds a request with the helper, passes it to
 * exportFromPhantomjs and checks the result, the files written or the task count. Later checks
 * read shared static state in ServerConfig, such as pidMap and its logger. The stop test has
 * Order(Integer.MAX_VALUE), which is above JUnit's default order for unannotated tests, so it runs
 * last and ends the renderer only after the other tests have used it.
 */
package com.tortadex.export.api;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.server.InvalidDataException;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.StubRenderer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export, displayProperties and stop, with stubs/phantomjs as the renderer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomExportUtilTest {

    /**
     * Runs once before any test. The 9910 given here is what the displayProperties check and
     * pidMap.get(9910) expect.
     */
    @BeforeAll
    static void start() throws Exception {
        StubRenderer.start(9910);
    }

    /**
     * A null content leaves the key unset, so getParameter returns null for it; that is how the
     * refused HTML case is built.
     */
    private static CustomExport request(String outType, String content) {
        CustomExport ce = new CustomExport();
        ce.setParameter("outType", outType);
        if (content != null) {
            ce.setParameter("content", content);
        }
        return ce;
    }

    @Test
    void htmlExportReturnsThePage() throws Exception {
        Object result = CustomExportUtil.exportFromPhantomjs(request("HTML", "<p>sales</p>"));
        // The test expects the content wrapped in html and body tags, followed by a trailing
        // newline.
        assertEquals("<html><body><p>sales</p></body></html>\n", result);
    }

    @Test
    void fileExportWritesContentToFilename(@TempDir Path dir) throws Exception {
        CustomExport ce = request("PDF", "quarterly figures");
        File target = dir.resolve("out.pdf").toFile();
        ce.setParameter("filename", target.getPath());

        Object result = CustomExportUtil.exportFromPhantomjs(ce);

        // For a request with a filename, the result is expected to be a File equal to the given
        // path, and the file holds the request's content.
        assertEquals(target, result);
        assertEquals("quarterly figures", Files.readString(target.toPath()));
    }

    @Test
    void invalidRequestsAreRefused() {
        // A PDF request without a filename fails with IllegalArgumentException, and an HTML
        // request without content fails with InvalidDataException.
        assertThrows(IllegalArgumentException.class,
                () -> CustomExportUtil.exportFromPhantomjs(request("PDF", "no filename")));
        assertThrows(InvalidDataException.class,
                () -> CustomExportUtil.exportFromPhantomjs(request("HTML", null)));
        // After both refusals the task count is expected to be 0.
        assertEquals(0, CustomExportUtil.getTaskCount());
    }

    @Test
    void displayPropertiesLogsStartSettingsButNoPortKeys() {
        StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.append(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler collects every message logged through ServerConfig's logger, in the form key
        // => value.
        Logger.getLogger(ServerConfig.class.getName()).addHandler(handler);

        ServerConfig.displayProperties();

        assertTrue(logged.toString().contains("minportrange => 9910"), logged.toString());
        assertTrue(logged.toString().contains("commandlocation => stubs/phantomjs"), logged.toString());
        // The per-port keys must not appear in the logged settings.
        assertFalse(logged.toString().contains("portKeyMap"), logged.toString());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopEndsTheRenderer() throws Exception {
        // The export makes sure a renderer is running on 9910, so that pidMap holds its pid.
        CustomExportUtil.exportFromPhantomjs(request("HTML", "last"));
        int pid = ServerConfig.pidMap.get(9910);
        assertTrue(pid > 0);

        CustomExportUtil.stopCustomExport();

        // ProcessHandle.of is empty once the process has exited. Otherwise the test waits up to 10
        // s for the exit, and get throws on timeout.
        Optional<ProcessHandle> renderer = ProcessHandle.of(pid);
        if (renderer.isPresent()) {
            renderer.get().onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        // A process that no longer exists counts as not alive, through orElse(false).
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }
}
