/*
 * Checks that application start-up alone stores the central server's exam defaults. The test base
 * serves DEFAULTS before the context starts, and the first stored row keeps the durations as the
 * text "[1,60]" and the capacity 100.
 */
package autobot.app.admin;

import static org.assertj.core.api.Assertions.assertThat;

import autobot.app.admin.exam.ExamDefaultEntity;
import autobot.app.admin.exam.ExamDefaultRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AdminApplicationTest extends AdminTestBase {
    @Autowired
    ExamDefaultRepository examDefaultRepository;

    @Test
    void startUpStoresTheCentralServersExamDefaults() {
        List<ExamDefaultEntity> defaults = examDefaultRepository.findAll();
        assertThat(defaults).isNotEmpty();
        assertThat(defaults.get(0).getAllowedDurations()).isEqualTo("[1,60]");
        assertThat(defaults.get(0).getCapacity()).isEqualTo(100);
    }
}
