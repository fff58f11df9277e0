/*
 * Builds an ordered, nested status map for operators and pairs it with an HTTP status. The
 * sections cover application health, heap and CPU load, HikariCP pool counters, clock drift
 * against the database, the remote-API flag, the node identity and whether WhatsApp settings are
 * present. The database block runs first because its result and the clock offset it measures are
 * reused later for the sync section, the overall availability verdict and the HTTP status. The
 * heap ratio is likewise computed once and reused for that verdict.
 */
package com.pelralio.suite.store.services.diagnostics;

import com.sun.management.OperatingSystemMXBean;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Agrège des métriques légères pour la supervision opérateur (santé, charge, pool DB, synchro, messagerie).
 */
@Component
public class InstanceDiagnosticAggregator {

	private final Environment environment;
	private final DataSource dataSource;
	private final BuildProperties buildProperties;

	@Value("${app.name:suite-duka}")
	private String defaultAppName;

	public InstanceDiagnosticAggregator(Environment environment,
			DataSource dataSource,
			ObjectProvider<BuildProperties> buildProperties) {
		this.environment = environment;
		this.dataSource = dataSource;
		// getIfAvailable leaves this null when no BuildProperties bean exists, and aggregate then
		// reports the version as "unknown".
		this.buildProperties = buildProperties.getIfAvailable();
	}

	public DiagnosticPayload aggregate(String appNameResolved) {
		// A null, empty or whitespace-only argument falls back to the configured app.name
		// property.
		String appName = StringUtils.hasText(appNameResolved) ? appNameResolved : defaultAppName;

		Map<String, Object> root = new LinkedHashMap<>();
		// This single instant is reused for the timestamp field and as the JVM reference for the
		// clock-drift measurement.
		Instant now = Instant.now();
		root.put("horodatageUtc", DateTimeFormatter.ISO_INSTANT.format(now));

		String version = buildProperties != null ? buildProperties.getVersion() : "unknown";

		Map<String, Object> sante = new LinkedHashMap<>();
		Map<String, Object> application = new LinkedHashMap<>();
		application.put("nom", appName);
		application.put("version", version);
		application.put("springBoot", SpringBootVersion.getVersion());
		application.put("java", Runtime.version().toString());
		sante.put("application", application);

		String[] profiles = environment.getActiveProfiles();
		// An empty active-profile array is reported as a single "default" entry rather than an
		// empty list.
		sante.put("profils", profiles.length > 0 ? profiles : new String[] { "default" });

		sante.put("uptimeMs", java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime());

		Map<String, Object> baseDeDonnees = new LinkedHashMap<>();
		Long decalageHorlogeMs = null;
		try (Connection c = dataSource.getConnection()) {
			// The JDBC isValid timeout is in seconds, so a hung database makes this wait up to 5
			// s.
			boolean valid = c.isValid(5);
			baseDeDonnees.put("statut", valid ? "OK" : "KO");
			if (valid) {
				baseDeDonnees.put("moteur", c.getMetaData().getDatabaseProductName());
				baseDeDonnees.put("versionMoteur", c.getMetaData().getDatabaseProductVersion());
				decalageHorlogeMs = mesurerDecalageHorloge(c, now);
			}
		} catch (Exception e) {
			baseDeDonnees.put("statut", "KO");
			baseDeDonnees.put("erreur", e.getMessage());
		}
		sante.put("baseDeDonnees", baseDeDonnees);
		root.put("sante", sante);

		Runtime rt = Runtime.getRuntime();
		// Used heap is the committed heap minus its free part, not measured against maxMemory.
		long heapUsed = rt.totalMemory() - rt.freeMemory();
		long heapMax = rt.maxMemory();
		// When maxMemory is not positive, the ratio is 0 so no division happens.
		double heapRatio = heapMax > 0 ? (double) heapUsed / (double) heapMax : 0.0;

		Map<String, Object> charge = new LinkedHashMap<>();
		charge.put("processeurs", rt.availableProcessors());
		charge.put("memoireHeapUtiliseeOctets", heapUsed);
		charge.put("memoireHeapLibreOctets", rt.freeMemory());
		charge.put("memoireHeapTotaleOctets", rt.totalMemory());
		charge.put("memoireHeapMaxOctets", heapMax);
		// Rounds to a percentage with one decimal: a ratio of 0.8765 gives round(876.5)=877, then
		// 87.7.
		charge.put("memoireHeapUtilisation", Math.round(heapRatio * 1000.0) / 10.0); // %, 1 décimale

		OperatingSystemMXBean os =
				(OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		double cpu = os.getProcessCpuLoad();
		// A negative CPU load or load average means the value is unavailable, so null is published
		// instead of a negative number.
		charge.put("chargeCpuProcessus", cpu >= 0 ? Math.round(cpu * 1000.0) / 10.0 : null);
		double sysAvg = os.getSystemLoadAverage();
		charge.put("chargeSystemeMoyenne", sysAvg >= 0 ? sysAvg : null);
		root.put("charge", charge);

		Map<String, Object> connexionOccupee = new LinkedHashMap<>();
		// The pool section is filled only when the DataSource unwraps to HikariDataSource and its
		// pool MXBean already exists; otherwise only an explanatory detail is stored.
		HikariDataSource hk = unwrapHikari(dataSource);
		if (hk != null && hk.getHikariPoolMXBean() != null) {
			HikariPoolMXBean pool = hk.getHikariPoolMXBean();
			connexionOccupee.put("actives", pool.getActiveConnections());
			connexionOccupee.put("inactives", pool.getIdleConnections());
			connexionOccupee.put("total", pool.getTotalConnections());
			connexionOccupee.put("enAttente", pool.getThreadsAwaitingConnection());
			connexionOccupee.put("tailleMaxPool", hk.getMaximumPoolSize());
		} else {
			connexionOccupee.put("detail", "Pool HikariCP non exposé (DataSource enveloppé ou autre implémentation)");
		}
		root.put("connexionOccupee", connexionOccupee);

		Map<String, Object> synchro = new LinkedHashMap<>();
		Map<String, Object> horloge = new LinkedHashMap<>();
		if (decalageHorlogeMs != null) {
			horloge.put("decalageAbsoluMs", decalageHorlogeMs);
			// The 2000 ms threshold is inclusive: 2000 gives OK, 2001 gives A_VERIFIER, and the
			// same limit drives the DEGRADE verdict below.
			horloge.put("alignement", decalageHorlogeMs <= 2000 ? "OK" : "A_VERIFIER");
		} else {
			horloge.put("alignement", "INCONNU");
		}
		synchro.put("horlogeAvecBase", horloge);

		// A missing property counts as false.
		boolean remoteOn = Boolean.TRUE.equals(environment.getProperty("remote.api.enabled", Boolean.class, false));
		synchro.put("apiDistanteActivee", remoteOn);
		synchro.put("fusionAbonnements", "planifiee_10min_profil_local");

		root.put("synchro", synchro);

		Map<String, Object> loadBalance = new LinkedHashMap<>();
		// Takes the first non-blank of these environment variables in this order; if none is set,
		// the node id is null.
		String noeud =
				premierNonVide(
						System.getenv("HOSTNAME"),
						System.getenv("COMPUTERNAME"),
						System.getenv("AWS_INSTANCE_ID"),
						System.getenv("KUBERNETES_POD_NAME"));
		loadBalance.put("identifiantNoeud", noeud);
		loadBalance.put("mode", "Une instance JVM ; répartition HTTP (nginx, ingress, etc.) côté infrastructure.");
		root.put("loadBalance", loadBalance);

		String waToken = environment.getProperty("messaging.whatsapp.token");
		String waPhoneId = environment.getProperty("messaging.whatsapp.phone-account-id");
		// Only presence flags are published, never the token or id values, and "ready" requires
		// both to be non-blank.
		boolean waPret = StringUtils.hasText(waToken) && StringUtils.hasText(waPhoneId);
		Map<String, Object> messageWhatsapp = new LinkedHashMap<>();
		messageWhatsapp.put("pret", waPret);
		messageWhatsapp.put("phoneAccountIdRenseigne", StringUtils.hasText(waPhoneId));
		messageWhatsapp.put("jetonRenseigne", StringUtils.hasText(waToken));
		messageWhatsapp.put(
				"webhookSecretRenseigne",
				StringUtils.hasText(environment.getProperty("messaging.whatsapp.webhook-secret")));
		messageWhatsapp.put("note", "Aucun envoi réel ; contrôle de configuration uniquement.");
		root.put("messageWhatsapp", messageWhatsapp);

		boolean dbOk = "OK".equals(baseDeDonnees.get("statut"));
		String disponibilite;
		// The database takes precedence: KO gives INDISPONIBLE whatever the heap. Otherwise a heap
		// ratio above 0.92 (0.93 degrades, 0.92 does not) or drift above 2000 ms gives DEGRADE.
		if (!dbOk) {
			disponibilite = "INDISPONIBLE";
		} else if (heapRatio > 0.92 || (decalageHorlogeMs != null && decalageHorlogeMs > 2000)) {
			disponibilite = "DEGRADE";
		} else {
			disponibilite = "DISPONIBLE";
		}
		root.put("disponibilite", disponibilite);
		root.put("sign", "@devteam by @vendor.example");

		// Only a database failure yields 503; DEGRADE still answers 200.
		HttpStatus http = !dbOk ? HttpStatus.SERVICE_UNAVAILABLE : HttpStatus.OK;
		return new DiagnosticPayload(root, http);
	}

	/**
	 * Reads CURRENT_TIMESTAMP as an OffsetDateTime and falls back to a Timestamp when the driver
	 * rejects that conversion. It returns the absolute difference from the JVM instant in
	 * milliseconds, or null when there is no row or the value is null. The reference instant is
	 * taken before the connection is opened, so connection time adds to the measured drift.
	 */
	private static Long mesurerDecalageHorloge(Connection c, Instant referenceJvm) throws SQLException {
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT CURRENT_TIMESTAMP")) {
			if (!rs.next()) {
				return null;
			}
			Instant dbInstant;
			try {
				OffsetDateTime odt = rs.getObject(1, OffsetDateTime.class);
				dbInstant = odt != null ? odt.toInstant() : null;
			} catch (SQLException ignored) {
				dbInstant = rs.getTimestamp(1).toInstant();
			}
			if (dbInstant == null) {
				return null;
			}
			return Math.abs(Duration.between(dbInstant, referenceJvm).toMillis());
		}
	}

	private static HikariDataSource unwrapHikari(DataSource dataSource) {
		try {
			// A DataSource that cannot unwrap to Hikari throws SQLException, which is turned into
			// null for the caller's fallback branch.
			return dataSource.unwrap(HikariDataSource.class);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Returns the first argument containing non-whitespace text, or null when the array is null or
	 * no element qualifies.
	 */
	private static String premierNonVide(String... valeurs) {
		if (valeurs == null) {
			return null;
		}
		for (String v : valeurs) {
			if (StringUtils.hasText(v)) {
				return v;
			}
		}
		return null;
	}
}
