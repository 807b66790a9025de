package com.tortadex.export.api;

import com.tortadex.export.server.ServerConfig;

import org.json.JSONObject;

/**
 * One export request. Its parameters are posted to a phantom server as jsondata.
 */
public class CustomExport
{
    private final JSONObject inputParameter = new JSONObject();

    public void setParameter(String key, Object value) {
        inputParameter.put(key, value);
    }

    /**
     * @return the parameter's value, or null when it is not set
     */
    public Object getParameter(String key) {
        return inputParameter.opt(key);
    }

    public JSONObject getInputParameter() {
        return inputParameter;
    }

    /**
     * @return the request's timeout parameter in ms, or ServerConfig.maxExportTime when it has none
     */
    public int calcReadTimeout() {
        return (int) inputParameter.optLong("timeout", ServerConfig.maxExportTime);
    }
}
