/*
 * Runs a watchdog thread over the renderer processes listed in ServerConfig.pidMap. startChecking
 * starts a thread that wakes once a minute and does nothing more while ServerConfig.trackServer is
 * off. Each pass checks every pid that is not -1. If the pid has a start time in
 * ServerConfig.timerMap older than ServerConfig.maxExportTime, the pass kills it through
 * ServerAPI.killPID and clears its timer. Otherwise it stores the memory figure in
 * ServerConfig.memoryMap and logs memory and CPU. Interrupts and exceptions are only logged, so
 * the loop keeps going.
 */
package com.tortadex.export.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhantomTracker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PhantomTracker.class.getName());
    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private static final long ONE_MIN = 60 * 1000 ;

    public static void startChecking() {
        Thread th = new Thread(new PhantomTracker());
        th.setName("PhantomProcessTracker");
        th.start();
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "PhantomProcessTracker thread started....");
        // The loop has no exit; an interrupt during sleep is logged and the pass still runs.
        while(true){
            try {
                Thread.sleep(ONE_MIN);
            } catch (InterruptedException ex) {
                LOGGER.log(Level.WARNING, "PhantomTracker thread interrupted", ex);
            }
            
            // With tracking off the thread still wakes every minute and only skips the pass.
            if(!ServerConfig.trackServer)
                continue;
            
            try {
                // This is the same port-to-pid map that Server.initialSetup fills and
                // ServerAPI.killAllProcess resets to -1.
                HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;
                Iterator<Integer> itr = pidMap.keySet().iterator();
                while (itr.hasNext()) {
                    Integer port = itr.next();
                    Integer pid = pidMap.get(port);
                    if (pid != -1) {
                        Long startTime = ServerConfig.timerMap.get(pid);
                        // No start time means no export is being timed for this pid, because
                        // exportFromPhantomjs has removed the entry or never wrote one.
                        if(startTime == null){
                            //the process might have completed the task & removed the pid
                        }else{
                            long elapsedTime = System.currentTimeMillis()-startTime;
                            // Both values are in milliseconds; if maxExportTime were 30000, a
                            // start time recorded 45000 ms ago would trigger the kill.
                            if (elapsedTime > ServerConfig.maxExportTime) {
                                ServerAPI.killPID(pid);
                                // Removing the timer stops the same pid being killed again next
                                // minute; continue skips the stats for the killed process, while
                                // pidMap still holds its pid.
                                ServerConfig.timerMap.remove(pid);
                                LOGGER.log(Level.INFO, "Kill process pid :: {0} as it take more time", pid);
                                continue;
                            }
                        }
                        // getPhantomStats returns 0.00 when the script prints nothing or fails to
                        // run.
                        double usage = ServerAPI.getPhantomStats(pid, "memory");
                        ServerConfig.memoryMap.put(port, usage);
                        // Readings above 10.00 only get a warning prefix; both branches log at
                        // INFO.
                        if (usage > 10.00) {
                            LOGGER.log(Level.INFO, "*** WARNING *** phantom memory usage :: {0} in port {1}", new Object[]{usage, port});
                        } else {
                            LOGGER.log(Level.INFO, "phantom memory usage :: {0} in port {1}", new Object[]{usage, port});
                        }
                        usage = ServerAPI.getPhantomStats(pid, "cpu");
                        LOGGER.log(Level.INFO, "phantom cpu usage :: {0} in port {1}", new Object[]{usage, port});
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception occured in Phantom Tracker :: {0}", ex);
            }
        }
    }
}
