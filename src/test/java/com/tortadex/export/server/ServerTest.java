package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import com.tortadex.export.api.CustomExportUtil;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void refusedAccessKeyThrowsUnauthorizedAccess() throws Exception {
        Properties overrides = new Properties();
        overrides.setProperty("MINPORTRANGE", "9950");
        CustomExportUtil.startCustomExport(overrides, "example/export.properties");
        Server server = new Server(9950, 100);
        try {
            // a new start gives every port a new key, which the running renderer does not know
            CustomExportUtil.startCustomExport(overrides, "example/export.properties");
            assertThrows(UnauthorizedAccessException.class,
                    () -> server.exportFromPhantomServer(new JSONObject().put("status", "isok"), 1000));
        } finally {
            server.killServer();
        }
    }
}
