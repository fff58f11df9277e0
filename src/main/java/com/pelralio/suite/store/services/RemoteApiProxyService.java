package com.pelralio.suite.store.services;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Service pour forwarder les requêtes API vers le serveur distant
 */
public interface RemoteApiProxyService {
    /**
     * Exposes whether forwarding is switched on, separately from isProxyConfigured.
     */
    public boolean isEnabled() ;
    
    /**
     * Vérifie si le proxy est correctement configuré
     */
    public boolean isProxyConfigured( );

    /**
     * Forward une requête POST vers le serveur distant
     *  
     * @param endpoint L'endpoint relatif
     * @param requestBody Le corps de la requête
     * @param responseType Le type de la réponse
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public <T> ResponseEntity<?> forwardPost(String endpoint, Object requestBody, Class<T> responseType);
    
    /**
     * Same arguments as forwardPost, kept separate for synchronisation calls.
     */
    public <T> ResponseEntity<?> forwardPostForSync(String endpoint, Object requestBody, Class<T> responseType);
    /**
     * Forward un contenu multimédia vers le serveur distant
     *
     * @param endpoint    L'endpoint relatif
     * @param content     Contenu binaire du fichier
     * @param fileName    Nom du fichier original
     * @param contentType Type MIME du fichier
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public ResponseEntity<?> forwardHeaderMedia(String endpoint, byte[] content, String fileName, String contentType);

    /**
     * Forward une requête PUT vers le serveur distant
     * 
     * @param endpoint L'endpoint relatif
     * @param requestBody Le corps de la requête
     * @param responseType Le type de la réponse
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public <T> ResponseEntity<?> forwardPut(String endpoint, Object requestBody, Class<T> responseType);
    
    /**
     * Forward une requête GET vers le serveur distant avec paramètres de requête
     * 
     * @param endpoint L'endpoint relatif
     * @param responseType Le type de la réponse
     * @param queryParams Les paramètres de requête
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public <T> ResponseEntity<?> forwardGet(String endpoint, Class<T> responseType, Map<String, String> queryParams);
    
    /**
     * GET without query parameters, for a plain response class.
     */
    public <T> ResponseEntity<?> forwardJustGet(String endpoint, Class<T> responseType);
    
    /**
     * Forward une requête GET avec ParameterizedTypeReference
     * 
     * @param endpoint L'endpoint relatif
     * @param responseType Le type de la réponse paramétré
     * @param queryParams Les paramètres de requête
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public <T> ResponseEntity<?> forwardGet(String endpoint, ParameterizedTypeReference<T> responseType, Map<String, String> queryParams);
    
    /**
     * Forward une requête GET avec ParameterizedTypeReference (sans paramètres de requête)
     * 
     * @param endpoint L'endpoint relatif
     * @param responseType Le type de la réponse paramétré
     * @return ResponseEntity avec la réponse du serveur distant
     */
    public <T> ResponseEntity<?> forwardGet(String endpoint, ParameterizedTypeReference<T> responseType);

    /**
     * Forward une requête GET qui renvoie des bytes
     *
     * @param endpoint       L'endpoint relatif complet
     * @param rawQueryString Chaîne de query string brute
     * @return ResponseEntity<byte[]> avec le contenu binaire de la réponse
     */
    public ResponseEntity<byte[]> forwardGetBinary(String endpoint, String rawQueryString);
}
