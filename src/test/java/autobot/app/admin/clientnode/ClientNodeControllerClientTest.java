/*
 * Checks node registration from the client side. It covers the names and numbers the app hands out
 * and the connected-node count broadcast to the admin topic. It also covers the refusals for an
 * old app version or a full exam or center, and the reply that sends a returning node back into a
 * running exam.
 */
package autobot.app.admin.clientnode;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;

class ClientNodeControllerClientTest extends AdminTestBase {

    @Test
    void registerNodeNamesItAndBroadcastsTheConnectedCount() throws Exception {
        registerCenter();
        StompSession session = stomp();
        // The subscription comes before either registration, so both count updates are caught in
        // order.
        BlockingQueue<Map<String, Object>> counts = subscribe(session, "/topic/watch-connected-nodes-admin");
        registerNode("10.0.0.1", 8000000000L, 8);
        Map<String, Object> registered = data(registerNode("10.0.0.2", 8000000000L, 8));

        long id = clientNodeRepository.findByNodeUUID((String) registered.get("nodeUUID")).getId();
        // The name and number derive from the stored row id: id 2 gives "Candidate 2" and
        // registration number 7590900 − 2 = 7590898.
        assertThat(registered).containsEntry("candidateName", "Candidate " + id)
                .containsEntry("registrationNumber", String.valueOf(7590900 - id)).containsEntry("examInProgress", false);
        assertThat(counts.poll(5, TimeUnit.SECONDS)).containsEntry("totalConnectedNodes", 1);
        assertThat(counts.poll(5, TimeUnit.SECONDS)).containsEntry("totalConnectedNodes", 2);
    }

    @Test
    void registerNodeRefusesAWrongVersionAndAFullCenterOrExam() {
        // The version check refuses even before any center is registered.
        assertThat(post("/api/client/node/connect-to-server", Map.of("appVersion", "0.9", "ipAddress", "10.0.0.1")))
                .containsEntry("message", "Cannot register due to outdated app. Please update to version: 1.0.0");

        // A center of capacity 2 and an exam of capacity 1 let one node in and refuse the second.
        // A new exam of capacity 2 takes over and admits it, and the third node is refused by the
        // center limit, leaving two rows.
        centralReplies.put("/api/center/verify-reference-number", CENTER.replace("\"capacity\":100", "\"capacity\":2"));
        post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-1"));
        registerNode("10.0.0.1", 8000000000L, 8);
        createExam(5, 1);
        assertThat((String) registerNode("10.0.0.2", 8000000000L, 8).get("message")).contains("capacity limit reached for pending exam");
        createExam(5, 2);
        registerNode("10.0.0.2", 8000000000L, 8);
        assertThat((String) registerNode("10.0.0.3", 8000000000L, 8).get("message")).contains("capacity limit reached for this center");
        assertThat(clientNodeRepository.count()).isEqualTo(2);
    }

    @Test
    void aNodeRegisteringAgainDuringAnExamIsToldToJoinIt() throws Exception {
        String[] exam = startedExam(5, 2);
        // Sending its nodeUUID again during the started exam returns the same UUID, examInProgress
        // true and the start notification for that exam.
        Map<String, Object> again = data(post("/api/client/node/connect-to-server",
                Map.of("appVersion", "1.0.0", "ipAddress", "10.0.0.1", "nodeUUID", exam[1])));
        assertThat(again).containsEntry("nodeUUID", exam[1]).containsEntry("examInProgress", true);
        assertThat(again.get("examSessionStartNotificationDTO").toString()).contains(exam[0]);

        // A later exam is created and started while the node at index 2 joins the first exam; the
        // returning node is still told an exam is in progress, and joining the later exam reports
        // 1 connected node.
        String laterExamUUID = createExam(5, 1);
        post("/api/admin/exam/start-exam/" + laterExamUUID, null);
        join(exam[0], exam[2]);
        assertThat(data(post("/api/client/node/connect-to-server", Map.of("appVersion", "1.0.0", "ipAddress", "10.0.0.1",
                "nodeUUID", exam[1])))).containsEntry("examInProgress", true);
        assertThat(join(laterExamUUID, exam[1])).containsEntry("connectedNodes", 1);
    }
}
