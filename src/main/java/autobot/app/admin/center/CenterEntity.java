/*
 * Stores the center record as a JPA row keyed by a generated numeric id. It has the same fields as
 * CenterDetailsDTO, apart from errorMessage.
 */
package autobot.app.admin.center;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class CenterEntity {
    /**
     * GenerationType.AUTO leaves the choice of id strategy to the JPA provider.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    private String uuid;
    private String centerName;
    private String referenceNumber;
    private String address;
    private String town;
    private String state;
    private String status;
    private int capacity;
    private int backupCapacity;
}
