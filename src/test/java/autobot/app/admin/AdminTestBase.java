/*
 * Shared harness for the integration tests. The static block starts the central double before
 * Spring asks centralUrl for its address, and each test starts from emptied tables and only the
 * defaults reply. Helpers drive the app through its REST paths and a STOMP client and return
 * replies as plain maps. They stack: startedExam registers the center, then the nodes, then
 * creates and starts the exam, while join opens its own socket session and waits for one admin
 * message per node.
 */
package autobot.app.admin;

import autobot.app.admin.center.CenterRepository;
import autobot.app.admin.clientnode.ClientNodeRepository;
import autobot.app.admin.exam.ExamSessionNodeRepository;
import autobot.app.admin.exam.ExamSessionRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Runs the whole admin app on a random port with an in-memory database. The central server is
 * replaced by a small HTTP double on this machine: it answers each path with the JSON text put in
 * centralReplies (no text: 503) and keeps the last body it was sent in centralReceived.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:admin")
public abstract class AdminTestBase {
    /**
     * Durations 1 and 60, question counts 5 and 180, and capacities 1, 2, 3 and 100 are what the
     * exam tests check against; for example, duration 7 or capacity 4 is refused.
     */
    public static final String DEFAULTS = "{\"code\":\"OK\",\"allowedDurations\":[1,60],\"allowedNumberOfQuestions\":[5,180],"
            + "\"allowedCapacities\":[1,2,3,100],\"capacity\":100,\"defaultDuration\":60}";
    /**
     * Central's answer to a reference-number check: center-1, reference REF-1, capacity 100; tests
     * that need a small center replace the capacity text with 2.
     */
    public static final String CENTER = "{\"code\":\"OK\",\"uuid\":\"center-1\",\"centerName\":\"Test Center\","
            + "\"referenceNumber\":\"REF-1\",\"status\":\"ACTIVE\",\"capacity\":100,\"backupCapacity\":5}";

    /**
     * These are concurrent maps because the server's dispatcher thread reads and writes them while
     * the test thread does too.
     */
    protected static final Map<String, String> centralReplies = new ConcurrentHashMap<>();
    protected static final Map<String, String> centralReceived = new ConcurrentHashMap<>();
    private static final HttpServer central;

    static {
        try {
            // Port 0 lets the system pick a free port, which centralUrl reads back; backlog 0
            // means the system default.
            central = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        central.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            centralReceived.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply = centralReplies.get(path);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (reply == null) {
                // A 503 with no body (length -1) makes the Feign call fail, which the tests use to
                // act out an unreachable central server.
                exchange.sendResponseHeaders(503, -1);
            } else {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        central.start();
        // This reply is set here rather than per test because the defaults are needed before any
        // test method runs; clearTables keeps this entry.
        centralReplies.put("/api/exam/default-settings", DEFAULTS);
    }

    @DynamicPropertySource
    static void centralUrl(DynamicPropertyRegistry registry) {
        // The supplier runs when the context is built, after the static block, so the port is
        // already known; the value becomes AutobotClient's base URL.
        registry.add("autobot.server.url", () -> "http://localhost:" + central.getAddress().getPort());
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected ClientNodeRepository clientNodeRepository;

    @Autowired
    protected ExamSessionRepository examSessionRepository;

    @Autowired
    protected ExamSessionNodeRepository examSessionNodeRepository;

    @Autowired
    protected CenterRepository centerRepository;

    /**
     * The in-memory database belongs to the Spring context, which tests with the same setup share,
     * so rows from earlier tests must be removed.
     */
    @BeforeEach
    void clearTables() {
        examSessionNodeRepository.deleteAll();
        examSessionRepository.deleteAll();
        clientNodeRepository.deleteAll();
        centerRepository.deleteAll();
        // Drops the replies a test added, so any path the next test does not set answers 503.
        centralReplies.keySet().retainAll(List.of("/api/exam/default-settings"));
        centralReceived.clear();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body) {
        // TestRestTemplate returns the body even for 4xx and 5xx replies, so refused requests
        // still give their code and message fields.
        return rest.postForObject(path, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    protected void registerCenter() {
        // The reply must be in place first, since the admin's verify call forwards to central and
        // keeps the center it returns.
        centralReplies.put("/api/center/verify-reference-number", CENTER);
        post("/api/admin/center/verify-reference-number", Map.of("referenceNumber", "REF-1"));
    }

    protected Map<String, Object> registerNode(String ipAddress, long memSizeTotalAvailable, int cpuProcessors) {
        // Both memory fields get the same value as text; 1.0.0 is the app version that
        // registration accepts.
        return post("/api/client/node/connect-to-server", Map.of("appVersion", "1.0.0", "ipAddress", ipAddress,
                "memSize", String.valueOf(memSizeTotalAvailable), "memSizeTotalAvailable", String.valueOf(memSizeTotalAvailable),
                "netSpeedLong", "1000000000", "cpuProcessors", cpuProcessors));
    }

    protected String nodeUUID(Map<String, Object> registration) {
        return (String) data(registration).get("nodeUUID");
    }

    protected String createExam(int numberOfQuestions, int capacity) {
        Map<String, Object> created = post("/api/admin/exam/create-new-exam", Map.of("examName", "Exam E1",
                "duration", 60, "numberOfQuestions", numberOfQuestions, "capacity", capacity));
        return (String) data(created).get("examUUID");
    }

    /**
     * A registered center, the given number of nodes, and a started 60-minute exam of that
     * capacity. Returns the exam UUID followed by the node UUIDs.
     */
    protected String[] startedExam(int numberOfQuestions, int nodes) {
        registerCenter();
        // Slot 0 holds the exam, so node i sits at index i with address 10.0.0.i; for example,
        // nodes = 2 gives {exam, node1, node2}.
        String[] uuids = new String[nodes + 1];
        for (int i = 1; i <= nodes; i++) {
            uuids[i] = nodeUUID(registerNode("10.0.0." + i, 8000000000L, 8));
        }
        // Capacity equals the node count, since start-exam refuses an exam with fewer registered
        // nodes than its capacity.
        uuids[0] = createExam(numberOfQuestions, nodes);
        // The start reply is not checked, so a refused start shows up only in later assertions.
        post("/api/admin/exam/start-exam/" + uuids[0], null);
        return uuids;
    }

    protected Map<String, Object> answer(String examUUID, String nodeUUID) {
        return post("/api/client/exam/submit-answer", Map.of("examUUID", examUUID, "nodeUUID", nodeUUID, "cpuUsage", 10));
    }

    /**
     * Joins each node to the exam over STOMP and returns the last session sent to the admin topic.
     */
    protected Map<String, Object> join(String examUUID, String... nodeUUIDs) throws Exception {
        StompSession session = stomp();
        // Subscribing before any join makes sure the first update is caught.
        BlockingQueue<Map<String, Object>> adminMessages = subscribe(session, "/topic/watch-exam-session-admin");
        Map<String, Object> last = null;
        for (String nodeUUID : nodeUUIDs) {
            session.send("/app/join-exam", Map.of("examUUID", examUUID, "nodeUUID", nodeUUID));
            // One poll per join keeps the replies in step with the sends; after 5 silent seconds
            // poll gives null, so the result can be null.
            last = adminMessages.poll(5, TimeUnit.SECONDS);
        }
        session.disconnect();
        return last;
    }

    protected StompSession stomp() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        return client.connect("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(5, TimeUnit.SECONDS);
    }

    /**
     * Subscribes and waits until the broker has the subscription, so no later message is missed.
     */
    protected BlockingQueue<Map<String, Object>> subscribe(StompSession session, String topic) throws Exception {
        BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                // Frames arrive on a client thread, and the blocking queue hands them to the test
                // thread, which polls with a timeout.
                messages.add((Map<String, Object>) payload);
            }
        });
        // The wait is a fixed 300 ms sleep, not a confirmation from the server.
        Thread.sleep(300);
        return messages;
    }
}
