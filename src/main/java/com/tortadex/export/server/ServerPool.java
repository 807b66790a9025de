package com.tortadex.export.server;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * This object serves as our facade for the Apache object pooling library. It is
 * implemented as a singleton so that Server objects can be requested and
 * returned to the pool. Servers in the pool can also be killed automatically
 * depending on various configuration settings.
 *
 */
public class ServerPool extends GenericObjectPool<Server> {
    
  private static final ServerPool INSTANCE;

  private ServerPool(final ServerFactory factory) {
    super(factory, createPoolConfig());
  }
  
  /**
   * Borrowers block for at most poolmaxwait ms when all poolsize servers are in use. With
   * dedicatedPhantomServer the pool is asked to keep at least one idle server.
   */
  private static GenericObjectPoolConfig<Server> createPoolConfig() {
    final GenericObjectPoolConfig<Server> config = new GenericObjectPoolConfig<>();
    
    final int maxActive = ServerConfig.poolsize;
    config.setMaxTotal(maxActive); 
    
    if (ServerConfig.dedicatedPhantomServer) {
      config.setMinIdle(1);
    }
    
    config.setMaxIdle(maxActive);
    config.setTestOnBorrow(true);
    config.setMaxWaitMillis(ServerConfig.poolmaxwait);
    config.setBlockWhenExhausted(true);
    
    return config;
  }

  public static ServerPool getInstance() {
    return INSTANCE;
  }
  
  
  static {
    // Runs on first use of the class, reading ServerConfig values as they are at that moment.
    INSTANCE = new ServerPool(new ServerFactory());
  }

}
