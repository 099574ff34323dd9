/*
 * Covers the admin exam endpoints in the order of an exam's life: default settings, creation and
 * its checks, start with its node notice, monitoring, ending, upload to central and report
 * removal. Each test builds its state through the REST helpers. Socket tests subscribe before the
 * action whose message they wait for.
 */
package autobot.app.admin.exam;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

class ExamControllerAdminTest extends AdminTestBase {

    @Test
    void defaultSettingsNeedACenterAndNameTheNextExam() {
        // Without a center the defaults call fails; with one, the next exam is named "Exam E1" and
        // the durations are central's list.
        assertThat(get("/api/admin/exam/default-settings")).containsEntry("code", "FAIL");
        registerCenter();
        Map<String, Object> defaults = data(get("/api/admin/exam/default-settings"));
        assertThat(defaults).containsEntry("examName", "Exam E1").containsEntry("allowedDurations", List.of(1, 60));
    }

    @Test
    void createNewExamSavesAPendingExamAndClosesOpenOnes() {
        registerCenter();
        String firstExamUUID = createExam(5, 2);
        // Creating a second exam leaves it PENDING and turns the first, still open, into
        // DISCONTINUED.
        String examUUID = createExam(180, 100);
        assertThat(examSessionRepository.findByExamUUID(examUUID).getStatus()).isEqualTo("PENDING");
        assertThat(examSessionRepository.findByExamUUID(firstExamUUID).getStatus()).isEqualTo("DISCONTINUED");
    }

    @Test
    void createNewExamRefusesValuesOutsideTheDefaultsAndTheCenter() {
        // The center allows only 2 seats, so capacity 3 passes the defaults check but fails the
        // center check.
        centralReplies.put("/api/center/verify-reference-number", CENTER.replace("\"capacity\":100", "\"capacity\":2"));
        post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-1"));
        // 7 lies between 1 and 60 yet is refused, so the allowed values act as a list of choices,
        // not a range; likewise, 6 questions and capacity 4 are not in their lists.
        assertThat(create(7, 5, 2)).containsEntry("message", "Invalid exam duration provided: 7.");
        assertThat(create(60, 6, 2)).containsEntry("message", "Invalid number of questions provided: 6.");
        assertThat(create(60, 5, 4)).containsEntry("message", "Invalid capacity provided: 4.");
        assertThat(create(60, 5, 3)).containsEntry("message", "New exam capacity 3, exceeds centre capacity: 2");
        // No refused request stores an exam.
        assertThat(examSessionRepository.count()).isZero();
    }

    /**
     * Varies only the duration, question count and capacity; the name is fixed.
     */
    private Map<String, Object> create(int duration, int numberOfQuestions, int capacity) {
        return post("/api/admin/exam/create-new-exam", Map.of("examName", "Exam E1", "duration", duration,
                "numberOfQuestions", numberOfQuestions, "capacity", capacity));
    }

    @Test
    void startExamStartsAndNotifiesNodes() throws Exception {
        // The subscription comes before startedExam, so the start notice is not sent before anyone
        // listens.
        StompSession session = stomp();
        BlockingQueue<Map<String, Object>> notices = subscribe(session, "/topic/watch-start-exam-node");
        String examUUID = startedExam(5, 2)[0];

        assertThat(examSessionRepository.findByExamUUID(examUUID).getStatus()).isEqualTo("STARTED");
        Map<String, Object> notice = notices.poll(5, TimeUnit.SECONDS);
        assertThat(notice).containsEntry("payloadType", "START_EXAM_NOTIFICATION");
        assertThat(notice.toString()).contains(examUUID);
    }

    @Test
    void startExamRefusesUnknownStartedAndUnderfilledExams() {
        registerCenter();
        registerNode("10.0.0.1", 8000000000L, 8);
        // An unknown UUID is refused, and so is an exam of capacity 2 with one registered node; a
        // second node makes the start succeed, and a repeated start is refused.
        assertThat(post("/api/admin/exam/start-exam/unknown", null)).containsEntry("message", "Exam session not found.");
        String examUUID = createExam(5, 2);
        assertThat((String) post("/api/admin/exam/start-exam/" + examUUID, null).get("message")).startsWith("Not enough computer nodes");
        registerNode("10.0.0.2", 8000000000L, 8);
        assertThat(post("/api/admin/exam/start-exam/" + examUUID, null)).containsEntry("code", "OK");
        assertThat(post("/api/admin/exam/start-exam/" + examUUID, null)).containsEntry("message", "Exam session already started.");
    }

    @Test
    void monitorExamShowsNodesAndCompletesAnExamPastItsEnd() throws Exception {
        String[] exam = startedExam(5, 1);
        join(exam[0], exam[1]);
        Map<String, Object> monitored = data(get("/api/admin/exam/monitor-exam/" + exam[0]));
        assertThat(monitored).containsEntry("status", "STARTED");
        assertThat((List<?>) monitored.get("nodesList")).hasSize(1);

        ExamSessionEntity entity = examSessionRepository.findByExamUUID(exam[0]);
        // With the end time one second in the past, reading the exam reports COMPLETED.
        entity.setEndDateTime(new Date(System.currentTimeMillis() - 1000));
        examSessionRepository.save(entity);
        assertThat(data(get("/api/admin/exam/monitor-exam/" + exam[0]))).containsEntry("status", "COMPLETED");
    }

    @Test
    void endExamCompletesItAndNotifiesAdminAndNodes() throws Exception {
        String examUUID = startedExam(5, 1)[0];
        StompSession session = stomp();
        // Both topics are subscribed after the start, so the only messages queued come from ending
        // the exam.
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");
        BlockingQueue<Map<String, Object>> endNotices = subscribe(session, "/topic/watch-end-exam-all");

        assertThat(data(post("/api/admin/exam/end-exam/" + examUUID, null))).containsEntry("code", "OK");
        assertThat(examSessionRepository.findByExamUUID(examUUID).getStatus()).isEqualTo("COMPLETED");
        assertThat(adminMessages.poll(5, TimeUnit.SECONDS)).containsEntry("status", "COMPLETED");
        Map<String, Object> notice = endNotices.poll(5, TimeUnit.SECONDS);
        // The stop notice carries just the exam UUID as its payload.
        assertThat(notice).containsEntry("payloadType", "STOP_EXAM_NOTIFICATION").containsEntry("payload", Map.of("examUUID", examUUID));
    }

    @Test
    void uploadExamSendsItOnceUntilMarkedIncomplete() throws Exception {
        String[] exam = startedExam(5, 1);
        join(exam[0], exam[1]);
        centralReplies.put("/api/exam/upload-exam", "{\"code\":\"OK\",\"message\":\"Exam saved.\"}");

        // The first upload sends the exam, its joined node and the center's reference number. A
        // second upload is refused until set-upload-incomplete clears the mark, after which
        // central's "Exam saved." comes back as the message.
        assertThat(data(post("/api/admin/exam/upload-exam/" + exam[0], null))).containsEntry("code", "OK");
        assertThat(centralReceived.get("/api/exam/upload-exam")).contains(exam[0], exam[1], "\"centerReferenceNumber\":\"REF-1\"");
        assertThat(post("/api/admin/exam/upload-exam/" + exam[0], null)).containsEntry("message", "Exam session already uploaded.");

        assertThat(data(post("/api/admin/exam/set-upload-incomplete/" + exam[0], null))).containsEntry("code", "OK");
        assertThat(data(post("/api/admin/exam/upload-exam/" + exam[0], null))).containsEntry("message", "Exam saved.");
    }

    @Test
    void uploadExamRefusesAnExamWithoutNodes() {
        String examUUID = startedExam(5, 1)[0];
        // With no node joined, the upload is refused before central is called, so no body reaches
        // the double.
        assertThat((String) post("/api/admin/exam/upload-exam/" + examUUID, null).get("message")).startsWith("No computer nodes");
        assertThat(centralReceived).doesNotContainKey("/api/exam/upload-exam");
    }

    @Test
    void removeReportsAsksCentralForThisCenter() {
        registerCenter();
        centralReplies.put("/api/report/remove-reports", "{\"code\":\"OK\"}");
        assertThat(data(post("/api/admin/exam/remove-reports", null))).containsEntry("code", "OK");
        // The body sent is exactly the stored center's UUID as JSON.
        assertThat(centralReceived.get("/api/report/remove-reports")).isEqualTo("{\"centerUUID\":\"center-1\"}");
    }
}
