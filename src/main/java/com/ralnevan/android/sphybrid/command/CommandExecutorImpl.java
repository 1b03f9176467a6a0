package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * Parses sphybrid://<name>#k1=v1&k2=v2 URLs. The name is the URL path (sphybrid:///purchase_item
 * names "/purchase_item"); the parameters come from the fragment, each value percent-decoded, as
 * the page builds them with encodeURIComponent (billing_params) or plain values.
 */
public class CommandExecutorImpl implements CommandExecutor
{
    private final Dot activity;
    /**
     * Keeps registration order for getJSInterfaces; registering a name again replaces its command
     * but keeps its first position.
     */
    private final Map<String, Command> commands = new LinkedHashMap<String, Command>();

    public CommandExecutorImpl(Dot activity)
    {
        this.activity = activity;
    }

    @Override
    public void register(String name, Command command)
    {
        commands.put(name, command);
    }

    @Override
    public void execute(String url) throws UnsupportedCommandException
    {
        // Splitting at the first '#' by hand keeps '&' and '=' in the fragment raw; a URL without
        // '#' gives no parameters.
        int hash = url.indexOf('#');
        String commandUrl = (hash >= 0) ? url.substring(0, hash) : url;
        String fragment = (hash >= 0) ? url.substring(hash + 1) : "";

        String name = Uri.parse(commandUrl).getPath();
        Command command = commands.get(name);
        if (command == null) {
            throw new UnsupportedCommandException("unsupported command: " + name);
        }

        Map<String, String> params = new HashMap<String, String>();
        for (String pair : fragment.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                // Only the value is decoded; a later duplicate key overwrites, and "a=b=c" gives a
                // the value "b=c".
                params.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            } else {
                params.put(pair, "");
            }
        }

        command.execute(activity, params);
    }

    @Override
    public String getJSInterfaces()
    {
        StringBuilder js = new StringBuilder();
        for (Command command : commands.values()) {
            js.append(command.getJSInterface());
        }
        return js.toString();
    }
}
