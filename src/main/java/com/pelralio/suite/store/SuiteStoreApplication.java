/*
 * Spring Boot entry point. Liquibase auto-configuration is excluded, so Spring Boot does not run
 * Liquibase automatically at startup. The class binds the file-storage and migration property
 * classes and turns on retry, scheduled tasks and DTO-based page serialisation. It also registers
 * as a CommandLineRunner whose run method is called once after the context starts.
 */
package com.pelralio.suite.store;

import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.storage.FileStorageProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@SpringBootApplication(exclude = {LiquibaseAutoConfiguration.class})
@EnableConfigurationProperties({FileStorageProperties.class, MigrationProperties.class})
@RequiredArgsConstructor
@EnableRetry
@EnableScheduling
@EnableSpringDataWebSupport(pageSerializationMode = EnableSpringDataWebSupport.PageSerializationMode.VIA_DTO)
public class SuiteStoreApplication implements CommandLineRunner {

	// Final field filled by the Lombok-generated constructor, so Spring injects the repository
	// through constructor injection.
	private final RegistrationPromoCodeRepository registrationPromoCodeRepository;

	public static void main(String[] args) {
		SpringApplication app = new SpringApplication(SuiteStoreApplication.class);
		app.run(args);
	}

	// Called once after the application context has fully started; the body is empty, so startup
	// work is left to the beans themselves.
	@Override
	public void run(String... args) throws Exception {
	}
}
