package com.tortadex.export.server;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void refusedAccessKeyThrowsUnauthorizedAccess() throws Exception {
        StubRenderer.start(9950);
        Server server = new Server(9950, 100);
        try {
            // a new start gives every port a new key, which the running renderer does not know
            StubRenderer.start(9950);
            assertThrows(UnauthorizedAccessException.class,
                    () -> server.exportFromPhantomServer(new JSONObject().put("status", "isok"), 1000));
        } finally {
            server.killServer();
        }
    }
}
