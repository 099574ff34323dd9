/*
 * Carries the reply to a client computer's registration. The constructor fills only the node and
 * candidate fields. examInProgress stays false and the start notification stays null until their
 * setters are called.
 */
package autobot.app.admin.clientnode;

import autobot.app.admin.exam.ExamSessionStartNotificationDTO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectToServerResponseDTO {
    private String nodeUUID;
    private String candidateName;
    private String registrationNumber;
    private String subject;
    private boolean examInProgress;
    private ExamSessionStartNotificationDTO examSessionStartNotificationDTO;

    public ConnectToServerResponseDTO(String nodeUUID, String candidateName, String registrationNumber, String subject) {
        this.nodeUUID = nodeUUID;
        this.candidateName = candidateName;
        this.registrationNumber = registrationNumber;
        this.subject = subject;
    }
}
