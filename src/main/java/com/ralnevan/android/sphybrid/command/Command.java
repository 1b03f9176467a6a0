package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * One sphybrid:// command. The page calls the JS function that getJSInterface() defines, which
 * navigates to sphybrid://<getName()>#key=value&...; the executor then calls execute with those
 * parameters.
 */
public interface Command
{
    /** The JS that defines this command's window.sphybrid function. */
    String getJSInterface();

    void execute(Dot activity, Map<String, String> params);

    /** The URL path of the command, for example "/purchase_item". */
    String getName();
}
