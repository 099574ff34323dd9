package autobot.app.admin.exam;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The status texts in the bulk updates are bound as parameters from ExamStatusEnum.
 */
public interface ExamSessionRepository extends JpaRepository<ExamSessionEntity, Long> {

	ExamSessionEntity findByExamUUID(String examUUID);

	ExamSessionEntity findFirstByStatusOrderByIdDesc(String status);

	/**
	 * Moves every PENDING or STARTED exam to DISCONTINUED, so only the exam created next stays open.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionEntity e SET e.status = :#{T(autobot.app.admin.exam.ExamStatusEnum).DISCONTINUED.name()} WHERE e.status = :#{T(autobot.app.admin.exam.ExamStatusEnum).PENDING.name()} OR e.status = :#{T(autobot.app.admin.exam.ExamStatusEnum).STARTED.name()}")
	void closeAnyOpenExam();

	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionEntity e SET e.status = :#{T(autobot.app.admin.exam.ExamStatusEnum).COMPLETED.name()} WHERE e.examUUID = :examUUID")
	void markAsCompleted(@Param("examUUID") String examUUID);

	/**
	 * For exams no longer STARTED: seats without a started node, floored at 0.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionEntity e SET e.disconnectedNodes = CASE WHEN e.capacity > e.totalNodesStarted THEN (e.capacity - e.totalNodesStarted) ELSE 0 END WHERE e.status <> :#{T(autobot.app.admin.exam.ExamStatusEnum).STARTED.name()}")
	void updateOlderExamsDisconnectCount();

	/**
	 * For exams no longer STARTED: seats without a submitted node, floored at 0.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionEntity e SET e.totalTerminated = CASE WHEN e.capacity > e.totalNodesSubmitted THEN (e.capacity - e.totalNodesSubmitted) ELSE 0 END WHERE e.status <> :#{T(autobot.app.admin.exam.ExamStatusEnum).STARTED.name()}")
	void updateOlderExamsTerminateCount();
}
