/*
 * Holds just the node UUID sent with a pulse check.
 */
package autobot.app.admin.clientnode;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PulseCheckDTO {
    private String nodeUUID;
}
