/*
 * Persists one client machine's hardware, operating system, network and identity details as a JPA
 * row, with plain getters and setters that the registration service fills from the client's
 * request. Several measurements are stored twice, once as a number and once as display text, and
 * the service writes each side on its own, so either side may be missing. A row has three kinds of
 * identity: a database-generated id, the unique node UUID used to find the row again, and a
 * candidate name and registration number derived from the id after the first save. Hibernate fills
 * the two timestamps itself on insert and update.
 */
package autobot.app.admin.clientnode;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.NonNull;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
public class ClientNodeEntity {

    /**
     * The persistence provider assigns the id when the row is first saved, so a newly constructed
     * entity has a null id until then. The registration service reads it straight after saving to
     * build the candidate name and registration number. The NonNull mark on the field adds no
     * check of its own here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @NonNull
    private Long id;

    private String ipAddress;

    private String sysModel;

    private String sysSerial;

    private String sysOEM;

    private String osDistribution;

    private String osArchitecture;

    private String osHostname;

    private String cpuManufacturer;

    private String cpuBrand;

    /**
     * Primitive counts start at 0 on a new entity, unlike the Long fields below, which start as
     * null.
     */
    private int cpuProcessors;

    private int cpuPhysicalCores;

    private int cpuCores;

    private Long cpuSpeed;

    private Long cpuMaxSpeed;

    /**
     * Filled by parsing the request's text value. When parsing fails, the service logs the error
     * and leaves this field unchanged, so a new node keeps null and a returning node keeps its
     * earlier value.
     */
    private Long memSize;

    private Long memSizeTotalAvailable;

    /**
     * Display text as sent by the client, stored separately from the numeric field above and not
     * derived from it.
     */
    private String memSizeStr;

    private String memSizeTotalAvailableStr;

    private String cpuSpeedStr;

    private String cpuMaxSpeedStr;

    private String dskType;

    private String dskSerial;

    /**
     * Unlike memory and network speed, disk size is kept only as text and is never parsed into a
     * number.
     */
    private String dskSize;

    private String dskSizeStr;

    private String netInterface;

    private String netSpeed;

    /**
     * Parsed from the request's text by the service, and it keeps its old value on failure in the
     * same way as the memory sizes.
     */
    private Long netSpeedLong;

    private String netMacAddress;

    private String uuidUniqueId;

    private String uuidThinId;

    /**
     * Lookup key for reconnecting clients. The unique constraint makes a second row with the same
     * value fail on save, and the service turns that failure into an InvalidInputException about a
     * duplicate UUID.
     */
    @Column(unique = true)
    private String nodeUUID;

    /**
     * Set together with the registration number only for a newly created row, in a second save
     * once the id exists. For id 12 the service writes "Candidate 12" and registration number
     * 7590888.
     */
    private String candidateName;

    private String registrationNumber;

    /**
     * Holds an enum constant's name as text. Registration always writes the CONNECTED value, and
     * the service counts connected nodes by this column.
     */
    private String status;

    private String motherBoardSerial;

    private String cpuProcessorID;

    /**
     * Filled by Hibernate with the current time when the row is inserted; updatedAt below is
     * refreshed by Hibernate on each update.
     */
    @CreationTimestamp
    private Date createdAt;
    @UpdateTimestamp
    private Date updatedAt;


    /**
     * Returns null for an entity that has not been saved yet, despite the NonNull mark on the
     * return type.
     */
    public @NonNull Long getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSysModel() {
        return sysModel;
    }

    public String getSysSerial() {
        return sysSerial;
    }

    public String getSysOEM() {
        return sysOEM;
    }

    public String getOsDistribution() {
        return osDistribution;
    }

    public String getOsArchitecture() {
        return osArchitecture;
    }

    public String getOsHostname() {
        return osHostname;
    }

    public String getCpuManufacturer() {
        return cpuManufacturer;
    }

    public String getCpuBrand() {
        return cpuBrand;
    }

    public int getCpuProcessors() {
        return cpuProcessors;
    }

    public int getCpuPhysicalCores() {
        return cpuPhysicalCores;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public Long getCpuSpeed() {
        return cpuSpeed;
    }

    public Long getCpuMaxSpeed() {
        return cpuMaxSpeed;
    }

    public Long getMemSize() {
        return memSize;
    }

    public Long getMemSizeTotalAvailable() {
        return memSizeTotalAvailable;
    }

    public String getMemSizeStr() {
        return memSizeStr;
    }

    public String getMemSizeTotalAvailableStr() {
        return memSizeTotalAvailableStr;
    }

    public String getCpuSpeedStr() {
        return cpuSpeedStr;
    }

    public String getCpuMaxSpeedStr() {
        return cpuMaxSpeedStr;
    }

    public String getDskType() {
        return dskType;
    }

    public String getDskSerial() {
        return dskSerial;
    }

    public String getDskSize() {
        return dskSize;
    }

    public String getDskSizeStr() {
        return dskSizeStr;
    }

    public String getNetInterface() {
        return netInterface;
    }

    public String getNetSpeed() {
        return netSpeed;
    }

    public Long getNetSpeedLong() {
        return netSpeedLong;
    }

    public String getNetMacAddress() {
        return netMacAddress;
    }

    public String getUuidUniqueId() {
        return uuidUniqueId;
    }

    public String getUuidThinId() {
        return uuidThinId;
    }

    public String getNodeUUID() {
        return nodeUUID;
    }

    public String getCandidateName() {
        return candidateName;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getMotherBoardSerial() {
        return motherBoardSerial;
    }

    public String getCpuProcessorID() {
        return cpuProcessorID;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Lombok's NonNull on the parameter makes this setter throw a NullPointerException when given
     * null, so the id cannot be cleared through it.
     */
    public void setId(@NonNull final Long id) {
        this.id = id;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSysModel(final String sysModel) {
        this.sysModel = sysModel;
    }

    public void setSysSerial(final String sysSerial) {
        this.sysSerial = sysSerial;
    }

    public void setSysOEM(final String sysOEM) {
        this.sysOEM = sysOEM;
    }

    public void setOsDistribution(final String osDistribution) {
        this.osDistribution = osDistribution;
    }

    public void setOsArchitecture(final String osArchitecture) {
        this.osArchitecture = osArchitecture;
    }

    public void setOsHostname(final String osHostname) {
        this.osHostname = osHostname;
    }

    public void setCpuManufacturer(final String cpuManufacturer) {
        this.cpuManufacturer = cpuManufacturer;
    }

    public void setCpuBrand(final String cpuBrand) {
        this.cpuBrand = cpuBrand;
    }

    public void setCpuProcessors(final int cpuProcessors) {
        this.cpuProcessors = cpuProcessors;
    }

    public void setCpuPhysicalCores(final int cpuPhysicalCores) {
        this.cpuPhysicalCores = cpuPhysicalCores;
    }

    public void setCpuCores(final int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public void setCpuSpeed(final Long cpuSpeed) {
        this.cpuSpeed = cpuSpeed;
    }

    public void setCpuMaxSpeed(final Long cpuMaxSpeed) {
        this.cpuMaxSpeed = cpuMaxSpeed;
    }

    public void setMemSize(final Long memSize) {
        this.memSize = memSize;
    }

    public void setMemSizeTotalAvailable(final Long memSizeTotalAvailable) {
        this.memSizeTotalAvailable = memSizeTotalAvailable;
    }

    public void setMemSizeStr(final String memSizeStr) {
        this.memSizeStr = memSizeStr;
    }

    public void setMemSizeTotalAvailableStr(final String memSizeTotalAvailableStr) {
        this.memSizeTotalAvailableStr = memSizeTotalAvailableStr;
    }

    public void setCpuSpeedStr(final String cpuSpeedStr) {
        this.cpuSpeedStr = cpuSpeedStr;
    }

    public void setCpuMaxSpeedStr(final String cpuMaxSpeedStr) {
        this.cpuMaxSpeedStr = cpuMaxSpeedStr;
    }

    public void setDskType(final String dskType) {
        this.dskType = dskType;
    }

    public void setDskSerial(final String dskSerial) {
        this.dskSerial = dskSerial;
    }

    public void setDskSize(final String dskSize) {
        this.dskSize = dskSize;
    }

    public void setDskSizeStr(final String dskSizeStr) {
        this.dskSizeStr = dskSizeStr;
    }

    public void setNetInterface(final String netInterface) {
        this.netInterface = netInterface;
    }

    public void setNetSpeed(final String netSpeed) {
        this.netSpeed = netSpeed;
    }

    public void setNetSpeedLong(final Long netSpeedLong) {
        this.netSpeedLong = netSpeedLong;
    }

    public void setNetMacAddress(final String netMacAddress) {
        this.netMacAddress = netMacAddress;
    }

    public void setUuidUniqueId(final String uuidUniqueId) {
        this.uuidUniqueId = uuidUniqueId;
    }

    public void setUuidThinId(final String uuidThinId) {
        this.uuidThinId = uuidThinId;
    }

    public void setNodeUUID(final String nodeUUID) {
        this.nodeUUID = nodeUUID;
    }

    public void setCandidateName(final String candidateName) {
        this.candidateName = candidateName;
    }

    public void setRegistrationNumber(final String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setMotherBoardSerial(final String motherBoardSerial) {
        this.motherBoardSerial = motherBoardSerial;
    }

    public void setCpuProcessorID(final String cpuProcessorID) {
        this.cpuProcessorID = cpuProcessorID;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
