/*
 * Request body for verify-reference-number, holding the reference number and an app version.
 */
package autobot.app.admin.center;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VerifyCenterRequest {
    private String referenceNumber;
    private String appVersion;
}
