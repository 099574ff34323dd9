/*
 * Carries the computer report: the per-computer rows, counts taken over them, and the center's
 * reference number and UUID. The counts are plain ints and stay zero unless set.
 */
package autobot.app.admin.center;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComputerReportResponseDTO {
    private List<ComputerRecordDTO> nodeList;
    private int totalZeroThinNodes;
    private int totalNodesWithLessThan100mbps;
    private int totalThinNodes;
    private int totalRealizedNodes;
    private int totalNodesWithLessThan18GigRam;
    private int totalStandaloneNodes;
    private int totalThinNodeServers;
    private String centerReferenceNumber;
    private String centerUUID;
}
