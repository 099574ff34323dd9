package autobot.app.admin.clientnode;

import lombok.Getter;
import lombok.Setter;

/**
 * What a client computer reports of itself when it registers. The three size and speed texts are
 * parsed as numbers of bytes and bits per second.
 */
@Getter
@Setter
public class ConnectToServerRequestDTO {
    private String appVersion;
    private String nodeUUID;
    private String ipAddress;
    private String sysModel;
    private String sysSerial;
    private String sysOEM;
    private String osDistribution;
    private String osArchitecture;
    private String osHostname;
    private String cpuManufacturer;
    private String cpuBrand;
    private int cpuProcessors;
    private int cpuPhysicalCores;
    private int cpuCores;
    private Long cpuSpeed;
    private Long cpuMaxSpeed;
    private String cpuSpeedStr;
    private String cpuMaxSpeedStr;
    private String memSize;
    private String memSizeStr;
    private String memSizeTotalAvailable;
    private String memSizeTotalAvailableStr;
    private String dskType;
    private String dskSerial;
    private String dskSize;
    private String dskSizeStr;
    private String netInterface;
    private String netSpeed;
    private String netSpeedLong;
    private String netMacAddress;
    private String uuidUniqueId;
    private String uuidThinId;
    private String motherBoardSerial;
    private String cpuProcessorID;
}
