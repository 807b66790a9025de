/*
 * Runs one PhantomTracker cycle on ports from 9920. The test borrows two servers from the pool and
 * backdates one server's start time in timerMap past maxExportTime. It then polls for up to 90 s,
 * until the live server's memory is recorded and the overdue process has been killed and removed
 * from timerMap.
 */
package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.api.CustomExportUtil;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * One PhantomTracker cycle, which comes a minute after start.
 */
class PhantomTrackerTest {

    /**
     * Stops the module even when the test fails.
     */
    @AfterAll
    static void stop() throws Exception {
        CustomExportUtil.stopCustomExport();
    }

    @Test
    void oneCycleRecordsMemoryAndKillsAnOverdueExport() throws Exception {
        StubRenderer.start(9920);
        ServerPool pool = ServerPool.getInstance();
        Server live = pool.borrowObject();
        Server overdue = pool.borrowObject();

        // pidMap maps a port to its renderer's pid. ServerAPI.getPID must agree with it, and the
        // pid must belong to a child process of this JVM.
        int livePid = ServerConfig.pidMap.get(live.getPort());
        int overduePid = ServerConfig.pidMap.get(overdue.getPort());
        assertEquals(ServerAPI.getPID(live.getPort()), livePid);
        assertTrue(ProcessHandle.current().children().anyMatch(c -> c.pid() == livePid));
        // timerMap maps a pid to its start time in ms. Subtracting maxExportTime + 1 puts this
        // export 1 ms past the limit.
        ServerConfig.timerMap.put(overduePid, System.currentTimeMillis() - ServerConfig.maxExportTime - 1);

        long deadline = System.currentTimeMillis() + 90_000;
        // A memory value of 0.0 means nothing has been recorded yet. The loop checks every 500 ms
        // until the 90 s deadline.
        while (ServerConfig.memoryMap.get(live.getPort()) == 0.0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }

        assertTrue(ServerConfig.memoryMap.get(live.getPort()) > 0.0);
        // Waits up to 10 s for the overdue renderer to exit. orTimeout makes join throw if it has
        // not exited by then.
        ProcessHandle.of(overduePid).ifPresent(p -> p.onExit().orTimeout(10, TimeUnit.SECONDS).join());
        assertFalse(ServerConfig.timerMap.containsKey(overduePid));
        pool.returnObject(live);
        // The overdue server is invalidated rather than returned, because its process was killed.
        pool.invalidateObject(overdue);
    }
}
