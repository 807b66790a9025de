package com.tortadex.export.server;

/**
 * Used to signal when is time to kill a given PhantomJS server instance
 */
public class ServerNeedKillingException extends Exception {
  /**
   * The message is prefixed with the class name and a newline.
   */
  public ServerNeedKillingException(String msg) {
    super("ServerNeedKillingException: \n" + msg);
  }
}
