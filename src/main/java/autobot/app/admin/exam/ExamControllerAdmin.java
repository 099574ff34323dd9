/*
 * Exposes the admin REST endpoints under /api/admin/exam. They read the default settings, create
 * an exam, and, by exam UUID, start, monitor, end and upload it, plus two housekeeping calls. Each
 * handler makes one ExamService call, wraps the result with APIUtil.createDefaultResponse and an
 * ErrorMessagesEnum text chosen per endpoint, and returns HTTP 200. Where the service method
 * returns nothing, the handler answers with a SimpleMessageDTO coded OK instead. Every exception
 * is caught, logged under the handler's name and turned into the reply by APIUtil.parseException.
 * The controller keeps no state of its own; exam state sits behind ExamService.
 */
package autobot.app.admin.exam;

import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.dto.SimpleMessageDTO;
import autobot.app.admin.enums.ErrorMessagesEnum;
import autobot.app.admin.enums.ResponseCodes;
import autobot.app.admin.util.APIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/admin/exam")
public class ExamControllerAdmin {
    private static Logger logger = LoggerFactory.getLogger(ExamControllerAdmin.class);
    /**
     * Selects the bean named examServiceImpl, so the injection stays unambiguous even if other
     * ExamService beans exist.
     */
    @Qualifier("examServiceImpl")
    @Autowired
    ExamService examService;

    /**
     * Answers with an ExamDefaultDTO of allowed durations, question counts and capacities, passed
     * with the centerNotRegistered text.
     */
    @RequestMapping(value = "/default-settings", method = RequestMethod.GET)
    public ResponseEntity getDefaultSettings(){
        try {
            ExamDefaultDTO dtoResponse = examService.getExamDefaultSettings();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            // Logged with the controller and handler name, after which parseException builds the
            // error ResponseEntity.
            logger.error("ExamControllerAdmin->getDefaultSettings:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * No checks are made on the body here; it goes to the service as is, and its result is passed
     * with examContinueError.
     */
    @RequestMapping(value = "/create-new-exam", method = RequestMethod.POST)
    public ResponseEntity createNewExam(@RequestBody NewExamRequestDTO requestDTO){
        try {
            NewExamResponseDTO dtoResponse = examService.createNewExam(requestDTO);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examContinueError.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->createNewExam:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * The exam is named only by its UUID path segment. examStartInvalidUUID is the text passed
     * with the result, as it is for monitor, end and set-upload-incomplete.
     */
    @RequestMapping(value = "/start-exam/{examUUID}", method = RequestMethod.POST)
    public ResponseEntity startExam(@PathVariable String examUUID){
        try {
            ExamSessionDTO dtoResponse = examService.startExam(examUUID);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->startExam:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * A GET with the same shape as start-exam: the service's ExamSessionDTO for that UUID is the
     * result.
     */
    @RequestMapping(value = "/monitor-exam/{examUUID}", method = RequestMethod.GET)
    public ResponseEntity monitorExam(@PathVariable String examUUID){
        try {
            ExamSessionDTO dtoResponse = examService.monitorExam(examUUID);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->monitorExam:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * Ends the session from the admin side through endExamByAdmin, whose SimpleMessageDTO is the
     * result.
     */
    @RequestMapping(value = "/end-exam/{examUUID}", method = RequestMethod.POST)
    public ResponseEntity endExam(@PathVariable String examUUID){
        try {
            SimpleMessageDTO dtoResponse = examService.endExamByAdmin(examUUID);
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->endExam:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * The central server's own reply is the result.
     */
    @RequestMapping(value = "/upload-exam/{examUUID}", method = RequestMethod.POST)
    public ResponseEntity uploadExam(@PathVariable String examUUID){
        try {
            ResponseMessage dtoResponse = examService.uploadExam(examUUID);
            // The server's ResponseMessage becomes the data of this app's outer ResponseMessage,
            // passed with the noServerReply text.
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.noServerReply.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->uploadExam:", e);
            return APIUtil.parseException(e);
        }
    }

    @RequestMapping(value = "/set-upload-incomplete/{examUUID}", method = RequestMethod.POST)
    public ResponseEntity setUploadIncomplete(@PathVariable String examUUID){
        try {
            // Returns nothing. Success is reported by the OK-coded SimpleMessageDTO built next,
            // which is reached only if this call did not throw.
            examService.setUploadIncomplete(examUUID);
            SimpleMessageDTO dtoResponse = new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->setUploadIncomplete:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * Takes no exam UUID, so the service decides which reports go. The reply is an OK-coded
     * SimpleMessageDTO passed with the centerNotRegistered text.
     */
    @RequestMapping(value = "/remove-reports", method = RequestMethod.POST)
    public ResponseEntity removeReports(){
        try {
            examService.removeReports();
            SimpleMessageDTO dtoResponse = new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("ExamControllerAdmin->removeReports:", e);
            return APIUtil.parseException(e);
        }
    }
}
