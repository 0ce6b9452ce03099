/*
 * Immutable description of one purchase, handed with a result listener to SdkInterface.pay; every
 * field is set once by the constructor.
 */
package com.sdk.base.model;

/**
 * One purchase. order is the JSON text the game server built (cpOrder, roleId, money, ext, cpSign).
 */
public class NPCPayInfo {
    /**
     * In fen, hundredths of a yuan: 600 is 6 yuan.
     */
    private final int total;
    /**
     * Kept as the text given; nothing here parses it.
     */
    private final String order;
    private final String serverid;
    private final String servername;
    private final String jiaoseName;

    /**
     * total is in fen; jiaoseName is the role name.
     */
    public NPCPayInfo(int total, String order, String serverid, String servername, String jiaoseName) {
        this.total = total;
        this.order = order;
        this.serverid = serverid;
        this.servername = servername;
        this.jiaoseName = jiaoseName;
    }

    public int getTotal() {
        return total;
    }

    public String getOrder() {
        return order;
    }

    public String getServerid() {
        return serverid;
    }

    public String getServername() {
        return servername;
    }

    public String getJiaoseName() {
        return jiaoseName;
    }
}
