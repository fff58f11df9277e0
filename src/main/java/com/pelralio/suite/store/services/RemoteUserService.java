package com.pelralio.suite.store.services;

import org.springframework.http.ResponseEntity;

/**
 * Interface pour la récupération des données complètes depuis le serveur distant.
 */
public interface RemoteUserService {
    
    /**
     * Appelle le serveur distant pour récupérer les données complètes de l'utilisateur.
     * 
     * @param login Login de l'utilisateur
     * @param email Email de l'utilisateur
     * @param tel Téléphone de l'utilisateur
     * @return ResponseEntity avec les données ou message d'erreur
     */
    public ResponseEntity<?> getCompletedInitialDatasFromRemote(String login, String email, String tel);

    /**
     * Tells whether remote fetching is switched on.
     */
    public boolean isEnabled() ;
}
