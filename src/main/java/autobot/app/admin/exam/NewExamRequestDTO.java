/*
 * Holds the name, duration, question count and capacity sent to create an exam.
 */
package autobot.app.admin.exam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NewExamRequestDTO {
    private String examName;
    private int duration;
    private int numberOfQuestions;
    private int capacity;
}
