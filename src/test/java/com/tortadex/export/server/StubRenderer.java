package com.tortadex.export.server;

import com.tortadex.export.api.CustomExportUtil;

import java.util.Properties;

/**
 * Starts the module as the example does, with stubs/phantomjs as the renderer, on ports from minPort.
 */
public class StubRenderer {

    public static void start(int minPort) throws Exception {
        Properties overrides = new Properties();
        overrides.setProperty(ServerConfig.MINPORTRANGE, "" + minPort);
        CustomExportUtil.startCustomExport(overrides, "example/export.properties");
    }
}
