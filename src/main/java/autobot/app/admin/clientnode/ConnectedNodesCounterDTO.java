/*
 * Read-only carrier of a connected-node count, set once through the all-arguments constructor.
 */
package autobot.app.admin.clientnode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConnectedNodesCounterDTO {
    private int totalConnectedNodes;
}
