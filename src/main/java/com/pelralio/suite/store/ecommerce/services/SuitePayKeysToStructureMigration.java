/*
 * Runs once at startup to copy Suite Pay credentials and payout settings from
 * ecommerce_catalogue_config into the matching structure row, joined on c.structure_id = s.id.
 * Structure values win, and a config value is used only where the structure value is null, or
 * blank for the keys and payout method. Fixed defaults fill what both rows lack.
 */
package com.pelralio.suite.store.ecommerce.services;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Migre les clés Suite Pay de {@code ecommerce_catalogue_config} vers {@code structure}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SuitePayKeysToStructureMigration {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Called by the container after injection, so the update runs each time this bean is created.
     * Any failure, such as a missing table or column, is caught and logged only at debug level, so
     * startup continues.
     */
    @PostConstruct
    public void migrate() {
        try {
            // Only rows with one of three gaps are touched: a blank structure API key with a
            // non-blank config key, a missing fee rate that the config has, or a blank payout
            // method that the config has. For example, structure key '  ' and config key 'k1' give
            // NULLIF(TRIM('  '), '') = NULL, so 'k1' is copied, and if both fee rates are null the
            // rate becomes 2.3.
            int updated = jdbcTemplate.update("""
                    UPDATE structure AS s
                    SET suite_pay_application_id = COALESCE(s.suite_pay_application_id, c.suite_pay_application_id),
                        suite_pay_api_key = COALESCE(NULLIF(TRIM(s.suite_pay_api_key), ''), c.suite_pay_api_key),
                        suite_pay_secret_key = COALESCE(NULLIF(TRIM(s.suite_pay_secret_key), ''), c.suite_pay_secret_key),
                        client_pays_withdrawal_fees = COALESCE(s.client_pays_withdrawal_fees, c.client_pays_withdrawal_fees, false),
                        withdrawal_fee_rate = COALESCE(s.withdrawal_fee_rate, c.withdrawal_fee_rate, 2.3),
                        payout_method = COALESCE(NULLIF(TRIM(s.payout_method), ''), c.payout_method, 'MOBILE_MONEY'),
                        payout_phone = COALESCE(s.payout_phone, c.payout_phone),
                        payout_provider = COALESCE(s.payout_provider, c.payout_provider),
                        payout_bank_name = COALESCE(s.payout_bank_name, c.payout_bank_name),
                        payout_account_holder = COALESCE(s.payout_account_holder, c.payout_account_holder),
                        payout_account_number = COALESCE(s.payout_account_number, c.payout_account_number),
                        weekly_payout_notice = COALESCE(s.weekly_payout_notice, c.weekly_payout_notice),
                        payout_profile_json = COALESCE(s.payout_profile_json, c.payout_profile_json)
                    FROM ecommerce_catalogue_config AS c
                    WHERE c.structure_id = s.id
                      AND (
                            (c.suite_pay_api_key IS NOT NULL AND TRIM(c.suite_pay_api_key) <> ''
                             AND (s.suite_pay_api_key IS NULL OR TRIM(s.suite_pay_api_key) = ''))
                         OR (s.withdrawal_fee_rate IS NULL AND c.withdrawal_fee_rate IS NOT NULL)
                         OR ((s.payout_method IS NULL OR TRIM(s.payout_method) = '') AND c.payout_method IS NOT NULL)
                      )
                    """);
            if (updated > 0) {
                log.info("Config Suite Pay migrée vers structure pour {} enregistrement(s)", updated);
            }
        } catch (Exception e) {
            log.debug("Migration Suite Pay → structure ignorée: {}", e.getMessage());
        }
    }
}
