package com.tortadex.export.server;

/**
 * Class to handle the unauthorized requests raised for a particular port number.
 */
public class UnauthorizedAccessException extends Exception {

  /**
   * The message is prefixed with the class name and a newline.
   */
  public UnauthorizedAccessException(String msg) {
    super("UnauthorizedAccessException: \n" + msg);
  }
}
