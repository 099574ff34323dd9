/*
 * Holds the user-facing texts that controllers pass along with their results. Each constant keeps
 * its text in meaning, read through getMeaning.
 */
package autobot.app.admin.enums;

public enum ErrorMessagesEnum {
    examContinueError("Exam could not continue. Please try again."),
    examStartInvalidUUID("Exam session not found."),
    examAlreadyStartedError("Exam session already started."),
    nodesIncompleteError("Not enough computer nodes registered for this exam's capacity."),
    centerNotRegistered("Center not registered."),
    centerNotVerified("Center could not be verified. Please check the reference number and the connection to the central server."),
    noServerReply("No reply from the central server.");

    /**
     * Set once in the constructor and final, so each constant's text cannot change.
     */
    private final String meaning;

    ErrorMessagesEnum(String meaning) {
        this.meaning = meaning;
    }

    public String getMeaning() {
        return meaning;
    }
}
