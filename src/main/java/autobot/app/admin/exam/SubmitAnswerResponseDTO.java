/*
 * Reply fields for an answer submission: exam UUID, the node's submission total, an instruction
 * text and the minutes left.
 */
package autobot.app.admin.exam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubmitAnswerResponseDTO {
    private String examUUID;
    private int totalSubmissionsByNode;
    private String instruction;
    private int timeLeftInMinutes;
}
