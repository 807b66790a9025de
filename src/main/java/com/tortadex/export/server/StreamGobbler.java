package com.tortadex.export.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * used to asynchronously flush the outputstream and inputstream of any process.
 */
class StreamGobbler extends Thread {

  /**
   * Draining the process output keeps the child from blocking once its pipe buffer fills.
   */
  InputStream is;    //InputStream to be flushed
  String type;       // type of stream
  int serverport;    //Associated port number of the phantom process
  volatile StringBuffer message = new StringBuffer();
  private static final Logger LOGGER = Logger.getLogger(StreamGobbler.class.getName());

  /**
   *
   * @param is      InputStream which needs to be flushed
   * @param type    type of stream
   * @param serverport port number of the phantom process
   */
  StreamGobbler(InputStream is, String type, int serverport) {
    this.is = is;
    this.type = type;
    this.serverport = serverport;

  }

  /**
   * Ends when the stream reaches end of input, normally when the process exits. Lines are decoded
   * with the platform default charset.
   */
  @Override
  public void run() {
    try {
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;

      while ((line = br.readLine()) != null) {
        message.append(line + "\n"); //append to message
        LOGGER.log(Level.INFO, "PORT: {0} {1}>{2}", new Object[]{serverport, type, line});
      }

    } catch (IOException ioe) {
      LOGGER.log(Level.INFO, "Exception in streamgobbler of type " + type + " for sever running on port " + serverport, ioe);
    }
  }

  /**
   * Replaces the buffer, so text read before the call is not returned by getMessage.
   */
  public void clearMessage (){
    message = new StringBuffer();
  }
  
  public String getMessage() {
    return message.toString();
  }
}
