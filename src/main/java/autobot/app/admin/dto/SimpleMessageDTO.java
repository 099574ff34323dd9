/*
 * Carries a code and an optional message; the constructor sets only the code, so the message stays
 * null.
 */
package autobot.app.admin.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimpleMessageDTO {
    private String code;
    private String message;

    public SimpleMessageDTO(String code) {
        this.code = code;
    }
}
