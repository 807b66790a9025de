/*
 * Holds the process-wide, all-static settings and bookkeeping for a pool of export server
 * processes, each bound to its own local port. initCustomExport writes helper kill and query
 * scripts, stores the caller's Properties and resolves every setting through getProperty, which
 * falls back to built-in defaults. It then builds per-port maps for maxPortCount ports starting at
 * minportrange, gives each port a random key, and sets isInitialize last. resetProps later changes
 * a subset of settings at runtime, pushing pool size and wait time into the ServerPool singleton.
 * ServerPool reads poolsize and poolmaxwait when its class loads, and the maps here stay null
 * until initialization, so initCustomExport must run before either is used.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.OSFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration class for the PhantomJS server
 */
public class ServerConfig {

  private static final Logger LOGGER = Logger.getLogger(ServerConfig.class.getName());

  /**
   * Written only as the last step of a successful initCustomExport; because it is volatile, a
   * thread that reads true also sees every field assigned before it.
   */
  public static volatile boolean isInitialize = false;

  // Property Names
  public static final String HOST = "HOST";
  public static final String CONNECTTIMEOUT = "CONNECTTIMEOUT";
  public static final String READTIMEOUTBUFFER = "READTIMEOUTBUFFER";
  public static final String IGNORESSLERROR = "IGNORESSLERROR";
  public static final String MINPORTRANGE = "MINPORTRANGE";
  public static final String BUFFER_SIZE = "BUFFER_SIZE";
  public static final String POOLMAXWAIT = "POOLMAXWAIT";
  public static final String POOLSIZE = "POOLSIZE";
  public static final String SCRIPTLOCATION = "SCRIPTLOCATION";
  public static final String COMMANDLOCATION = "COMMANDLOCATION";
  public static final String DPI = "DPI";
  public static final String KILLCOUNT = "KILLCOUNT";
  public static final String KILLSERVER = "KILLSERVER";
  public static final String MAXPORTCOUNT = "MAXPORTCOUNT";
  public static final String DEDICATEDPHANTOMSERVER = "DEDICATEDPHANTOMSERVER";
  /**
   * MAXEXPORTTIME, MAXMEMORYPERCENT, TRACKSERVER, STACKSIZE and ULIMIT have no entry in
   * defaultPropMap and are read only by resetProps, so until then the field initializers below
   * apply.
   */
  public static final String MAXEXPORTTIME = "MAXEXPORTTIME";
  public static final String MAXMEMORYPERCENT = "MAXMEMORYPERCENT";
  public static final String TRACKSERVER = "TRACKSERVER";
  public static final String STACKSIZE = "STACKSIZE";
  public static final String ULIMIT = "ULIMIT";


  // Import values
  public static int poolsize;
  public static String host;
  public static int buffer_size;
  public static long poolmaxwait;
  public static int minportrange;
  public static int connecttimeout;
  public static int readTimeoutBuffer;
  public static double dpi;
  public static int killCount;
  public static boolean killServer;

  // Default Values
  public static boolean ignoreSSLErr = false;
  /**
   * Number of consecutive ports reserved from minportrange; resetPoolProperties also uses it as
   * the upper bound for a new POOLSIZE.
   */
  static int maxPortCount = 5;
  static boolean dedicatedPhantomServer = false;
  public static boolean trackServer = true;
  public static boolean ulimit = false;

  /**
   * Holds 262144; it reaches ServerAPI only when resetProps receives STACKSIZE, which replaces
   * stackSize and forwards it.
   */
  private static final Integer TWO_FIVE_SIX_MB = 256 * 1024;
  public static Integer stackSize = TWO_FIVE_SIX_MB;

  private static final long ONE_MIN = 60 * 1000l;
  public static long maxExportTime = ONE_MIN;

  /**
   * ServerFactory.validateObject rejects a server whose memoryMap entry exceeds this value.
   */
  public static double maxMemoryPercent = 5.0;


  // Internal Values
  public static String libPath = null;
  public static String modulePath = null;
  public static File exportDirectory = null;

  public enum PORTSTATE {
    FREE,
    BUSY
  }

  public static String commandlocation = null, scriptLocation = null;

  // Constants
  public static final String SCRIPTNAME = "ExportLib.js";
  public static final String CONTENT_TYPE_HTML = "text/html",
  CONTENT_TYPE_TEXT = "text/plain",
  CONTENT_TYPE_FILE = "application/octet-stream";
  public static final String JS_SIDE_HANDLEABLE_ERROR_TOKEN = "$&!%HANDLEABLE_ERROR&^%$";
  public static final String RESULT_IS_FILE = "$&!%RESULT_IS_FILE&^%$";
  public static final String PHANTOMJSCONFIG = "config.json";
  /**
   * File names written by generateFile, resolved against the working directory.
   */
  public static final String KILLPID_FILE = "Phantom_KillPID.sh";
  public static final String FETCHPID_FILE = "Phantom_FetchPID.sh";
  public static final String FETCH_MEMORY_FILE = "Phantom_FetchMem.sh";
  public static final String FETCH_CPU_FILE = "Phantom_FetchCPU.sh";
  public static final String KILLSERVER_FILE = "killExportServer.sh";
  public static final String KILLSERVER_BAT_FILE = "killExportServer.bat";

  // Keep track of ports
  public static Map<Integer, PORTSTATE> portMap = null;

  // Properties supplied at init
  private static Properties userProvidedProperties = null;

  // Default prop map
  private static Map<String, String> defaultPropMap = null;

  // Process tracking maps
  public static HashMap<Integer, Integer> pidMap = null;
  /**
   * Created empty at initialization, unlike pidMap and memoryMap, which get one entry per reserved
   * port.
   */
  public static ConcurrentHashMap<Integer, Long> timerMap = null;
  public static ConcurrentHashMap<Integer, Double> memoryMap = null;
  /**
   * One 128-character random key per reserved port, wrapped unmodifiable after creation; read
   * through getRandomKey and kept out of displayProperties output.
   */
  private static Map<Integer, String> portKeyMap;

  /**
   * Logs every declared field's name and current value through reflection, except the per-port
   * secret keys. The argument to get is ignored for static fields, and a field that cannot be read
   * is logged and skipped.
   */
  public static void displayProperties() {
    // getDeclaredFields also returns private fields and constants, which this class may read
    // without setAccessible.
    Field[] fields = ServerConfig.class.getDeclaredFields();
    StringBuilder fieldInformation = new StringBuilder();
    LOGGER.log(Level.INFO, "Fields present in ServerConfig object in CustomExport Module");
    int n = fields.length;

    for (int i = 0; i < n; i++) {
      // Matching on the name keeps the per-port keys out of the log.
      if (fields[i].getName().equals("portKeyMap")) {
        continue;
      }
      try {
        fieldInformation.append(fields[i].getName()).append(" => ").append(fields[i].get(ServerConfig.class)).append("\n");
      } catch (IllegalArgumentException e) {
        LOGGER.log(Level.INFO, "", e);
      } catch (IllegalAccessException e) {
        LOGGER.log(Level.INFO, "", e);
      }

    }

    LOGGER.log(Level.INFO, fieldInformation.toString());

  }

  /**
   * A user-supplied value wins whenever present; a key in neither map returns null, which the
   * parse calls in initCustomExport turn into a NumberFormatException. Both maps must already be
   * set by initCustomExport.
   */
  public static String getProperty(String key) {
    String propVal = userProvidedProperties.getProperty(key);
    return (propVal != null) ? propVal : defaultPropMap.get(key);
  }

  public static void setDefaultProperties() {

    // Each call replaces the whole map, so entries put in by other code are lost.
    defaultPropMap = new HashMap<String, String>();

    defaultPropMap.put(POOLSIZE, "5");
    defaultPropMap.put(HOST, "http://localhost");
    defaultPropMap.put(BUFFER_SIZE, "4096");
    defaultPropMap.put(POOLMAXWAIT, "60000");
    defaultPropMap.put(MINPORTRANGE, "9989");
    defaultPropMap.put(CONNECTTIMEOUT, "500");
    defaultPropMap.put(READTIMEOUTBUFFER, "500");
    defaultPropMap.put(DPI, "90");
    defaultPropMap.put(KILLCOUNT, "500");
    defaultPropMap.put(KILLSERVER, "true");
    defaultPropMap.put(MAXPORTCOUNT, "5");
    defaultPropMap.put(DEDICATEDPHANTOMSERVER, "false");
    defaultPropMap.put(IGNORESSLERROR, "false");

  }

  /**
   * A new POOLSIZE is applied only when it is at most maxPortCount; otherwise it is ignored
   * without error. clear() drops idle servers so the next borrow builds them under the new limits.
   */
  private static void resetPoolProperties(Properties properties, String property) throws Exception {
    ServerPool pool = ServerPool.getInstance();
    String value = properties.getProperty(property);
    switch (property) {
      case ServerConfig.POOLSIZE:
        int poolSize = Integer.parseInt(value);
        // With maxPortCount 5, POOLSIZE 8 is silently skipped while 4 sets the size to 4, because
        // more pooled servers than reserved ports could not each get a port.
        if (poolSize <= maxPortCount) {
          poolsize = poolSize;
          pool.setMaxTotal(poolsize);
          pool.setMaxIdle(poolsize);
          pool.clear();
        }
        break;
      case ServerConfig.POOLMAXWAIT:
        poolmaxwait = Long.parseLong(value);
        pool.setMaxWaitMillis(poolmaxwait);
        break;
    }
  }

  public static void resetProps(Properties properties) throws Exception {
    // Only the keys matched below change at runtime; HOST, MINPORTRANGE, DPI and the others are
    // ignored. A value that fails to parse throws, leaving keys handled earlier in the iteration
    // already applied.
    Set set = properties.keySet();

    for (Iterator<String> itr = set.iterator(); itr.hasNext();) {
      String key = itr.next();

      switch (key) {
        case ServerConfig.CONNECTTIMEOUT:
          connecttimeout = Integer.parseInt(properties.getProperty(ServerConfig.CONNECTTIMEOUT));
          break;
        case ServerConfig.READTIMEOUTBUFFER:
          readTimeoutBuffer = Integer.parseInt(properties.getProperty(ServerConfig.READTIMEOUTBUFFER));
          break;
        case ServerConfig.KILLCOUNT:
          killCount = Integer.parseInt(properties.getProperty(ServerConfig.KILLCOUNT));
          break;
        case ServerConfig.KILLSERVER:
          killServer = Boolean.parseBoolean(properties.getProperty(ServerConfig.KILLSERVER));
          break;
        case ServerConfig.POOLSIZE:
        case ServerConfig.POOLMAXWAIT:
          resetPoolProperties(properties, key);
          break;
        case ServerConfig.IGNORESSLERROR:
          ignoreSSLErr = Boolean.parseBoolean(properties.getProperty(ServerConfig.IGNORESSLERROR));
          break;

        case ServerConfig.MAXEXPORTTIME:
          maxExportTime = Long.parseLong(properties.getProperty(ServerConfig.MAXEXPORTTIME));
          break;
        case ServerConfig.MAXMEMORYPERCENT:
          maxMemoryPercent = Double.parseDouble(properties.getProperty(ServerConfig.MAXMEMORYPERCENT));
          break;
        case ServerConfig.TRACKSERVER:
          trackServer = Boolean.parseBoolean(properties.getProperty(ServerConfig.TRACKSERVER));
          break;
        case ServerConfig.STACKSIZE:
          stackSize = Integer.parseInt(properties.getProperty(ServerConfig.STACKSIZE));
          // Forwarded at once so ServerAPI picks up the new value without waiting for
          // reinitialization.
          ServerAPI.setStackSize(stackSize);
          break;
        case ServerConfig.ULIMIT:
          ulimit = Boolean.parseBoolean(properties.getProperty(ServerConfig.ULIMIT));
          ServerAPI.setULimit(ulimit);
          break;
      }
    }
  }

  /**
   * Both kill scripts are always written; the four per-process scripts are written only off
   * Windows, which matches where PhantomTracker is started.
   */
  private static void generateScriptFiles() throws FileNotFoundException {

    generateFile(KILLSERVER_FILE);
    generateFile(KILLSERVER_BAT_FILE);

    //Export server not able to run anymore if-
    // Any one of them fail with an IO exception
    if (OSFinder.getOS() != OSFinder.OS.WINDOWS) {
      generateFile(FETCHPID_FILE);
      generateFile(FETCH_MEMORY_FILE);
      generateFile(FETCH_CPU_FILE);
      generateFile(KILLPID_FILE);
    }
  }

  private static void generateFile(String fileName) throws FileNotFoundException {
    String script = "";
    // Creates or truncates the file; an unwritable location throws FileNotFoundException, which
    // stops initCustomExport.
    PrintWriter pw = new PrintWriter(new File(fileName));

    switch (fileName) {

      case KILLSERVER_FILE:
        // Kills whatever process is listening on the port passed as the first argument.
        script = "kill -9 $(netstat -tlnp | grep \"^tcp.*.:$1\" | awk -F' ' '{print $7}' | grep -oE '[0-9]+')";
        break;
      case KILLPID_FILE:
        script = "kill -9 $1";
        break;
      case FETCHPID_FILE:
        script = "echo $(netstat -ltnp | grep :$1 | awk '{print $7}' | grep -oE '[0-9]+')";
        break;
      case FETCH_MEMORY_FILE:
        // Prints the memory percentage of the process whose id is the first argument, dropping the
        // header line.
        script = "echo $(ps -p $1  -o %mem | awk 'NR>1')";
        break;
      case FETCH_CPU_FILE:
        script = "echo $(ps -p $1  -o %cpu | awk 'NR>1')";
        break;
      case KILLSERVER_BAT_FILE:
        script = "for /F \"tokens=5 delims= \" %%P in ('netstat -ano -p TCP ^| findstr :%1 ') do taskkill /PID %%P /T /F";
        break;
    }

    pw.write(script);
    pw.close();
  }

  /**
   * Draws each character uniformly from a 58-symbol alphabet using SecureRandom; nextInt(len)
   * keeps every index equally likely.
   */
  private static String generateSecureRandomString(int length) throws Exception {
    char[] allAllowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789".toCharArray();
    Random random = new SecureRandom();

    StringBuilder token = new StringBuilder();
    int len = allAllowedChars.length;

    for (int i = 0; i < length; i++) {
      token.append(allAllowedChars[random.nextInt(len)]);
    }

    return token.toString();
  }

  static String getRandomKey(int port) {
    // Returns null for a port outside the reserved range.
    return portKeyMap.get(port);
  }

  private static File getExportDirectory() throws Exception {
    // For example, a scriptLocation of "/opt/x/scripts/" canonicalizes to /opt/x/scripts, giving
    // /opt/x as the export directory.
    File scriptDirectory = new File(scriptLocation).getCanonicalFile();
    File exportDir = scriptDirectory.getParentFile(); //move up one directory
    //fall back to the working directory if there is no parent
    return (exportDir != null) ? exportDir : new File(".").getCanonicalFile();
  }

  /*
   * Initialize the custom export module with the given properties.
   *
   * @throws RuntimeException if COMMANDLOCATION or SCRIPTLOCATION is missing
   * from the properties.
   * @throws Exception if something goes wrong reading the properties.
   */
  public static void initCustomExport(Properties properties) throws Exception {

    // Runs before the required-property check, so the scripts are written even when initialization
    // then throws.
    generateScriptFiles();
    userProvidedProperties = properties;

    String commandloc = userProvidedProperties.getProperty(ServerConfig.COMMANDLOCATION);
    String scriptlocation = userProvidedProperties.getProperty(ServerConfig.SCRIPTLOCATION);

    if (commandloc != null && scriptlocation != null) {

      commandlocation = commandloc;
      scriptLocation = scriptlocation;

      //Set Default properties
      setDefaultProperties();

      poolsize = Integer.parseInt(getProperty(ServerConfig.POOLSIZE));

      host = getProperty(ServerConfig.HOST);

      buffer_size = Integer.parseInt(getProperty(ServerConfig.BUFFER_SIZE));

      // Parsed as an int and widened, so a wait above Integer.MAX_VALUE fails here even though
      // resetPoolProperties accepts a long.
      poolmaxwait = Integer.parseInt(getProperty(ServerConfig.POOLMAXWAIT));

      minportrange = Integer.parseInt(getProperty(ServerConfig.MINPORTRANGE));

      connecttimeout = Integer.parseInt(getProperty(ServerConfig.CONNECTTIMEOUT));

      readTimeoutBuffer = Integer.parseInt(getProperty(ServerConfig.READTIMEOUTBUFFER));

      dpi = Double.parseDouble(getProperty(ServerConfig.DPI));

      killCount = Integer.parseInt(getProperty(ServerConfig.KILLCOUNT));

      killServer = Boolean.parseBoolean(getProperty(ServerConfig.KILLSERVER));

      maxPortCount = Integer.parseInt(getProperty(ServerConfig.MAXPORTCOUNT));

      dedicatedPhantomServer = Boolean.parseBoolean(getProperty(ServerConfig.DEDICATEDPHANTOMSERVER));

      ignoreSSLErr = Boolean.parseBoolean(getProperty(ServerConfig.IGNORESSLERROR));

      exportDirectory = getExportDirectory();

      // Plain concatenation, so scriptLocation must end with a separator: "/opt/x/scripts/" yields
      // "/opt/x/scripts/lib/".
      libPath = scriptLocation + "lib/";

      //set modulePath
      switch (OSFinder.getOS()) {
        case WINDOWS:
          // Windows paths get a file URL prefix; other systems use the plain path.
          modulePath = "file:///" + scriptLocation + "modules/";
          break;
        default:
          modulePath = scriptLocation + "modules/";
          break;
      }

      pidMap = new LinkedHashMap<Integer, Integer>();
      timerMap = new ConcurrentHashMap<Integer, Long>();
      memoryMap = new ConcurrentHashMap<Integer, Double>();
      // Linked maps keep ports in ascending insertion order.
      portMap = new LinkedHashMap<Integer, PORTSTATE>();

      Map<Integer, String> keyMap = new HashMap<Integer, String>();

      // With minportrange 9989 and maxPortCount 5 this reserves ports 9989 to 9993, the same range
      // ServerFactory.getAvailablePort scans; each starts FREE, with pid -1 and memory 0.0.
      for (int i = 0, n = maxPortCount; i < n; i++) {

        int port = i + minportrange;
        portMap.put(port, PORTSTATE.FREE);
        pidMap.put(port, -1);
        memoryMap.put(port, 0.0);
        //generate random keys for each port
        keyMap.put(port, generateSecureRandomString(128));
      }

      portKeyMap = Collections.unmodifiableMap(keyMap); //make the key map unmodifiable

      //The phantom tracker keeps watch over the phantom server processes.
      if (OSFinder.getOS() != OSFinder.OS.WINDOWS) {//Not windows
        // The tracker relies on the shell scripts, which exist only off Windows.
        PhantomTracker.startChecking();
      }

      isInitialize = true;

      LOGGER.log(Level.INFO, "Server config initialized: poolsize={0}, host={1}, minport={2}, maxPortCount={3}, killServer={4}",
              new Object[]{poolsize, host, minportrange, maxPortCount, killServer});

    } else {
      // When both properties are missing, only COMMANDLOCATION is named in the message.
      String nullParam = (commandloc == null) ? COMMANDLOCATION : SCRIPTLOCATION;
      throw new RuntimeException(
              "Export Configuration Property does not contain required parameters: "
              + nullParam
      );
    }
  }
}
