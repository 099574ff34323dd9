/*
 * Persists one row per exam node, holding the candidate and exam it belongs to, its start, end and
 * connection status, and its latest resource and submission readings.
 */
package autobot.app.admin.exam;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Getter
@Setter
public class ExamSessionNodeEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private @NonNull
    Long id;
    private String registrationNumber;

    private String ipAddress;

    private String candidateName;

    private String centerUUID;

    private String examName;

    private String examUUID;

    /**
     * Unique, so a second row with the same node UUID is rejected by the database.
     */
    @Column(unique = true)
    private String nodeUUID;

    private String subject;

    private String startStatus;

    private String endStatus;

    private String connectedStatus;

    private long cpuUsage;
    private String ramUsage;
    private String dataSent;
    private String dataReceived;
    private int responseCount;
    private int submissionCount;
    private int timeLeftInMinutes;
    private int lastUpdatedMinutesAgo;


    private Date startTime;

    private Date endTime;

    private Date lastSubmissionDateTime;

    /**
     * Hibernate fills createdAt on insert and updatedAt on each update.
     */
    @CreationTimestamp
    private Date createdAt;
    @UpdateTimestamp
    private Date updatedAt;

    /**
     * The column definition gives the database a default of 0 for rows inserted without it.
     */
    @Column(nullable = true, columnDefinition = "INT DEFAULT 0")
    private int totalNetworkFailureDuringExam;

}
