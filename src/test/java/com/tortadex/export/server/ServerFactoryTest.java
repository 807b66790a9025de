/*
 * Tests ServerFactory directly, with the stub renderer on ports from 9930. validateObject is
 * expected to fail when memoryMap puts a port above maxMemoryPercent, and to fail again once a
 * server has used up its exports. getAvailablePort picks the lowest FREE port in portMap and
 * throws when none is free. A failed makeObject leaves its port FREE, and destroyObject lets the
 * server be garbage collected.
 */
package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.api.CustomExportUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * When a server is retired and which port a new one takes, with stubs/phantomjs as the renderer.
 */
class ServerFactoryTest {

    private static final int PORT = 9930;
    private final ServerFactory factory = new ServerFactory();

    @BeforeAll
    static void start() throws Exception {
        StubRenderer.start(PORT);
    }

    @AfterAll
    static void stop() throws Exception {
        CustomExportUtil.stopCustomExport();
    }

    @Test
    void serverIsRetiredOnHighMemoryAndAfterItsKillInterval() throws Exception {
        // With 1 as the second argument, the first validation passes and the second fails.
        Server server = new Server(PORT, 1);
        try {
            PooledObject<Server> pooled = new DefaultPooledObject<>(server);
            // One point above maxMemoryPercent is enough for validation to fail.
            ServerConfig.memoryMap.put(PORT, ServerConfig.maxMemoryPercent + 1);
            assertFalse(factory.validateObject(pooled));

            ServerConfig.memoryMap.put(PORT, 0.0);
            assertTrue(factory.validateObject(pooled)); // its status check is its one export
            assertFalse(factory.validateObject(pooled));
        } finally {
            // Killed in finally so the renderer process ends even if an assertion fails.
            server.killServer();
        }
    }

    @Test
    void newServerTakesTheLowestFreePort() {
        // With 9930 BUSY, the next port, 9931, is expected.
        ServerConfig.portMap.put(PORT, ServerConfig.PORTSTATE.BUSY);
        assertEquals(PORT + 1, factory.getAvailablePort());

        ServerConfig.portMap.replaceAll((port, state) -> ServerConfig.PORTSTATE.BUSY);
        assertThrows(RuntimeException.class, factory::getAvailablePort);
        // Marks every port FREE again so that the other tests in the class can take a port.
        ServerConfig.portMap.replaceAll((port, state) -> ServerConfig.PORTSTATE.FREE);
    }

    @Test
    void failedStartFreesItsPort() {
        // commandlocation is static and shared by the other tests, so it is saved here and
        // restored in finally.
        String command = ServerConfig.commandlocation;
        ServerConfig.commandlocation = "stubs/no-such-renderer";
        try {
            assertThrows(IOException.class, factory::makeObject);
        } finally {
            ServerConfig.commandlocation = command;
        }
        // makeObject took the lowest FREE port, 9930, and is expected to set it back to FREE when
        // the start fails.
        assertEquals(ServerConfig.PORTSTATE.FREE, ServerConfig.portMap.get(PORT));
    }

    @Test
    void destroyedServerIsLetGo() throws Exception {
        PooledObject<Server> pooled = factory.makeObject();
        WeakReference<Server> server = new WeakReference<>(pooled.getObject());
        factory.destroyObject(pooled);
        // Drops the test's last strong reference. Only the WeakReference is left, so anything that
        // still reaches the server keeps it alive.
        pooled = null;
        // Runs up to 50 GC rounds 100 ms apart, which is about 5 s, stopping as soon as the server
        // has been collected.
        for (int i = 0; i < 50 && server.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(server.get(), "a destroyed server is still held by its shutdown hook");
    }
}
