/*
 * Declares the exam operations the controllers call, from setup, start, monitoring and upload to
 * node joins, answers, submissions and pulse checks. Node-facing operations come in up to three
 * variants, plain, RDP and RDPMemory, taking the same request types; the controllers shown route
 * RDP traffic to the RDPMemory ones. Most operations signal bad input with InvalidInputException,
 * which the HTTP handlers turn into an error response through APIUtil.
 */
package autobot.app.admin.exam;

import autobot.app.admin.clientnode.PulseCheckDTO;
import autobot.app.admin.clientnode.RDPClientDTO;
import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.dto.SimpleMessageDTO;
import autobot.app.admin.exceptions.InvalidInputException;

import java.util.List;

public interface ExamService {
    void getExamDefaultValuesFromServer();

    ExamDefaultDTO getExamDefaultSettings() throws InvalidInputException;

    NewExamResponseDTO createNewExam(NewExamRequestDTO requestDTO) throws InvalidInputException;

    ExamSessionDTO startExam(String examUUID) throws InvalidInputException;

    ExamSessionDTO monitorExam(String examUUID) throws InvalidInputException;

    SimpleMessageDTO endExamByAdmin(String examUUID) throws InvalidInputException;

    ResponseMessage uploadExam(String examUUID) throws InvalidInputException;

    void setUploadIncomplete(String examUUID);

    ExamSessionDTO joinExam(JoinExamRequestDTO requestDTO) throws InvalidInputException;

    ExamSessionDTO joinExamRDP(JoinExamRequestDTO requestDTO) throws InvalidInputException;

    ExamSessionDTO joinExamRDPMemory(JoinExamRequestDTO requestDTO) throws InvalidInputException;

    SubmitAnswerResponseDTO submitAnswer(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    SubmitAnswerResponseDTO submitAnswerRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    SubmitAnswerResponseDTO submitAnswerRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    SimpleMessageDTO submitExamByNode(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    SimpleMessageDTO submitExamByNodeRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    SimpleMessageDTO submitExamByNodeRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException;

    /**
     * The pulse methods declare no checked exception and return nothing, matching the
     * fire-and-forget socket handlers that call them.
     */
    void pulseCheck(PulseCheckDTO requestDTO);

    void pulseCheckRDP(List<RDPClientDTO> rdpClientDTOList);

    void removeReports() throws InvalidInputException;

    ExamSessionNodeDTO findByNodeUUIDAndExamUUID(String nodeUUID, String examUUID) throws InvalidInputException;

    int countAllNodes();
}
