/*
 * Wraps one renderer process that serves exports over HTTP on a fixed port. The constructor first
 * kills whatever runs on the port. It then launches the configured script with a per-port secret
 * key, optionally under a shell stack limit. It waits for a first output line containing "ready"
 * and records the pid in ServerConfig.pidMap on non-Windows systems. Stream gobblers drain both
 * process streams, and a shutdown hook kills the process at JVM exit. exportFromPhantomServer
 * posts JSON plus the access key, turns error statuses into specific exceptions, and returns a
 * File or String. isCounterReached and killServer let the owner retire the process.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.OSFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    private final int port;
    private Process process;
    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());
    /**
     * Twenty '#' characters from getHashLine, used to frame the text getLog returns.
     */
    private static String hashLine = getHashLine();
    private StreamGobbler errorGobbler;
    private StreamGobbler outputGobbler;
    /**
     * Number of counted exports after which isCounterReached reports true; the constructor
     * overwrites this default.
     */
    private int killInterval = 100;
    /**
     * Kept so killServer can unregister the hook it added.
     */
    private Thread shutdownHook;

    Server(int portAvailable, int killInterval) throws IOException, InterruptedException {
        this.port = portAvailable;
        this.killInterval = killInterval;
        try {
            // Frees the port first so the new process can bind to it.
            killAlreadyRunningProcess(port);
            ArrayList<String> commands = new ArrayList<String>(); 
            commands.add(ServerConfig.commandlocation);
            commands.add("--config=" + ServerConfig.scriptLocation + ServerConfig.PHANTOMJSCONFIG);
            commands.add("--ignore-ssl-errors=" + ServerConfig.ignoreSSLErr);
            commands.add(ServerConfig.scriptLocation + ServerConfig.SCRIPTNAME);
            commands.add("-port");
            commands.add("" + port);
            commands.add("-libpath");
            commands.add(ServerConfig.libPath);
            commands.add("-modulepath");
            commands.add(ServerConfig.modulePath);
            commands.add("-secretkey");
            // The same ServerConfig.getRandomKey(port) value is later sent as accesskey with every
            // export; a refused key surfaces as HTTP 401.
            commands.add(ServerConfig.getRandomKey(port));
            // addAll at index 0 puts sh, -c, the script text and the stack size before the
            // command, so sh binds the stack size to $0 and the original command words to "$@";
            // with stackSize 1024 this runs ulimit -s 1024 and then the command.
            if (ServerConfig.ulimit && OSFinder.getOS() != OSFinder.OS.WINDOWS) {
                // Run under the stack limit (KB); exec keeps the renderer's own pid.
                commands.addAll(0, Arrays.asList("sh", "-c", "ulimit -s \"$0\" && exec \"$@\"", "" + ServerConfig.stackSize));
            }
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            
            // Set OPENSSL_CONF environment variable for PhantomJS subprocess
            File cnfFile = new File(ServerConfig.exportDirectory, "openssl.cnf");
            // OPENSSL_CONF is set only when openssl.cnf exists in ServerConfig.exportDirectory;
            // otherwise a warning is logged and the environment is inherited unchanged.
            if(cnfFile.exists()) {
                Map<String, String> pbEnvironment = processBuilder.environment();
                pbEnvironment.put("OPENSSL_CONF", cnfFile.getCanonicalPath());
            } else {
                LOGGER.log(Level.WARNING, "PhantomJS: openssl.cnf does not exist at {0}", cnfFile.getAbsolutePath());
            }
            
            process = processBuilder.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the process prints its first line; null means stdout closed, which
            // means the process exited before printing.
            String readLine = bufferedReader.readLine();
            if (readLine == null || !readLine.contains("ready")) {
                LOGGER.log(Level.SEVERE, "PhantomJS failed to start on port {0}. Process output: {1}", new Object[]{port, readLine});
                process.destroy();
                // RuntimeException is not caught by the IOException handler below, so it reaches
                // the caller directly.
                throw new RuntimeException("Error, PhantomJS couldnot start " + this.toString());
            }
            LOGGER.log(Level.INFO, "Starting PhantomJS directly on port {0}", port);
            // Runs after the ready line so the pid lookup can find the listening process.
            initialSetup();
            bufferedReader = null;
            // From here on the gobblers drain both streams, and getLog reads what they have
            // captured.
            errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", port);
            outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", port);
            errorGobbler.start();
            outputGobbler.start();
            
            // The hook only acts while process is non-null, that is, while killServer has not
            // already run.
            Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread() {
                public void run() {
                    if (process != null) {
                        LOGGER.log(Level.WARNING, "Shutting down PhantomJS instance, kill process directly running on port {0}", port);
                        killServer();
                    }
                }
            });

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "IOException while starting PhantomJS server on port " + portAvailable, ex);
            throw ex;
        }
    }

    /**
     * Incremented only while ServerConfig.killServer is set, so with that flag off the counter
     * stays at 0.
     */
    private volatile int exportCounter = 0;
    public boolean isCounterReached() {
        // With killInterval 100 this turns true at the 100th counted export and stays true
        // afterwards.
        if(exportCounter >= killInterval) {
            LOGGER.log(Level.INFO, "CI = "+exportCounter+" KI = "+killInterval);
        }
        return exportCounter >= killInterval;
    }

    /**
     * Runs the OS-specific kill command from killprocess with the port as its only argument and
     * waits for it to end.
     */
    private static void killAlreadyRunningProcess(int port) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(killprocess + " " + port);
        process.waitFor();
        LOGGER.log(Level.INFO, "Killed already running process on port:{0}", port);
    }

    private void initialSetup() {
        if( OSFinder.getOS() != OSFinder.OS.WINDOWS ) {
            // The pid comes from the fetch-pid script and is -1 if none is found; on Windows no
            // entry is written for this port.
            int pid = ServerAPI.getPID(port);
            ServerConfig.pidMap.put(port, pid);
        }
        LOGGER.log(Level.INFO, "Server started running on port {0}", port);
    }

    public void killServer() {
        LOGGER.log(Level.INFO, "Killing process started for Server running on port {0}", port);
        try {
            process.destroy();
            LOGGER.log(Level.INFO, "Killing process completed for Server running on port {0}", port);
            process.getErrorStream().close();
            process.getInputStream().close();
            process.getOutputStream().close();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Error while shutting down server process running on port " + port, ex);
        } finally {
            // Nulling process makes the shutdown hook a no-op if the JVM runs it anyway.
            process = null;
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
                // the JVM is already shutting down and runs the hook itself
            }
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Output captured since the last clearMessage, framed by hash lines; it becomes the message of
     * each exception thrown by exportFromPhantomServer.
     */
    public String getLog() {
        return new StringBuilder()
                .append(hashLine).append("\n")
                .append("Port").append(getPort()).append(": LOG\n")
                .append("OUTPUT_STREAM>").append(outputGobbler.getMessage()).append("\n")
                .append("ERROR_STREAM>").append(errorGobbler.getMessage()).append("\n")
                .append(hashLine).append("\n")
                .toString();
    }

    public static String getHashLine() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            line.append("##");
        }
        return line.toString();
    }

    /**
     * Posts one request to this process and returns a File or String. CustomExportUtil keeps the
     * server after InvalidDataException, UnauthorizedAccessException or TimeoutException, and
     * evicts it after every other exception.
     */
    public Object exportFromPhantomServer(JSONObject jsonObject, int readTimeout) throws ServerNeedKillingException, Exception {
        //handle exports counter check
        if(ServerConfig.killServer) {
            exportCounter++;
        }
        // Cleared first so getLog reports only this export's output.
        outputGobbler.clearMessage();
        errorGobbler.clearMessage();

        // The body has the form jsondata=<URL-encoded JSON>&accesskey=<port key>.
        String urlParameters = "jsondata=" + URLEncoder.encode(jsonObject.toString(), "utf-8");
        urlParameters += "&accesskey=" + ServerConfig.getRandomKey(port);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(ServerConfig.host + ":" + port);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(ServerConfig.connecttimeout);

            // Add the configured buffer on top of the requested read timeout.
            readTimeout += ServerConfig.readTimeoutBuffer;
            // If the request asked for 30000 ms and readTimeoutBuffer were 5000, the socket would
            // wait 35000 ms.
            connection.setReadTimeout(readTimeout);

            //Send request
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(urlParameters.getBytes("utf-8"));
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            // 400, 401 and 408 each map to their own exception; any other non-200 status reads the
            // error body and checks it for the memory marker.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // thrown if jsondata did not process correctly.
                    LOGGER.log(Level.WARNING, "Custom Export failed for invalid data");
                    throw new InvalidDataException(getLog());
                }

                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // thrown if the access key of this port was refused.
                    LOGGER.log(Level.WARNING, "Custom Export failed for unauthorized access");
                    throw new UnauthorizedAccessException(getLog());
                }

                if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    //thrown if connection exceeds it readtimeout assigned
                    LOGGER.log(Level.WARNING, "Custom Export failed due to timeout");
                    throw new TimeoutException(getLog());
                }

                // Check memory or unhandled error
                String errormsg = stream2string(connection, true);
                // Only the first 200 characters of the error body are logged; the full text goes
                // into the exception.
                LOGGER.log(Level.WARNING, "Export failed on port {0} with HTTP {1}: {2}", new Object[]{port, responseCode, errormsg.length() > 200 ? errormsg.substring(0, 200) : errormsg});
                if (errormsg.contains("**Memory Exceeded**")) {
                    LOGGER.log(Level.SEVERE, "Memory exceeded on port {0}, server needs restart", port);
                    throw new MemoryExceedException(getLog());
                }

                throw new ServerNeedKillingException(errormsg + "\n" + getLog());
            }
            
            LOGGER.log(Level.INFO, getLog());

            // Receive response(artefact) from server
            String contentType = connection.getContentType();
            // CONTENT_TYPE_FILE writes the body to the request's filename. CONTENT_TYPE_HTML
            // returns the text. Any other type returns the text, or a File when the text starts
            // with RESULT_IS_FILE.
            if (contentType.equals(ServerConfig.CONTENT_TYPE_FILE)) {
                return stream2file(connection, jsonObject);
            } else if (contentType.equals(ServerConfig.CONTENT_TYPE_HTML)) {
                return stream2string(connection);
            } else {
                //checking if result is a file
                String response = stream2string(connection);
                if(response.startsWith(ServerConfig.RESULT_IS_FILE)){
                    // The path is the text after the marker, trimmed of the newline that
                    // stream2string appends.
                    String filelocation = response.substring(ServerConfig.RESULT_IS_FILE.length()).trim();
                    return new File(filelocation);
                }else{
                    return response;
                }
            }

        } catch (SocketTimeoutException e) {
            //For read timeout at connection level (java)
            LOGGER.log(Level.WARNING, "Connection read timeout on port {0}, readTimeout={1}ms: {2}", new Object[]{port, readTimeout, e.getMessage()});
            // A socket timeout, whether on connect or on read, evicts this server from the pool
            // because the exception is ServerNeedKillingException.
            throw new ServerNeedKillingException(e.getMessage() + "\nConnection read timeout\n" + getLog());

        } finally {
            if (connection != null) {
                // The connection is released on success and on every exception path.
                connection.disconnect();
            }
        }

    }

    public static String stream2string(HttpURLConnection connection) throws IOException {
        return stream2string(connection, false);
    }

    /**
     * Every line is followed by '\n', so a body "a" then "b" returns "a\nb\n". isError picks the
     * error stream, which holds the body of a non-200 response.
     */
    public static String stream2string(HttpURLConnection connection, boolean isError) throws IOException {

        InputStream is = null;
        BufferedReader rd = null;
        String line;
        StringBuffer response = new StringBuffer();

        try {
            is = isError ? connection.getErrorStream() : connection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
        } finally {
            if (rd != null) {
                rd.close();
            }
            //inputstream object will be taken care by readerclose method
            if (is != null) {
                is.close();
            }
        }

        return response.toString();
    }

    /**
     * Copies the response body into the path taken from the request's "filename" key, in chunks of
     * ServerConfig.buffer_size bytes. org.json's getString throws JSONException when that key is
     * absent, which CustomExportUtil's validation guards against for non-HTML output.
     */
    public static File stream2file(HttpURLConnection connection, JSONObject jsonObject) throws IOException, JSONException {
        String filename = jsonObject.getString("filename");
        File outFile = new File(filename);
        InputStream inputStream = connection.getInputStream();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[ServerConfig.buffer_size];

            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }
        return outFile;
    }


    @Override
    public String toString() {
        return "CUSTOM_EXPORT_SERVER_PORT=" + port;
    }

    /**
     * Computed once when the class is initialised and used by killAlreadyRunningProcess.
     */
    public static String killprocess = getKillProcessName();

    public static String getKillProcessName() {
        String killProcessString;
        // Windows runs KILLSERVER_BAT_FILE directly; MAC and every other OS run KILLSERVER_FILE
        // through sh.
        switch (OSFinder.getOS()) {
            case WINDOWS:
                killProcessString = ServerConfig.KILLSERVER_BAT_FILE;
                break;
            case MAC:
                killProcessString = "sh " + ServerConfig.KILLSERVER_FILE;
                break;
            default:
                killProcessString = "sh " + ServerConfig.KILLSERVER_FILE;
                break;
        }
        return killProcessString;
    }
}
