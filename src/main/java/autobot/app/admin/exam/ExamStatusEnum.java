/*
 * Fixed set of named exam status values, with no fields or behaviour.
 */
package autobot.app.admin.exam;

public enum ExamStatusEnum {
    PENDING,
    STARTED,
    ERROR,
    COMPLETED,
    UPLOADED,
    SUBMITTED,
    DISCONTINUED,
    OUTDATED
}
