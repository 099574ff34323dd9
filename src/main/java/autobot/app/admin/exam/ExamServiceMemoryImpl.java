/*
 * Runs the exam lifecycle for a centre: it checks new exams against allowed settings, stores
 * sessions and node rows through the repositories, and pushes live updates to the admin page and
 * to client nodes through STOMP topics. createNewExam saves a PENDING row. startExam turns it
 * STARTED, caches it with an empty node list, and schedules two tasks: a statistics refresh every
 * 10 seconds, and an end task after the exam duration plus one question's share of time. While the
 * exam runs, joinExam, submitAnswer, submitExamByNode and pulseCheck change the cached node
 * entries while holding this object's lock. endExam broadcasts completion, and 6 seconds later
 * writes the cached figures to the database and clears the cache. Exam defaults are copied from
 * the remote server into the database, with hard-coded values used if that call fails.
 */
package autobot.app.admin.exam;

import autobot.app.admin.center.CenterEntity;
import autobot.app.admin.center.CenterRepository;
import autobot.app.admin.clientnode.ClientNodeEntity;
import autobot.app.admin.clientnode.ClientNodeRepository;
import autobot.app.admin.clientnode.NodeStatusesEnum;
import autobot.app.admin.clientnode.PulseCheckDTO;
import autobot.app.admin.clientnode.RDPClientDTO;
import autobot.app.admin.dto.ResponseMessage;
import autobot.app.admin.dto.SimpleMessageDTO;
import autobot.app.admin.enums.ErrorMessagesEnum;
import autobot.app.admin.enums.ResponseCodes;
import autobot.app.admin.enums.SubjectsEnum;
import autobot.app.admin.exceptions.InvalidInputException;
import autobot.app.admin.http.AutobotClient;
import autobot.app.admin.socket.CustomSocketMessage;
import autobot.app.admin.socket.SocketMessagePayloadTypesEnum;
import autobot.app.admin.util.ArraysUtil;
import autobot.app.admin.util.UUIDUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance by default, so the synchronized methods and the executor tasks,
 * which lock on this same instance, take turns on the cached exam fields.
 */
@Service
public class ExamServiceMemoryImpl implements ExamService {

    /**
     * Publishes messages to STOMP destinations: node topics for the start and end notifications,
     * and the admin topic for the whole cached exam DTO after each change.
     */
    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Holds the exam defaults; getExamDefaultValuesFromServer deletes and rewrites its rows, so
     * only one row is expected, and readers take the first row found.
     */
    @Autowired
    private ExamDefaultRepository examDefaultRepository;

    @Autowired
    private ExamSessionRepository examSessionRepository;

    /**
     * Node rows created by joinExam. While an exam runs, their counters change only in memory; the
     * delayed task in endExam writes them back.
     */
    @Autowired
    private ExamSessionNodeRepository examSessionNodeRepository;

    @Autowired
    private CenterRepository centerRepository;

    /**
     * Registered client machines. startExam compares their total count with the exam capacity, and
     * joinExam accepts only node UUIDs found here.
     */
    @Autowired
    private ClientNodeRepository clientNodeRepository;

    /**
     * Remote server client, used to fetch default settings, upload finished exams and remove
     * reports.
     */
    @Autowired
    private AutobotClient autobotClient;

    /**
     * Exactly one exam is tracked in memory at a time. These fields are read and changed by
     * request handlers and by the executor tasks, always while holding this service's lock. The
     * node list is null when no exam is running.
     */
    private Set<String> disconnectedUuidSet = new HashSet<>();

    /**
     * The exam held in memory. It is null until startExam runs, and it is set back to null by
     * endExam's delayed task. Each request for an exam compares its UUID with this object's UUID,
     * ignoring case.
     */
    private ExamSessionDTO currentExamSessionDTO;

    /**
     * Entries are added only by joinExam, at most one per node UUID. The other methods change the
     * entries in place and then pass the list to the DTO again with setNodesList.
     */
    private List<ExamSessionNodeDTO> currentExamsNodesList;

    private static Logger logger = LoggerFactory.getLogger(ExamServiceMemoryImpl.class);

    /**
     * Turns int arrays into JSON text for ExamDefaultEntity, and is handed to the ExamDefaultDTO
     * constructor, which reads that text back into arrays.
     */
    private ObjectMapper mapper = new ObjectMapper();

    // A custom thread pool with 3 threads
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

    @Value("${app.version}")
    private String appVersion;

    @Override
    public ExamDefaultDTO getExamDefaultSettings() throws InvalidInputException {
        // Checks only that a centre row exists. On an empty table, get(0) throws
        // IndexOutOfBoundsException, which becomes an InvalidInputException, so later callers can
        // assume a centre is present.
        try {
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
        }catch (Exception exception) {
            logger.error("Center not registered:", exception);
            throw new InvalidInputException("Center not registered:");
        }

        try {
            // The first defaults row, if any.
            Optional<ExamDefaultEntity> entity = examDefaultRepository.findAll().stream().findFirst();
            Long examCount = examSessionRepository.count();
            // The name is one past the number of stored sessions: with 4 sessions saved, the
            // suggested name is "Exam E5".
            String examName = String.format("Exam E%d", examCount + 1);

            ExamDefaultEntity examDefaultEntity = entity.orElse(null);
            if (examDefaultEntity != null) {//the DB stores strings, we convert to int arrays
                return new ExamDefaultDTO(examDefaultEntity, mapper, examName);
            } else {
                //create a new row
                getExamDefaultValuesFromServer();
                // This call returns the hard-coded lists. The row that
                // getExamDefaultValuesFromServer just stored is read on the next call through the
                // branch above.
                return createExamDefaultDTO(examName);
            }
        } catch (Exception exception) {
            // Any failure in the block above falls back to the hard-coded defaults with the name
            // "Exam00". No exception from this part reaches the caller.
            logger.error("Error retrieving exam defaults from database:", exception);
            return createExamDefaultDTO(null);
        }
    }

    /**
     * Builds a DTO whose duration, question and capacity lists match the fallback row written by
     * getExamDefaultValuesFromServer. A null name keeps "Exam00".
     */
    private ExamDefaultDTO createExamDefaultDTO(String examName) {
        //use defaults
        ExamDefaultDTO examDefaultDTO = new ExamDefaultDTO();

        examDefaultDTO.setAllowedCapacities(new int[]{100,120,140,160,180,200,220,240,250});
        examDefaultDTO.setAllowedDurations(new int[]{60,90,120});
        examDefaultDTO.setAllowedNumberOfQuestions(new int[]{180});
        examDefaultDTO.setDefaultDuration(120);
        examDefaultDTO.setCapacity(250);
        examDefaultDTO.setExamName("Exam00");
        if (examName != null) {
            examDefaultDTO.setExamName(examName);
        }
        return examDefaultDTO;
    }

    @Override
    public NewExamResponseDTO createNewExam(final NewExamRequestDTO newExamRequestDTO) throws InvalidInputException {

        // Every request field is checked against the current defaults. Each check rejects values
        // that are not members of the allowed array.
        ExamDefaultDTO examDefaultSettings = this.getExamDefaultSettings();
        if (examDefaultSettings == null) {//something went wrong retrieving defaults
            logger.error("Error retrieving exam defaults from database.");
            return null;
        }

        // With allowed durations [60,90,120], a request for 90 passes and a request for 75 throws.
        if (!ArraysUtil.contains(examDefaultSettings.getAllowedDurations(), newExamRequestDTO.getDuration())) {
            throw new InvalidInputException(String.format("Invalid exam duration provided: %d.", newExamRequestDTO.getDuration()));
        }

        if (!ArraysUtil.contains(examDefaultSettings.getAllowedNumberOfQuestions(), newExamRequestDTO.getNumberOfQuestions())) {
            throw new InvalidInputException(String.format("Invalid number of questions provided: %d.", newExamRequestDTO.getNumberOfQuestions()));
        }

        if (!ArraysUtil.contains(examDefaultSettings.getAllowedCapacities(), newExamRequestDTO.getCapacity())) {
            throw new InvalidInputException(String.format("Invalid capacity provided: %d.", newExamRequestDTO.getCapacity()));
        }

        // getExamDefaultSettings has already thrown if no centre exists, so get(0) finds a row
        // here.
        Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
        int centerCapacity = 0;
        if (centerEntity.isPresent()) {
            centerCapacity = centerEntity.get().getCapacity();
        }
        // A centre capacity of 0 or less turns off this limit. Otherwise, with a centre capacity
        // of 200, a request for 250 is rejected even if 250 is in the allowed list.
        if (centerCapacity > 0 && newExamRequestDTO.getCapacity() > centerCapacity) {
            throw new InvalidInputException(String.format("New exam capacity %d, exceeds centre capacity: %d", newExamRequestDTO.getCapacity(), centerCapacity));
        }

        // This runs before the new row is saved, so it cannot touch the PENDING row created below.
        examSessionRepository.closeAnyOpenExam();

        final ExamSessionEntity entity = new ExamSessionEntity();
        entity.setDurationInMinutes(newExamRequestDTO.getDuration());
        entity.setExamName(newExamRequestDTO.getExamName());
        // Each session row starts with a session count of 1.
        entity.setSessionCount(1);

        entity.setCapacity(newExamRequestDTO.getCapacity());
        // If reading the centre UUID fails, the error is swallowed and the row is saved without a
        // centre UUID.
        try {
            entity.setCenterUUID(centerEntity.get().getUuid());
        } catch (Exception ignored) {
        }

        // A snapshot of client nodes that are CONNECTED at creation time. startExam resets this to
        // 0. Math.toIntExact throws ArithmeticException if the count does not fit in an int.
        Long connectedNodes = clientNodeRepository.countAllByStatus(NodeStatusesEnum.CONNECTED.toString());
        entity.setConnectedNodes(Math.toIntExact(connectedNodes));
        // This generated UUID is the key that the start, monitor, join, submit, end and upload
        // calls use.
        entity.setExamUUID(new UUIDUtil().generate());
        // PENDING is the only status that startExam accepts, so each exam can be started once.
        entity.setStatus(ExamStatusEnum.PENDING.toString());
        entity.setSubject(SubjectsEnum.English.toString());
        entity.setNumberOfQuestions(newExamRequestDTO.getNumberOfQuestions());

        examSessionRepository.save(entity);
        return new NewExamResponseDTO(entity);
    }

    @Override
    public synchronized ExamSessionDTO startExam(String examUUID) throws InvalidInputException {
        // Starts an empty set of quiet node UUIDs for the new exam, so the unique failure count
        // does not include nodes from the previous exam.
        disconnectedUuidSet.clear();

        //get examinee session
        final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        // An unknown UUID throws before anything is changed.
        if (examSessionEntity == null) {
            throw new InvalidInputException(ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
        }

        //check if exam session is already started
        if (!examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.PENDING.toString())) {
            throw new InvalidInputException(ErrorMessagesEnum.examAlreadyStartedError.getMeaning());
        }

        //check if number of nodes are complete as required
        if (clientNodeRepository.count() < examSessionEntity.getCapacity()) {//do we have enough clients?
            // Compares the total number of registered client rows, whatever their status, with the
            // capacity. With a capacity of 250 and 240 registered nodes, the start is refused.
            throw new InvalidInputException(ErrorMessagesEnum.nodesIncompleteError.getMeaning());
        }

        // The status, the reset counter and the times set here are saved together below. Before
        // that, node rows of every exam are deleted, so monitorExam and uploadExam for earlier
        // exams find no nodes afterwards.
        examSessionEntity.setStatus(ExamStatusEnum.STARTED.toString());
        examSessionEntity.setConnectedNodes(0);

        //cleanup previous exams sessions
        examSessionNodeRepository.deleteAll();


        //exam countdown
        Date startTime = new Date();
        int duration = examSessionEntity.getDurationInMinutes();
        // The end time is the current time plus duration × 60,000 ms. For a 120-minute exam that
        // is 7,200,000 ms later.
        Date endTime = new Date(Calendar.getInstance().getTimeInMillis() + duration * 60 * 1000);
        examSessionEntity.setStartDateTime(startTime);
        examSessionEntity.setEndDateTime(endTime);

        examSessionRepository.save(examSessionEntity);

        // The cache is built after the save, so it carries the stored status and times. Join and
        // submit calls for this UUID are accepted only from this point.
        currentExamSessionDTO = new ExamSessionDTO(examSessionEntity);

        // A fresh empty list replaces the previous exam's list.
        currentExamsNodesList = new ArrayList<>();
        currentExamSessionDTO.setNodesList(currentExamsNodesList);

        CustomSocketMessage customSocketMessage = new CustomSocketMessage();
        customSocketMessage.setPayloadType(SocketMessagePayloadTypesEnum.START_EXAM_NOTIFICATION.toString());
        customSocketMessage.setPayload(new ExamSessionStartNotificationDTO(currentExamSessionDTO));
        // Tells every listening node that this exam has started. Nodes are expected to respond by
        // calling joinExam.
        simpMessagingTemplate.convertAndSend("/topic/watch-start-exam-node", customSocketMessage);

        int durationInSeconds = duration * 60;
        // Integer division; the number of questions must be non-zero. For 120 minutes and 180
        // questions: 7200 / 180 = 40 seconds, giving a total of 7240 seconds.
        int secondsPerQuestion = durationInSeconds / examSessionEntity.getNumberOfQuestions();

        //the time of one extra question as grace period
        int totalExamDurationInSeconds = durationInSeconds + secondsPerQuestion;
        // The first run is 10 seconds after the start, then one run every 10 seconds. Each run
        // takes this object's lock.
        final ScheduledFuture<?> pulseCheckNodesConnectionStatusScheduler =
                executorService.scheduleAtFixedRate(() ->
                        updateOngoingExamSessionStatistics(examUUID),
                        10, 10, TimeUnit.SECONDS
                );
        // The repeating task is cancelled first, so it stops publishing statistics. cancel(false)
        // lets a run already in progress finish. endExamBySchedule does nothing if the cached exam
        // is no longer this one.
        executorService.schedule(()->{
            pulseCheckNodesConnectionStatusScheduler.cancel(false);
            endExamBySchedule(examUUID);
        }, totalExamDurationInSeconds, TimeUnit.SECONDS);

        // Returns the cached object itself, not a copy made here, so later changes show up in it.
        return currentExamSessionDTO;
    }

    @Override
    public ExamSessionDTO monitorExam(final String examUUID) throws InvalidInputException {
        final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if (examSessionEntity == null) {
            throw new InvalidInputException(ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
        }

        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);
        // Loads only this exam's node rows, each turned into its own DTO.
        List<ExamSessionNodeEntity> examSessionNodeEntityList = examSessionNodeRepository.findAllByExamUUID(examUUID);
        List<ExamSessionNodeDTO> nodesList = new ArrayList<>();
        for (ExamSessionNodeEntity examSessionNode : examSessionNodeEntityList) {
            nodesList.add(new ExamSessionNodeDTO(examSessionNode));
        }
        examSessionDTO.setNodesList(nodesList);
        return examSessionDTO;
    }

    @Override
    public synchronized SimpleMessageDTO endExamByAdmin(final String examUUID) throws InvalidInputException {
        //get examinee session
        final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);

        if (examSessionEntity == null) {
            throw new InvalidInputException("Exam session no longer available.");
        }
        //only the exam held in memory can be ended
        if (currentExamSessionDTO == null || !currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)) {
            throw new InvalidInputException("Exam session no longer available.");
        }

        logger.info(String.format("Exam %s ended by admin.", examUUID));
        // endExam sends the notifications now and saves to the database 6 seconds later, so the OK
        // below comes back before the save.
        endExam(examUUID);

        return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
    }

    @Override
    public ResponseMessage uploadExam(String examUUID) throws InvalidInputException {
        //get examinee session
        final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);

        if (examSessionEntity == null) {
            throw new InvalidInputException("Exam session no longer available.");
        }

        // A value greater than 0 means an earlier upload was accepted. Uploading is refused after
        // that.
        if (examSessionEntity.getIsUploaded() > 0) {
            throw new InvalidInputException("Exam session already uploaded.");
        }

        // Built from stored rows, so it holds the figures written by endExam's delayed save.
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        //update exam with admin center reference number
        try {
            // If the centre reference number cannot be read, the error is logged and the upload
            // goes ahead without it.
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
            examSessionDTO.setCenterReferenceNumber(centerEntity.get().getReferenceNumber());
        } catch (Exception exception) {
            logger.error("error getting reference number-------------------------->", exception);
        }
        ResponseMessage responseMessage = autobotClient.uploadExam(examSessionDTO);
        final SimpleMessageDTO messageDTO = new SimpleMessageDTO(ResponseCodes.FAIL.toString());
        // Only a response whose code matches OK, ignoring case, marks the row as uploaded. A null
        // response or any other code leaves the flag at 0, so the upload can be tried again.
        if (responseMessage != null) {
            if (responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())) {
                examSessionEntity.setIsUploaded(1);
                examSessionRepository.save(examSessionEntity);
            }
            messageDTO.setCode(responseMessage.getCode());
            messageDTO.setMessage(responseMessage.getMessage());
        }
        // Returns the server's response as is, which may be null.
        return responseMessage;
    }

    @Override
    public synchronized ExamSessionDTO joinExam(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        String examUUID = requestDTO.getExamUUID();
        String nodeUUID = requestDTO.getNodeUUID();

        // Only the exam cached in memory can be joined. Any other UUID, or no running exam, ends
        // in the final else branch.
        if (currentExamSessionDTO != null &&
                currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)
        ) {
            //check if node is valid
            ClientNodeEntity clientNodeEntity = clientNodeRepository.findByNodeUUID(nodeUUID);//check if valid
            // The node must be registered. An unknown node UUID is refused, and nothing is stored
            // for it.
            if (clientNodeEntity == null) {//client not valid
                throw new InvalidInputException("Invalid Node connection. Please reconnect to admin.");
                //cannot join, node becomes invalid user for this exam
            } else {
                //valid node
                // check if node already has a record
                ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findByNodeUUIDAndExamUUID(nodeUUID, examUUID);

                // A rejoining node already has a row. Its stored statuses are reset, and it is not
                // checked against capacity again.
                if (examSessionNodeEntity != null) {
                    //user is already connected just set details
                    examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
                    examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());
                    examSessionNodeRepository.save(examSessionNodeEntity);
                    System.out.println("---------> Node already connected to exam:" + nodeUUID);
                } else {
                    System.out.println("---------> Node just connecting to exam:" + nodeUUID);
                    // The capacity check applies only to nodes joining for the first time, against
                    // this exam's rows.
                    int connectedNodeCountCheck = (int) examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);
                    // Counts the rows stored for this exam. With a capacity of 100 and 100 rows
                    // already stored, the 101st new node is refused.
                    if (connectedNodeCountCheck >= currentExamSessionDTO.getCapacity()) {
                        throw new InvalidInputException("Exam is at capacity. This client will not be allowed to join.");
                    }
                    //user just connecting, create a new record
                    examSessionNodeEntity = new ExamSessionNodeEntity();
                    // The new row takes its identity details from the client node, and its exam
                    // details and times from the cached exam.
                    examSessionNodeEntity.setCandidateName(clientNodeEntity.getCandidateName());
                    examSessionNodeEntity.setCenterUUID(currentExamSessionDTO.getCenterUUID());
                    examSessionNodeEntity.setEndTime(currentExamSessionDTO.getEndDateTime());
                    examSessionNodeEntity.setExamName(currentExamSessionDTO.getExamName());
                    examSessionNodeEntity.setExamUUID(examUUID);
                    examSessionNodeEntity.setIpAddress(clientNodeEntity.getIpAddress());
                    examSessionNodeEntity.setNodeUUID(nodeUUID);
                    examSessionNodeEntity.setRegistrationNumber(clientNodeEntity.getRegistrationNumber());
                    examSessionNodeEntity.setStartTime(currentExamSessionDTO.getStartDateTime());
                    // Every node that joins is recorded as started, connected and not yet ended.
                    examSessionNodeEntity.setStartStatus(ExamNodeStatusEnum.STARTED.toString());
                    examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
                    examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());
                    examSessionNodeEntity.setSubject(currentExamSessionDTO.getSubject());
                    // A new node starts with the full duration. submitAnswer and submitExamByNode
                    // recompute this value from the elapsed time.
                    examSessionNodeEntity.setTimeLeftInMinutes(currentExamSessionDTO.getDurationInMinutes());
                    examSessionNodeRepository.save(examSessionNodeEntity);
                }

                logger.info("joined exam nodeuuid --------------------->" + examSessionNodeEntity.getNodeUUID());
                //update info
                int connectedNodeCount = (int) examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);
                currentExamSessionDTO.setConnectedNodes(connectedNodeCount);
                currentExamSessionDTO.setTotalNodesStarted(connectedNodeCount);
                logger.info("total joined exam count --------------------->" + connectedNodeCount);

                // On a rejoin, the existing in-memory entry is kept as it is. Its submission count
                // and end status survive, because the status reset above changes only the stored
                // row.
                if (!nodeAlreadyJoinedExam(nodeUUID)) {
                    currentExamsNodesList.add(new ExamSessionNodeDTO(examSessionNodeEntity));
                }
                // The list is passed to the DTO again after the change, so the returned DTO holds
                // the updated list.
                currentExamSessionDTO.setNodesList(currentExamsNodesList);

                return currentExamSessionDTO;
            }


        } else {
            throw new InvalidInputException("Exam session no longer available.");
        }

    }

    /**
     * Linear scan that ignores case. It stops at the first match.
     */
    private boolean nodeAlreadyJoinedExam(String nodeUUID){

        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getNodeUUID().equalsIgnoreCase(nodeUUID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list element itself, so callers change the cached entry in place. Returns null
     * for a node that never joined.
     */
    private ExamSessionNodeDTO findNodeInExam(String nodeUUID){
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getNodeUUID().equalsIgnoreCase(nodeUUID)) {
                return examSessionNode;
            }
        }
        return null;
    }

    @Override
    public synchronized ExamSessionNodeDTO findByNodeUUIDAndExamUUID(String nodeUUID, String examUUID){
        if (currentExamSessionDTO != null && currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)) {
            if (currentExamsNodesList == null || currentExamsNodesList.isEmpty()) {
                return null;
            }
            for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
                if (examSessionNode.getNodeUUID().equalsIgnoreCase(nodeUUID)) {
                    return examSessionNode;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    @Override
    public int countAllNodes(){
        // Needs an exam in memory. While no exam is cached, the list is null and this call throws
        // NullPointerException.
        return currentExamsNodesList.size();
    }

    /**
     * Replaces the first entry with the same node UUID, ignoring case. If no entry matches, the
     * list is left unchanged. Callers pass the object they got from findNodeInExam, so the slot
     * receives the object already in it.
     */
    private void updateNodeInCurrentExamsNodesList(ExamSessionNodeDTO updatedExamSessionNodeDTO){
        int index = 0;
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getNodeUUID().equalsIgnoreCase(updatedExamSessionNodeDTO.getNodeUUID())) {
                currentExamsNodesList.set(index, updatedExamSessionNodeDTO);
                break;
            }
            index++;
        }
    }

    /**
     * Counts entries whose end status is ENDED, which submitExamByNode sets once for each node.
     */
    private int getTotalNodesSubmittedStatus() {
        int totalNodesSubmitted = 0;
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())) {
                totalNodesSubmitted++;
            }
        }
        return totalNodesSubmitted;
    }

    /**
     * Counts entries whose connection status matches the given value, ignoring case.
     */
    private int countNodesByConnectedStatus(String connectedStatus) {
        int totalNodes = 0;
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getConnectedStatus().equalsIgnoreCase(connectedStatus)) {
                totalNodes++;
            }
        }
        return totalNodes;
    }

    /**
     * Counts entries whose start status matches the given value, ignoring case.
     */
    private int countNodesByStartStatus(String startStatus) {
        int totalNodes = 0;
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getStartStatus().equalsIgnoreCase(startStatus)) {
                totalNodes++;
            }
        }
        return totalNodes;
    }

    /**
     * An entry whose last pulse time is earlier than the cutoff is marked NOT_CONNECTED, and its
     * UUID is added to the set. UUIDs stay in the set after the node comes back, so the set size
     * counts every node that went quiet at least once during this exam.
     */
    private int markNodesAsDisconnectedByUpdatedAt(Date secondsAgo) {
        int totalNodesUpdated = 0;
        for (ExamSessionNodeDTO examSessionNode : currentExamsNodesList) {
            if (examSessionNode.getUpdatedAt().before(secondsAgo)) {
                if (!disconnectedUuidSet.contains(examSessionNode.getNodeUUID())) {
                    disconnectedUuidSet.add(examSessionNode.getNodeUUID());
                }
                examSessionNode.setConnectedStatus(ExamNodeStatusEnum.NOT_CONNECTED.toString());
                updateNodeInCurrentExamsNodesList(examSessionNode);
                totalNodesUpdated++;
            }
        }
        return totalNodesUpdated;
    }

    @Override
    public synchronized SubmitAnswerResponseDTO submitAnswer(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        String examUUID = requestDTO.getExamUUID();
        String nodeUUID = requestDTO.getNodeUUID();

        if (currentExamSessionDTO != null &&
                currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)) {

            ExamSessionNodeDTO examSessionNode = findNodeInExam(nodeUUID);

            // A node that never joined this exam is refused here.
            if (examSessionNode == null) {
                throw new InvalidInputException("Node disconnected from ongoing exam..");
            }

            // Adds one and caps the result at the number of questions. With 180 questions, a count
            // of 179 becomes 180, and any further submission stays at 180.
            int currentSubmissionCount = examSessionNode.getSubmissionCount();
            currentSubmissionCount++;
            if (currentSubmissionCount >= currentExamSessionDTO.getNumberOfQuestions()){
                currentSubmissionCount = currentExamSessionDTO.getNumberOfQuestions();
            }
            examSessionNode.setSubmissionCount(currentSubmissionCount);
            examSessionNode.setResponseCount(currentSubmissionCount);

            examSessionNode.setCpuUsage(String.valueOf(requestDTO.getCpuUsage()));
            examSessionNode.setRamUsage(requestDTO.getRamUsage());
            examSessionNode.setDataSent(requestDTO.getDataSent());
            examSessionNode.setDataReceived(requestDTO.getDataReceived());
            // A submission marks the node connected but does not change its pulse time. The
            // 20-second check in the statistics task is still based on pulseCheck alone.
            examSessionNode.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

            examSessionNode.setLastSubmissionDateTime(new Date());
            Date nodeStartTime = examSessionNode.getStartTime();//session start time
            // Elapsed whole minutes are counted from the exam start, which joinExam copied into
            // the node entry. Partial minutes are dropped: for a 120-minute exam started 45 min 50
            // s ago, 45 minutes count and 75 remain. The result never goes below 0.
            long diff = new Date().getTime() - nodeStartTime.getTime();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            int timeLeftInMinutes = currentExamSessionDTO.getDurationInMinutes() - (int)minutes;
            if (timeLeftInMinutes < 0){
                timeLeftInMinutes = 0;
            }
            examSessionNode.setTimeLeftInMinutes(timeLeftInMinutes);

            updateNodeInCurrentExamsNodesList(examSessionNode);
            currentExamSessionDTO.setNodesList(currentExamsNodesList);

            // The admin page receives the whole cached exam, including every node entry, after
            // each answer.
            simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", currentExamSessionDTO);

            SubmitAnswerResponseDTO responseDTO = new SubmitAnswerResponseDTO();
            responseDTO.setExamUUID(examUUID);
            responseDTO.setTotalSubmissionsByNode(currentSubmissionCount);
            responseDTO.setInstruction(SubmitInstructionsEnum.CONTINUE.toString());

            //check if number of questions is attempted
            if (currentSubmissionCount == currentExamSessionDTO.getNumberOfQuestions() ||
            currentExamSessionDTO.getStatus().equalsIgnoreCase(ExamStatusEnum.COMPLETED.toString())){
                responseDTO.setInstruction(SubmitInstructionsEnum.SUBMIT.toString());
            }

            responseDTO.setTimeLeftInMinutes(timeLeftInMinutes);
            return responseDTO;
        }else {
            throw new InvalidInputException("Exam session no longer available.");
        }

    }

    @Override
    public synchronized SimpleMessageDTO submitExamByNode(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        if (currentExamSessionDTO != null &&
                currentExamSessionDTO.getExamUUID().equalsIgnoreCase(requestDTO.getExamUUID())) {

            ExamSessionNodeDTO examSessionNode = findNodeInExam(requestDTO.getNodeUUID());

            if (examSessionNode == null) {
                throw new InvalidInputException("Node disconnected from ongoing exam..");
            }

            // A second submission from the same node is refused, so the submitted count cannot
            // count one node twice.
            if (examSessionNode.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())){
                throw new InvalidInputException("Node already submitted.");
            }

            examSessionNode.setEndStatus(ExamNodeStatusEnum.ENDED.toString());

            // Time left is computed the same way as in submitAnswer, from whole elapsed minutes
            // and never below 0.
            examSessionNode.setLastSubmissionDateTime(new Date());
            Date nodeStartTime = examSessionNode.getStartTime();//session start time
            long diff = new Date().getTime() - nodeStartTime.getTime();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            int timeLeftInMinutes = currentExamSessionDTO.getDurationInMinutes() - (int)minutes;
            if (timeLeftInMinutes < 0){
                timeLeftInMinutes = 0;
            }
            examSessionNode.setTimeLeftInMinutes(timeLeftInMinutes);

            updateNodeInCurrentExamsNodesList(examSessionNode);
            currentExamSessionDTO.setNodesList(currentExamsNodesList);
            // Terminated means started minus submitted, never below 0. With 120 started and 95
            // submitted, 25 are terminated.
            int totalSubmissions = getTotalNodesSubmittedStatus();
            currentExamSessionDTO.setTotalNodesSubmitted(totalSubmissions);
            int totalTerminated = currentExamSessionDTO.getTotalNodesStarted() - totalSubmissions;
            currentExamSessionDTO.setTotalTerminated(totalTerminated >= 0 ? totalTerminated : 0);
            simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", currentExamSessionDTO);

            return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
        }else {
            throw new InvalidInputException("Exam session no longer available.");
        }

    }

    private void updateNodesConnectionStatus(String examUUID) {
        final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if (examSessionEntity == null) {
            return;
        }
        int totalExamCapacity = examSessionEntity.getCapacity();
        int totalNodesConnected = (int) examSessionNodeRepository.countAllByConnectedStatusEquals(ExamNodeStatusEnum.CONNECTED.toString());
        //do permanent disconnect, nodes that never connected
        int permanentNetworkLossCount = (totalExamCapacity - totalNodesConnected) >= 0 ? (totalExamCapacity - totalNodesConnected) : 0;
        int totalNetworkFailureCount = 0;

        //do temporary disconnect
        ExamSessionNodeEntity nodeEntityWithMaxSubmission = examSessionNodeRepository.findFirstByOrderBySubmissionCountDesc();
        int maxSubmissionCount = nodeEntityWithMaxSubmission.getSubmissionCount();
        int laggingSubmissionCount = maxSubmissionCount - 3;

        //update totalnetworkFailure
        //check if lagging enough
        totalNetworkFailureCount = (int) examSessionNodeRepository.countAllBySubmissionCountLessThan(laggingSubmissionCount);
        //mark nodes as disconnected
        examSessionNodeRepository.updateAllSetConnectedStatusWhereSubmissionCountLessThan(ExamNodeStatusEnum.NOT_CONNECTED.toString(), laggingSubmissionCount);

        examSessionEntity.setPermanentNetworkLossCount(permanentNetworkLossCount);
        examSessionEntity.setTotalNetworkFailureCount(totalNetworkFailureCount);
        examSessionRepository.save(examSessionEntity);
    }

    /**
     * Node rows come from the database, not from the in-memory list. Only this exam's rows are read.
     */
    private ExamSessionDTO updateExamSessionWithNodeList(ExamSessionEntity examSessionEntity) {
        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);
        // Reads only the rows whose exam UUID matches.
        List<ExamSessionNodeEntity> examSessionNodeEntityList = examSessionNodeRepository.findAllByExamUUID(examSessionEntity.getExamUUID());
        List<ExamSessionNodeDTO> nodesList = new ArrayList<>();
        for (ExamSessionNodeEntity examSessionNode : examSessionNodeEntityList) {
            nodesList.add(new ExamSessionNodeDTO(examSessionNode));
        }
        examSessionDTO.setNodesList(nodesList);
        return examSessionDTO;
    }

    /**
     * Runs on an executor thread and takes the same lock as the request handlers, so it cannot
     * overlap with a join, a submission or an admin end.
     */
    private synchronized void endExamBySchedule(String examUUID) {
        //the exam may already have been ended by the admin and replaced by another one
        if (currentExamSessionDTO == null || !currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)) {
            return;
        }
        logger.info(String.format("Exam %s ended by schedule.", examUUID));
        // Shares the ending steps with endExamByAdmin.
        endExam(examUUID);
    }

    /**
     * Callers hold the lock, and a cached exam must be present. Both callers check that it is the
     * exam with the given UUID.
     */
    private void endExam(String examUUID) {

        // The status changes in memory first. The stored row keeps STARTED until the delayed task
        // below runs.
        currentExamSessionDTO.setStatus(ExamStatusEnum.COMPLETED.toString());

        //update admin client
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", currentExamSessionDTO);

        //update all clients
        //0. create websocket message notifying end of exam
        ExamSessionEndNotificationDTO endNotificationDTO = new ExamSessionEndNotificationDTO();
        // The notification carries only the exam UUID, so nodes can tell which exam has ended.
        endNotificationDTO.setExamUUID(examUUID);
        CustomSocketMessage customSocketMessage = new CustomSocketMessage();
        customSocketMessage.setPayloadType(SocketMessagePayloadTypesEnum.STOP_EXAM_NOTIFICATION.toString());
        customSocketMessage.setPayload(endNotificationDTO);
        //1. notify end of exam
        simpMessagingTemplate.convertAndSend("/topic/watch-end-exam-all", customSocketMessage);

        // Saving to the database is delayed 6 seconds after the end notifications. During that
        // time the cached exam still exists with status COMPLETED, so nodes can still submit and
        // are told to SUBMIT. The task saves this exam's cached figures. After it runs, the cached
        // fields are null, unless another exam has started meanwhile, and later calls for this exam
        // are rejected.
        final ExamSessionDTO endedExamSessionDTO = currentExamSessionDTO;
        // The task runs on an executor thread and takes the lock again, so it cannot overlap with
        // submissions made in the 6-second window.
        executorService.schedule(() -> {
            synchronized (this) {
                //2. save to database
                //2.1 exam session end
                final ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
                examSessionEntity.setDisconnectedNodes(endedExamSessionDTO.getDisconnectedNodes());
                examSessionEntity.setPermanentNetworkLossCount(endedExamSessionDTO.getPermanentNetworkLossCount());
                examSessionEntity.setTotalNetworkFailureCount(endedExamSessionDTO.getTotalNetworkFailureCount());
                examSessionEntity.setTotalNodesSubmitted(endedExamSessionDTO.getTotalNodesSubmitted());
                examSessionEntity.setTotalTerminated(endedExamSessionDTO.getTotalTerminated());
                examSessionEntity.setConnectedNodes(endedExamSessionDTO.getConnectedNodes());
                examSessionEntity.setTotalNetworkFailureByUniqueNodeCount(endedExamSessionDTO.getTotalNetworkFailureByUniqueNodeCount());
                examSessionEntity.setTotalNodesStarted(endedExamSessionDTO.getTotalNodesStarted());

                examSessionEntity.setStatus(ExamStatusEnum.COMPLETED.toString());
                examSessionRepository.save(examSessionEntity);

                //2.2 exam session nodes end
                for (ExamSessionNodeDTO examSessionNodeDTO : endedExamSessionDTO.getNodesList()) {
                    final ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findByNodeUUIDAndExamUUID(examSessionNodeDTO.getNodeUUID(), examUUID);
                    examSessionNodeEntity.setConnectedStatus(examSessionNodeDTO.getConnectedStatus());
                    examSessionNodeEntity.setSubmissionCount(examSessionNodeDTO.getSubmissionCount());
                    examSessionNodeEntity.setResponseCount(examSessionNodeDTO.getSubmissionCount());
                    examSessionNodeEntity.setEndStatus(examSessionNodeDTO.getEndStatus());
                    examSessionNodeEntity.setUpdatedAt(examSessionNodeDTO.getUpdatedAt());
                    examSessionNodeEntity.setLastSubmissionDateTime(examSessionNodeDTO.getLastSubmissionDateTime());
                    examSessionNodeEntity.setTimeLeftInMinutes(examSessionNodeDTO.getTimeLeftInMinutes());
                    examSessionNodeRepository.save(examSessionNodeEntity);
                }

                //reset
                if (currentExamSessionDTO == endedExamSessionDTO) {
                    currentExamSessionDTO = null;
                    currentExamsNodesList = null;
                }
            }
        }, 6, TimeUnit.SECONDS);

    }

    @Override
    public synchronized void pulseCheck(PulseCheckDTO pulseCheckDTO) {
        // Pulses are ignored while no exam is running or before any node has joined.
        if (currentExamSessionDTO == null || currentExamsNodesList == null || currentExamsNodesList.size() == 0){
            return;
        }

        //pulse check to watch node connection status
        ExamSessionNodeDTO examSessionNode = findNodeInExam(pulseCheckDTO.getNodeUUID());
        // A pulse from a node that has not joined this exam changes nothing.
        if (examSessionNode != null){
            examSessionNode.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
            // This time is what the statistics task compares against a cutoff of 20 seconds ago. A
            // node has to pulse at least once in each such window to count as connected.
            examSessionNode.setUpdatedAt(new Date());
            updateNodeInCurrentExamsNodesList(examSessionNode);
            System.out.println(String.format("Node %s pulse check. Last updated at %s.", pulseCheckDTO.getNodeUUID(), examSessionNode.getUpdatedAt()));
        }
    }

    @Override
    public void pulseCheckRDP(List<RDPClientDTO> rdpClientDTOList) {

    }

    @Override
    public SubmitAnswerResponseDTO submitAnswerRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public ExamSessionDTO joinExamRDP(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public SimpleMessageDTO submitExamByNodeRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public SubmitAnswerResponseDTO submitAnswerRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public ExamSessionDTO joinExamRDPMemory(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public SimpleMessageDTO submitExamByNodeRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        return null;
    }

    @Override
    public void removeReports() {
        // The centre UUID is taken from the first centre row. Any failure, including the remote
        // call, is logged and not passed on, so the caller gets no signal of it.
        try {
            //get center uuid
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
            String centerUUID = centerEntity.get().getUuid();//centre should be available
            RemoveReportsRequestDTO removeReportsRequestDTO = new RemoveReportsRequestDTO();
            removeReportsRequestDTO.setCenterUUID(centerUUID);
            autobotClient.removeAllReports(removeReportsRequestDTO);
        }catch (Exception e){
            logger.error("Error while removing reports", e);
        }
    }

    /**
     * Called every 10 seconds by the task that startExam schedules. It does nothing if the cached
     * exam is gone or is a different exam.
     */
    private synchronized void updateOngoingExamSessionStatistics(String examUUID){
        if (currentExamSessionDTO == null || !currentExamSessionDTO.getExamUUID().equalsIgnoreCase(examUUID)) {
            return;
        }
        //get seconds ago
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date()); // Set the current time
        calendar.add(Calendar.SECOND, -20); // Subtract 20 seconds
        Date twentySecondsAgo = calendar.getTime(); // Get the new time
        // Entries with no pulse in the last 20 seconds are marked NOT_CONNECTED before the counts
        // below are taken.
        markNodesAsDisconnectedByUpdatedAt(twentySecondsAgo); //mark disconnects on cached list nodes

        int totalExamCapacity = currentExamSessionDTO.getCapacity();
        int totalNodesConnected = countNodesByConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
        // Empty seats count as failures too. With a capacity of 100 and 80 connected nodes, the
        // count is 20, and it never goes below 0.
        int totalNetworkFailureCount = Math.max(totalExamCapacity - totalNodesConnected, 0);
        currentExamSessionDTO.setTotalNetworkFailureCount(totalNetworkFailureCount);
        // Counts entries whose start status is NOT_STARTED.
        int totalNodesNotStarted = countNodesByStartStatus(ExamNodeStatusEnum.NOT_STARTED.toString());
        currentExamSessionDTO.setPermanentNetworkLossCount(totalNodesNotStarted);

        int totalStarted = countNodesByStartStatus(ExamNodeStatusEnum.STARTED.toString());
        // Capacity minus started, never below 0. With a capacity of 100 and 90 started, 10 are
        // disconnected.
        int totalDisconnected = (totalExamCapacity - totalStarted) >= 0 ? (totalExamCapacity - totalStarted) : 0;
        currentExamSessionDTO.setTotalNodesStarted(totalStarted);
        currentExamSessionDTO.setConnectedNodes(totalNodesConnected);
        currentExamSessionDTO.setDisconnectedNodes(totalDisconnected);
        // Takes the larger of the unique quiet nodes and the current failure count. A set of 7
        // with 20 failures gives 20; a set of 25 with 20 failures gives 25.
        int uniqueDisconnectedNodesCount = disconnectedUuidSet.size() > totalNetworkFailureCount ? disconnectedUuidSet.size() : totalNetworkFailureCount;
        currentExamSessionDTO.setTotalNetworkFailureByUniqueNodeCount(uniqueDisconnectedNodesCount);
        // The admin page receives the refreshed figures on each run, even when no node has
        // changed.
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", currentExamSessionDTO);
    }

    @PostConstruct
    public void init() {
        logger.info("Retrieving exam defaults!");
        this.getExamDefaultValuesFromServer();
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts running tasks and drops waiting ones. That includes the
        // statistics refresh, the scheduled end, and any delayed database save from endExam.
        executorService.shutdownNow();
    }

    @Override
    public void getExamDefaultValuesFromServer(){
        //get values from server and inject into DB
        try {
            ExamDefaultServerDTO examDefaultServerDTO = autobotClient.getExamDefaultSettings();
            if (examDefaultServerDTO != null && examDefaultServerDTO.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())) {
                examDefaultRepository.deleteAll();
                ExamDefaultEntity entity = new ExamDefaultEntity();
                entity.setAllowedDurations(mapper.writeValueAsString(examDefaultServerDTO.getAllowedDurations()));
                entity.setAllowedNumberOfQuestions(mapper.writeValueAsString(examDefaultServerDTO.getAllowedNumberOfQuestions()));
                entity.setAllowedCapacities(mapper.writeValueAsString(examDefaultServerDTO.getAllowedCapacities()));
                entity.setCapacity(examDefaultServerDTO.getCapacity());
                entity.setDefaultDurationInMinutes(examDefaultServerDTO.getDefaultDuration());
                examDefaultRepository.save(entity);
            }
        }catch (Exception exception) {
            logger.error("Error retrieving exam defaults from server:", exception);
            //save defaults
            examDefaultRepository.deleteAll();
            final ExamDefaultEntity entity = new ExamDefaultEntity();
            entity.setAllowedDurations("[60,90,120]");
            entity.setAllowedNumberOfQuestions("[180]");
            entity.setAllowedCapacities("[100,120,140,160,180,200,220,240,250]");
            entity.setBackupCapacity(25);
            entity.setCapacity(250);
            entity.setDefaultDurationInMinutes(120);
            examDefaultRepository.save(entity);
        }
    }

    @Override
    public void setUploadIncomplete(String uuid) {

    }


}
