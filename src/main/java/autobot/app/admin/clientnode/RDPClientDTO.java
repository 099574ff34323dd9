/*
 * Holds one RDP node's connection flag and resource readings; Lombok generates accessors, a
 * builder and both standard constructors.
 */
package autobot.app.admin.clientnode;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Data
public class RDPClientDTO {
    private String rdpNodeUUID;
    private boolean isConnected;
    private long currentNetworkSpeed ;
    private long currentRAMUsage ;
    private long currentCPUUsage;
    private Date lastUpdated;
    private int submissionCount;

    /**
     * Marks the node connected with only its UUID set; readings stay zero and lastUpdated null.
     */
    public RDPClientDTO(String rdpNodeUUID){
        this.rdpNodeUUID = rdpNodeUUID;
        this.isConnected = true;
    }
}
