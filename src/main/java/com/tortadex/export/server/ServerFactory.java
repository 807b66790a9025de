package com.tortadex.export.server;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory object for generating new PhantomJS Servers. Supports interface
 * needed by Apache Pooling library.
 */
public class ServerFactory implements PooledObjectFactory<Server> {

  private static final Logger LOGGER = Logger.getLogger(ServerFactory.class.getName());
  private static final AtomicInteger counter = new AtomicInteger();

  @Override  
  public void activateObject(PooledObject<Server> po) throws Exception {
    // not needed
  }

  /**
   * The port is marked FREE only after the kill. Its memory reading is reset so a later server on
   * the same port is not rejected on a stale value.
   */
  @Override  
  public void destroyObject(final PooledObject<Server> pooledObject) throws Exception {    
    Server server = pooledObject.getObject();
    final int port = server.getPort();
    LOGGER.log(Level.INFO, "Destroying server object on port {0}", port);
    server.killServer();

    releasePort(port);
  }

  private static void releasePort(final int port) {    
    ServerConfig.memoryMap.put(port, 0.0);
    ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.FREE);
  }

  /**
   * Choosing a port and marking it BUSY are done under one lock, so two concurrent creations
   * cannot take the same free port. A server that fails to start frees its port again.
   */
  @Override
  public PooledObject<Server> makeObject() throws IOException, InterruptedException {        
    final Server server;

    synchronized (this) {
      final int port = this.getAvailablePort();
      LOGGER.log(Level.INFO, "Creating new server instance on port {0}", port);     
      ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.BUSY);
      // With killCount 500, the first three servers get 5000, 5500 and 6000.
      try {
        server = new Server(port, 5000 + (counter.getAndIncrement() * ServerConfig.killCount));
      } catch (Exception e) {
        releasePort(port);
        throw e;
      }
    }

    return new DefaultPooledObject<>(server);
  }

  @Override
  public void passivateObject(PooledObject<Server> pooledObject) throws Exception {
    // not needed
  }

  /**
   * The pool calls this on every borrow because testOnBorrow is set; returning false makes the
   * pool destroy the server.
   */
  @Override
  public boolean validateObject(PooledObject<Server> pooledObject) {

    //This method will be called before a server is allocated to a requesting process
    //It is going to send a json object and receive a result from the phantomServer.
    boolean isValid = false;
    Server server = pooledObject.getObject();

    if (ServerConfig.killServer && server.isCounterReached()) {
      // Lowers the counter so the next server created gets a smaller second constructor argument.
      counter.decrementAndGet(); // get rid of server as its counter is reached
      return false;
    }

    final int port = server.getPort();
    if (ServerConfig.memoryMap.get(port) > ServerConfig.maxMemoryPercent) {
      LOGGER.log(Level.INFO, "Phantom Memory usage in port :: {0} is high", port);
      return false;
    }

    try {

      JSONObject statusCheckJsonObject = new JSONObject();
      statusCheckJsonObject.put("status", "isok");
      int readTimeout = 5000;
      String result = (String) server.exportFromPhantomServer(statusCheckJsonObject, readTimeout);

      // Any reply containing OK passes. An empty reply or an exception leaves the server invalid.
      if (result.indexOf("OK") > -1) {
        isValid = true;
        LOGGER.log(Level.FINE, "Server passed validation: {0}", server);
      } else {
        LOGGER.log(Level.INFO, "Server failed validation: {0}", server);
      }
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "JSONException in validateObject :: {0}", e);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception in validateObject :: {0}", e);
    }

    return isValid;
  }

  /**
   * Returns the lowest FREE port in range and throws when every port is BUSY.
   */
  public int getAvailablePort() {

    for (int i = 0, n = ServerConfig.maxPortCount; i < n; i++) {
      int port = i + ServerConfig.minportrange;
      if (ServerConfig.portMap.get(port) == ServerConfig.PORTSTATE.FREE) {
        return port;
      }
    }
    //Free port not found: 
    LOGGER.log(Level.SEVERE, "No available port found. All {0} ports are busy (range starts at {1})", 
                new Object[]{ServerConfig.maxPortCount, ServerConfig.minportrange});
    throw new RuntimeException("Not enough port available");

  }

}
