/*
 * Collects the agent, the channel and extra key/value pairs, then flattens them into one array for
 * the account SDK.
 */
package com.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account SDK's launch args as flat key/value pairs: agent, channel, then the global vars,
 * e.g. [agent, 500, channel, 1, appid, A9]. com.zenravio.sdk.caui.Http_CA.initparams reads them.
 */
public class PackInitializeConfig {
    private String agent;
    private String channel;
    private final List<String> args = new ArrayList<>();

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * pairs holds keys and values in turn; null adds nothing.
     */
    public void addArgsFromArray(String[] pairs) {
        if (pairs != null) args.addAll(Arrays.asList(pairs));
    }

    public String[] toArray() {
        // The agent and channel pairs always lead, with a null value becoming a null element; the
        // extra pairs follow in the order added, duplicates kept.
        List<String> all = new ArrayList<>(Arrays.asList("agent", agent, "channel", channel));
        all.addAll(args);
        return all.toArray(new String[0]);
    }
}
