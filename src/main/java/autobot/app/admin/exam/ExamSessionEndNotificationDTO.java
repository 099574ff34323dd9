/*
 * Holds only the UUID of an exam session, for an end notification.
 */
package autobot.app.admin.exam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamSessionEndNotificationDTO {
    private String examUUID;
}
