/*
 * Flattens one node's exam-session record into a transport object: the constructor copies every
 * field of an ExamSessionNodeEntity, turning only the CPU usage into text, and Lombok's getters
 * and setters let callers read or change the result afterwards. The only constructor takes an
 * entity, so there is no way to build an empty instance, and passing null fails with a
 * NullPointerException on the first getter call.
 */
package autobot.app.admin.exam;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamSessionNodeDTO {
    private String registrationNumber;
    private String ipAddress;
    private String candidateName;
    private String centerUUID;
    private String examName;
    private String examUUID;
    private String nodeUUID;
    private String subject;
    private String startStatus;
    private String endStatus;
    private String connectedStatus;
    private String cpuUsage;
    private String ramUsage;
    private String dataSent;
    private String dataReceived;
    private int responseCount;
    private int submissionCount;
    private int timeLeftInMinutes;
    private int lastUpdatedMinutesAgo;
    private int totalNetworkFailureDuringExam;
    private Date startTime;
    private Date endTime;
    private Date lastSubmissionDateTime;
    private Date updatedAt;

    /**
     * Each of the 24 fields is assigned here, so a field added to the class also needs a line in
     * this constructor or it keeps its default of null or 0.
     */
    public ExamSessionNodeDTO(ExamSessionNodeEntity entity) {
        this.registrationNumber = entity.getRegistrationNumber();
        this.ipAddress = entity.getIpAddress();
        this.candidateName = entity.getCandidateName();
        this.centerUUID = entity.getCenterUUID();
        this.examName = entity.getExamName();
        this.examUUID = entity.getExamUUID();
        this.nodeUUID = entity.getNodeUUID();
        this.subject = entity.getSubject();
        this.startStatus = entity.getStartStatus();
        this.endStatus = entity.getEndStatus();
        this.connectedStatus = entity.getConnectedStatus();
        // String.valueOf gives the text form of whatever type the entity holds, so this field is a
        // String even where the entity keeps a number.
        this.cpuUsage = String.valueOf(entity.getCpuUsage());
        this.ramUsage = entity.getRamUsage();
        this.dataSent = entity.getDataSent();
        this.dataReceived = entity.getDataReceived();
        this.responseCount = entity.getResponseCount();
        this.submissionCount = entity.getSubmissionCount();
        this.timeLeftInMinutes = entity.getTimeLeftInMinutes();
        this.lastUpdatedMinutesAgo = entity.getLastUpdatedMinutesAgo();
        this.totalNetworkFailureDuringExam = entity.getTotalNetworkFailureDuringExam();
        this.startTime = entity.getStartTime();
        this.endTime = entity.getEndTime();
        this.lastSubmissionDateTime = entity.getLastSubmissionDateTime();
        this.updatedAt = entity.getUpdatedAt();
    }
}
