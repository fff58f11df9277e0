package com.pelralio.suite.store.config;

import java.time.Duration;

import javax.sql.DataSource;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * Beans partagés injectés par les services : {@link ModelMapper} (copie ligne → Equipement),
 * l'exécuteur {@code taskExecutor}, {@code restTemplate} (appels courts : API distante, Suite Pay, Graph) et {@code syncRestTemplate}
 * (envois de synchronisation, lecture longue).
 */
@Configuration
@EnableSchedulerLock(defaultLockAtMostFor = "PT30M")
public class AppBeansConfig {

    /**
     * The primary client waits at most 60 s for a response; the sync client waits up to 10
     * minutes, for sync sends whose answer arrives slowly.
     */
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration SYNC_READ_TIMEOUT = Duration.ofMinutes(10);

    /** Lock behind the {@code @SchedulerLock} jobs, in the {@code shedlock} table that UniqueIndexMigration creates. */
    @Bean
    public LockProvider lockProvider(DataSource dataSource) {
        // usingDbTime takes lock times from the database clock, so instances whose own clocks
        // drift still agree on when a lock expires.
        return new JdbcTemplateLockProvider(JdbcTemplateLockProvider.Configuration.builder()
                .withJdbcTemplate(new JdbcTemplate(dataSource)).usingDbTime().build());
    }

    @Bean
    public ModelMapper modelMapper() {
        return new ModelMapper();
    }

    /**
     * Boot's application executor, also named "taskExecutor" as before Boot 3.5 (field injection
     * by that name, e.g. RapportVenteServiceImpl); declared here so it exists in every profile.
     */
    @Bean(name = {"applicationTaskExecutor", "taskExecutor"})
    public ThreadPoolTaskExecutor applicationTaskExecutor(ThreadPoolTaskExecutorBuilder builder) {
        return builder.build();
    }

    @Bean
    @Primary
    public RestTemplate restTemplate(@Value("${remote.api.timeout:3000}") int connectTimeoutMs) {
        return restTemplate(connectTimeoutMs, READ_TIMEOUT);
    }

    @Bean
    public RestTemplate syncRestTemplate(@Value("${remote.api.timeout:3000}") int connectTimeoutMs) {
        return restTemplate(connectTimeoutMs, SYNC_READ_TIMEOUT);
    }

    /**
     * Each call builds its own HttpClient, so the two beans keep separate connection pools.
     */
    private static RestTemplate restTemplate(int connectTimeoutMs, Duration readTimeout) {
        // Same 500 ms floor as RemoteApiProxyServiceImpl applies to its multipart client.
        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(HttpClients.createDefault());
        // A remote.api.timeout below 500 is raised to it: 100 gives 500 ms, and the default 3000
        // gives 3 s.
        factory.setConnectTimeout(Duration.ofMillis(Math.max(500, connectTimeoutMs)));
        factory.setReadTimeout(readTimeout);
        return new RestTemplate(factory);
    }
}
