/*
 * Carries a center's details to the admin client. It is filled either from the stored CenterEntity
 * or from the central server's reply, and both constructors copy the same nine fields. Neither
 * constructor sets errorMessage, so it stays null unless its setter is called. The controller
 * treats a non-null errorMessage as a refusal.
 */
package autobot.app.admin.center;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CenterDetailsDTO {
    private String uuid;
    private String centerName;
    private String referenceNumber;
    private String address;
    private String town;
    private String state;
    private String status;
    private int capacity;
    private int backupCapacity;
    private String errorMessage;

    /**
     * Reads every field from entity, so entity must not be null.
     */
    public CenterDetailsDTO(CenterEntity entity) {
        this.uuid = entity.getUuid();
        this.centerName = entity.getCenterName();
        this.referenceNumber = entity.getReferenceNumber();
        this.address = entity.getAddress();
        this.town = entity.getTown();
        this.state = entity.getState();
        this.status = entity.getStatus();
        this.capacity = entity.getCapacity();
        this.backupCapacity = entity.getBackupCapacity();
    }

    /**
     * Mirrors the entity constructor. The server's code and message are not copied, so
     * errorMessage stays null here as well.
     */
    public CenterDetailsDTO(CenterDetailsServerDTO serverDTO) {
        this.uuid = serverDTO.getUuid();
        this.centerName = serverDTO.getCenterName();
        this.referenceNumber = serverDTO.getReferenceNumber();
        this.address = serverDTO.getAddress();
        this.town = serverDTO.getTown();
        this.state = serverDTO.getState();
        this.status = serverDTO.getStatus();
        this.capacity = serverDTO.getCapacity();
        this.backupCapacity = serverDTO.getBackupCapacity();
    }
}
