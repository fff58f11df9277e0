package com.pelralio.suite.store.services;

import java.time.OffsetDateTime;

/**
 * Orchestre les téléchargements de mise à jour.
 */
public interface UpdateDownloadOrchestrationService {

    /**
     * Démarre (ou attache) le téléchargement d'une mise à jour via un jobId dédié.
     *
     * @param downloadLink lien de téléchargement
     * @param createAt     date de création (optionnelle)
     * @param isNewUpdate  indique si c'est une nouvelle mise à jour
     * @return jobId à exposer au frontend
     */
    String beginOrAttachDownload(String downloadLink, OffsetDateTime createAt, Boolean isNewUpdate);
}
