/*
 * Declares the HTTP calls to the central server through Spring Cloud OpenFeign. Each method
 * targets one path, sends its argument as the JSON body for POSTs and decodes the JSON reply into
 * the declared type. A non-2xx reply surfaces as an exception from the call, which is how the
 * tests' 503 answers reach the callers.
 */
package autobot.app.admin.http;

import autobot.app.admin.center.CenterDetailsServerDTO;
import autobot.app.admin.center.CenterReportResponseDTO;
import autobot.app.admin.center.ComputerReportResponseDTO;
import autobot.app.admin.center.VerifyCenterRequest;
import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.exam.ExamDefaultServerDTO;
import autobot.app.admin.exam.ExamSessionDTO;
import autobot.app.admin.exam.RemoveReportsRequestDTO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The central server; its base URL is the autobot.server.url setting.
 */
@FeignClient(name = "autobot", url = "${autobot.server.url}")
public interface AutobotClient {

    /**
     * The tests expect the body sent here to include the reference number and the app version
     * 1.0.0.
     */
    @PostMapping("/api/center/verify-reference-number")
    CenterDetailsServerDTO getCenterByReferenceNumber(@RequestBody VerifyCenterRequest requestDTO);

    /**
     * The only GET, with no body; the tests expect its defaults to be stored at application start.
     */
    @GetMapping("/api/exam/default-settings")
    ExamDefaultServerDTO getExamDefaultSettings();

    @PostMapping("/api/exam/upload-exam")
    ResponseMessage uploadExam(@RequestBody ExamSessionDTO examSessionDTO);

    @PostMapping("/api/report/upload-center-report")
    ResponseMessage uploadCenterReport(@RequestBody CenterReportResponseDTO reportDTO);

    @PostMapping("/api/report/upload-computer-report")
    ResponseMessage uploadComputerReport(@RequestBody ComputerReportResponseDTO reportDTO);

    @PostMapping("/api/report/remove-reports")
    ResponseMessage removeAllReports(@RequestBody RemoveReportsRequestDTO requestDTO);
}
