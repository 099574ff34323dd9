/*
 * Tests the RDP variants of joining, pulse checking, answering and submitting. In each, one call
 * carries a list of client entries, each with an rdpNodeUUID and a connected flag. These calls
 * leave the node table empty, so the tests read node state back through join-exam-rdp with an
 * empty list, which returns the in-memory node list. Submitting writes the ended nodes to the
 * table only later, so that test polls for the rows.
 */
package autobot.app.admin.exam;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The RDP entry points switch the exam service to its in-memory mode until the next exam starts,
 * and the delayed sync writes to the table later, so this class gets an application of its own.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class ExamRdpTest extends AdminTestBase {

    /**
     * Builds rdpClientDTOList entries that all share one connected flag. Tests concatenate two
     * calls to mix connected and disconnected clients.
     */
    private static List<Map<String, Object>> clients(boolean connected, String... nodeUUIDs) {
        List<Map<String, Object>> clients = new ArrayList<>();
        for (String nodeUUID : nodeUUIDs) {
            clients.add(Map.of("rdpNodeUUID", nodeUUID, "connected", connected));
        }
        return clients;
    }

    /**
     * Posts to the named endpoint under /api/client/exam/ and returns the reply passed through
     * data.
     */
    private Map<String, Object> rdp(String path, String examUUID, List<Map<String, Object>> clients) {
        return data(post("/api/client/exam/" + path, Map.of("examUUID", examUUID, "rdpClientDTOList", clients)));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> memoryNode(String examUUID, int index) {
        // Joining with an empty client list adds no one, so the call acts as a read of the current
        // session. The index follows the order of nodesList, which these tests rely on matching
        // the order the clients joined.
        return ((List<Map<String, Object>>) rdp("join-exam-rdp", examUUID, List.of()).get("nodesList")).get(index);
    }

    @Test
    void joinExamRdpAddsTheHostsKnownClients() throws Exception {
        String[] exam = startedExam(5, 2);
        // "unknown" is not a node of this exam, so only exam[1] joins and connectedNodes is 1.
        Map<String, Object> joined = rdp("join-exam-rdp", exam[0], clients(true, exam[1], "unknown"));
        assertThat(joined).containsEntry("connectedNodes", 1);

        StompSession session = stomp();
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");
        // The STOMP variant then adds exam[2]. exam[1] is already joined and is not counted twice,
        // which gives 2 rather than 3.
        session.send("/app/join-exam-rdp", Map.of("examUUID", exam[0], "rdpClientDTOList", clients(true, exam[1], exam[2])));
        Map<String, Object> session2 = adminMessages.poll(5, TimeUnit.SECONDS);
        assertThat(session2).containsEntry("connectedNodes", 2);
        assertThat(session2.get("nodesList").toString()).contains(exam[1], exam[2]);
        // All RDP joins stay in memory, so the node table is still empty.
        assertThat(examSessionNodeRepository.count()).isZero();
    }

    @Test
    void aTableExamStartedAfterAnRdpExamEndsWithItsTableNodes() throws Exception {
        String[] exam = startedExam(5, 1);
        rdp("join-exam-rdp", exam[0], clients(true, exam[1]));
        // The second exam is joined through the plain join. Ending it must still broadcast a node
        // list that contains exam[1].
        String tableExamUUID = createExam(5, 1);
        post("/api/admin/exam/start-exam/" + tableExamUUID, null);
        join(tableExamUUID, exam[1]);

        StompSession session = stomp();
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");
        post("/api/admin/exam/end-exam/" + tableExamUUID, null);
        assertThat(adminMessages.poll(5, TimeUnit.SECONDS).get("nodesList").toString()).contains(exam[1]);
    }

    @Test
    void pulseCheckRdpKeepsConnectedClientsActive() throws Exception {
        String[] exam = startedExam(5, 2);
        rdp("join-exam-rdp", exam[0], clients(true, exam[1], exam[2]));
        // exam[1] is reported connected and exam[2] is not.
        List<Map<String, Object>> pulse = new ArrayList<>(clients(true, exam[1]));
        pulse.addAll(clients(false, exam[2]));

        stomp().send("/app/pulse-check-rdp", pulse);
        // Polls for up to 5 seconds until the first in-memory node gets an updatedAt. The
        // disconnected second node must still have none.
        for (int i = 0; i < 50 && memoryNode(exam[0], 0).get("updatedAt") == null; i++) {
            Thread.sleep(100);
        }
        assertThat(memoryNode(exam[0], 0).get("updatedAt")).isNotNull();
        assertThat(memoryNode(exam[0], 1).get("updatedAt")).isNull();
    }

    @Test
    void submitAnswerRdpCountsForEachConnectedClient() {
        String[] exam = startedExam(5, 2);
        rdp("join-exam-rdp", exam[0], clients(true, exam[1], exam[2]));
        List<Map<String, Object>> batch = new ArrayList<>(clients(true, exam[1]));
        batch.addAll(clients(false, exam[2]));

        // Only the connected client counts: the reply shows 1 of 5 answers with CONTINUE, and the
        // stored counts are 1 and 0.
        assertThat(rdp("submit-answer-rdp", exam[0], batch)).containsEntry("totalSubmissionsByNode", 1).containsEntry("instruction", "CONTINUE");
        assertThat(memoryNode(exam[0], 0)).containsEntry("submissionCount", 1);
        assertThat(memoryNode(exam[0], 1)).containsEntry("submissionCount", 0);
    }

    @Test
    void submitExamRdpEndsTheClientsAndWritesThemToTheTableLater() throws Exception {
        String[] exam = startedExam(5, 2);
        rdp("join-exam-rdp", exam[0], clients(true, exam[1], exam[2]));

        assertThat(rdp("submit-exam-rdp", exam[0], clients(true, exam[1], exam[2]))).containsEntry("code", "OK");
        // The session's submitted total is updated at once, while the node table still has no
        // rows.
        assertThat(examSessionRepository.findByExamUUID(exam[0]).getTotalNodesSubmitted()).isEqualTo(2);
        assertThat(examSessionNodeRepository.count()).isZero();
        // Waits at most 200 × 100 ms = 20 seconds for the delayed sync to write both rows.
        for (int i = 0; i < 200 && examSessionNodeRepository.count() < 2; i++) {
            Thread.sleep(100);
        }
        assertThat(examSessionNodeRepository.findAllByExamUUID(exam[0]))
                .extracting(ExamSessionNodeEntity::getEndStatus).containsExactly("ENDED", "ENDED");
    }
}
