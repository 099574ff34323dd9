/*
 * Stores one exam session as a JPA row keyed by a generated id, with the exam's UUID kept as a
 * separate text field. ExamSessionDTO and ExamRecordDTO are both copied from it.
 */
package autobot.app.admin.exam;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ExamSessionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    private String examUUID;
    private String examName;
    private String subject;
    private String status;
    private String centerUUID;
    /**
     * The counters are primitive ints, so a new entity starts with all of them at zero.
     */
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
    /**
     * Held as an int rather than a boolean, and copied unchanged by both DTOs.
     */
    private int isUploaded;
    private Date startDateTime;
    private Date endDateTime;
}
