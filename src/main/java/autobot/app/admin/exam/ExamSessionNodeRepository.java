/*
 * Spring Data repository for exam session nodes: derived finders look nodes up by exam and node
 * UUID, counters tally nodes by status, load or submission count, and JPQL bulk updates change
 * connection status, failure counts and submission metrics in one statement each. Bulk updates
 * bypass the persistence context, so entities loaded before them keep old values until re-read.
 */
package autobot.app.admin.exam;

import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExamSessionNodeRepository extends JpaRepository<ExamSessionNodeEntity, Long>, JpaSpecificationExecutor<ExamSessionNodeEntity> {

	/**
	 * The plain findBy methods fail in Spring Data when several rows match; the findFirst variants
	 * return one of them instead, and all return null when none match.
	 */
	ExamSessionNodeEntity findByExamUUID(String examUUID);

	ExamSessionNodeEntity findByNodeUUID(String nodeUUID);

	ExamSessionNodeEntity findFirstByNodeUUID(String nodeUUID);

	ExamSessionNodeEntity findByNodeUUIDAndExamUUID(String nodeUUID, String examUUID);

	ExamSessionNodeEntity findFirstByNodeUUIDAndExamUUID(String nodeUUID, String examUUID);

	List<ExamSessionNodeEntity> findAllByExamUUID(String examUUID);

	long countAllByCpuUsageGreaterThan(int cpuUsage);

	long countAllByStartStatusEquals(String pending);

	long countAllByEndStatusEquals(String pending);

	long countAllByExamUUIDEquals(String examUUID);

	long countAllByConnectedStatusEquals(String connected);

	/**
	 * Highest submissionCount wins; ties go to whichever row the database returns first, and an
	 * empty table gives null.
	 */
	ExamSessionNodeEntity findFirstByOrderBySubmissionCountDesc();

	long countAllBySubmissionCountLessThan(int submissionCount);

	/**
	 * Paired with the >= variant below, this splits every row at one threshold: with 3, counts 0
	 * to 2 get this status and 3 or more get the other's.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionNodeEntity e SET e.connectedStatus = :status WHERE e.submissionCount < :submissionCount")
	void updateAllSetConnectedStatusWhereSubmissionCountLessThan(@Param("status") String status, @Param("submissionCount") int submissionCount);

	List<ExamSessionNodeEntity> findAllByUpdatedAtBefore(Date updatedAt);

	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionNodeEntity e SET e.connectedStatus = :status WHERE e.submissionCount >= :submissionCount")
	void updateAllSetConnectedStatusWhereSubmissionCountGreaterThanEqual(@Param("status") String status, @Param("submissionCount") int submissionCount);

	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionNodeEntity e SET e.connectedStatus = :status WHERE e.updatedAt <= :updatedAt")
	void updateAllSetConnectedStatusWhereUpdatedAtLessThan(@Param("status") String status, @Param("updatedAt") Date updatedAt);

	/**
	 * Matches only rows still CONNECTED with updatedAt at or before the cutoff, so it must run
	 * before a status update that moves those rows off CONNECTED, or it counts nothing.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionNodeEntity e SET e.totalNetworkFailureDuringExam = e.totalNetworkFailureDuringExam + 1 WHERE e.connectedStatus = 'CONNECTED' and e.updatedAt <= :updatedAt")
	void updateAllSetDisconnectedCountWhereUpdatedAtLessThan(@Param("updatedAt") Date updatedAt);

	/**
	 * Every listed node gets the same usage and time values and one more submission and response;
	 * listed nodes that are not CONNECTED are left unchanged.
	 */
	@Transactional
	@Modifying
	@Query("UPDATE ExamSessionNodeEntity e SET e.submissionCount = e.submissionCount + 1, e.responseCount = e.responseCount+1, e.lastSubmissionDateTime = :lastSubmissionDateTime, e.timeLeftInMinutes = :timeLeftInMinutes,e.cpuUsage = :cpuUsage, e.ramUsage = :ramUsage, e.dataSent = :dataSent, e.dataReceived = :dataReceived WHERE e.connectedStatus = 'CONNECTED' AND e.nodeUUID IN :nodeUUIDArr")
	void updateAllWithNewSubmission(@Param("lastSubmissionDateTime") Date lastSubmissionDateTime, @Param("timeLeftInMinutes") int timeLeftInMinutes, @Param("cpuUsage") long cpuUsage, @Param("ramUsage") String ramUsage, @Param("dataSent") String dataSent, @Param("dataReceived") String dataReceived, @Param("nodeUUIDArr") List<String> nodeUUIDArr);
}
