package autobot.app.admin.exceptions;

/**
 * A request the services refuse; its message goes back to the caller.
 */
public class InvalidInputException extends Exception {
    public InvalidInputException(String message) {
        super(message);
    }
}
