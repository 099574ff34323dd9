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

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs one exam at a time for this admin: defaults, creation, start, node joins, answer counting,
 * node submission, periodic statistics, end and upload. Per-exam state lives in this singleton's
 * fields and in the exam session node table, and startExam resets both. Node data is kept either
 * in that table or, for the RDP Memory entry points, in examSessionNodeEntityListMemory.
 */
@Service
public class ExamServiceImpl implements ExamService {

    @Autowired
    SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private ExamDefaultRepository examDefaultRepository;

    @Autowired
    private ExamSessionRepository examSessionRepository;

    @Autowired
    private ExamSessionNodeRepository examSessionNodeRepository;

    @Autowired
    private CenterRepository centerRepository;

    @Autowired
    private ClientNodeRepository clientNodeRepository;

    @Autowired
    private AutobotClient autobotClient;


    /**
     * Holds node UUIDs flagged as silent at least once during the current exam. Its size is
     * reported as the unique failure count, and membership denies the final-stretch credit in the
     * submit methods. Only startExam clears it.
     */
    private Set<String> disconnectedUuidSet = ConcurrentHashMap.newKeySet();
    /**
     * Holds node UUIDs that have submitted in the current exam. Its size becomes
     * totalNodesSubmitted, so a node that submits twice is counted once.
     */
    private Set<String> submittedUuidSet = ConcurrentHashMap.newKeySet();

    /**
     * Holds node rows for the RDP memory mode until the delayed sync writes them out. It stays
     * null until startExam runs, so the memory methods must not be called before an exam starts.
     */
    private List<ExamSessionNodeEntity> examSessionNodeEntityListMemory;

    /**
     * The RDP entry points set this flag and startExam clears it. While it is set, statistics
     * updates and endExam read the in-memory list instead of the table.
     */
    private boolean isExamRDPMode = false;

    /**
     * Stops a second memory-to-database sync thread from starting while one is still waiting or
     * saving.
     */
    private volatile boolean isExamRDPSubmissionInProgress = false;

    private static Logger logger = LoggerFactory.getLogger(ExamServiceImpl.class);

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * These three threads are shared by every exam's statistics and end tasks, and endExam's
     * two-second pause holds one of them.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

    @Value("${app.version}")
    private String appVersion;


    /**
     * Requires a registered center: an empty center table makes findAll().get(0) throw, which
     * becomes "Center not registered". An empty defaults table asks the server again and returns
     * the built-in values under the next exam name. Any failure reading the stored defaults returns
     * the built-in values named "Exam00" instead of throwing.
     */
    @Override
    public ExamDefaultDTO getExamDefaultSettings() throws InvalidInputException {
        //check if center exists
        try{
            Optional<CenterEntity> center = Optional.ofNullable(centerRepository.findAll().get(0));
        }catch (Exception exception){
            logger.error("Center not registered:", exception);
            throw new InvalidInputException("Center not registered:");
        }


        try{
            Optional<ExamDefaultEntity> entity = examDefaultRepository.findAll().stream().findFirst();

            //generate exam name
            Long examCount = examSessionRepository.count();
            // Names follow the number of saved sessions, so 4 existing sessions give "Exam E5".
            String examName = String.format("Exam E%d",examCount+1);

            //if exists, return db values
            ExamDefaultEntity examDefaultEntity = entity.orElse(null);
            if(examDefaultEntity != null ){
                return new ExamDefaultDTO(examDefaultEntity, mapper, examName);
            }

            //query server to retrieve and store default values
            getExamDefaultValuesFromServer();

            //return default value
            return createExamDefaultDTO(examName);
        }catch (Exception exception){
            logger.error("Error retrieving exam defaults from database:", exception);
            //return default exam default values
            return createExamDefaultDTO(null);
        }
    }

    /**
     * These built-in values match the lists getExamDefaultValuesFromServer stores when the server
     * cannot be reached. A null name keeps "Exam00".
     */
    private ExamDefaultDTO createExamDefaultDTO(String examName) {
        ExamDefaultDTO examDefaultDTO = new ExamDefaultDTO();

        examDefaultDTO.setAllowedCapacities(new int[]{100,120,140,160,180,200,220,240,250});

        examDefaultDTO.setAllowedDurations(new int[]{60,90,120});

        examDefaultDTO.setAllowedNumberOfQuestions(new int[]{180});
        examDefaultDTO.setDefaultDuration(120);
        examDefaultDTO.setCapacity(250);
        examDefaultDTO.setExamName("Exam00");

        if(examName != null){
            examDefaultDTO.setExamName(examName);
        }

        return examDefaultDTO;
    }

    /**
     * Rejects a duration, question count or capacity that is not in the allowed lists, then checks
     * the capacity against the center. Only one exam stays open: earlier open exams are closed
     * before the new one is saved as PENDING.
     */
    @Override
    public NewExamResponseDTO createNewExam(NewExamRequestDTO newExamRequestDTO) throws InvalidInputException {
        //get and check defaults
        ExamDefaultDTO examDefaultSettings = getExamDefaultSettings();
        if(examDefaultSettings == null){
            throw new InvalidInputException("Error retrieving exam default settings from database. Please restart the application and ensure you have a strong internet connection.");
        }

        //validate requested duration
        if(!ArraysUtil.contains(examDefaultSettings.getAllowedDurations(), newExamRequestDTO.getDuration())){
            throw new InvalidInputException(String.format("Invalid exam duration provided: %d.", newExamRequestDTO.getDuration()));
        }

        //validate requested number of questions
        if(!ArraysUtil.contains(examDefaultSettings.getAllowedNumberOfQuestions(), newExamRequestDTO.getNumberOfQuestions())){
            throw new InvalidInputException(String.format("Invalid number of questions provided: %d.", newExamRequestDTO.getNumberOfQuestions()));
        }

        //validate requested exam capacity
        if(!ArraysUtil.contains(examDefaultSettings.getAllowedCapacities(), newExamRequestDTO.getCapacity())){
            throw new InvalidInputException(String.format("Invalid capacity provided: %d.", newExamRequestDTO.getCapacity()));
        }

        //get center capacity
        Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
        // A center capacity of zero means no limit and skips the next check. A center of 200
        // rejects a 250-seat exam.
        int centerCapacity = centerEntity.isPresent() ? centerEntity.get().getCapacity(): 0;

        //validate requested capacity does not exceed center capacity
        if(centerCapacity > 0 && newExamRequestDTO.getCapacity() > centerCapacity){
            throw new InvalidInputException(String.format("New exam capacity %d, exceeds centre capacity: %d",
                    newExamRequestDTO.getCapacity(), centerCapacity));
        }

        //close all open exam sessions
        examSessionRepository.closeAnyOpenExam();

        //create and save new exam session
        ExamSessionEntity entity = new ExamSessionEntity();
        entity.setDurationInMinutes(newExamRequestDTO.getDuration());
        entity.setExamName(newExamRequestDTO.getExamName());
        entity.setSessionCount(1);
        entity.setCapacity(newExamRequestDTO.getCapacity());

        //set center uuid
        try{
            entity.setCenterUUID(centerEntity.get().getUuid());
        }catch (Exception e){}

        //set connected nodes to current count of already connected client nodes
         Long connectedNodes = clientNodeRepository.countAllByStatus(NodeStatusesEnum.CONNECTED.toString());

        // Math.toIntExact throws ArithmeticException instead of wrapping if the count exceeds int
        // range.
        entity.setConnectedNodes(Math.toIntExact(connectedNodes));
        entity.setExamUUID(new UUIDUtil().generate());
        entity.setStatus(ExamStatusEnum.PENDING.toString());
        entity.setSubject(SubjectsEnum.English.toString()); //set default subject to English
        entity.setNumberOfQuestions(newExamRequestDTO.getNumberOfQuestions());

        //save exam
        examSessionRepository.save(entity);

        //return response
        return new NewExamResponseDTO(entity);
    }

    /**
     * Moves a PENDING exam to STARTED and schedules its statistics and end tasks. All per-exam
     * state is reset first, so starting a new exam discards the previous exam's node rows,
     * in-memory nodes and UUID sets.
     */
    @Override
    public ExamSessionDTO startExam(String examUUID) throws InvalidInputException {
        disconnectedUuidSet.clear();
        submittedUuidSet.clear();
        isExamRDPMode = false;

        //in memory objects initialized
        examSessionNodeEntityListMemory = new CopyOnWriteArrayList<>();
        examSessionNodeEntityListMemory.clear();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);

        if(examSessionEntity == null){
            throw new InvalidInputException(ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
        }

        // Only PENDING exams can start. A second call for the same exam fails here rather than
        // scheduling duplicate tasks, because the first call saves STARTED.
        if(!examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.PENDING.toString())){
            throw new InvalidInputException(ErrorMessagesEnum.examAlreadyStartedError.getMeaning());
        }

        //check if node capacity complete in exam
        //get count of registered client nodes

        int connectedNodeCountCheck = (int) clientNodeRepository.count();
        // Every seat needs a registered client node. A 250-seat exam needs at least 250 rows in
        // the client node table, whatever their status.
        if(connectedNodeCountCheck < examSessionEntity.getCapacity()){
            throw new InvalidInputException(ErrorMessagesEnum.nodesIncompleteError.getMeaning());
        }

        //update status
        examSessionEntity.setStatus(ExamStatusEnum.STARTED.toString());

        //update new connection statistics
        examSessionEntity.setConnectedNodes(0);

        //clear session table nodes
        examSessionNodeRepository.deleteAll();

        // update exam endtime for scheduling
        long currentTimeMillis = System.currentTimeMillis();

        int duration = examSessionEntity.getDurationInMinutes();
        // This is int arithmetic: 120 minutes gives 7,200,000 ms, well inside int range for the
        // allowed durations of 60, 90 and 120.
        long endTimeMillis = currentTimeMillis + (duration * 60) * 1000;

        //update Date times
        Date startDateTime = new Date(currentTimeMillis);
        Date endDateTime = new Date(endTimeMillis);

        long timeDifferenceSeconds = (endTimeMillis - currentTimeMillis) / 1000;
        // With 120 minutes and 180 questions this gives 7200 / 180 = 40 seconds per question, so
        // the end task fires at 7240 seconds. A question count of zero would throw
        // ArithmeticException here, but createNewExam only admits counts from the allowed list.
        long timePerQuestion = (timeDifferenceSeconds / examSessionEntity.getNumberOfQuestions());

        //extend the scheduled end by the time of one question
        timeDifferenceSeconds += timePerQuestion;


        examSessionEntity.setStartDateTime(startDateTime);
        // The stored end time leaves out the extra question time, so monitorExam or uploadExam can
        // mark the exam COMPLETED up to one question-time before the scheduled end task runs.
        examSessionEntity.setEndDateTime(endDateTime);

        //save updated exam settings
        examSessionRepository.save(examSessionEntity);


        //continuously update database and send log to admin
        ScheduledFuture<?> pulseCheckNodesConnectionStatusScheduler =       executorService.scheduleAtFixedRate(() -> {
            //update exam and node statistics in database
            updateOngoingExamSessionStatistics(examUUID);
        }, 10, 10, TimeUnit.SECONDS);



        //run exam-end actions at end date time
        executorService.schedule(() -> {
            // Task to run when the time difference has passed
            pulseCheckNodesConnectionStatusScheduler.cancel(false);
            // The statistics task above runs every 10 seconds, starting 10 seconds in. Cancelling
            // with false lets an update already running finish. endExam then runs on this
            // scheduler thread.
            endExamBySchedule(examUUID);
        }, timeDifferenceSeconds, TimeUnit.SECONDS);



        //return saved and dto mapped objects
        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);
        // Node rows were just deleted, so the started exam has no nodes yet. Nodes appear as they
        // call a join method.
        examSessionDTO.setNodesList(new ArrayList<>());



        //notify start exam
        CustomSocketMessage customSocketMessage = new CustomSocketMessage();
        // Nodes listening on the start topic receive the session details with this payload type.
        customSocketMessage.setPayloadType(SocketMessagePayloadTypesEnum.START_EXAM_NOTIFICATION.toString());


        ExamSessionStartNotificationDTO payload = new ExamSessionStartNotificationDTO(examSessionDTO);

        customSocketMessage.setPayload(payload);


        //send to entities in listening mode
        simpMessagingTemplate.convertAndSend("/topic/watch-start-exam-node", customSocketMessage);



        //return saved and dto mapped objects
        return examSessionDTO;
    }

    /**
     * A read that also completes an exam whose end time has passed while it is still STARTED. The
     * admin view then shows COMPLETED before the scheduled end task has run. Nodes are read from
     * the table only.
     */
    @Override
    public ExamSessionDTO monitorExam(String examUUID) throws InvalidInputException {
        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException(ErrorMessagesEnum.examStartInvalidUUID.getMeaning());
        }

        System.out.println("-----------> monitor request: " + examUUID);
        //check if exam has ended
        if(examSessionEntity.getEndDateTime().before(new Date()) &&
                examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.STARTED.toString())){
            examSessionEntity.setStatus(ExamStatusEnum.COMPLETED.toString());

            //save updated exam settings
            examSessionRepository.save(examSessionEntity);

            examSessionEntity = examSessionRepository.findByExamUUID(examUUID);

            System.out.println("-----------> Exam completed by monitor view.");

        }

        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);

        //add nodes connectedStatusstatistics to map
        List<ExamSessionNodeEntity> examSessionNodeEntityList = examSessionNodeRepository.findAllByExamUUID(examUUID);
        List<ExamSessionNodeDTO> nodesList = new ArrayList<>();
        for (ExamSessionNodeEntity examSessionNode : examSessionNodeEntityList){
            nodesList.add(new ExamSessionNodeDTO(examSessionNode));
        }

        examSessionDTO.setNodesList(nodesList);

        return examSessionDTO;
    }

    /**
     * Runs the same end actions as the schedule, on the request thread, pause included. The
     * scheduled end task is not cancelled here and still runs endExam at the end time.
     */
    @Override
    public SimpleMessageDTO endExamByAdmin(String examUUID) throws InvalidInputException {
        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }


        logger.info(String.format("Exam %s ended by admin.", examUUID));
        //execute end actions
        endExam(examUUID);

        return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
    }

    /**
     * Uploads a finished exam once. An isUploaded value above zero blocks a repeat, and
     * setUploadIncomplete resets it so the upload can be tried again.
     */
    @Override
    public ResponseMessage uploadExam(String examUUID) throws InvalidInputException {
        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        if(examSessionEntity.getIsUploaded() > 0){
            throw new InvalidInputException("Exam session already uploaded.");
        }

        try{
            //check if exam has ended
            if(examSessionEntity.getEndDateTime().before(new Date()) &&
                    examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.STARTED.toString())){
                // This is the same lazy completion as monitorExam, so an exam past its end time
                // uploads as COMPLETED.
                examSessionEntity.setStatus(ExamStatusEnum.COMPLETED.toString());

                //save updated exam settings
                examSessionRepository.save(examSessionEntity);
                System.out.println("-----------> Exam completed by report view.");
            }
        }catch (Exception exception){
            logger.error("error getting reference number-------------------------->", exception);
        }

        // The node list comes from the table, so in RDP memory mode it holds only what the delayed
        // sync has written.
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);

        // An exam with no node rows is refused before the server is contacted.
        if(examSessionDTO.getNodesList().size() < 1){
            throw new InvalidInputException("No computer nodes registered for this exam. Please reconnect computers and try again.");
        }


        //save centre reference number on online copy
        try{
            // Missing center details are logged, and the upload continues without them.
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));

            //update reference number
            examSessionDTO.setCenterReferenceNumber(centerEntity.get().getReferenceNumber());
            examSessionDTO.setCenterUUID(centerEntity.get().getUuid());
        }catch (Exception exception){
            logger.error("error getting reference number-------------------------->", exception);
        }

        //call autobot server to upload examentity
        ResponseMessage responseMessage = autobotClient.uploadExam(examSessionDTO);

        //mark exam as uploaded if success
        SimpleMessageDTO messageDTO = new SimpleMessageDTO(ResponseCodes.FAIL.toString());
        if(responseMessage != null){
            //update session
            if(responseMessage.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())){
                // Only an OK code from the server marks the session uploaded. A null response or
                // any other code leaves it open to another attempt.
                examSessionEntity.setIsUploaded(1);
                examSessionRepository.save(examSessionEntity);
            }
            messageDTO.setCode(responseMessage.getCode());
            messageDTO.setMessage(responseMessage.getMessage());
        }
        // The server response is returned as it is, including null.
        return responseMessage;
    }

    /**
     * Unknown exam UUIDs are ignored.
     */
    @Override
    public void setUploadIncomplete(String examUUID) {
        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            return;
        }
        examSessionEntity.setIsUploaded(0);
        examSessionRepository.save(examSessionEntity);
    }

    /**
     * Registers a node with the exam or reconnects it; both the exam and the client node must
     * exist. A reconnect keeps the node's counts and only resets its connected and end status, so
     * a node that had submitted becomes NOT_ENDED again.
     */
    @Override
    public ExamSessionDTO joinExam(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        String examUUID = requestDTO.getExamUUID();
        String nodeUUID = requestDTO.getNodeUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        //get client info
        ClientNodeEntity clientNodeEntity = clientNodeRepository.findByNodeUUID(nodeUUID);
        if(clientNodeEntity == null){
            throw new InvalidInputException("Invalid Node connection. Please reconnect to admin.");
        }


        //register client node to this exam instance
        ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, examUUID);

        //check if node already connected
        if(examSessionNodeEntity != null){
            //just update its connected status to connected
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

            examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());
            //save updated status
            examSessionNodeRepository.save(examSessionNodeEntity);

            System.out.println("---------> Node already connected to exam:" + nodeUUID);


        }else {
            //if node is just joining, check capacity
            System.out.println("---------> Node just connecting to exam:" + nodeUUID);

            // Only this exam's rows count. A new node is refused once the count reaches capacity,
            // but a rejoining node is never refused.
            int connectedNodeCountCheck = (int) examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);
            if(connectedNodeCountCheck >= examSessionEntity.getCapacity()){
                throw new InvalidInputException("Exam is at capacity. This client will not be allowed to join.");
            }

            //save exam session node for joined exam
            examSessionNodeEntity = new ExamSessionNodeEntity();

            examSessionNodeEntity.setCandidateName(clientNodeEntity.getCandidateName());

            examSessionNodeEntity.setCenterUUID(examSessionEntity.getCenterUUID());

            examSessionNodeEntity.setEndTime(examSessionEntity.getEndDateTime());

            examSessionNodeEntity.setExamName(examSessionEntity.getExamName());

            examSessionNodeEntity.setExamUUID(examUUID);

            examSessionNodeEntity.setIpAddress(clientNodeEntity.getIpAddress());

            examSessionNodeEntity.setNodeUUID(nodeUUID);

            examSessionNodeEntity.setRegistrationNumber(clientNodeEntity.getRegistrationNumber());

            examSessionNodeEntity.setStartTime(examSessionEntity.getStartDateTime());

            examSessionNodeEntity.setStartStatus(ExamNodeStatusEnum.STARTED.toString());
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
            examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());

            examSessionNodeEntity.setSubject(examSessionEntity.getSubject());
            examSessionNodeEntity.setTimeLeftInMinutes(examSessionEntity.getDurationInMinutes());

            //save exam session node
            try {
                // A constraint violation is treated as the node already being attached, and the
                // join still goes ahead with the recomputed count.
                examSessionNodeRepository.save(examSessionNodeEntity);
            }catch (DataIntegrityViolationException e){
                //node already attached to session
                System.out.println("---------> DataIntegrityViolationException Node already connected to exam:" + nodeUUID);

            }
        }

        logger.info("joined exam nodeuuid --------------------->" + examSessionNodeEntity.getNodeUUID());


        //update joined exam session status to reflect new joined client
        //get current count of joined nodes
        int connectedNodeCount = (int)examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);

        //set newly get nodes count as connected nodes
        examSessionEntity.setConnectedNodes(connectedNodeCount);
        // totalNodesStarted follows the joined count here. The statistics task later overwrites it
        // from the start statuses.
        examSessionEntity.setTotalNodesStarted(connectedNodeCount);

        //save updated entity
        examSessionRepository.saveAndFlush(examSessionEntity);

        logger.info("total joined exam count --------------------->" + connectedNodeCount);



        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        examSessionDTO.setConnectedNodes(connectedNodeCount);

        return examSessionDTO;
    }

    /**
     * Batch form of joinExam for an RDP host's clients, stored in the table. Unknown client nodes
     * are skipped, but reaching capacity throws and stops the batch. Clients processed before that
     * point stay saved.
     */
    @Override
    public ExamSessionDTO joinExamRDP(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        isExamRDPMode = true;

        String examUUID = requestDTO.getExamUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }


        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();

            System.out.println("---------> RDP joinExamRDP processing for: " + nodeUUID);


            //get client info
            ClientNodeEntity clientNodeEntity = clientNodeRepository.findByNodeUUID(nodeUUID);
            if(clientNodeEntity == null){
                System.out.println("---------> RDP clientNodeEntity Node not found:" + nodeUUID);
                continue;
            }


            //register client node to this exam instance
            ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, examUUID);

            //check if node already connected
            if(examSessionNodeEntity != null){
                //just update its connected status to connected
                examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

                examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());
                //save updated status
                examSessionNodeRepository.save(examSessionNodeEntity);
                System.out.println("---------> RDP Node already connected to exam:" + nodeUUID);

            }else {
                //if node is just joining, check capacity
                System.out.println("---------> RDP Node just connecting to exam:" + nodeUUID);

                int connectedNodeCountCheck = (int) examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);
                if(connectedNodeCountCheck >= examSessionEntity.getCapacity()){
                    throw new InvalidInputException("Exam is at capacity. This RDP client will not be allowed to join." + nodeUUID);
                }

                //save exam session node for joined exam
                examSessionNodeEntity = new ExamSessionNodeEntity();

                examSessionNodeEntity.setCandidateName(clientNodeEntity.getCandidateName());

                examSessionNodeEntity.setCenterUUID(examSessionEntity.getCenterUUID());

                examSessionNodeEntity.setEndTime(examSessionEntity.getEndDateTime());

                examSessionNodeEntity.setExamName(examSessionEntity.getExamName());

                examSessionNodeEntity.setExamUUID(examUUID);

                examSessionNodeEntity.setIpAddress(clientNodeEntity.getIpAddress());

                examSessionNodeEntity.setNodeUUID(nodeUUID);

                examSessionNodeEntity.setRegistrationNumber(clientNodeEntity.getRegistrationNumber());

                examSessionNodeEntity.setStartTime(examSessionEntity.getStartDateTime());

                examSessionNodeEntity.setStartStatus(ExamNodeStatusEnum.STARTED.toString());
                examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
                examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());

                examSessionNodeEntity.setSubject(examSessionEntity.getSubject());
                examSessionNodeEntity.setTimeLeftInMinutes(examSessionEntity.getDurationInMinutes());

                //save exam session node
                try {
                    examSessionNodeRepository.save(examSessionNodeEntity);
                }catch (DataIntegrityViolationException e){
                    //node already attached to session
                    System.out.println("--------->RDP  DataIntegrityViolationException Node already connected to exam:" + nodeUUID);

                }
            }

            logger.info("joined exam RDP nodeuuid --------------------->" + examSessionNodeEntity.getNodeUUID());

        }


        //update joined exam session status to reflect new joined client
        //get current count of joined nodes
        int connectedNodeCount = (int)examSessionNodeRepository.countAllByExamUUIDEquals(examUUID);

        //set newly get nodes count as connected nodes
        examSessionEntity.setConnectedNodes(connectedNodeCount);
        examSessionEntity.setTotalNodesStarted(connectedNodeCount);

        //save updated entity
        examSessionRepository.saveAndFlush(examSessionEntity);

        logger.info("total joined exam count --------------------->" + connectedNodeCount);



        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        examSessionDTO.setConnectedNodes(connectedNodeCount);

        return examSessionDTO;
    }

    /**
     * Same as joinExamRDP, but nodes go only to the in-memory list. Clients over capacity are
     * skipped instead of failing the batch, and known clients are reactivated whatever the
     * capacity. The exam row is still saved with the new counts.
     */
    @Override
    public ExamSessionDTO joinExamRDPMemory(JoinExamRequestDTO requestDTO) throws InvalidInputException {
        isExamRDPMode = true;

        String examUUID = requestDTO.getExamUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available Memory.");
        }


        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();

            System.out.println("---------> RDP joinExamRDPMemory processing for: " + nodeUUID);


            //get client info
            ClientNodeEntity clientNodeEntity = clientNodeRepository.findByNodeUUID(nodeUUID);
            if(clientNodeEntity == null){
                System.out.println("---------> RDP clientNodeEntity Node not found Memory:" + nodeUUID);
                continue;
            }


            //check if node already connected
            ExamSessionNodeEntity examSessionNodeEntity = getNodeFromMemoryList(nodeUUID);
            if(examSessionNodeEntity != null){

                setNodeAsActive(nodeUUID);
                System.out.println("---------> RDP Node already connected to exam mem:" + nodeUUID);

            }else {
                //if node is just joining, check capacity
                System.out.println("---------> RDP Node just connecting to exam mem:" + nodeUUID);

                    // Capacity is measured by the in-memory list size. With 250 seats and 250
                    // listed nodes, every new client is turned away.
                    int connectedNodeCountCheck = examSessionNodeEntityListMemory.size();
                    if(connectedNodeCountCheck >= examSessionEntity.getCapacity()){
                        System.out.println("--------->  Exam is at capacity. This RDP client wont be allowed to join." + nodeUUID);
                        continue;

                    }

                //save exam session node for joined exam
                examSessionNodeEntity = new ExamSessionNodeEntity();

                examSessionNodeEntity.setCandidateName(clientNodeEntity.getCandidateName());

                examSessionNodeEntity.setCenterUUID(examSessionEntity.getCenterUUID());

                examSessionNodeEntity.setEndTime(examSessionEntity.getEndDateTime());

                examSessionNodeEntity.setExamName(examSessionEntity.getExamName());

                examSessionNodeEntity.setExamUUID(examUUID);

                examSessionNodeEntity.setIpAddress(clientNodeEntity.getIpAddress());

                examSessionNodeEntity.setNodeUUID(nodeUUID);

                examSessionNodeEntity.setRegistrationNumber(clientNodeEntity.getRegistrationNumber());

                examSessionNodeEntity.setStartTime(examSessionEntity.getStartDateTime());

                examSessionNodeEntity.setStartStatus(ExamNodeStatusEnum.STARTED.toString());
                examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
                examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());

                examSessionNodeEntity.setSubject(examSessionEntity.getSubject());
                // New memory nodes have no updatedAt, so the silence check skips them until their
                // first pulse or rejoin marks them active.
                examSessionNodeEntity.setTimeLeftInMinutes(examSessionEntity.getDurationInMinutes());

                //keep exam session node in memory
                examSessionNodeEntityListMemory.add(examSessionNodeEntity);
            }

            logger.info("joined exam RDP nodeuuid --------------------->" + examSessionNodeEntity.getNodeUUID());

        }


        //update joined exam session status to reflect new joined client
        //get current count of joined nodes
        int connectedNodeCount = examSessionNodeEntityListMemory.size();

        //set newly get nodes count as connected nodes
        examSessionEntity.setConnectedNodes(connectedNodeCount);
        examSessionEntity.setTotalNodesStarted(connectedNodeCount);

        //save updated entity
        examSessionRepository.saveAndFlush(examSessionEntity);

        logger.info("total joined exam count mem --------------------->" + connectedNodeCount);



        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeListMemory(examSessionEntity);
        examSessionDTO.setConnectedNodes(connectedNodeCount);

        return examSessionDTO;
    }

    private boolean isNodeAlreadyConnectedToExam(String nodeUUID) {
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getNodeUUID().equals(nodeUUID)){
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan where the first match wins. It throws if called before startExam has created the
     * list.
     */
    private ExamSessionNodeEntity getNodeFromMemoryList(String nodeUUID) {
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getNodeUUID().equals(nodeUUID)){
                return examSessionNodeEntity;
            }
        }
        return null;
    }

    /**
     * Refreshes updatedAt, which is the timestamp the 20-second silence check reads. Unknown UUIDs
     * are ignored.
     */
    private void setNodeAsActive(String nodeUUID) {
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getNodeUUID().equals(nodeUUID)){
                examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
                examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.NOT_ENDED.toString());
                examSessionNodeEntity.setUpdatedAt(new Date());
                return;
            }
        }
    }

    /**
     * Clamps only the DTO count to the question total; the in-memory node keeps its own value.
     */
    private ExamSessionDTO updateExamSessionWithNodeListMemory(ExamSessionEntity examSessionEntity) {
        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);

        //add nodes connectedStatusstatistics to map
        List<ExamSessionNodeDTO> nodesList = new ArrayList<>();
        for (ExamSessionNodeEntity examSessionNode : examSessionNodeEntityListMemory){
            ExamSessionNodeDTO examSessionNodeDTO = new ExamSessionNodeDTO(examSessionNode);

            if(examSessionNodeDTO.getSubmissionCount() > examSessionEntity.getNumberOfQuestions()){
                examSessionNodeDTO.setSubmissionCount(examSessionEntity.getNumberOfQuestions());
            }

            nodesList.add(examSessionNodeDTO);
        }

        examSessionDTO.setNodesList(nodesList);
        return examSessionDTO;
    }

    /**
     * Nodes with no updatedAt are never returned.
     */
    private List<ExamSessionNodeEntity> getAllNodesUpdatedMoreThanXSecondsAgo(int seconds) {

        List<ExamSessionNodeEntity> examSessionNodeEntityList = new ArrayList<>();
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getUpdatedAt() != null){

                long diff = new Date().getTime() - examSessionNodeEntity.getUpdatedAt().getTime();

                long diffSeconds = diff / 1000 % 60;
                if(diffSeconds > seconds){
                    examSessionNodeEntityList.add(examSessionNodeEntity);
                }

            }
        }
        return examSessionNodeEntityList;
    }

    /**
     * The failure counter only goes up on a CONNECTED to NOT_CONNECTED change. A node that stays
     * silent across several 10-second cycles adds one failure per outage. It counts again only
     * after a pulse or answer has marked it connected.
     */
    private void updateMemoryNodeAsDisconnected(String nodeUUID) {
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getNodeUUID().equals(nodeUUID)){


                //increase total network failure
                if(examSessionNodeEntity.getConnectedStatus().equals(ExamNodeStatusEnum.CONNECTED.toString())){
                    //if already connected and now disconnecting then increase failure count
                    int disconnectionCount = examSessionNodeEntity.getTotalNetworkFailureDuringExam();
                    disconnectionCount++;

                    examSessionNodeEntity.setTotalNetworkFailureDuringExam(disconnectionCount);
                }

                //set as disconnected
                examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.NOT_CONNECTED.toString());
                return;
            }
        }
    }

    private int countOfConnectedMemoryNodes(){
        int count = 0;
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getConnectedStatus().equals(ExamNodeStatusEnum.CONNECTED.toString())){
                count++;
            }
        }
        return count;
    }

    private int countOfNotStartedMemoryNodes(){
        int count = 0;
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getStartStatus().equals(ExamNodeStatusEnum.NOT_STARTED.toString())){
                count++;
            }
        }
        return count;
    }

    private int countOfStartedMemoryNodes(){
        int count = 0;
        for(ExamSessionNodeEntity examSessionNodeEntity : examSessionNodeEntityListMemory){
            if(examSessionNodeEntity.getStartStatus().equals(ExamNodeStatusEnum.STARTED.toString())){
                count++;
            }
        }
        return count;
    }

    /**
     * Handles one answer from one node. Raises its count up to the question total, records its
     * resource figures, marks it connected and pushes the exam to the admin topic. Returns SUBMIT
     * once the node reaches the last question or the exam is COMPLETED, and CONTINUE otherwise.
     */
    @Override
    public SubmitAnswerResponseDTO submitAnswer(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        String examUUID = requestDTO.getExamUUID();
        String nodeUUID = requestDTO.getNodeUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");

        }

        //get client node of this exam instance
        ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, examUUID);

        //node must be connected to the exam
        if(examSessionNodeEntity == null){
            throw new InvalidInputException("Node disconnected from ongoing exam..");

        }

        //current submission count is taken from the node table
        int currentSubmissionCount = examSessionNodeEntity.getSubmissionCount();

        //increase the submission count of the node instance, capped at the number of questions
        currentSubmissionCount++;

        // Capped example with 180 questions: 179 becomes 180, and further answers stay at 180.
        if(currentSubmissionCount >= examSessionEntity.getNumberOfQuestions()){
            currentSubmissionCount = examSessionEntity.getNumberOfQuestions();
        }

        examSessionNodeEntity.setSubmissionCount(currentSubmissionCount);
        examSessionNodeEntity.setResponseCount(currentSubmissionCount);

        //update cpu ram usage
        examSessionNodeEntity.setCpuUsage(requestDTO.getCpuUsage());
        examSessionNodeEntity.setRamUsage(requestDTO.getRamUsage());
        examSessionNodeEntity.setDataSent(requestDTO.getDataSent());
        examSessionNodeEntity.setDataReceived(requestDTO.getDataReceived());

        //set connected status as connected
        examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

        //set last submission timestamp
        examSessionNodeEntity.setLastSubmissionDateTime(new Date());

        int timeLeftInMinutes = 0;
        //set time left as the difference between expected end time and now
        Date now = new Date();

        if(now.before(examSessionEntity.getEndDateTime())){
            long diff = examSessionEntity.getEndDateTime().getTime() - now.getTime();
            // toMinutes truncates, so 90 seconds left reports 1 minute and anything under 60
            // seconds reports 0. Once the end time has passed the value stays 0.
            timeLeftInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        }
        examSessionNodeEntity.setTimeLeftInMinutes(timeLeftInMinutes);

        //save updated node records
        examSessionNodeRepository.saveAndFlush(examSessionNodeEntity);


        //update the node statistics from the nodes tmp table
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);

        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        //respond to socket response
        SubmitAnswerResponseDTO responseDTO = new SubmitAnswerResponseDTO();

        //set exam time left
        responseDTO.setExamUUID(examUUID);
        responseDTO.setTotalSubmissionsByNode(currentSubmissionCount);
        responseDTO.setInstruction(SubmitInstructionsEnum.CONTINUE.toString());

        //check if sync uploads should be done
        if(currentSubmissionCount == examSessionEntity.getNumberOfQuestions()
        || examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.COMPLETED.toString())){
            // Because of the cap, every answer after the last question keeps returning SUBMIT.
            responseDTO.setInstruction(SubmitInstructionsEnum.SUBMIT.toString());
        }

        responseDTO.setTimeLeftInMinutes(timeLeftInMinutes);

        return responseDTO;
    }

    /**
     * Batch form for an RDP host. Disconnected clients and clients without a row are skipped. The
     * request's CPU, RAM and data figures are written to every client in the batch, and all
     * clients share one time-left value.
     */
    @Override
    public SubmitAnswerResponseDTO submitAnswerRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        String examUUID = requestDTO.getExamUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        int currentSubmissionCount = 0;

        int timeLeftInMinutes = 0;
        //set time left as the difference between expected end time and now
        Date now = new Date();

        if(now.before(examSessionEntity.getEndDateTime())){
            long diff = examSessionEntity.getEndDateTime().getTime() - now.getTime();
            timeLeftInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        }

        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();

            //ignore not connected requests
            if(!rdpClientDTO.isConnected()){
                System.out.println("---------> RDP client Node disconnected:" + nodeUUID);
                continue;
            }

            //get client node of this exam instance
            ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, examUUID);

            //skip nodes not connected to the exam
            if(examSessionNodeEntity == null){

                System.out.println("---------> examSessionNodeEntity Node not found:" + nodeUUID);
                continue;
            }

            //current submission count is taken from the node table
            currentSubmissionCount = examSessionNodeEntity.getSubmissionCount();

            //increase the submission count of the node instance, capped at the number of questions
            currentSubmissionCount++;

            if(currentSubmissionCount >= examSessionEntity.getNumberOfQuestions()){
                currentSubmissionCount = examSessionEntity.getNumberOfQuestions();
            }

            examSessionNodeEntity.setSubmissionCount(currentSubmissionCount);
            examSessionNodeEntity.setResponseCount(currentSubmissionCount);

            //update cpu ram usage
            examSessionNodeEntity.setCpuUsage(requestDTO.getCpuUsage());
            examSessionNodeEntity.setRamUsage(requestDTO.getRamUsage());
            examSessionNodeEntity.setDataSent(requestDTO.getDataSent());
            examSessionNodeEntity.setDataReceived(requestDTO.getDataReceived());

            //set connected status as connected
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

            //set last submission timestamp
            examSessionNodeEntity.setLastSubmissionDateTime(new Date());

            examSessionNodeEntity.setTimeLeftInMinutes(timeLeftInMinutes);

            //save updated node records
            saveSessionTransactional(examSessionNodeEntity);

        }

        //update the node statistics from the nodes tmp table
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);

        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        //respond to socket response
        SubmitAnswerResponseDTO responseDTO = new SubmitAnswerResponseDTO();

        //set exam time left
        responseDTO.setExamUUID(examUUID);
        // The returned count and the SUBMIT decision come from the last client processed. If none
        // was processed the count is 0, giving CONTINUE unless the exam is COMPLETED.
        responseDTO.setTotalSubmissionsByNode(currentSubmissionCount);
        responseDTO.setInstruction(SubmitInstructionsEnum.CONTINUE.toString());

        //check if sync uploads should be done
        if(currentSubmissionCount == examSessionEntity.getNumberOfQuestions()
                || examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.COMPLETED.toString())){
            responseDTO.setInstruction(SubmitInstructionsEnum.SUBMIT.toString());
        }

        responseDTO.setTimeLeftInMinutes(timeLeftInMinutes);

        return responseDTO;
    }

    @Transactional
    public void saveSessionTransactional(ExamSessionNodeEntity sessionNodeEntity){
        examSessionNodeRepository.saveAndFlush(sessionNodeEntity);
    }

    /**
     * Memory form of submitAnswerRDP; changes stay in memory until the delayed sync. Clients
     * missing from the list are skipped. Disconnected ones only get their time left updated, so
     * the admin view keeps counting down.
     */
    @Override
    public SubmitAnswerResponseDTO submitAnswerRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {
        isExamRDPMode = true;

        String examUUID = requestDTO.getExamUUID();

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        int currentSubmissionCount = 0;

        int timeLeftInMinutes = 0;
        //set time left as the difference between expected end time and now
        Date now = new Date();

        if(now.before(examSessionEntity.getEndDateTime())){
            long diff = examSessionEntity.getEndDateTime().getTime() - now.getTime();
            timeLeftInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        }

        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();


            //get client node of this exam instance from memory
            ExamSessionNodeEntity examSessionNodeEntity = getNodeFromMemoryList(nodeUUID);

            //skip nodes not connected to the exam
            if(examSessionNodeEntity == null){

                System.out.println("---------> examSessionNodeEntity Node not found mem:" + nodeUUID);
                continue;
            }

            //for not connected nodes, update their time left only
            if(!rdpClientDTO.isConnected()){
                System.out.println("---------> RDP client Node disconnected mem:" + nodeUUID);
                examSessionNodeEntity.setTimeLeftInMinutes(timeLeftInMinutes);
                continue;
            }


            //current submission count is taken from the in-memory node
            currentSubmissionCount = examSessionNodeEntity.getSubmissionCount();

            //increase the submission count of the node instance, capped at the number of questions
            currentSubmissionCount++;

            if(currentSubmissionCount >= examSessionEntity.getNumberOfQuestions()){
                currentSubmissionCount = examSessionEntity.getNumberOfQuestions();
            }

            examSessionNodeEntity.setSubmissionCount(currentSubmissionCount);
            examSessionNodeEntity.setResponseCount(currentSubmissionCount);

            //update cpu ram usage
            examSessionNodeEntity.setCpuUsage(requestDTO.getCpuUsage());
            examSessionNodeEntity.setRamUsage(requestDTO.getRamUsage());
            examSessionNodeEntity.setDataSent(requestDTO.getDataSent());
            examSessionNodeEntity.setDataReceived(requestDTO.getDataReceived());

            //set connected status as connected
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());

            //set last submission timestamp
            examSessionNodeEntity.setLastSubmissionDateTime(new Date());

            examSessionNodeEntity.setTimeLeftInMinutes(timeLeftInMinutes);

        }

        //update the node statistics from the in-memory nodes
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeListMemory(examSessionEntity);

        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        //respond to socket response
        SubmitAnswerResponseDTO responseDTO = new SubmitAnswerResponseDTO();

        //set exam time left
        responseDTO.setExamUUID(examUUID);
        // As in the table form, this reflects only the last client processed in the batch.
        responseDTO.setTotalSubmissionsByNode(currentSubmissionCount);
        responseDTO.setInstruction(SubmitInstructionsEnum.CONTINUE.toString());

        //check if sync uploads should be done
        if(currentSubmissionCount == examSessionEntity.getNumberOfQuestions()
                || examSessionEntity.getStatus().equalsIgnoreCase(ExamStatusEnum.COMPLETED.toString())){
            responseDTO.setInstruction(SubmitInstructionsEnum.SUBMIT.toString());
        }

        responseDTO.setTimeLeftInMinutes(timeLeftInMinutes);

        return responseDTO;
    }

    /**
     * Marks a node ENDED only once; a second call throws "Node already submitted". It also
     * refreshes the exam's submitted and terminated totals and pushes them to the admin.
     */
    @Override
    public SimpleMessageDTO submitExamByNode(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(requestDTO.getExamUUID());
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");

        }

        //get client node of this exam instance
        ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(requestDTO.getNodeUUID(), requestDTO.getExamUUID());

        //node must be connected to the exam
        if(examSessionNodeEntity == null){
            throw new InvalidInputException("Node disconnected from ongoing exam.");

        }

        if(examSessionNodeEntity.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())){
            throw new InvalidInputException("Node already submitted.");

        }

        //update just the end status
        examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.ENDED.toString());
        examSessionNodeEntity.setLastSubmissionDateTime(new Date());


        //if the node is within the last few questions and was never disconnected,
        //count its submission as complete
        if(examSessionNodeEntity.getSubmissionCount() >= examSessionEntity.getNumberOfQuestions() - 10 &&
                !disconnectedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
            // With 180 questions, a node at 170 or more that was never flagged as silent is
            // credited with all 180. A node flagged even once keeps its real count.
            examSessionNodeEntity.setSubmissionCount(examSessionEntity.getNumberOfQuestions());
            examSessionNodeEntity.setResponseCount(examSessionEntity.getNumberOfQuestions());
        }

        //set time left as the difference between expected end time and now
        int timeLeftInMinutes = 0;

        Date now = new Date();

        if(now.before(examSessionEntity.getEndDateTime())){
            long diff = examSessionEntity.getEndDateTime().getTime() - now.getTime();
            timeLeftInMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        }

        //save updated node records
        examSessionNodeRepository.saveAndFlush(examSessionNodeEntity);

        //add to list of submitted nodes store
        if(!submittedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
            submittedUuidSet.add(examSessionNodeEntity.getNodeUUID());
        }

        // The submitted total comes from the set, so it counts distinct nodes across the whole
        // exam, not just this call.
        int totalSubmissions = submittedUuidSet.size();
        examSessionEntity.setTotalNodesSubmitted(totalSubmissions);

        // This is the number of seats not submitted, floored at zero. Capacity 250 with 240
        // submitted gives 10.
        int totalTerminated = examSessionEntity.getCapacity() - totalSubmissions;
        examSessionEntity.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);

        //UPDATE STATICTIC ON EXAM RECORD
        examSessionRepository.save(examSessionEntity);

        //update the node statistics from the nodes tmp table
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        examSessionDTO.setTotalNodesSubmitted(totalSubmissions);
        examSessionDTO.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);


        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);


        return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
    }

    /**
     * Batch form; disconnected, unknown and already ENDED clients are skipped rather than failing
     * the batch. The totals are recomputed once after the loop.
     */
    @Override
    public SimpleMessageDTO submitExamByNodeRDP(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(requestDTO.getExamUUID());
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();

            //ignore those not connected
            if(!rdpClientDTO.isConnected()){
                System.out.println("---------> cant submit: RDP client Node disconnected:" + nodeUUID);
                continue;
            }

            //get client node of this exam instance
            ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, requestDTO.getExamUUID());

            //skip nodes not connected to the exam
            if(examSessionNodeEntity == null){
                System.out.println("Node disconnected from ongoing exam. " + nodeUUID);
                continue;
            }

            if(examSessionNodeEntity.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())){
                System.out.println("Node already submitted- " + nodeUUID);
                continue;

            }

            //update just the end status
            examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.ENDED.toString());
            examSessionNodeEntity.setLastSubmissionDateTime(new Date());


            //if the node is within the last few questions and was never disconnected,
            //count its submission as complete
            if(examSessionNodeEntity.getSubmissionCount() >= examSessionEntity.getNumberOfQuestions() - 10 &&
                    !disconnectedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
                examSessionNodeEntity.setSubmissionCount(examSessionEntity.getNumberOfQuestions());
                examSessionNodeEntity.setResponseCount(examSessionEntity.getNumberOfQuestions());
            }

            //save updated node records
            examSessionNodeRepository.saveAndFlush(examSessionNodeEntity);

            //add to list of submitted nodes store
            if(!submittedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
                submittedUuidSet.add(examSessionNodeEntity.getNodeUUID());
            }
        }

        int totalSubmissions = submittedUuidSet.size();
        examSessionEntity.setTotalNodesSubmitted(totalSubmissions);

        int totalTerminated = examSessionEntity.getCapacity() - totalSubmissions;
        examSessionEntity.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);

        //UPDATE STATICTIC ON EXAM RECORD
        examSessionRepository.save(examSessionEntity);

        //update the node statistics from the nodes tmp table
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        examSessionDTO.setTotalNodesSubmitted(totalSubmissions);
        examSessionDTO.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);


        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
    }

    /**
     * Memory form; the ENDED status and credited counts stay in memory. They reach the table
     * through the delayed sync, which starts only when the mode flag is set.
     */
    @Override
    public SimpleMessageDTO submitExamByNodeRDPMemory(SubmitAnswerRequestDTO requestDTO) throws InvalidInputException {

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(requestDTO.getExamUUID());
        if(examSessionEntity == null){
            throw new InvalidInputException("Exam session no longer available.");
        }

        for(RDPClientDTO rdpClientDTO : requestDTO.getRdpClientDTOList()){
            String nodeUUID = rdpClientDTO.getRdpNodeUUID();

            //ignore those not connected
            if(!rdpClientDTO.isConnected()){
                System.out.println("---------> cant submit: RDP client Node disconnected:" + nodeUUID);
                continue;
            }

            //get client node of this exam instance from memory
            ExamSessionNodeEntity examSessionNodeEntity = getNodeFromMemoryList(nodeUUID);

            //skip nodes not connected to the exam
            if(examSessionNodeEntity == null){
                System.out.println("---------> cant submit:Node not found in ongoing exam mem. " + nodeUUID);
                continue;
            }

            if(examSessionNodeEntity.getEndStatus().equalsIgnoreCase(ExamNodeStatusEnum.ENDED.toString())){
                System.out.println("Node already submitted- " + nodeUUID);
                continue;

            }

            //update just the end status
            examSessionNodeEntity.setEndStatus(ExamNodeStatusEnum.ENDED.toString());
            examSessionNodeEntity.setLastSubmissionDateTime(new Date());


            //if the node is within the last few questions and was never disconnected,
            //count its submission as complete
            if(examSessionNodeEntity.getSubmissionCount() >= examSessionEntity.getNumberOfQuestions() - 10 &&
                    !disconnectedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
                examSessionNodeEntity.setSubmissionCount(examSessionEntity.getNumberOfQuestions());
                examSessionNodeEntity.setResponseCount(examSessionEntity.getNumberOfQuestions());
            }

            //add to list of submitted nodes store
            if(!submittedUuidSet.contains(examSessionNodeEntity.getNodeUUID())){
                submittedUuidSet.add(examSessionNodeEntity.getNodeUUID());
            }
        }

        int totalSubmissions = submittedUuidSet.size();
        examSessionEntity.setTotalNodesSubmitted(totalSubmissions);

        int totalTerminated = examSessionEntity.getCapacity() - totalSubmissions;
        examSessionEntity.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);

        //UPDATE STATICTIC ON EXAM RECORD
        examSessionRepository.save(examSessionEntity);

        //update the node statistics from the in-memory nodes
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeListMemory(examSessionEntity);
        examSessionDTO.setTotalNodesSubmitted(totalSubmissions);
        examSessionDTO.setTotalTerminated(totalTerminated >= 0 ? totalTerminated: 0);


        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        if(isExamRDPMode){
            beginExamNodesMemoryToDatabaseSync();
        }

        return new SimpleMessageDTO(ResponseCodes.OK.getMeaning());
    }

    /**
     * Waits 10 seconds so that submissions arriving close together go out in one save, then saves
     * the whole in-memory list. Calls made during the wait start no new thread. Their changes are
     * already in the same list and are saved with it.
     */
    private synchronized void beginExamNodesMemoryToDatabaseSync() {
        //flag guards against starting more than one sync at a time
        if(!isExamRDPSubmissionInProgress){
            isExamRDPSubmissionInProgress = true;
            //start new saver thread
            new Thread(() -> {

                try {
                    //time for all nodes to submit
                    Thread.sleep(1000*10);
                } catch (InterruptedException e) {
                    // An interrupt skips the rest of the wait, and the save still runs.
                    e.printStackTrace();
                }
                //submit all nodes to database
                examSessionNodeRepository.saveAllAndFlush(examSessionNodeEntityListMemory);

                isExamRDPSubmissionInProgress = false;

            }).start();

        }

    }

    private void updateNodesConnectionStatus(String examUUID) {

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            return;
        }

        int totalExamCapacity = examSessionEntity.getCapacity();


        int totalNodesConnected = (int)examSessionNodeRepository.countAllByConnectedStatusEquals(ExamNodeStatusEnum.CONNECTED.toString());


        int permanentNetworkLossCount = totalExamCapacity - totalNodesConnected >= 0? totalExamCapacity - totalNodesConnected: 0;


        int totalNetworkFailureCount = 0;
        ExamSessionNodeEntity nodeEntityWithMaxSubmission = examSessionNodeRepository.findFirstByOrderBySubmissionCountDesc();

        int maxSubmissionCount = nodeEntityWithMaxSubmission.getSubmissionCount();
        int laggingSubmissionCount = maxSubmissionCount - 3;

        //count nodes lagging behind the max submission
        totalNetworkFailureCount = (int)examSessionNodeRepository.countAllBySubmissionCountLessThan(laggingSubmissionCount);

        //update all lagging by maxsubmission
        examSessionNodeRepository.updateAllSetConnectedStatusWhereSubmissionCountLessThan(ExamNodeStatusEnum.NOT_CONNECTED.toString(), laggingSubmissionCount);


        examSessionEntity.setPermanentNetworkLossCount(permanentNetworkLossCount);
        examSessionEntity.setTotalNetworkFailureCount(totalNetworkFailureCount);

        examSessionRepository.save(examSessionEntity);
    }

    /**
     * Clamps counts only in the DTO, so with 180 questions a stored 183 shows as 180. Only rows
     * for this exam UUID are read.
     */
    private ExamSessionDTO updateExamSessionWithNodeList(ExamSessionEntity examSessionEntity) {
        ExamSessionDTO examSessionDTO = new ExamSessionDTO(examSessionEntity);

        //add nodes connectedStatusstatistics to map
        List<ExamSessionNodeEntity> examSessionNodeEntityList = examSessionNodeRepository.findAllByExamUUID(examSessionDTO.getExamUUID());
        List<ExamSessionNodeDTO> nodesList = new ArrayList<>();
        for (ExamSessionNodeEntity examSessionNode : examSessionNodeEntityList){
            ExamSessionNodeDTO examSessionNodeDTO = new ExamSessionNodeDTO(examSessionNode);

            if(examSessionNodeDTO.getSubmissionCount() > examSessionEntity.getNumberOfQuestions()){
                examSessionNodeDTO.setSubmissionCount(examSessionEntity.getNumberOfQuestions());
            }

            nodesList.add(examSessionNodeDTO);
        }

        examSessionDTO.setNodesList(nodesList);
        return examSessionDTO;
    }

    private void endExamBySchedule(String examUUID) {
        logger.info(String.format("Exam %s ended by schedule. at %s", examUUID, new Date().toGMTString()));
        //execute end actions
        endExam(examUUID);
    }

    /**
     * Marks the exam COMPLETED, waits two seconds, then sends the final session to the admin topic
     * and a stop notice to every node. The status is saved before either message, so submitAnswer
     * calls arriving after the stop notice get SUBMIT.
     */
    private void endExam(String examUUID) {
        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);

        examSessionEntity.setStatus(ExamStatusEnum.COMPLETED.toString());

        // Update the exam session and save it
        examSessionRepository.saveAndFlush(examSessionEntity);

        //Add buffer to allow database update and sending of end exam socket notification
        try {
            examSessionRepository.markAsCompleted(examUUID);
            // The sleep blocks the calling thread: a scheduler thread for timed ends, or the
            // request thread for admin ends. An interrupt only cuts the wait short.
            Thread.sleep(1000 * 2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println("Exam Ended, saved and flushed at time : " + new Date());
        try {
            System.out.println("Exam session entity is now: " + mapper.writeValueAsString(examSessionEntity));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        ExamSessionDTO examSessionDTO;

        // The final snapshot comes from the same store the mode flag selects for statistics.
        if(isExamRDPMode){
            examSessionDTO = updateExamSessionWithNodeListMemory(examSessionEntity);
        }else {
            examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);
        }

        try {
            System.out.println("ExamSessionDTO being sent to socket is: " + mapper.writeValueAsString(examSessionDTO));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Send the updated exam session DTO via simpMessagingTemplate
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);

        //notify to end exam
        ExamSessionEndNotificationDTO endNotificationDTO = new ExamSessionEndNotificationDTO();
        endNotificationDTO.setExamUUID(examUUID);

        CustomSocketMessage customSocketMessage = new CustomSocketMessage();
        customSocketMessage.setPayloadType(SocketMessagePayloadTypesEnum.STOP_EXAM_NOTIFICATION.toString());
        customSocketMessage.setPayload(endNotificationDTO);


        //send to entities in listening mode
        simpMessagingTemplate.convertAndSend("/topic/watch-end-exam-all", customSocketMessage);
    }

    /**
     * Looks the node up by UUID alone; after startExam the table holds only the current exam's
     * nodes. Unknown nodes are ignored. Refreshing updatedAt keeps the node out of the next
     * 20-second silence check.
     */
    @Override
    public void pulseCheck(PulseCheckDTO pulseCheckDTO) {
        ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findFirstByNodeUUID(pulseCheckDTO.getNodeUUID());

        if(examSessionNodeEntity != null){
            //node still connected, just update updated at datetime
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.CONNECTED.toString());
            examSessionNodeEntity.setUpdatedAt(new Date());
            examSessionNodeRepository.saveAndFlush(examSessionNodeEntity);
        }
    }

    /**
     * Only touches the in-memory list. Entries reported as disconnected are left for the silence
     * check to flag.
     */
    @Override
    public void pulseCheckRDP(List<RDPClientDTO> rdpClientDTOList) {
        System.out.println("Pulse check RDP" + rdpClientDTOList.size());
        for(RDPClientDTO rdpClientDTO : rdpClientDTOList){
            //check if its still active
            if(rdpClientDTO.isConnected()){
                //node still connected, just update updated at datetime
                setNodeAsActive(rdpClientDTO.getRdpNodeUUID());
            }
        }
    }

    private void setNodeAsDisconnected(String rdpNodeUUID) {
        ExamSessionNodeEntity examSessionNodeEntity = examSessionNodeRepository.findByNodeUUID(rdpNodeUUID);

        if(examSessionNodeEntity != null){
            examSessionNodeEntity.setConnectedStatus(ExamNodeStatusEnum.NOT_CONNECTED.toString());
            examSessionNodeRepository.saveAndFlush(examSessionNodeEntity);
            System.out.println(String.format("Node %s set as disconnected. Last updated at %s.", rdpNodeUUID, examSessionNodeEntity.getUpdatedAt()));
        }
    }

    /**
     * Any failure, including a missing center, is logged and swallowed.
     */
    @Override
    public void removeReports() {
        try{
            Optional<CenterEntity> centerEntity = Optional.ofNullable(centerRepository.findAll().get(0));
            String centerUUID = centerEntity.get().getUuid();

            //call server to remove from reports
            RemoveReportsRequestDTO removeReportsRequestDTO = new RemoveReportsRequestDTO();
            removeReportsRequestDTO.setCenterUUID(centerUUID);
            autobotClient.removeAllReports(removeReportsRequestDTO);

        }catch (Exception e){
            logger.error("Error while removing reports", e);
        }
    }

    /**
     * Runs every 10 seconds from startExam. A node counts as silent after 20 seconds without a
     * pulse, which is about two missed cycles. Memory mode updates the in-memory nodes and table
     * mode updates rows in bulk. Both then recompute the totals, save the exam and push it to the
     * admin.
     */
    private void updateOngoingExamSessionStatistics(String examUUID) {
        System.out.println("---> Running updateOngoing ExamSessionStatistics:" + isExamRDPMode);

        //update the failure count
        //to check which ones are still within 20 seconds of their pulse check update

        ExamSessionEntity examSessionEntity = examSessionRepository.findByExamUUID(examUUID);
        if(examSessionEntity == null){
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, -20);
        // This is the cutoff for the table path: rows whose updatedAt is before it are treated as
        // silent.
        Date twentySecondsAgo = calendar.getTime();


        int totalExamCapacity = examSessionEntity.getCapacity();

        //CHECK FOR MEMORY EXAM IF ITS RDP
        if(isExamRDPMode){
            List<ExamSessionNodeEntity> disconnectedNodes = getAllNodesUpdatedMoreThanXSecondsAgo(20);
            //mark all disconnected nodes as not connected and increase failure count
            for(ExamSessionNodeEntity examSessionNodeEntity : disconnectedNodes){
                String uuid = examSessionNodeEntity.getNodeUUID();

                System.out.println("--> updateOngoing ExamSessionStatistics Disconnected node mem: " + uuid);


                // The set keeps each UUID once, so repeated outages do not inflate the unique
                // failure count.
                if(!disconnectedUuidSet.contains(uuid)){
                    disconnectedUuidSet.add(uuid);
                }

                //update node as disconnected
                updateMemoryNodeAsDisconnected(uuid);
            }

            //get total connected
            int totalNodesConnected = countOfConnectedMemoryNodes();

            // Seats without a connected node count as failures, absent seats included, floored at
            // zero. Capacity 250 with 238 connected gives 12.
            int totalNetworkFailureCount = totalExamCapacity - totalNodesConnected >= 0? totalExamCapacity - totalNodesConnected: 0;

            //update failure count
            examSessionEntity.setTotalNetworkFailureCount(totalNetworkFailureCount);

            //calculate permanent network loss {non started nodes}
            int totalNodesNotStarted = countOfNotStartedMemoryNodes();
            examSessionEntity.setPermanentNetworkLossCount(totalNodesNotStarted);

            //update all started
            int totalStarted = countOfStartedMemoryNodes();
            // Seats without a started node, floored at zero. Capacity 250 with 240 started gives
            // 10.
            int totalDisconnected = (totalExamCapacity - totalStarted) >= 0? totalExamCapacity - totalStarted:0;

            examSessionEntity.setTotalNodesStarted(totalStarted);

            //update total connected
            examSessionEntity.setConnectedNodes(totalNodesConnected);

            //update total disconnected
            examSessionEntity.setDisconnectedNodes(totalDisconnected);

            //update total disconnected by unique
            examSessionEntity.setTotalNetworkFailureByUniqueNodeCount(disconnectedUuidSet.size());


            //update exam session tmp table
            examSessionRepository.saveAndFlush(examSessionEntity);


            //update the node statistics from the in-memory nodes
            ExamSessionDTO examSessionDTO = updateExamSessionWithNodeListMemory(examSessionEntity);


            //send updated exam session to admin
            simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);


            return;
        }

        //if not rdp in mem, then normal mode

        //get nodes not updated for the last 20 seconds
        List<ExamSessionNodeEntity> disconnectedNodes = examSessionNodeRepository.findAllByUpdatedAtBefore(twentySecondsAgo);

        //record all disconnected nodes
        for(ExamSessionNodeEntity examSessionNodeEntity : disconnectedNodes){
            String uuid = examSessionNodeEntity.getNodeUUID();

            System.out.println("--> updateOngoing ExamSessionStatistics Disconnected node: " + uuid);


            if(!disconnectedUuidSet.contains(uuid)){
                disconnectedUuidSet.add(uuid);
            }
        }


        //update failure count
        examSessionNodeRepository.updateAllSetDisconnectedCountWhereUpdatedAtLessThan(twentySecondsAgo);

        //update all nodes not updated for the last 20 seconds as disconnected
        examSessionNodeRepository.updateAllSetConnectedStatusWhereUpdatedAtLessThan(ExamNodeStatusEnum.NOT_CONNECTED.toString(), twentySecondsAgo);

        int totalNodesConnected = (int)examSessionNodeRepository.countAllByConnectedStatusEquals(ExamNodeStatusEnum.CONNECTED.toString());

        int totalNetworkFailureCount = totalExamCapacity - totalNodesConnected >= 0? totalExamCapacity - totalNodesConnected: 0;

        //update failure count
        examSessionEntity.setTotalNetworkFailureCount(totalNetworkFailureCount);

        //calculate permanent network loss {non started nodes}
        int totalNodesNotStarted = (int)examSessionNodeRepository.countAllByStartStatusEquals(ExamNodeStatusEnum.NOT_STARTED.toString());
        examSessionEntity.setPermanentNetworkLossCount(totalNodesNotStarted);

        //update all connected
        int totalConnected = (int)examSessionNodeRepository.countAllByConnectedStatusEquals(ExamNodeStatusEnum.CONNECTED.toString());

        //update all started
        int totalStarted = (int)examSessionNodeRepository.countAllByStartStatusEquals(ExamNodeStatusEnum.STARTED.toString());
        int totalDisconnected = (totalExamCapacity - totalStarted) >= 0 ? totalExamCapacity - totalStarted : 0;

        //update statistics
        examSessionEntity.setTotalNodesStarted(totalStarted);
        examSessionEntity.setConnectedNodes(totalConnected);
        examSessionEntity.setDisconnectedNodes(totalDisconnected);

        //update failure by unique id
        examSessionEntity.setTotalNetworkFailureByUniqueNodeCount(disconnectedUuidSet.size());

        examSessionRepository.saveAndFlush(examSessionEntity);


        //update the node statistics from the nodes tmp table
        ExamSessionDTO examSessionDTO = updateExamSessionWithNodeList(examSessionEntity);

        //send updated exam session to admin
        simpMessagingTemplate.convertAndSend("/topic/watch-exam-session-admin", examSessionDTO);
    }

    /**
     * Runs once at startup, so the defaults table is refreshed from the server on every start when
     * the server answers OK.
     */
    @PostConstruct
    public void init(){
        logger.info("Retrieving exam defaults!");
        getExamDefaultValuesFromServer();
    }

    @PreDestroy
    public void destroy(){
        executorService.shutdownNow();
    }

    /**
     * Replaces the stored defaults with the server's lists, written as JSON text. A null or non-OK
     * response returns early and keeps the current rows. An exception replaces them with the
     * built-in values and a backup capacity of 25.
     */
    @Override
    public void getExamDefaultValuesFromServer() {
        try{
            //get values from server
            ExamDefaultServerDTO examDefaultServerDTO = autobotClient.getExamDefaultSettings();

            if(examDefaultServerDTO == null
                    || !examDefaultServerDTO.getCode().equalsIgnoreCase(ResponseCodes.OK.getMeaning())){
                return;
            }

            //delete all existing from database
            examDefaultRepository.deleteAll();


            //save values to database
            ExamDefaultEntity entity = new ExamDefaultEntity();
            entity.setAllowedDurations(mapper.writeValueAsString(examDefaultServerDTO.getAllowedDurations()));
            entity.setAllowedNumberOfQuestions(mapper.writeValueAsString(examDefaultServerDTO.getAllowedNumberOfQuestions()));
            entity.setAllowedCapacities(mapper.writeValueAsString(examDefaultServerDTO.getAllowedCapacities()));
            entity.setCapacity(examDefaultServerDTO.getCapacity());
            entity.setDefaultDurationInMinutes(examDefaultServerDTO.getDefaultDuration());
            examDefaultRepository.save(entity);
        }catch (Exception exception){
            logger.error("Error retrieving exam defaults from server:", exception);
            //save it as default with backup capacity and save to database
            //delete all existing from database
            examDefaultRepository.deleteAll();


            //save values to database
            ExamDefaultEntity entity = new ExamDefaultEntity();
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
    public ExamSessionNodeDTO findByNodeUUIDAndExamUUID(String nodeUUID, String examUUID) throws InvalidInputException {
        return new ExamSessionNodeDTO(examSessionNodeRepository.findFirstByNodeUUIDAndExamUUID(nodeUUID, examUUID));
    }

    /**
     * Counts every node row, which equals the current exam's nodes because startExam clears the
     * table.
     */
    @Override
    public int countAllNodes() {
        return (int)examSessionNodeRepository.count();
    }


}
