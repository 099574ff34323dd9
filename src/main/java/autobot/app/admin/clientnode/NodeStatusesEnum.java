package autobot.app.admin.clientnode;

/**
 * Holds client node statuses; CONNECTED is its only value.
 */
public enum NodeStatusesEnum {
    CONNECTED
}
