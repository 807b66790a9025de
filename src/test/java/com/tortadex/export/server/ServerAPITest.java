/*
 * Checks runtime settings changed from a caller's code, with the stub renderer on ports from 9940.
 * One test exports, turns on the ulimit and a stack size, exports again, and reads the renderer's
 * limits from Linux /proc. The other test checks that resetProps accepts a pool size of 5 and that
 * asking for 6 leaves the pool at 5.
 */
package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runtime settings and the stack limit, set from a caller's code.
 */
class ServerAPITest {

    private static final int PORT = 9940;

    @BeforeAll
    static void start() throws Exception {
        StubRenderer.start(PORT);
    }

    @AfterAll
    static void stop() throws Exception {
        CustomExportUtil.stopCustomExport();
    }

    private static void export() throws Exception {
        CustomExport ce = new CustomExport();
        ce.setParameter("outType", "HTML");
        ce.setParameter("content", "stack");
        CustomExportUtil.exportFromPhantomjs(ce);
    }

    @Test
    void nextRendererRunsUnderTheStackLimit() throws Exception {
        // The first export runs before the limit is set. The test then expects the renderer used
        // for the second export, whose pid it reads from pidMap, to run under the limit.
        export();
        ServerAPI.setULimit(true);
        ServerAPI.setStackSize(4096);
        export();

        int pid = ServerConfig.pidMap.get(PORT);
        // /proc/<pid>/limits reports the stack size in bytes, so 4096 becomes 4096 * 1024 =
        // 4194304. The regex matches the first value column of the Max stack size line.
        String stackLine = Files.readAllLines(Path.of("/proc/" + pid + "/limits")).stream()
                .filter(line -> line.startsWith("Max stack size")).findFirst().orElseThrow();
        assertTrue(stackLine.matches("Max stack size\\s+" + 4096 * 1024 + "\\s.*"), stackLine);
    }

    @Test
    void resetPropsAcceptsPoolSizeUpToMaxPortCount() throws Exception {
        Properties p = new Properties();
        p.setProperty(ServerConfig.POOLSIZE, "5");
        ServerConfig.resetProps(p);
        assertEquals(5, ServerPool.getInstance().getMaxTotal());

        // With 6, getMaxTotal is expected to stay at 5.
        p.setProperty(ServerConfig.POOLSIZE, "6");
        ServerConfig.resetProps(p);
        assertEquals(5, ServerPool.getInstance().getMaxTotal());
    }
}
