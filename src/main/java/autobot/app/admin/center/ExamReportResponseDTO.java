/*
 * Carries the exam report as a list of per-session rows, under the name nodeList.
 */
package autobot.app.admin.center;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExamReportResponseDTO {
    private List<ExamRecordDTO> nodeList;
}
