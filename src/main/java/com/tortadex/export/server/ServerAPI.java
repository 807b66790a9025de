/*
 * Finds, measures and kills renderer processes by running configured shell scripts through sh and
 * reading what they print. getPID maps a port to a pid, getPhantomStats reads a memory or CPU
 * figure, and killPID ends a pid. For getPID and getPhantomStats, a failed launch or wait gives
 * the defaults -1 or 0.00, while killPID only logs it. setULimit and setStackSize first kill every
 * tracked process, reset pidMap entries to -1 and clear timerMap. They then change the setting
 * that Server's constructor reads when it builds the launch command.
 */
package com.tortadex.export.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAPI {

    private static final Logger LOGGER = Logger.getLogger(ServerAPI.class.getName());

    /**
     * All output lines are joined and parsed as an int; empty output yields -1, and non-numeric
     * output throws NumberFormatException to the caller because only I/O and interrupt errors are
     * caught.
     */
    public static int getPID(int port) {
        int phantomPID = -1;

        try {
            Runtime r = Runtime.getRuntime();
            Process pidProcess = r.exec("sh " + ServerConfig.FETCHPID_FILE + " " + port);
            // Waits for the script to finish before its output is read.
            pidProcess.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pidProcess.getInputStream()));
            String str;
            String resultStr = "";
            while ((str = reader.readLine()) != null) {
                // Lines are joined with no separator, so output "12" then "34" would parse as
                // 1234.
                resultStr += str;
            }
            if (!resultStr.isEmpty()) {
                phantomPID = Integer.parseInt(resultStr);
            } else {
                LOGGER.log(Level.WARNING, "getPID returned empty result for port {0}", port);
            }
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during getPID for port " + port, ex);
        }
        LOGGER.log(Level.INFO, "PID of port - {0} >>>>> {1}", new Object[]{port, phantomPID});
        return phantomPID;
    }

    static double getPhantomStats(Integer pid, String stat) {
        double val = 0.00;
        // "memory" selects the memory script; any other stat name selects the CPU script.
        String file = stat.equals("memory") ? ServerConfig.FETCH_MEMORY_FILE : ServerConfig.FETCH_CPU_FILE;
        try {
            Runtime r = Runtime.getRuntime();
            Process process = r.exec("sh " + file + " " + pid);
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            String resultStr = "";
            while ((str = reader.readLine()) != null) {
                resultStr += str;
            }
            /*
             * This 'val' will have memory/cpu usage in percent.
             */
            if (!resultStr.isEmpty()) {
                // A non-numeric result throws NumberFormatException; PhantomTracker catches it
                // with its general Exception handler.
                val = Double.parseDouble(resultStr);
            } else {
                LOGGER.log(Level.WARNING, "getPhantomStats returned empty result for pid {0}, stat={1}", new Object[]{pid, stat});
            }
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during getPhantomStats for pid " + pid + " stat=" + stat, ex);
        }
        LOGGER.log(Level.INFO, "{0} of pid :: {1} >>>>> {2}", new Object[]{stat, pid, val});
        return val;
    }

    /**
     * Failure to run the kill script is only logged; the caller cannot tell whether the process
     * ended.
     */
    static void killPID(Integer pid) {
        try {
            Runtime r = Runtime.getRuntime();
            Process process = r.exec("sh " + ServerConfig.KILLPID_FILE + " " + pid);
            process.waitFor();
            LOGGER.log(Level.INFO, "Killed the process with PID :: {0}", pid);
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during killPID :: {0}", ex);
        }
    }

    /**
     * Running processes are killed first; only processes started afterwards pick up the new ulimit
     * setting.
     */
    public static void setULimit(Boolean state) {
        killAllProcess();
        ServerConfig.ulimit = state;
        LOGGER.log(Level.INFO, "ulimit is set :: {0}", ServerConfig.ulimit);
    }

    /**
     * Running processes are killed first; only processes started afterwards use the new stack
     * size.
     */
    public static void setStackSize(Integer stackSize) {
        killAllProcess();
        ServerConfig.stackSize = stackSize;
        LOGGER.log(Level.INFO, "stacksize is set to {0}", ServerConfig.stackSize);
    }

    /**
     * Kills every pid that is not -1. It then sets all pidMap entries to -1 so PhantomTracker and
     * CustomExportUtil stop tracking them, and clears timerMap so no stale start times remain.
     */
    private static void killAllProcess() {
        HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;
        Iterator<Integer> itr = pidMap.keySet().iterator();
        while (itr.hasNext()) {
            Integer port = itr.next();
            Integer pid = pidMap.get(port);
            if (pid != -1) {
                killPID(pid);
            }
        }

        ServerConfig.pidMap.replaceAll((k, v) -> -1);
        ServerConfig.timerMap.clear();
    }
}
