package autobot.app.admin.util;

import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.enums.ResponseCodes;
import autobot.app.admin.exceptions.InvalidInputException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class APIUtil {

    /**
     * A result gives code OK with the result as data; no result gives code FAIL with the error
     * message.
     */
    public static ResponseMessage createDefaultResponse(Object result, String errorMessage) {
        ResponseMessage responseMessage = new ResponseMessage();
        if (result == null) {
            responseMessage.setCode(ResponseCodes.FAIL.getMeaning());
            responseMessage.setMessage(errorMessage);
        } else {
            responseMessage.setCode(ResponseCodes.OK.getMeaning());
            responseMessage.setData(result);
        }
        return responseMessage;
    }

    /**
     * A refused request answers 400 with its own message; any other failure answers 500 with a
     * general message.
     */
    public static ResponseEntity<ResponseMessage> parseException(Exception exception) {
        boolean invalidInput = exception instanceof InvalidInputException;
        String message = invalidInput ? exception.getMessage() : "The request could not be processed. Please try again.";
        ResponseMessage responseMessage = createDefaultResponse(null, message);
        return ResponseEntity.status(invalidInput ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR).body(responseMessage);
    }
}
