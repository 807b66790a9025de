/*
 * Runs two start scenarios in a fixed order, each writing its properties to a fresh temp file. The
 * first start has no COMMANDLOCATION and is expected to throw a message naming it, and an export
 * after it is expected to be refused with a message pointing to ServerConfig.initCustomExport(.
 * The second start reads a full file with an override: the override's POOLSIZE is expected to win,
 * MINPORTRANGE and MAXPORTCOUNT give the ports 9900 to 9902, and each port gets its own
 * 128-character key.
 */
package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;

import java.io.FileWriter;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own temp directory.
     */
    @TempDir
    Path dir;

    /**
     * Writes the properties to export.properties in the temp directory and returns the file's path
     * for startCustomExport.
     */
    private String propertyFile(Properties p) throws Exception {
        Path file = dir.resolve("export.properties");
        try (FileWriter out = new FileWriter(file.toFile())) {
            p.store(out, null);
        }
        return file.toString();
    }

    @Test
    @Order(1)
    void startWithoutCommandLocationThrowsAndExportIsRefused() throws Exception {
        Properties p = new Properties();
        // Only SCRIPTLOCATION is set, so the start is missing COMMANDLOCATION.
        p.setProperty("SCRIPTLOCATION", "stubs/");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> CustomExportUtil.startCustomExport(null, propertyFile(p)));
        assertTrue(e.getMessage().contains("COMMANDLOCATION"), e.getMessage());

        CustomExport ce = new CustomExport();
        ce.setParameter("outType", "HTML");
        // The export is expected to fail with a message pointing the caller to
        // ServerConfig.initCustomExport(.
        Exception notStarted = assertThrows(Exception.class, () -> CustomExportUtil.exportFromPhantomjs(ce));
        assertTrue(notStarted.getMessage().contains("ServerConfig.initCustomExport("), notStarted.getMessage());
    }

    @Test
    @Order(2)
    void startReadsFileAndOverridesWin() throws Exception {
        Properties p = new Properties();
        p.setProperty("COMMANDLOCATION", "stubs/phantomjs");
        p.setProperty("SCRIPTLOCATION", "stubs/");
        // A minimum port of 9900 with a count of 3 gives the ports 9900, 9901 and 9902.
        p.setProperty("MINPORTRANGE", "9900");
        p.setProperty("MAXPORTCOUNT", "3");
        p.setProperty("POOLSIZE", "3");
        Properties overrides = new Properties();
        // The override sets POOLSIZE to 2 against the file's 3, and the test expects poolsize to
        // be 2.
        overrides.setProperty("POOLSIZE", "2");

        CustomExportUtil.startCustomExport(overrides, propertyFile(p));

        assertTrue(ServerConfig.isInitialize);
        assertEquals(2, ServerConfig.poolsize);
        assertEquals(Set.of(9900, 9901, 9902), ServerConfig.portMap.keySet());
        Set<String> keys = new HashSet<>();
        for (int port : ServerConfig.portMap.keySet()) {
            assertEquals(128, ServerConfig.getRandomKey(port).length());
            keys.add(ServerConfig.getRandomKey(port));
        }
        // Three distinct keys for three ports show that each port got a different key.
        assertEquals(3, keys.size());
    }
}
