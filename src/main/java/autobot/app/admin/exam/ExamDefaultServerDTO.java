/*
 * Holds the same settings as ExamDefaultDTO, but as int arrays from the start, with a reply code
 * and no exam name.
 */
package autobot.app.admin.exam;

import lombok.Getter;
import lombok.Setter;

/**
 * The central server's exam defaults.
 */
@Getter
@Setter
public class ExamDefaultServerDTO {
    private String code;
    private int[] allowedDurations;
    private int[] allowedNumberOfQuestions;
    private int[] allowedCapacities;
    private int capacity;
    private int defaultDuration;
}
