/*
 * Carries one client computer's row in the computer report, copied field by field from a
 * ClientNodeEntity.
 */
package autobot.app.admin.center;

import autobot.app.admin.clientnode.ClientNodeEntity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComputerRecordDTO {
    private String nodeUUID;
    private String ipAddress;
    private String candidateName;
    private String registrationNumber;
    private int cpuProcessors;
    /**
     * Boxed Long, so this field and netSpeedLong can hold null, unlike cpuProcessors.
     */
    private Long memSizeTotalAvailable;
    private Long netSpeedLong;
    private String uuidThinId;

    /**
     * entity must not be null. This is the only constructor, so every row is built from a stored
     * node.
     */
    public ComputerRecordDTO(ClientNodeEntity entity) {
        this.nodeUUID = entity.getNodeUUID();
        this.ipAddress = entity.getIpAddress();
        this.candidateName = entity.getCandidateName();
        this.registrationNumber = entity.getRegistrationNumber();
        this.cpuProcessors = entity.getCpuProcessors();
        this.memSizeTotalAvailable = entity.getMemSizeTotalAvailable();
        this.netSpeedLong = entity.getNetSpeedLong();
        this.uuidThinId = entity.getUuidThinId();
    }
}
