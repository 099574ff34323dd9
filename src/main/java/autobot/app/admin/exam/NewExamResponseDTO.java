/*
 * Read-only summary of a saved exam session: the constructor takes the UUID, name, status,
 * duration, question count and capacity from the entity, and since there are only getters, nothing
 * changes these values afterwards.
 */
package autobot.app.admin.exam;

import lombok.Getter;

@Getter
public class NewExamResponseDTO {
    private String examUUID;
    private String examName;
    private String status;
    private int durationInMinutes;
    private int numberOfQuestions;
    private int capacity;

    public NewExamResponseDTO(ExamSessionEntity entity) {
        this.examUUID = entity.getExamUUID();
        this.examName = entity.getExamName();
        this.status = entity.getStatus();
        this.durationInMinutes = entity.getDurationInMinutes();
        this.numberOfQuestions = entity.getNumberOfQuestions();
        this.capacity = entity.getCapacity();
    }
}
