/*
 * Has the same center fields as CenterDetailsDTO, plus a code and a message that
 * CenterDetailsDTO's constructor does not copy.
 */
package autobot.app.admin.center;

import lombok.Getter;
import lombok.Setter;

/**
 * The central server's reply to a reference number check.
 */
@Getter
@Setter
public class CenterDetailsServerDTO {
    private String code;
    private String message;
    private String uuid;
    private String centerName;
    private String referenceNumber;
    private String address;
    private String town;
    private String state;
    private String status;
    /**
     * Primitive ints, so they stay zero unless set.
     */
    private int capacity;
    private int backupCapacity;
}
