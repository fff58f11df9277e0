package com.pelralio.suite.store;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles({"dev", "test"})
class SuiteStoreApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void contextStartsAndHibernateCreatesTables() {
        Integer tables = jdbcTemplate.queryForObject(
                "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public' AND table_name IN ('structure', 'user_account', 'facture')",
                Integer.class);
        assertThat(tables).isEqualTo(3);
    }
}
