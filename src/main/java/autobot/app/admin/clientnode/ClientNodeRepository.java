/*
 * Stores client computers through JPA. Queries derived from the method names find one node by
 * UUID, count nodes by status, or count those strictly below a limit.
 */
package autobot.app.admin.clientnode;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientNodeRepository extends JpaRepository<ClientNodeEntity, Long> {
    ClientNodeEntity findByNodeUUID(String nodeUUID);

    long countAllByStatus(String status);

    long countAllByNetSpeedLongLessThan(long netSpeedLong);

    long countAllByMemSizeTotalAvailableLessThan(long memSizeTotalAvailable);
}
