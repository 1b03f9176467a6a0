package com.ralnevan.android.sphybrid.command;

/**
 * Registry of the sphybrid:// commands, keyed by their URL path.
 */
public interface CommandExecutor
{
    void register(String name, Command command);

    /**
     * Runs the command that the sphybrid:// URL names.
     *
     * @throws UnsupportedCommandException when no command is registered under that name.
     */
    void execute(String url) throws UnsupportedCommandException;

    /** The JS interfaces of every registered command, in the order of registration. */
    String getJSInterfaces();
}
