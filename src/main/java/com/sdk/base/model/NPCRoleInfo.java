/*
 * Immutable role snapshot passed to SdkInterface.submitGameInfo and onLevelUP; since all fields
 * are final, a changed level or name needs a new instance.
 */
package com.sdk.base.model;

/**
 * The player's role, as reported to the channel.
 */
public class NPCRoleInfo {
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    /**
     * The level as an int, with no range checked here.
     */
    private final int roleLevel;

    public NPCRoleInfo(String serverId, String serverName, String roleId, String roleName, int roleLevel) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }
}
