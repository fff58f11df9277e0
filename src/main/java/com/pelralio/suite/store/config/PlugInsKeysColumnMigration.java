/*
 * Converts the plug_ins_keys column to comma-separated text while the DataSource bean is being set
 * up, before it reaches the beans that depend on it. It adds a TEXT plug_ins_keys column to
 * structure, then reads the current type of abonnement.plug_ins_keys from information_schema. An
 * array column is converted, or a short varchar is widened, to text. Finally, array braces and
 * JSON list brackets and quotes are stripped from the stored values.
 */
package com.pelralio.suite.store.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Convertit {@code plug_ins_keys} (tableau Postgres / varchar court / liste JSON) en TEXT virgulé.
 */
@Slf4j
@Component
public class PlugInsKeysColumnMigration implements BeanPostProcessor {

	private final AtomicBoolean done = new AtomicBoolean(false);

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		// This runs only for the bean named dataSource and only once, and any error is logged
		// rather than rethrown, so startup continues with the column unchanged.
		if (bean instanceof DataSource ds && "dataSource".equals(beanName) && this.done.compareAndSet(false, true)) {
			try {
				normalize(ds);
			} catch (Exception e) {
				log.error("Normalisation plug_ins_keys échouée: {}", e.getMessage(), e);
			}
		}
		return bean;
	}

	static void normalize(DataSource ds) throws Exception {
		try (Connection c = ds.getConnection()) {
			c.setAutoCommit(true);
			try (Statement st = c.createStatement()) {
				st.execute(
						"""
								ALTER TABLE structure
								ADD COLUMN IF NOT EXISTS plug_ins_keys TEXT
								""");
			}
			String udt = null;
			Integer maxLen = null;
			try (PreparedStatement ps = c.prepareStatement(
					"""
							SELECT udt_name, character_maximum_length
							FROM information_schema.columns
							WHERE table_schema = current_schema()
							  AND table_name = 'abonnement'
							  AND column_name = 'plug_ins_keys'
							""");
					ResultSet rs = ps.executeQuery()) {
				// If abonnement has no plug_ins_keys column in the current schema, there is
				// nothing to convert and the method returns.
				if (!rs.next())
					return;
				udt = rs.getString(1);
				maxLen = (Integer) rs.getObject(2);
			}
			// PostgreSQL names array types with a leading underscore, so text[] appears as _text,
			// and that prefix is how an array column is detected here.
			boolean array = udt != null && udt.startsWith("_");
			try (Statement st = c.createStatement()) {
				if (array) {
					st.execute(
							"""
									ALTER TABLE abonnement
									ALTER COLUMN plug_ins_keys TYPE text
									USING COALESCE(array_to_string(plug_ins_keys, ','), '')
									""");
					log.info("plug_ins_keys converti de {} vers text", udt);
				} else if (maxLen != null && maxLen < 4000) {
					st.execute("ALTER TABLE abonnement ALTER COLUMN plug_ins_keys TYPE text");
					log.info("plug_ins_keys élargi de varchar({}) vers text", maxLen);
				}
				// btrim removes any leading and trailing { and } characters, so a value stored as
				// {a,b} becomes a,b.
				st.execute(
						"""
								UPDATE abonnement
								SET plug_ins_keys = btrim(plug_ins_keys, '{}')
								WHERE plug_ins_keys LIKE '{%}'
								""");
				// For a JSON list such as ["a","b"], removing the brackets and double quotes
				// leaves a,b, and quotes inside an item are removed as well.
				st.execute(
						"""
								UPDATE abonnement
								SET plug_ins_keys = replace(replace(replace(plug_ins_keys, '[', ''), ']', ''), '"', '')
								WHERE plug_ins_keys LIKE '[%'
								""");
			}
		}
	}
}
