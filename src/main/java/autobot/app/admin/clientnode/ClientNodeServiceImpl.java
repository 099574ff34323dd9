/*
 * Registers or re-registers an exam client machine and tells it whether it may join a running
 * exam. registerClientNode first checks the request and the app version. It then finds the stored
 * node by its UUID, or creates one after capacity checks against the center and the latest pending
 * or started session. After copying the hardware details and saving, it numbers new nodes,
 * broadcasts the connected count to the admin topic, and attaches the started session when the
 * node may take part. init empties the node table once at startup, so stored-node counts start
 * from zero after each restart.
 */
package autobot.app.admin.clientnode;

import autobot.app.admin.center.CenterEntity;
import autobot.app.admin.center.CenterRepository;
import autobot.app.admin.enums.SubjectsEnum;
import autobot.app.admin.exam.ExamService;
import autobot.app.admin.exam.ExamSessionDTO;
import autobot.app.admin.exam.ExamSessionEntity;
import autobot.app.admin.exam.ExamSessionNodeEntity;
import autobot.app.admin.exam.ExamSessionNodeRepository;
import autobot.app.admin.exam.ExamSessionRepository;
import autobot.app.admin.exam.ExamSessionStartNotificationDTO;
import autobot.app.admin.exam.ExamStatusEnum;
import autobot.app.admin.exceptions.InvalidInputException;
import autobot.app.admin.util.UUIDUtil;

import java.util.Date;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class ClientNodeServiceImpl implements ClientNodeService {

    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    ClientNodeRepository clientNodeRepository;

    @Autowired
    CenterRepository centerRepository;

    @Autowired
    ExamSessionRepository examSessionRepository;

    @Autowired
    ExamSessionNodeRepository examSessionNodeRepository;

    @Qualifier("examServiceImpl")
    @Autowired
    ExamService examService;

    /**
     * Clients must report exactly this configured version to register.
     */
    @Value("${app.version}")
    private String appVersion;

    private static Logger logger = LoggerFactory.getLogger(ClientNodeServiceImpl.class);

    @Override
    public ConnectToServerResponseDTO registerClientNode(ConnectToServerRequestDTO requestDTO) throws InvalidInputException {
        // Only a missing request or a missing IP address is rejected here; the other fields are
        // not checked.
        if (requestDTO == null || requestDTO.getIpAddress() == null) {
            throw new InvalidInputException(String.format("Cannot register node due to missing information: IP Address."));
        }
        // This is an exact string comparison, so a request with no version or with any other text
        // is rejected, and the message names the expected version.
        if (!appVersion.equals(requestDTO.getAppVersion())) {
            throw new InvalidInputException(String.format("Cannot register due to outdated app. Please update to version: %s", appVersion));
        }

        String requestNodeUUID = requestDTO.getNodeUUID();
        ClientNodeEntity entity = clientNodeRepository.findByNodeUUID(requestNodeUUID);
        String nodeUUID;
        boolean isNewEntity = false;
        // Capacity limits apply only when the node UUID is not yet stored, so a returning node
        // re-registers even when the center or the session is full.
        if (entity == null){
            // Counts every stored node whatever its status, so every row takes up capacity.
            int totalConnectedNodesCheck = (int)clientNodeRepository.count();

            //Check if no more connected nodes allowed (check center capacity)
            Optional<CenterEntity> centerEntity = centerRepository.findAll().stream().findFirst();
            // Only the first center returned is used, and a missing center or a capacity of 0
            // means there is no center limit. With capacity 30 and 30 stored nodes, the 31st new
            // node is rejected.
            int capacity = centerEntity.isPresent() ? centerEntity.get().getCapacity() : 0;

            if (capacity > 0 && totalConnectedNodesCheck >= capacity)
                throw new InvalidInputException(String.format("Cannot register node due to capacity limit reached for this center. Total connected nodes: %d, Center capacity: %d",
                        totalConnectedNodesCheck, capacity));

            //Check same for the pending session if any pending session
            ExamSessionEntity pendingExamSessionEntity = examSessionRepository.findFirstByStatusOrderByIdDesc(ExamStatusEnum.PENDING.toString());
            // A pending session's capacity takes precedence, and the started session is checked
            // only when there is no pending one. In each case a capacity of 0 means unlimited.
            if (pendingExamSessionEntity != null){
                int pendingExamCapacity = pendingExamSessionEntity.getCapacity();
                if (pendingExamCapacity > 0 && totalConnectedNodesCheck >= pendingExamCapacity)
                    throw new InvalidInputException(String.format("Cannot register node due to capacity limit reached " +
                                    "for pending exam. Total connected nodes: %d, Pending exam capacity: %d",
                            totalConnectedNodesCheck, pendingExamCapacity));
            } else {

                //Otherwise check the capacity of the ongoing session if there is one
                ExamSessionEntity ongoingExamSessionEntity = examSessionRepository.findFirstByStatusOrderByIdDesc(ExamStatusEnum.STARTED.toString());
                if (ongoingExamSessionEntity != null){
                    int startedExamCapacity = ongoingExamSessionEntity.getCapacity();
                    if (startedExamCapacity > 0 && totalConnectedNodesCheck >= startedExamCapacity)
                        throw new InvalidInputException(String.format("Cannot register node due to capacity limit reached " +
                                        "for ongoing exam. Total connected nodes: %d, Pending exam capacity: %d",
                                totalConnectedNodesCheck, startedExamCapacity));
                }
            }
            isNewEntity = true;
            entity = new ClientNodeEntity();
            // A UUID supplied by the client is kept so the client can find its row again on its
            // next connection. Otherwise a new UUID is generated and returned in the response.
            if (requestNodeUUID != null) {
                nodeUUID = requestNodeUUID;
            }
            else {
                UUIDUtil uuidUtil = new UUIDUtil();
                nodeUUID = uuidUtil.generate();
            }
            entity.setNodeUUID(nodeUUID);
        } else {
            nodeUUID = entity.getNodeUUID();
        }

        // These copies run for new and returning nodes alike, so a reconnect overwrites the stored
        // details with what the client reports now.
        entity.setIpAddress(requestDTO.getIpAddress());
        entity.setSysModel(requestDTO.getSysModel());
        entity.setSysOEM(requestDTO.getSysOEM());
        entity.setSysSerial(requestDTO.getSysSerial());
        entity.setOsArchitecture(requestDTO.getOsArchitecture());
        entity.setOsDistribution(requestDTO.getOsDistribution());
        entity.setOsHostname(requestDTO.getOsHostname());
        entity.setCpuBrand(requestDTO.getCpuBrand());
        entity.setCpuCores(requestDTO.getCpuCores());
        entity.setCpuManufacturer(requestDTO.getCpuManufacturer());
        entity.setCpuMaxSpeed(requestDTO.getCpuMaxSpeed());
        entity.setCpuMaxSpeedStr(requestDTO.getCpuMaxSpeedStr());
        entity.setCpuPhysicalCores(requestDTO.getCpuPhysicalCores());
        entity.setCpuProcessors(requestDTO.getCpuProcessors());
        entity.setCpuSpeed(requestDTO.getCpuSpeed());
        entity.setCpuSpeedStr(requestDTO.getCpuSpeedStr());

        // A null or non-numeric value throws, is logged, and leaves the field as it was: null for
        // a new node, or the previous value for a returning one. The same holds for the total
        // memory and network speed below.
        try {
            entity.setMemSize(Long.parseLong(requestDTO.getMemSize()));
        } catch (Exception e) {
            logger.error("Error parsing memory size", e);
        }
        entity.setMemSizeStr(requestDTO.getMemSizeStr());
        try {
            entity.setMemSizeTotalAvailable(Long.parseLong(requestDTO.getMemSizeTotalAvailable()));
        } catch (Exception e) {
            logger.error("Error parsing total memory size", e);
        }
        entity.setMemSizeTotalAvailableStr(requestDTO.getMemSizeTotalAvailableStr());
        entity.setDskType(requestDTO.getDskType());
        entity.setDskSerial(requestDTO.getDskSerial());
        entity.setDskSize(requestDTO.getDskSize());
        entity.setDskSizeStr(requestDTO.getDskSizeStr());
        entity.setNetInterface(requestDTO.getNetInterface());
        entity.setNetMacAddress(requestDTO.getNetMacAddress());
        entity.setNetSpeed(requestDTO.getNetSpeed());
        try {
            entity.setNetSpeedLong(Long.parseLong(requestDTO.getNetSpeedLong()));
        } catch (Exception e) {
            logger.error("Error parsing network speed", e);
        }
        entity.setUuidThinId(requestDTO.getUuidThinId());
        entity.setUuidUniqueId(requestDTO.getUuidUniqueId());

        entity.setMotherBoardSerial(requestDTO.getMotherBoardSerial());
        entity.setCpuProcessorID(requestDTO.getCpuProcessorID());

        // Every successful registration marks the node as connected, and the counter broadcast
        // below counts by this status.
        entity.setStatus(NodeStatusesEnum.CONNECTED.toString());

        // Flushing runs the insert or update at once, so a unique UUID clash surfaces inside this
        // try and the generated id is ready for the numbering below.
        try {
            clientNodeRepository.saveAndFlush(entity);
        } catch (DataIntegrityViolationException e) {
            logger.error("Error saving client node", e);
            throw new InvalidInputException("Error saving client node. Duplicate UUID detected.");
        }

        String candidateName;
        String registrationNumber;
        if (isNewEntity){
            // toIntExact throws ArithmeticException for ids beyond int range. For id 12 the name
            // is "Candidate 12" and the number is 7590900 - 12 = 7590888. The second save stores
            // both values, so a returning node gets the same values back.
            int entityId = Math.toIntExact(entity.getId()); //registration numbers count down from 7590900 by id
            candidateName = String.format("Candidate %d", entityId);
            registrationNumber = String.valueOf(7590900 - entityId);
            entity.setRegistrationNumber(registrationNumber);
            entity.setCandidateName(candidateName);
            clientNodeRepository.save(entity);
        } else {
            candidateName = entity.getCandidateName();
            registrationNumber = entity.getRegistrationNumber();
        }

        // Counted after the save, so the broadcast total already includes this node.
        int totalConnectedNodes = (int)clientNodeRepository.countAllByStatus(NodeStatusesEnum.CONNECTED.toString());

        // Pushes the count to every subscriber of the admin topic through the messaging template.
        simpMessagingTemplate.convertAndSend("/topic/watch-connected-nodes-admin", new ConnectedNodesCounterDTO(totalConnectedNodes));

        //Send back the identifiers assigned to this node
        ConnectToServerResponseDTO connectToServerResponseDTO = new ConnectToServerResponseDTO(nodeUUID,
                candidateName, registrationNumber, SubjectsEnum.English.toString());

        // Only the newest started session by id is considered, and with none the response goes
        // back without exam details.
        ExamSessionEntity examSessionEntity = examSessionRepository.findFirstByStatusOrderByIdDesc(ExamStatusEnum.STARTED.toString());
        if (examSessionEntity != null) {

            //Check if the exam session is already past its end time
            Date examEndDateTime = examSessionEntity.getEndDateTime();
            Date now = new Date();
            // A session whose end time has passed is reported as not in progress, although its
            // stored status is still STARTED.
            if (now.after(examEndDateTime)){
                connectToServerResponseDTO.setExamInProgress(false);
                return connectToServerResponseDTO;
            }
            ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);
            ExamSessionStartNotificationDTO examSessionStartNotificationDTO = new ExamSessionStartNotificationDTO(examSessionDTO);

            ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository
                    .findByNodeUUIDAndExamUUID(nodeUUID, examSessionEntity.getExamUUID());

            //Check if this client-node previously submitted some responses so that it continues where it stopped
            if (examSessionNodeEntity != null){
                // A node that already has a record for this session resumes from its submission
                // count so far and skips the session capacity check.
                examSessionStartNotificationDTO.setSubmissionCountSoFar(examSessionNodeEntity.getSubmissionCount());
            } else {
                //Else in this exam session, check if no space for more connected nodes allowed
                int totalExamCapacity = examSessionEntity.getCapacity();
                // Session nodes are counted per exam UUID. With capacity 20 and 20 recorded nodes,
                // a new node is told the exam is not in progress instead of being refused
                // registration.
                int totalExamNodes = (int) examSessionNodeRepository.countAllByExamUUIDEquals(examSessionEntity.getExamUUID());
                if (totalExamCapacity > 0 && totalExamNodes >= totalExamCapacity) {
                    connectToServerResponseDTO.setExamInProgress(false);
                    return connectToServerResponseDTO;
                }
            }

            connectToServerResponseDTO.setExamInProgress(true); //If this node has previous examSessionNodeEntity or space allows it
            connectToServerResponseDTO.setExamSessionStartNotificationDTO(examSessionStartNotificationDTO);
        }

        return connectToServerResponseDTO;
    }

    /**
     * Runs once after dependency injection. Wiping every stored node means all clients must
     * register again after a restart, and each one gets a new row with a new candidate name and
     * registration number.
     */
    @PostConstruct
    public void init(){

        //Clear registered nodes on every startup
        clientNodeRepository.deleteAll();
    }
}
