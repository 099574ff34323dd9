/*
 * Carries one exam session's row in the exam report, copied from an ExamSessionEntity. It keeps
 * the session's status, times, capacity, and node and network counters. It leaves out the subject,
 * center UUID, duration, question count and session count, which ExamSessionDTO does carry.
 */
package autobot.app.admin.center;

import autobot.app.admin.exam.ExamSessionEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamRecordDTO {
    private String examUUID;
    private String examName;
    private String status;
    /**
     * Assignment shares the entity's Date objects rather than copying them, so mutating a date
     * through either object changes it in both.
     */
    private Date startDateTime;
    private Date endDateTime;
    private int capacity;
    private int connectedNodes;
    private int disconnectedNodes;
    private int totalNodesStarted;
    private int totalNodesSubmitted;
    private int totalTerminated;
    private int permanentNetworkLossCount;
    private int totalNetworkFailureCount;
    private int totalNetworkFailureByUniqueNodeCount;
    /**
     * Kept as an int, as in the entity, and copied unchanged.
     */
    private int isUploaded;

    /**
     * entity must not be null. This is the only constructor, so a row always comes from a stored
     * session.
     */
    public ExamRecordDTO(ExamSessionEntity entity) {
        this.examUUID = entity.getExamUUID();
        this.examName = entity.getExamName();
        this.status = entity.getStatus();
        this.startDateTime = entity.getStartDateTime();
        this.endDateTime = entity.getEndDateTime();
        this.capacity = entity.getCapacity();
        this.connectedNodes = entity.getConnectedNodes();
        this.disconnectedNodes = entity.getDisconnectedNodes();
        this.totalNodesStarted = entity.getTotalNodesStarted();
        this.totalNodesSubmitted = entity.getTotalNodesSubmitted();
        this.totalTerminated = entity.getTotalTerminated();
        this.permanentNetworkLossCount = entity.getPermanentNetworkLossCount();
        this.totalNetworkFailureCount = entity.getTotalNetworkFailureCount();
        this.totalNetworkFailureByUniqueNodeCount = entity.getTotalNetworkFailureByUniqueNodeCount();
        this.isUploaded = entity.getIsUploaded();
    }
}
