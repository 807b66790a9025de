/*
 * Checked exception whose message gets a "MemoryExceedException: " prefix.
 */
package com.tortadex.export.server;

public class MemoryExceedException extends Exception {
     public MemoryExceedException(String message) {
		super("MemoryExceedException: " + message);
    }
}
