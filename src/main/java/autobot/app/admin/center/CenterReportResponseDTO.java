/*
 * Carries the center report figures, each held as a string, together with the center's reference
 * number and UUID.
 */
package autobot.app.admin.center;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CenterReportResponseDTO {
    private String averageSchedulePerformance;
    private String totalStartedVSSelfEnded;
    private String totalCapacityAgainstSelfEnded;
    private String cpuOverEightyPercentPercentage;
    private String ramLessThanPointEightPercentage;
    private String centerReferenceNumber;
    private String centerUUID;
}
