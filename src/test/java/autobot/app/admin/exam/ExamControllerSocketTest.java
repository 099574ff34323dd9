/*
 * Tests the STOMP message endpoints of the exam controller and the scheduled statistics pass that
 * reports on the admin topic. Tests send frames through a session from stomp(). They then either
 * poll a queue filled by subscribe for the admin broadcast, or poll the node repository in 100 ms
 * steps, because the server handles these messages off the test thread. jdbcTemplate back-dates a
 * node's updated_at straight in the table.
 */
package autobot.app.admin.exam;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.simp.stomp.StompSession;

class ExamControllerSocketTest extends AdminTestBase {
    /**
     * Used only to write the updated_at column directly, which the repository save path does not
     * let the test set.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void joinExamAddsTheNodeAndSendsTheSessionToTheAdmin() throws Exception {
        String[] exam = startedExam(5, 1);
        Map<String, Object> session = join(exam[0], exam[1]);

        // The map returned by join carries the exam UUID, a connected count of one and a node list
        // naming exam[1].
        assertThat(session).containsEntry("examUUID", exam[0]).containsEntry("connectedNodes", 1);
        assertThat(session.get("nodesList").toString()).contains(exam[1]);
        ExamSessionNodeEntity node = examSessionNodeRepository.findByNodeUUID(exam[1]);
        assertThat(node.getExamUUID()).isEqualTo(exam[0]);
        assertThat(node.getConnectedStatus()).isEqualTo("CONNECTED");
    }

    @Test
    void pulseCheckKeepsTheNodeConnected() throws Exception {
        String[] exam = startedExam(5, 1);
        join(exam[0], exam[1]);
        ExamSessionNodeEntity node = examSessionNodeRepository.findByNodeUUID(exam[1]);
        // The node is forced to NOT_CONNECTED first, so that only the pulse check can set it back
        // to CONNECTED.
        node.setConnectedStatus("NOT_CONNECTED");
        examSessionNodeRepository.save(node);

        StompSession session = stomp();
        session.send("/app/pulse-check", Map.of("nodeUUID", exam[1]));
        // Waits at most 50 × 100 ms = 5 seconds for the handler, and leaves early once the status
        // flips.
        for (int i = 0; i < 50 && !"CONNECTED".equals(examSessionNodeRepository.findByNodeUUID(exam[1]).getConnectedStatus()); i++) {
            Thread.sleep(100);
        }
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[1]).getConnectedStatus()).isEqualTo("CONNECTED");
    }

    @Test
    void pingIsAcceptedWithoutAReply() throws Exception {
        String[] exam = startedExam(5, 1);
        StompSession session = stomp();
        // Subscribing first means the broadcast caused by the join below lands in the queue.
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");
        // The ping gets no reply. The test only shows it leaves the session usable: the join sent
        // after it is still handled and the session stays connected.
        session.send("/app/ping", "ping");
        session.send("/app/join-exam", Map.of("examUUID", exam[0], "nodeUUID", exam[1]));

        assertThat(adminMessages.poll(5, TimeUnit.SECONDS)).containsEntry("connectedNodes", 1);
        assertThat(session.isConnected()).isTrue();
    }

    /**
     * A node silent for over 20 seconds is marked NOT_CONNECTED by the next statistics pass, and,
     * having been flagged, gets no final-stretch credit when it submits.
     */
    @Test
    void statisticsPassMarksSilentNodesAndDeniesThemTheFinalStretchCredit() throws Exception {
        String[] exam = startedExam(5, 2);
        join(exam[0], exam[1], exam[2]);
        // Back-dates exam[2] by 60 seconds, well past the silence limit, while exam[1] keeps its
        // fresh timestamp from joining.
        jdbcTemplate.update("UPDATE exam_session_node_entity SET updated_at = ? WHERE nodeuuid = ?",
                new Date(System.currentTimeMillis() - 60000), exam[2]);
        StompSession session = stomp();
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");

        // Nothing is sent, so the 15-second poll waits for the scheduled pass to broadcast on its
        // own. The expected figures are one of two nodes still connected and one network failure
        // from one unique node, while disconnectedNodes stays 0.
        Map<String, Object> statistics = adminMessages.poll(15, TimeUnit.SECONDS);
        assertThat(statistics).containsEntry("connectedNodes", 1).containsEntry("totalNetworkFailureCount", 1)
                .containsEntry("totalNetworkFailureByUniqueNodeCount", 1).containsEntry("disconnectedNodes", 0);
        ExamSessionNodeEntity silent = examSessionNodeRepository.findByNodeUUID(exam[2]);
        assertThat(silent.getConnectedStatus()).isEqualTo("NOT_CONNECTED");
        assertThat(silent.getTotalNetworkFailureDuringExam()).isEqualTo(1);
        assertThat(examSessionRepository.findByExamUUID(exam[0]).getConnectedNodes()).isEqualTo(1);

        // Both nodes submit having answered none of the 5 questions. exam[1] is credited up to 5,
        // while exam[2], flagged by the pass, stays at zero.
        for (int i = 1; i <= 2; i++) {
            post("/api/client/exam/submit-exam", Map.of("examUUID", exam[0], "nodeUUID", exam[i]));
        }
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[1]).getSubmissionCount()).isEqualTo(5);
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[2]).getSubmissionCount()).isZero();
    }
}
