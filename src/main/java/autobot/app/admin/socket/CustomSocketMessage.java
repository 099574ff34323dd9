/*
 * Envelope for socket messages: a payloadType name and any payload object.
 */
package autobot.app.admin.socket;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomSocketMessage {
    private String payloadType;
    private Object payload;
}
