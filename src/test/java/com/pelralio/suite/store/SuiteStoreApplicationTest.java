/*
 * Checks that the context starts on the test database and that the structure, user_account and
 * facture tables exist in the public schema.
 */
package com.pelralio.suite.store;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class SuiteStoreApplicationTest extends IntegrationTest {

    @Test
    void contextStartsAndHibernateCreatesTables() {
        Integer tables = jdbc.queryForObject(
                "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public' AND table_name IN ('structure', 'user_account', 'facture')",
                Integer.class);
        assertThat(tables).isEqualTo(3);
    }
}
