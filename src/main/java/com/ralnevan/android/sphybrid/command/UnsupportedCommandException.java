package com.ralnevan.android.sphybrid.command;

/**
 * A sphybrid:// URL that names no registered command.
 */
public class UnsupportedCommandException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnsupportedCommandException(String message)
    {
        super(message);
    }
}
