/*
 * Runs one export request on a pooled renderer server and returns the exported File or the String
 * response. exportFromPhantomjs refuses to run until ServerConfig.isInitialize is set; its error
 * message ties that flag to ServerConfig.initCustomExport, which startCustomExport calls after
 * merging the property file with caller overrides. While an export runs, its start time sits in
 * ServerConfig.timerMap under the process id, so PhantomTracker can kill an export that runs too
 * long. Request-level failures keep the server in the pool. Other failures evict it.
 * stopCustomExport closes the pool.
 */
package com.tortadex.export.api;

import com.tortadex.export.server.InvalidDataException;
import com.tortadex.export.server.MemoryExceedException;
import com.tortadex.export.server.Server;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;
import com.tortadex.export.server.ServerPool;
import com.tortadex.export.server.UnauthorizedAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CustomExportUtil
{
    private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName());
    /**
     * Number of exportFromPhantomjs calls currently between the increment in try and the decrement
     * in finally; getTaskCount reads it.
     */
    private static final AtomicInteger taskCount = new AtomicInteger();

    /**
     * @param ce the export request to be rendered by a pooled phantom server
     * @return result object, the exported File or the String response
     */
    public static Object exportFromPhantomjs(CustomExport ce) throws Exception {
        if (!ServerConfig.isInitialize) {
            throw new Exception("CustomExport is not initialized. "
                    + "Please initialized first using the ServerConfig.initCustomExport(Properties p)");
        }
        // Validation runs before a server is borrowed, so a malformed request never occupies a
        // pooled server.
        validateCustomExportInput(ce);

        ServerPool pool = ServerPool.getInstance();
        Server server = null;
        Object result;
        // -1 means no known process id for the server; in that case no timer entry is written and
        // PhantomTracker cannot time the export.
        int pid = -1;

        try {
            // The matching decrement is in finally, so the count falls back whether the export
            // returns or throws.
            taskCount.incrementAndGet();
            server = pool.borrowObject();

            /*
             * Track the process id. If the process
             * takes more time kill those process.
             */
            pid = ServerConfig.pidMap.get(server.getPort());
            if (pid == -1) {
                result = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
            } else {
                // PhantomTracker compares this start time with ServerConfig.maxExportTime once a
                // minute and kills the pid when it is exceeded.
                ServerConfig.timerMap.put(pid, System.currentTimeMillis());
                result  = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
                // Removed here on success; finally removes it again so the entry is also cleared
                // when the export throws.
                ServerConfig.timerMap.remove(pid);
            }
            
            LOGGER.log(Level.INFO, "{0}: Custom Export completed successfully", server);
        } catch (InvalidDataException ex) {
            // Invalid data, timeouts and a refused access key are rethrown unchanged, and server
            // stays non-null so finally returns it to the pool for reuse.
            LOGGER.log(Level.SEVERE, "InvalidDataException in exportFromPhantomjs :: {0}", ex);
            throw ex;
        } catch (TimeoutException ex) {
            LOGGER.log(Level.SEVERE, "TimeoutException in exportFromPhantomjs :: {0}", ex);
            throw ex;
        } catch (UnauthorizedAccessException ex) {
            LOGGER.log(Level.SEVERE, "UnauthorizedAccessException in exportFromPhantomjs :: {0}", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in exportFromPhantomjs :: {0}", ex);

            // Any other failure evicts the server; nulling it stops finally from also returning it
            // to the pool.
            if (server != null) {
                pool.invalidateObject(server);
                server = null;
            }
            if (ex instanceof ServerNeedKillingException
                    || ex instanceof MemoryExceedException) {
                throw ex;
            }
            // Every remaining exception type is wrapped, so callers see only
            // ServerNeedKillingException or MemoryExceedException from this branch.
            throw new ServerNeedKillingException("Exception in phantom export :: Stack Trace " + ex);
        } finally {
            taskCount.decrementAndGet();
            try {
                if (server != null) {
                    pool.returnObject(server);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to return server object to pool: {0}", ex.getMessage());
                // Thrown from finally, this exception takes the place of any exception already
                // propagating from the try or catch blocks.
                throw ex;
            }
            if(pid != -1){
                ServerConfig.timerMap.remove(pid);
            }
        }
        return result;
    }

    public static int getTaskCount() {
        return taskCount.get();
    }

    /**
     * filename is required unless outType equals "HTML" ignoring case; for example outType "html"
     * without filename passes, while outType "png" or no outType throws IllegalArgumentException.
     */
    private static void validateCustomExportInput(CustomExport ce)
            throws JSONException, IllegalArgumentException {
        if (ce.getParameter("filename") == null) {
            String outType = (String) ce.getParameter("outType");
            if (outType == null || !outType.equalsIgnoreCase("HTML")) {
                throw new IllegalArgumentException("Please provide the parameter:filename in the CustomExport object");
            }
        }
    }

    public static void stopCustomExport() throws Exception {
        ServerPool pool = ServerPool.getInstance();
        pool.close();//call this only if you want to destroy the pool
    }

    public static void startCustomExport(Properties p, String customExportPropertyLocation) throws Exception {
        LOGGER.log(Level.INFO, "Starting CustomExport with property file: {0}", customExportPropertyLocation);
        File f = new File(customExportPropertyLocation);
        // A missing file is only logged here; the FileInputStream below then throws
        // FileNotFoundException, so startup still fails.
        if(!f.exists()){
            LOGGER.log(Level.SEVERE, "Property file not found: {0}", f.getAbsolutePath());
        }
        Properties pro = new Properties();
        FileInputStream in = null;
        try 
        {
            in = new FileInputStream(f);
            pro.load(in);
        } 
        finally 
        {
            // The stream is closed even when load throws.
            if (in != null) 
            {
                in.close();
            }
        }

        /*
         * p ::: If user give input as parameter then those values will be
         * override the custom property file.
         */
        if (p != null) {
            // Each caller entry replaces the file entry with the same key, so caller values win.
            for (Object key : p.keySet()) {
                String keyName = (String) key;
                pro.setProperty(keyName, p.getProperty(keyName));
            }
        }
        // The merged properties go to ServerConfig.initCustomExport.
        ServerConfig.initCustomExport(pro);
    }
}
