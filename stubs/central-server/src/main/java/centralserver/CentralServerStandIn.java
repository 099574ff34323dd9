/*
 * Stand-in for the central server that the admin app's AutobotClient calls. It is not the real
 * server: it answers the same paths from its own data files and keeps uploads as JSON files.
 */
package centralserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class CentralServerStandIn {
    private static final String OK = "OK";
    private static final String FAIL = "FAIL";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path uploads = Paths.get("uploads");

    public static void main(String[] args) {
        SpringApplication.run(CentralServerStandIn.class, args);
    }

    @PostMapping("/api/center/verify-reference-number")
    public Map<String, Object> verifyReferenceNumber(@RequestBody Map<String, Object> request) throws IOException {
        Map<String, Object> center = findCenter("referenceNumber", request.get("referenceNumber"));
        if (center == null) {
            return reply(FAIL, "No center is registered under reference number " + request.get("referenceNumber") + ".");
        }
        Map<String, Object> reply = reply(OK, "Center found.");
        reply.putAll(center);
        return reply;
    }

    @GetMapping("/api/exam/default-settings")
    public Map<String, Object> examDefaultSettings() throws IOException {
        Map<String, Object> reply = reply(OK, "Exam defaults.");
        try (InputStream in = new ClassPathResource("exam-defaults.json").getInputStream()) {
            reply.putAll(mapper.readValue(in, new TypeReference<Map<String, Object>>() {}));
        }
        return reply;
    }

    @PostMapping("/api/exam/upload-exam")
    public Map<String, Object> uploadExam(@RequestBody Map<String, Object> exam) throws IOException {
        return save(exam, "exam-" + exam.get("examUUID") + ".json");
    }

    @PostMapping("/api/report/upload-center-report")
    public Map<String, Object> uploadCenterReport(@RequestBody Map<String, Object> report) throws IOException {
        return save(report, "center-report.json");
    }

    @PostMapping("/api/report/upload-computer-report")
    public Map<String, Object> uploadComputerReport(@RequestBody Map<String, Object> report) throws IOException {
        return save(report, "computer-report.json");
    }

    @PostMapping("/api/report/remove-reports")
    public Map<String, Object> removeReports(@RequestBody Map<String, Object> request) throws IOException {
        Object centerUUID = request.get("centerUUID");
        if (findCenter("uuid", centerUUID) == null) {
            return reply(FAIL, "Unknown center " + centerUUID + ".");
        }
        int removed = 0;
        Path folder = uploads.resolve(centerUUID.toString());
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> reports = Files.newDirectoryStream(folder, "*-report.json")) {
                for (Path report : reports) {
                    Files.delete(report);
                    removed++;
                }
            }
        }
        return reply(OK, "Removed " + removed + " report files.");
    }

    private Map<String, Object> save(Map<String, Object> body, String fileName) throws IOException {
        Object centerUUID = body.get("centerUUID");
        if (findCenter("uuid", centerUUID) == null) {
            return reply(FAIL, "Unknown center " + centerUUID + ".");
        }
        Path folder = Files.createDirectories(uploads.resolve(centerUUID.toString()));
        mapper.writerWithDefaultPrettyPrinter().writeValue(folder.resolve(fileName).toFile(), body);
        return reply(OK, "Saved " + fileName + ".");
    }

    private Map<String, Object> findCenter(String field, Object value) throws IOException {
        try (InputStream in = new ClassPathResource("centers.json").getInputStream()) {
            List<Map<String, Object>> centers = mapper.readValue(in, new TypeReference<List<Map<String, Object>>>() {});
            return centers.stream().filter(center -> center.get(field).equals(value)).findFirst().orElse(null);
        }
    }

    private Map<String, Object> reply(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }
}
