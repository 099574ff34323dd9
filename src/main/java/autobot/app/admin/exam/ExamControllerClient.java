/*
 * Exposes the client-facing exam HTTP endpoints under /api/client/exam, each a thin POST handler
 * that hands the request body to the injected ExamService and wraps what it returns. Every handler
 * follows the same path: call the service, pass the result and the examContinueError meaning to
 * APIUtil.createDefaultResponse, and reply 200 with that message. Any exception is logged with the
 * handler's name and turned into a response by APIUtil.parseException, so no exception leaves a
 * handler. The controller holds no state of its own beyond the logger and the service reference.
 */
package autobot.app.admin.exam;

import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.dto.SimpleMessageDTO;
import autobot.app.admin.enums.ErrorMessagesEnum;
import autobot.app.admin.util.APIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Accepts cross-origin calls from any origin and lets browsers cache the preflight result for 3600
 * seconds.
 */
@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/client/exam")
public class ExamControllerClient {
    private static Logger logger = LoggerFactory.getLogger(ExamServiceImpl.class);
    /**
     * Injection picks the ExamService bean named examServiceImpl.
     */
    @Qualifier("examServiceImpl")
    @Autowired
    ExamService examService;

    @RequestMapping(value = "/submit-answer", method = RequestMethod.POST)
    public ResponseEntity submitAnswer(@RequestBody SubmitAnswerRequestDTO requestDTO){
        try {
            SubmitAnswerResponseDTO dtoResponse = examService.submitAnswer(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamController->submitAnswer:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * The RDP answer path goes to the service's in-memory RDP variant, submitAnswerRDPMemory,
     * rather than submitAnswerRDP.
     */
    @RequestMapping(value = "/submit-answer-rdp", method = RequestMethod.POST)
    public ResponseEntity submitAnswerRDP(@RequestBody SubmitAnswerRequestDTO requestDTO){
        try {
            SubmitAnswerResponseDTO dtoResponse = examService.submitAnswerRDPMemory(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamController->submitAnswerRDP:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * Ends the exam for the submitting node; the service returns only a simple message, which is
     * wrapped the same way as an answer result.
     */
    @RequestMapping(value = "/submit-exam", method = RequestMethod.POST)
    public ResponseEntity submitExam(@RequestBody SubmitAnswerRequestDTO requestDTO){
        try {
            SimpleMessageDTO dtoResponse = examService.submitExamByNode(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamController->submitExam:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * Like submit-exam, but routed to the in-memory RDP variant of node submission.
     */
    @RequestMapping(value = "/submit-exam-rdp", method = RequestMethod.POST)
    public ResponseEntity submitExamRDP(@RequestBody SubmitAnswerRequestDTO requestDTO){
        try {
            SimpleMessageDTO dtoResponse = examService.submitExamByNodeRDPMemory(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamController->submitExamRDP:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * HTTP twin of the socket join-exam-rdp mapping; both call joinExamRDPMemory, but this one
     * returns the session only to the caller instead of broadcasting it.
     */
    @RequestMapping(value = "/join-exam-rdp", method = RequestMethod.POST)
    public ResponseEntity joinExamRDP(@RequestBody JoinExamRequestDTO requestDTO){
        try {
            ExamSessionDTO examSessionDTO = examService.joinExamRDPMemory(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(examSessionDTO, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamController->joinExamRDP:", e);
            return APIUtil.parseException(e);
        }
    }
}
