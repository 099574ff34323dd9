/*
 * JSON request body reporting one node's submission for an exam: its address, submission count,
 * time window, CPU and RAM usage, traffic figures and RDPClientDTO list. Unknown properties are
 * ignored when reading and null fields dropped when writing. The primitive count and CPU fields
 * can never be null, so they are always written.
 */
package autobot.app.admin.exam;

import autobot.app.admin.clientnode.RDPClientDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitAnswerRequestDTO {
    private String ipAddress;
    private String nodeUUID;
    private String examUUID;
    /**
     * Primitive, so a request without this field deserializes as 0 rather than null.
     */
    private int submissionCount;
    private Date startTime;
    private Date endTime;
    /**
     * Long here, matching the cpuUsage parameter type of the repository's bulk submission update.
     */
    private long cpuUsage;
    /**
     * RAM and traffic figures are kept as text, the same types that update accepts for them.
     */
    private String ramUsage;
    private String dataSent;
    private String dataReceived;
    private List<RDPClientDTO> rdpClientDTOList;

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNodeUUID() {
        return nodeUUID;
    }

    public String getExamUUID() {
        return examUUID;
    }

    public int getSubmissionCount() {
        return submissionCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getCpuUsage() {
        return cpuUsage;
    }

    public String getRamUsage() {
        return ramUsage;
    }

    public String getDataSent() {
        return dataSent;
    }

    public String getDataReceived() {
        return dataReceived;
    }

    public List<RDPClientDTO> getRdpClientDTOList() {
        return rdpClientDTOList;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setNodeUUID(final String nodeUUID) {
        this.nodeUUID = nodeUUID;
    }

    public void setExamUUID(final String examUUID) {
        this.examUUID = examUUID;
    }

    public void setSubmissionCount(final int submissionCount) {
        this.submissionCount = submissionCount;
    }

    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(final Date endTime) {
        this.endTime = endTime;
    }

    public void setCpuUsage(final long cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setRamUsage(final String ramUsage) {
        this.ramUsage = ramUsage;
    }

    public void setDataSent(final String dataSent) {
        this.dataSent = dataSent;
    }

    public void setDataReceived(final String dataReceived) {
        this.dataReceived = dataReceived;
    }

    public void setRdpClientDTOList(final List<RDPClientDTO> rdpClientDTOList) {
        this.rdpClientDTOList = rdpClientDTOList;
    }
}
