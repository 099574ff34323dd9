/*
 * Defines the two instruction constants, CONTINUE and SUBMIT.
 */
package autobot.app.admin.exam;

public enum SubmitInstructionsEnum {
    CONTINUE,
    SUBMIT
}
