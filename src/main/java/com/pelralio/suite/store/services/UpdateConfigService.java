package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.UpdateConfig;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * UpdateConfig lifecycle: creation, new-version flags, artefact lookup and replica sync.
 */
public interface UpdateConfigService {

  /**
   * Crée une nouvelle configuration de mise à jour
   * @param updateConfig La configuration à créer
   * @return La configuration sauvegardée
   */
  UpdateConfig createUpdateConfig(UpdateConfig updateConfig);

  /**
   * Crée une nouvelle version de mise à jour
   * @return La nouvelle configuration de mise à jour créée
   */
  UpdateConfig makeUpdate();

  /**
   * Marque une configuration comme n'ayant plus de nouvelle version
   * @param updateConfig La configuration de mise à jour mise à jour
   * @return La configuration mise à jour
   */
  UpdateConfig markAsUpdated(UpdateConfig updateConfig);

  /**
   * Recherche les 2 dernières versions marquées comme nouvelle mise à jour
   * @return Les versions trouvées, de la plus récente à la plus ancienne
   */
  List<UpdateConfig> findTop2ByIsNewUpdateOrderByCreateAtDesc();

  /**
   * Résout l'id de la configuration de mise à jour correspondant à un lien de téléchargement.
   *
   * @return l'id de la configuration si trouvée
   */
  Optional<String> resolveUpdateConfigIdByDownloadLink(String downloadLink);

  /**
   * The result is delivered through a CompletableFuture. isNewUpdate is a Boolean object and may
   * be passed as null.
   */
  CompletableFuture<UpdateConfig> uploadAndRegisterVersion(String fileName,
                                                           OffsetDateTime createAt,
                                                           Boolean isNewUpdate,
                                                           String description);

  /** Chemin réel autorisé pour téléchargement HTTP d'un livrable de mise à jour. */
  Path resolveUpdateFile(String fileName);

  /**
   * Produces the list that applyReplicaPull consumes on the other side.
   */
  List<UpdateConfig> exportAllForReplicaPull();

  /**
   * Takes the output of exportAllForReplicaPull.
   */
  void applyReplicaPull(List<UpdateConfig> updateConfigs);
}
