/*
 * Common reply envelope made of a code, a message text and an untyped data payload.
 */
package autobot.app.admin.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResponseMessage {
    private String code;
    private String message;
    private Object data;
}
