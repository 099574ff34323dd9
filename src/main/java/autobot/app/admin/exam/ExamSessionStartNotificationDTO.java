/*
 * Pairs an exam-session DTO with a submission count; the constructor sets only the session, so
 * submissionCountSoFar stays 0 until its setter is called.
 */
package autobot.app.admin.exam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamSessionStartNotificationDTO {
    private ExamSessionDTO examSessionDTO;
    private int submissionCountSoFar;

    public ExamSessionStartNotificationDTO(ExamSessionDTO examSessionDTO) {
        this.examSessionDTO = examSessionDTO;
    }
}
