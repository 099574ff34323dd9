/*
 * Carries an exam session to the admin client: its settings, status, times, and node and network
 * counters, copied from an ExamSessionEntity. The constructor leaves centerReferenceNumber and
 * nodesList unset, because the entity has no such fields. Both stay null until their setters are
 * called. The start and end dates are the entity's own Date objects, not copies, so mutating one
 * changes it in both places.
 */
package autobot.app.admin.exam;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamSessionDTO {
    private String examUUID;
    private String examName;
    private String subject;
    private String status;
    private String centerUUID;
    private String centerReferenceNumber;
    private int capacity;
    private int durationInMinutes;
    private int numberOfQuestions;
    private int sessionCount;
    private int connectedNodes;
    private int disconnectedNodes;
    private int totalNodesStarted;
    private int totalNodesSubmitted;
    private int totalTerminated;
    private int permanentNetworkLossCount;
    private int totalNetworkFailureCount;
    private int totalNetworkFailureByUniqueNodeCount;
    private int isUploaded;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Per-node rows of the session. The list is null right after construction, so readers must
     * allow for it being missing.
     */
    private List<ExamSessionNodeDTO> nodesList;

    /**
     * entity must not be null. This is the only constructor, so every DTO starts from a stored
     * session.
     */
    public ExamSessionDTO(ExamSessionEntity entity) {
        this.examUUID = entity.getExamUUID();
        this.examName = entity.getExamName();
        this.subject = entity.getSubject();
        this.status = entity.getStatus();
        this.centerUUID = entity.getCenterUUID();
        this.capacity = entity.getCapacity();
        this.durationInMinutes = entity.getDurationInMinutes();
        this.numberOfQuestions = entity.getNumberOfQuestions();
        this.sessionCount = entity.getSessionCount();
        this.connectedNodes = entity.getConnectedNodes();
        this.disconnectedNodes = entity.getDisconnectedNodes();
        this.totalNodesStarted = entity.getTotalNodesStarted();
        this.totalNodesSubmitted = entity.getTotalNodesSubmitted();
        this.totalTerminated = entity.getTotalTerminated();
        this.permanentNetworkLossCount = entity.getPermanentNetworkLossCount();
        this.totalNetworkFailureCount = entity.getTotalNetworkFailureCount();
        this.totalNetworkFailureByUniqueNodeCount = entity.getTotalNetworkFailureByUniqueNodeCount();
        this.isUploaded = entity.getIsUploaded();
        this.startDateTime = entity.getStartDateTime();
        this.endDateTime = entity.getEndDateTime();
    }
}
