/*
 * Exposes the admin REST endpoints under /api/admin/center that read the center's details, verify
 * its reference number, build the computer, center and exam reports, and upload two of those
 * reports. Each handler makes one CenterService call, wraps the result with
 * APIUtil.createDefaultResponse and an ErrorMessagesEnum text picked for that endpoint, and
 * returns it with HTTP 200. Any exception, whether from the service or from the handler itself, is
 * caught, logged under the handler's name and turned into the reply by APIUtil.parseException.
 * Cross-origin calls are accepted from any origin, and browsers may cache the preflight result for
 * an hour.
 */
package autobot.app.admin.center;

import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.enums.ErrorMessagesEnum;
import autobot.app.admin.exceptions.InvalidInputException;
import autobot.app.admin.util.APIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", maxAge = 3600)
@RestController
@RequestMapping("/api/admin/center")
public class CenterControllerAdmin {
    private static Logger logger = LoggerFactory.getLogger(CenterControllerAdmin.class);
    /**
     * Injected by Spring; every handler hands its work to this one service.
     */
    @Autowired
    CenterService centerService;

    /**
     * Takes no input, so the service alone decides which center comes back; centerNotRegistered is
     * the text passed along with the result.
     */
    @RequestMapping(value = "/details", method = RequestMethod.GET)
    public ResponseEntity getCenterDetails(){
        try {
            CenterDetailsDTO dtoResponse = centerService.getCenterDetails();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            // Logged with the controller and handler name, after which parseException builds the
            // error ResponseEntity.
            logger.error("CenterControllerAdmin->getCenterDetails:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * A FAIL reply from the central server comes back as a DTO carrying only its message, which is
     * answered as a refusal.
     */
    @RequestMapping(value = "/verify-reference-number", method = RequestMethod.POST)
    public ResponseEntity verifyReferenceNumber(@RequestBody VerifyCenterRequest requestDTO){
        try {
            CenterDetailsDTO dtoResponse = centerService.verifyReferenceNumber(requestDTO.getReferenceNumber());
            // A null result is not treated as a refusal here; it goes on to createDefaultResponse
            // with the centerNotVerified text.
            if (dtoResponse != null && dtoResponse.getErrorMessage() != null) {
                // Thrown inside the try, so the catch below logs it and answers it through
                // parseException, the same way as a service failure.
                throw new InvalidInputException(dtoResponse.getErrorMessage());
            }
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotVerified.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->verifyReferenceNumber:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * The three report GETs share one shape: a DTO from the service, passed on with the
     * centerNotRegistered text.
     */
    @RequestMapping(value = "/computer-report", method = RequestMethod.GET)
    public ResponseEntity getComputerReport(){
        try {
            ComputerReportResponseDTO dtoResponse = centerService.getComputerReport();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->getComputerReport:", e);
            return APIUtil.parseException(e);
        }
    }

    @RequestMapping(value = "/center-report", method = RequestMethod.GET)
    public ResponseEntity getCenterReport(){
        try {
            CenterReportResponseDTO dtoResponse = centerService.getCenterReport();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->getCenterReport:", e);
            return APIUtil.parseException(e);
        }
    }

    @RequestMapping(value = "/exam-report", method = RequestMethod.GET)
    public ResponseEntity getExamReport(){
        try {
            ExamReportResponseDTO dtoResponse = centerService.getExamReport();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.centerNotRegistered.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->getExamReport:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * A POST because it asks the service to upload. The service's own ResponseMessage becomes the
     * data of a second, outer ResponseMessage, passed with the noServerReply text.
     */
    @RequestMapping(value = "/upload-center-report", method = RequestMethod.POST)
    public ResponseEntity uploadCenterReport(){
        try {
            ResponseMessage dtoResponse = centerService.uploadCenterReport();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.noServerReply.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->uploadCenterReport:", e);
            return APIUtil.parseException(e);
        }
    }

    /**
     * Same shape as the center report upload, applied to the computer report.
     */
    @RequestMapping(value = "/upload-computer-report", method = RequestMethod.POST)
    public ResponseEntity uploadComputerReport(){
        try {
            ResponseMessage dtoResponse = centerService.uploadComputerReport();
            ResponseMessage responseMessage = APIUtil.createDefaultResponse(dtoResponse, ErrorMessagesEnum.noServerReply.getMeaning());
            return ResponseEntity.status(HttpStatus.OK).body(responseMessage);
        } catch (Exception e) {
            logger.error("CenterControllerAdmin->uploadComputerReport:", e);
            return APIUtil.parseException(e);
        }
    }
}
