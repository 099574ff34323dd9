/*
 * Keeps one locally stored exam center record and builds computer, center and exam reports from
 * the client-node, exam-session and exam-session-node repositories. verifyReferenceNumber asks the
 * remote service for a center and replaces the stored row with the answer, and later calls read
 * that row back with findAll().get(0). The report methods only read counts and entities, except
 * getExamReport, which first updates older exams and then persists status changes. The two upload
 * methods rebuild a report and send it through AutobotClient.
 */
package autobot.app.admin.center;

import autobot.app.admin.clientnode.ClientNodeEntity;
import autobot.app.admin.clientnode.ClientNodeRepository;
import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.enums.ResponseCodes;
import autobot.app.admin.exam.ExamNodeStatusEnum;
import autobot.app.admin.exam.ExamSessionEntity;
import autobot.app.admin.exam.ExamSessionNodeEntity;
import autobot.app.admin.exam.ExamSessionNodeRepository;
import autobot.app.admin.exam.ExamSessionRepository;
import autobot.app.admin.exam.ExamStatusEnum;
import autobot.app.admin.exceptions.InvalidInputException;
import autobot.app.admin.http.AutobotClient;

import feign.FeignException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class CenterServiceImpl implements CenterService{

    @Autowired
    private CenterRepository centerRepository;

    @Autowired
    private AutobotClient autobotClient;

    @Autowired
    ClientNodeRepository clientNodeRepository;

    @Autowired
    ExamSessionNodeRepository examSessionNodeRepository;

    @Autowired
    ExamSessionRepository examSessionRepository;

    /**
     * Sent with every reference-number lookup so the remote service receives this application's
     * configured version.
     */
    @Value("${app.version}")
    private String appVersion;

    private static Logger logger = LoggerFactory.getLogger(CenterServiceImpl.class);


    @Override
    public CenterDetailsDTO getCenterDetails() {
        // An empty center table makes get(0) throw, and the catch below turns that into a null
        // result, so null means no center is registered.
        try {
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
            return new CenterDetailsDTO(centerEntity.get());
        } catch (Exception exception) {
            logger.error("Center not registered:", exception);
            return null;
        }
    }

    @Override
    public CenterDetailsDTO verifyReferenceNumber(String referenceNumber) {
        // Returns the saved center on an OK code, a DTO carrying only the server's message on a
        // FAIL code, and null for a missing response, any other code or any exception, including a
        // null code failing inside equalsIgnoreCase.
        try {
            VerifyCenterRequest requestPayload = new VerifyCenterRequest();
            requestPayload.setReferenceNumber(referenceNumber);
            requestPayload.setAppVersion(appVersion);
            CenterDetailsServerDTO centerDetailsServerDTO = autobotClient.getCenterByReferenceNumber(requestPayload);
            if (centerDetailsServerDTO != null && centerDetailsServerDTO.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())) {
                // Clearing before saving keeps at most one center row after a successful lookup,
                // which is what the get(0) reads elsewhere depend on.
                centerRepository.deleteAll(); // first remove old data
                CenterEntity entity = new CenterEntity();
                entity.setAddress(centerDetailsServerDTO.getAddress());
                entity.setBackupCapacity(centerDetailsServerDTO.getBackupCapacity());
                entity.setCapacity(centerDetailsServerDTO.getCapacity());
                entity.setCenterName(centerDetailsServerDTO.getCenterName());
                entity.setReferenceNumber(centerDetailsServerDTO.getReferenceNumber());
                entity.setState(centerDetailsServerDTO.getState());
                entity.setStatus(centerDetailsServerDTO.getStatus());
                entity.setTown(centerDetailsServerDTO.getTown());
                entity.setUuid(centerDetailsServerDTO.getUuid());
                centerRepository.save(entity);
                return new CenterDetailsDTO(centerDetailsServerDTO);
            } else if (centerDetailsServerDTO != null && centerDetailsServerDTO.getCode().equalsIgnoreCase(ResponseCodes.FAIL.getMeaning())) {
                CenterDetailsDTO centerDetailsDTO = new CenterDetailsDTO();
                centerDetailsDTO.setErrorMessage(centerDetailsServerDTO.getMessage());
                return centerDetailsDTO;
            } else {
                return null;
            }
        } catch (FeignException.FeignClientException exception) {
            logger.error("FeignClientException:", exception);
            return null;
        } catch (Exception exception) {
            logger.error("Center not found:", exception);
            return null;
        }
    }


    @Override
    public ComputerReportResponseDTO getComputerReport() {

        // These two counts cover every client node, while the list and thin-client count below
        // only include nodes linked to an exam session node. The thresholds are bytes per second
        // and bytes.
        int nodesWithLessThan100mbps = (int) clientNodeRepository.countAllByNetSpeedLongLessThan(100000000l);
        int nodesWithLessThan18GigRam = (int) clientNodeRepository.countAllByMemSizeTotalAvailableLessThan(1800000000l);

        int totalThinClients = 0;
        List<ClientNodeEntity> nodeEntityList = clientNodeRepository.findAll();
        ComputerReportResponseDTO responseDTO = new ComputerReportResponseDTO();
        List<ComputerRecordDTO> nodesList = new ArrayList<>();
        for (ClientNodeEntity node : nodeEntityList) {
            String nodeUUID = node.getNodeUUID();
            ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUID(nodeUUID);
            // Nodes never attached to an exam session are left out of the list, the thin-client
            // count and the derived totals.
            if (examSessionNodeEntity == null) {
                continue;
            }
            nodesList.add(new ComputerRecordDTO(node));
            try {
                int logicalProcessorCount = node.getCpuProcessors();
                long totalMemoryBytes = node.getMemSizeTotalAvailable();
                // 2147483648 is 2 GiB. For example, a node with 1 GiB and 2 logical processors
                // counts as thin, while one with 1 GiB and 4 processors counts only if it has a
                // non-empty thin id.
                boolean isThinClient = totalMemoryBytes < 2147483648L && logicalProcessorCount <= 2;
                if (isThinClient || (node.getUuidThinId() != null && node.getUuidThinId().length() > 0)) {
                    totalThinClients++;
                }

            } catch (Exception x) {
                // A failure here is logged, and the node stays in nodesList but is not counted as
                // thin.
                logger.error("thinClient error:", x);
            }

        }
        responseDTO.setNodeList(nodesList);

        int totalNodes = nodesList.size();
        int totalZeroThinClients  = totalNumberOfNonUniqueIpAddresses(nodesList);

        responseDTO.setTotalZeroThinNodes(totalZeroThinClients);
        responseDTO.setTotalNodesWithLessThan100mbps(nodesWithLessThan100mbps);
        responseDTO.setTotalThinNodes(totalThinClients);
        responseDTO.setTotalRealizedNodes(totalNodes);
        responseDTO.setTotalNodesWithLessThan18GigRam(nodesWithLessThan18GigRam);
        // Standalone nodes are listed nodes whose IP is not shared with another listed node. The
        // max clamps the result at zero.
        int totalStandaloneNodes = Math.max(totalNodes - totalZeroThinClients, 0);
        responseDTO.setTotalStandaloneNodes(totalStandaloneNodes);
        responseDTO.setTotalThinNodeServers(0);

        // Requires a stored center. With none, get(0) throws out of this method because nothing
        // catches it here.
        Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
        responseDTO.setCenterReferenceNumber(centerEntity.get().getReferenceNumber());
        responseDTO.setCenterUUID(centerEntity.get().getUuid());
        return responseDTO;
    }

    /**
     * Returns how many computers share their IP with at least one other computer. For example, IPs
     * A, A, B, C, C, C give counts A=2, B=1, C=3, so the result is 2+3=5. HashMap accepts a null
     * key, so computers with no IP are grouped together like any other address.
     */
    public static int totalNumberOfNonUniqueIpAddresses(List<ComputerRecordDTO> computers) {
        Map<String, Integer> ipAddressCounts = new HashMap<>();

        // Count the occurrences of each IP address
        for (ComputerRecordDTO computer : computers) {
            String ipAddress = computer.getIpAddress();
            int count = ipAddressCounts.getOrDefault(ipAddress, 0);
            ipAddressCounts.put(ipAddress, count + 1);
        }

        // Count the total number of non-unique IP addresses
        int nonUniqueCount = 0;
        for (int count : ipAddressCounts.values()) {
            if (count > 1) {
                nonUniqueCount += count;
            }
        }

        return nonUniqueCount;
    }

    @Override
    public CenterReportResponseDTO getCenterReport() {
        // Counting in the database and then iterating findAll both read the same tables, so the
        // counts and loop totals agree only if nothing writes in between.
        int totalNodes = (int)clientNodeRepository.count();
        int totalSessionNodes = (int)examSessionNodeRepository.count();
        int totalStarted = 0;
        int totalSelfEnded = 0;
        int cpuOverEightyPercent = 0; // cpu usage above 80
        List<ExamSessionNodeEntity> examSessionNodeEntities = examSessionNodeRepository.findAll();
        for (ExamSessionNodeEntity entity : examSessionNodeEntities) {
            // Start and end statuses are tallied independently, so one node can add to both
            // totalStarted and totalSelfEnded.
            if (entity.getStartStatus().equalsIgnoreCase(ExamNodeStatusEnum.STARTED.toString())) {
                totalStarted++;
            }
            if (entity.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())) {
                totalSelfEnded++;
            }
            if ((entity.getCpuUsage() > 80)) {
                cpuOverEightyPercent++;
            }
        }
        int ramLessThanPointEightCount = 0;
        List<ClientNodeEntity> clientNodeEntities = clientNodeRepository.findAll();
        for (ClientNodeEntity entity : clientNodeEntities) {
            // This uses memSize, while the computer report uses memSizeTotalAvailable against the
            // same 1800000000-byte limit.
            if (entity.getMemSize() < 1800000000) {
                ramLessThanPointEightCount++;
            }
        }
        logger.info("PCs with ramLessThanPointEightCount:"+ramLessThanPointEightCount);

        // Percentages; each is 0 when its denominator is 0
        double averageSchedulePerformance = totalNodes > 0 ? ((double) totalSessionNodes / totalNodes) * 100.0 : 0.0;
        double ramLessThanPointEightPercentage = totalNodes > 0 ? ((double) ramLessThanPointEightCount / totalNodes) * 100.0 : 0.0;
        // Uses started nodes as the denominator. For example, 20 started and 15 ended give 75.0.
        double totalStartedVSSelfEnded = totalStarted > 0 ? ((double) totalSelfEnded / totalStarted) * 100.0 : 0.0;
        // Always reported as 0.
        double totalCapacityAgainstSelfEnded = 0;
        double cpuOverEightyPercentPercentage = totalSessionNodes > 0 ? ((double) cpuOverEightyPercent / totalSessionNodes) * 100.0 : 0.0;

        CenterReportResponseDTO responseDTO = new CenterReportResponseDTO();
        responseDTO.setAverageSchedulePerformance(String.valueOf(averageSchedulePerformance));
        responseDTO.setTotalStartedVSSelfEnded(String.valueOf(totalStartedVSSelfEnded));
        responseDTO.setTotalCapacityAgainstSelfEnded(String.valueOf(totalCapacityAgainstSelfEnded));
        responseDTO.setCpuOverEightyPercentPercentage(String.valueOf(cpuOverEightyPercentPercentage));
        responseDTO.setRamLessThanPointEightPercentage(String.valueOf(ramLessThanPointEightPercentage));

        // Same single-center precondition as the computer report.
        Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
        responseDTO.setCenterReferenceNumber(centerEntity.get().getReferenceNumber());
        responseDTO.setCenterUUID(centerEntity.get().getUuid());
        return responseDTO;
    }

    @Override
    public ExamReportResponseDTO getExamReport() {
        // Refresh disconnect and terminate counts of older exams first
        examSessionRepository.updateOlderExamsDisconnectCount();
        examSessionRepository.updateOlderExamsTerminateCount();
        // Descending id puts the highest ids first in the returned list.
        List<ExamSessionEntity> examSessionEntityList = examSessionRepository.findAll(Sort.by(Sort.Direction.DESC, "id"));
        List<ExamRecordDTO> examRecordList = new ArrayList<>();
        for (ExamSessionEntity examSessionEntity: examSessionEntityList) {
            try{
                // An exam whose end time has passed moves from STARTED to COMPLETED only. Other
                // statuses are left unchanged, and the save makes the change lasting.
                if(examSessionEntity.getEndDateTime() != null && examSessionEntity.getEndDateTime().before(new Date())){
                    // Check if the status is STARTED before changing it to COMPLETED
                    if(examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.STARTED.toString())) {
                        examSessionEntity.setStatus(ExamStatusEnum.COMPLETED.toString());

                        examSessionRepository.save(examSessionEntity);
                        System.out.println("-----------> Exam completed by report view.");
                    }
                }
            }catch(Exception e){
                logger.error("Error while getting exam report: "+e.getMessage());
            }

            // The DTO is built after the status update so it shows COMPLETED for exams changed in
            // this pass.
            ExamRecordDTO examRecordDTO = new ExamRecordDTO(examSessionEntity);
            // Exams without any session nodes are marked outdated
            int examNodeCount = (int)examSessionNodeRepository.countAllByExamUUIDEquals(examRecordDTO.getExamUUID());
            if(examNodeCount < 1){
                // OUTDATED is set only on the returned DTO and is never saved to the entity.
                examRecordDTO.setStatus(ExamStatusEnum.OUTDATED.toString());
            }
            examRecordList.add(examRecordDTO);
        }
        ExamReportResponseDTO responseDTO = new ExamReportResponseDTO();
        responseDTO.setNodeList(examRecordList);
        return responseDTO;
    }

    @Override
    public ResponseMessage uploadCenterReport() throws InvalidInputException {
        // A fresh report is built for each upload, so any exception it throws, such as on a
        // missing center, reaches the caller before anything is sent.
        CenterReportResponseDTO reportDTO = getCenterReport(); //get the new report
        ResponseMessage responseMessage = autobotClient.uploadCenterReport(reportDTO);
        return responseMessage;
    }

    @Override
    public ResponseMessage uploadComputerReport() throws InvalidInputException {
        ComputerReportResponseDTO computerReportDTO = getComputerReport(); //get the new report
        // Whatever the remote service returns is passed back unchanged.
        ResponseMessage responseMessage = autobotClient.uploadComputerReport(computerReportDTO);
        return responseMessage;
    }

    /**
     * Runs once after injection and does nothing.
     */
    @PostConstruct
    public void init() {
    }
}
