/*
 * JSON request body naming an exam, a node and a list of RDPClientDTO entries. Unknown properties
 * are ignored on read and null fields are omitted on write.
 */
package autobot.app.admin.exam;

import autobot.app.admin.clientnode.RDPClientDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinExamRequestDTO {
    private String examUUID;
    private String nodeUUID;
    /**
     * Stays null when the JSON lacks it and is then left out on serialization.
     */
    private List<RDPClientDTO> rdpClientDTOList;

    public String getExamUUID() {
        return examUUID;
    }

    public String getNodeUUID() {
        return nodeUUID;
    }

    public List<RDPClientDTO> getRdpClientDTOList() {
        return rdpClientDTOList;
    }

    public void setExamUUID(final String examUUID) {
        this.examUUID = examUUID;
    }

    public void setNodeUUID(final String nodeUUID) {
        this.nodeUUID = nodeUUID;
    }

    public void setRdpClientDTOList(final List<RDPClientDTO> rdpClientDTOList) {
        this.rdpClientDTOList = rdpClientDTOList;
    }
}
