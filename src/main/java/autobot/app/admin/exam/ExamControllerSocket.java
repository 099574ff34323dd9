/*
 * Receives exam messages over Spring's message broker: join requests return an ExamSessionDTO that
 * @SendTo broadcasts to the admin watch topic, while pulse checks just forward node status to
 * ExamService and send nothing back.
 */
package autobot.app.admin.exam;

import autobot.app.admin.clientnode.PulseCheckDTO;
import autobot.app.admin.clientnode.RDPClientDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Controller;

@Controller
public class ExamControllerSocket {
    @Qualifier("examServiceImpl")
    @Autowired
    ExamService examService;

    @MessageMapping("/join-exam")
    @SendTo("/topic/watch-exam-session-admin")
    public ExamSessionDTO joinExam(JoinExamRequestDTO requestDTO) throws Exception {
        ExamSessionDTO examSessionDTO = examService.joinExam(requestDTO);
        return examSessionDTO;
    }

    @MessageMapping("/join-exam-rdp")
    @SendTo("/topic/watch-exam-session-admin")
    public ExamSessionDTO joinExamRDP(JoinExamRequestDTO requestDTO) throws Exception {
        ExamSessionDTO examSessionDTO = examService.joinExamRDPMemory(requestDTO);
        return examSessionDTO;
    }

    @MessageMapping("/pulse-check")
    public void pulseCheck(PulseCheckDTO requestDTO) throws Exception {
        examService.pulseCheck(requestDTO);
    }

    /**
     * Overloads pulseCheck by parameter type; the mapping path, not the name, decides which one
     * runs, and it takes a whole list of RDP nodes per message.
     */
    @MessageMapping("/pulse-check-rdp")
    public void pulseCheck(List<RDPClientDTO> rdpClientDTOList) throws Exception {
        examService.pulseCheckRDP(rdpClientDTOList);
    }

    /**
     * Accepts pings and does nothing with them, so nothing is sent back.
     */
    @MessageMapping("/ping")
    public void ping(String requestDTO) throws Exception {
    }
}
