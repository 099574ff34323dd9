/*
 * Exercises the admin center endpoints end to end. Each test registers the center through the
 * central double and sets up nodes and exams through the same REST and STOMP paths the nodes use.
 * It then checks the reports and uploads. Values are read from the JSON data map, so counts appear
 * as integers and percentages as strings.
 */
package autobot.app.admin.center;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;
import autobot.app.admin.exam.ExamSessionEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CenterControllerAdminTest extends AdminTestBase {

    @Test
    void detailsAreTheStoredCenterOrNotRegistered() {
        // Before any verification the details call fails with a fixed message; afterwards it
        // returns central's center data.
        assertThat(get("/api/admin/center/details")).containsEntry("code", "FAIL").containsEntry("message", "Center not registered.");
        registerCenter();
        assertThat(data(get("/api/admin/center/details"))).containsEntry("referenceNumber", "REF-1").containsEntry("capacity", 100);
    }

    @Test
    void verifyStoresOneCenterAndPassesOnCentralsRefusal() {
        registerCenter();
        // Verifying the same reference number again still leaves one stored center.
        Map<String, Object> verified = post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-1"));
        assertThat(data(verified)).containsEntry("uuid", "center-1");
        assertThat(centerRepository.count()).isEqualTo(1);
        // The body sent to central carries the reference number and the app version.
        assertThat(centralReceived.get("/api/center/verify-reference-number")).contains("\"REF-1\"", "\"1.0.0\"");

        // Central's FAIL message is passed back to the admin unchanged.
        centralReplies.put("/api/center/verify-reference-number", "{\"code\":\"FAIL\",\"message\":\"Reference number REF-9 not found.\"}");
        assertThat(post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-9")))
                .containsEntry("code", "FAIL").containsEntry("message", "Reference number REF-9 not found.");

        // Without a reply the double answers 503; the admin gets a message starting "Center could
        // not be verified." and the center stored earlier stays.
        centralReplies.remove("/api/center/verify-reference-number");
        assertThat((String) post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-1")).get("message"))
                .startsWith("Center could not be verified.");
        assertThat(centerRepository.findAll().get(0).getReferenceNumber()).isEqualTo("REF-1");
    }

    @Test
    void computerReportCountsTheExamsComputers() throws Exception {
        registerCenter();
        String shared1 = nodeUUID(registerNode("10.0.0.1", 8000000000L, 8));
        String shared2 = nodeUUID(registerNode("10.0.0.1", 8000000000L, 8));
        String thin = nodeUUID(registerNode("10.0.0.2", 1073741824L, 2));
        registerNode("10.0.0.3", 8000000000L, 8);
        String examUUID = createExam(5, 3);
        post("/api/admin/exam/start-exam/" + examUUID, null);
        join(examUUID, shared1, shared2, thin);

        Map<String, Object> report = data(get("/api/admin/center/computer-report"));
        // The list has three entries, matching the three joined nodes rather than the four
        // registered ones.
        assertThat((List<?>) report.get("nodeList")).hasSize(3);
        // These counts rest on the fixed setup above; changing any node's address, memory or
        // processors changes them.
        assertThat(report).containsEntry("totalRealizedNodes", 3).containsEntry("totalZeroThinNodes", 2).containsEntry("totalThinNodes", 1)
                .containsEntry("totalStandaloneNodes", 1).containsEntry("totalNodesWithLessThan18GigRam", 1)
                .containsEntry("centerUUID", "center-1");
    }

    @Test
    void centerReportGivesPercentagesAsText() throws Exception {
        registerCenter();
        String strong = nodeUUID(registerNode("10.0.0.1", 8000000000L, 8));
        String weak = nodeUUID(registerNode("10.0.0.2", 1000000000L, 2));
        String examUUID = createExam(5, 2);
        post("/api/admin/exam/start-exam/" + examUUID, null);
        join(examUUID, strong, weak);
        // The weak node reports CPU 90 and the strong node submits the exam, so each percentage
        // covers one node of two: 1 / 2 × 100 gives the text "50.0".
        post("/api/client/exam/submit-answer", Map.of("examUUID", examUUID, "nodeUUID", weak, "cpuUsage", 90));
        post("/api/client/exam/submit-exam", Map.of("examUUID", examUUID, "nodeUUID", strong));

        assertThat(data(get("/api/admin/center/center-report")))
                .containsEntry("averageSchedulePerformance", "100.0").containsEntry("totalStartedVSSelfEnded", "50.0")
                .containsEntry("cpuOverEightyPercentPercentage", "50.0").containsEntry("ramLessThanPointEightPercentage", "50.0")
                .containsEntry("centerReferenceNumber", "REF-1");
    }

    @Test
    void examReportCompletesPastExamsAndMarksExamsWithoutNodesOutdated() throws Exception {
        registerCenter();
        String nodeUUID = nodeUUID(registerNode("10.0.0.1", 8000000000L, 8));
        registerNode("10.0.0.2", 8000000000L, 8);
        // The older exam, capacity 1, is created first and then displaced by the second exam,
        // which is started with one of its two nodes joined.
        String olderExamUUID = createExam(5, 1);
        String examUUID = createExam(5, 2);
        post("/api/admin/exam/start-exam/" + examUUID, null);
        join(examUUID, nodeUUID);
        ExamSessionEntity exam = examSessionRepository.findByExamUUID(examUUID);
        // Moving the end time one second into the past makes the next report treat the exam as
        // finished.
        exam.setEndDateTime(new Date(System.currentTimeMillis() - 1000));
        examSessionRepository.save(exam);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> exams = (List<Map<String, Object>>) data(get("/api/admin/center/exam-report")).get("nodeList");
        // Newest exam first. The report also saves COMPLETED to the started exam, and the older
        // exam, with capacity 1 and no started node, shows 1 disconnected node (1 − 0).
        assertThat(exams).extracting(record -> record.get("examUUID")).containsExactly(examUUID, olderExamUUID);
        assertThat(exams.get(0)).containsEntry("status", "COMPLETED");
        assertThat(exams.get(1)).containsEntry("status", "OUTDATED").containsEntry("disconnectedNodes", 1);
        assertThat(examSessionRepository.findByExamUUID(examUUID).getStatus()).isEqualTo("COMPLETED");
    }

    @Test
    void reportUploadsSendFreshReportsToCentral() {
        registerCenter();
        // Both uploads need OK replies from central; the admin returns central's reply as its
        // data, and the bodies sent carry center-1.
        centralReplies.put("/api/report/upload-center-report", "{\"code\":\"OK\"}");
        centralReplies.put("/api/report/upload-computer-report", "{\"code\":\"OK\"}");

        assertThat(data(post("/api/admin/center/upload-center-report", null))).containsEntry("code", "OK");
        assertThat(centralReceived.get("/api/report/upload-center-report")).contains("\"centerUUID\":\"center-1\"");
        assertThat(data(post("/api/admin/center/upload-computer-report", null))).containsEntry("code", "OK");
        assertThat(centralReceived.get("/api/report/upload-computer-report")).contains("\"centerUUID\":\"center-1\"");
    }
}
