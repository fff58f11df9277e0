/*
 * Defines the executor bean named syncLocalExecutor, which the sync controller injects to run
 * syncs away from the request thread.
 */
package com.pelralio.suite.store.sync.local;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

/**
 * Configuration pour la sync bidirectionnelle locale (activée uniquement en profil local/localdev).
 */
@Configuration
@Profile({"local", "localdev"})
public class SyncLocalConfig {

    @Bean(name = "syncLocalExecutor")
    public Executor syncLocalExecutor() {
        // SimpleAsyncTaskExecutor starts a new thread for each task, with no pool, and names the
        // threads with the sync-local- prefix.
        return new SimpleAsyncTaskExecutor("sync-local-");
    }
}
