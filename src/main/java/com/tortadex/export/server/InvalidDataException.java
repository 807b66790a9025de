/*
 * Checked exception whose message gets an "InvalidDataException:" prefix and a newline.
 */
package com.tortadex.export.server;

public class InvalidDataException extends Exception
{
    public InvalidDataException(String message)
    {
        super("InvalidDataException: \n"+message);
    }
}
