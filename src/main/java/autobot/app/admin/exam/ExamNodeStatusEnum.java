package autobot.app.admin.exam;

/**
 * Lists node statuses within an exam: started, connected and ended, each paired with its negation.
 */
public enum ExamNodeStatusEnum {
    STARTED,
    NOT_STARTED,
    CONNECTED,
    NOT_CONNECTED,
    ENDED,
    NOT_ENDED
}
