/*
 * Exercises the client HTTP endpoints for answering and submitting an exam, then checks both the
 * JSON replies and the stored node and session rows. Each test gets an exam from startedExam, uses
 * its first entry as the exam UUID and the following entries as node UUIDs, and joins some of
 * those nodes. It then posts answers or submissions and reads the repositories to confirm the
 * counts the server kept.
 */
package autobot.app.admin.exam;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.AdminTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExamControllerClientTest extends AdminTestBase {

    @Test
    void submitAnswerCountsUpToTheQuestionTotalThenSaysSubmit() throws Exception {
        // The first argument is the question total that answers count toward: five answers here
        // reach SUBMIT. Only one node UUID is used.
        String[] exam = startedExam(5, 1);
        join(exam[0], exam[1]);
        // Answers 1 to 4 stay below the total of 5, so each reply still says CONTINUE and carries
        // the running count.
        for (int i = 1; i <= 4; i++) {
            assertThat(data(answer(exam[0], exam[1]))).containsEntry("totalSubmissionsByNode", i).containsEntry("instruction", "CONTINUE");
        }
        // The fifth answer reaches the total, so the reply switches to SUBMIT.
        assertThat(data(answer(exam[0], exam[1]))).containsEntry("totalSubmissionsByNode", 5).containsEntry("instruction", "SUBMIT")
                .containsEntry("timeLeftInMinutes", 59);
        // A sixth answer is not counted past the total: the reply, and the stored count checked
        // next, both stay at 5.
        assertThat(data(answer(exam[0], exam[1]))).containsEntry("totalSubmissionsByNode", 5).containsEntry("instruction", "SUBMIT");
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[1]).getSubmissionCount()).isEqualTo(5);
    }

    @Test
    void submitAnswerSaysSubmitOnceTheExamIsCompletedAndRefusesNodesOutsideIt() throws Exception {
        String[] exam = startedExam(180, 2);
        join(exam[0], exam[1]);
        // exam[2] was never joined, so its answer is refused. An exam UUID that does not exist
        // gets a different message.
        assertThat(answer(exam[0], exam[2])).containsEntry("message", "Node disconnected from ongoing exam..");
        assertThat(answer("unknown", exam[1])).containsEntry("message", "Exam session no longer available.");

        // Once the admin ends the exam, a joined node's next answer gets SUBMIT even though only 1
        // of 180 answers has been counted.
        post("/api/admin/exam/end-exam/" + exam[0], null);
        assertThat(data(answer(exam[0], exam[1]))).containsEntry("totalSubmissionsByNode", 1).containsEntry("instruction", "SUBMIT");
    }

    @Test
    void submitExamEndsANodeOnceAndCreditsTheFinalStretch() throws Exception {
        String[] exam = startedExam(180, 2);
        join(exam[0], exam[1], exam[2]);
        // Node exam[2] is set to 170 of 180 answers. On submitting, its count is raised to the
        // full 180, while exam[1], with no answers, stays at zero.
        ExamSessionNodeEntity nearlyDone = examSessionNodeRepository.findByNodeUUID(exam[2]);
        nearlyDone.setSubmissionCount(170);
        examSessionNodeRepository.save(nearlyDone);

        Map<String, Object> submitExam = Map.of("examUUID", exam[0], "nodeUUID", exam[1]);
        assertThat(data(post("/api/client/exam/submit-exam", submitExam))).containsEntry("code", "OK");
        // A second submission for the same node is refused, so the session's submitted total
        // counts each node once, giving 2 rather than 3.
        assertThat(post("/api/client/exam/submit-exam", submitExam)).containsEntry("message", "Node already submitted.");
        post("/api/client/exam/submit-exam", Map.of("examUUID", exam[0], "nodeUUID", exam[2]));

        assertThat(examSessionNodeRepository.findByNodeUUID(exam[1]).getEndStatus()).isEqualTo("ENDED");
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[1]).getSubmissionCount()).isZero();
        assertThat(examSessionNodeRepository.findByNodeUUID(exam[2]).getSubmissionCount()).isEqualTo(180);
        ExamSessionEntity entity = examSessionRepository.findByExamUUID(exam[0]);
        assertThat(entity.getTotalNodesSubmitted()).isEqualTo(2);
        assertThat(entity.getTotalTerminated()).isZero();
    }
}
