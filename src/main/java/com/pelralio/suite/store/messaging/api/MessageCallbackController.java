/*
 * Receives message status callbacks, either as a JSON POST or as GET query parameters, logs them
 * by status, and acknowledges each with a small JSON map. The GET handler builds a
 * MessageCallbackRequest from its parameters and delegates to the POST handler, so both share one
 * code path and one response shape. Both handlers answer 200 with a success flag, even when
 * processing fails. A separate health route returns a fixed UP map.
 */
package com.pelralio.suite.store.messaging.api;

import com.pelralio.suite.store.messaging.dto.MessageCallbackRequest;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur pour gérer les callbacks de statut de messages
 */
@RestController
@RequestMapping("/messages")
@CrossOrigin(origins = "*")
public class MessageCallbackController {

    private static final Logger logger = LoggerFactory.getLogger(MessageCallbackController.class);

    /**
     * Endpoint pour recevoir les callbacks de statut des messages
     * (ex: delivered, sent, failed).
     * 
     * @param callbackRequest La requête de callback contenant les informations du message
     * @return Confirmation de réception du callback
     */
    @PostMapping("/callback")
    public ResponseEntity<?> handleMessageCallback(@RequestBody MessageCallbackRequest callbackRequest) {
        logger.info("📨 [Message Callback] Received callback for messageId: {}", callbackRequest.getMessageId());
        logger.info("   Status: {}, Destination: {}, NetworkCode: {}", 
                callbackRequest.getStatus(), 
                callbackRequest.getDestination(), 
                callbackRequest.getNetworkCode());

        try {
            // Traiter le callback selon le statut
            String status = callbackRequest.getStatus();
            
            // Status is matched case-insensitively against delivered, failed and sent; null or any
            // other value falls through to the generic info log.
            if ("delivered".equalsIgnoreCase(status)) {
                logger.info("✅ [Message Callback] Message delivered successfully to: {}", callbackRequest.getDestination());
            } else if ("failed".equalsIgnoreCase(status)) {
                // Failures are the only case logged at error level, and the request's error
                // message is attached.
                logger.error("❌ [Message Callback] Message failed to deliver to: {} - Error: {}", 
                        callbackRequest.getDestination(), 
                        callbackRequest.getErrorMessage());
            } else if ("sent".equalsIgnoreCase(status)) {
                logger.info("📤 [Message Callback] Message sent to: {}", callbackRequest.getDestination());
            } else {
                logger.info("ℹ️ [Message Callback] Message status: {} for: {}", status, callbackRequest.getDestination());
            }

            // The success reply echoes messageId, which is null when the sender omitted it, plus
            // the server time at which the callback was handled.
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("message", "Callback processed successfully");
            response.put("messageId", callbackRequest.getMessageId());
            response.put("timestamp", OffsetDateTime.now());

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // The error reply carries success=false and the exception text but no messageId.
            logger.error("❌ [Message Callback] Error processing callback: {}", e.getMessage(), e);
            
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Error processing callback: " + e.getMessage());
            errorResponse.put("timestamp", OffsetDateTime.now());
            
            return ResponseEntity.ok(errorResponse); // Toujours retourner 200
        }
    }

    /**
     * Endpoint GET pour les callbacks
     */
    @GetMapping("/callback")
    public ResponseEntity<?> handleMessageCallbackGet(
            @RequestParam(name = "message_id", required = false) String messageId,
            @RequestParam(name = "status", required = false) String status,
            @RequestParam(name = "destination", required = false) String destination,
            @RequestParam(name = "error_message", required = false) String errorMessage) {
        
        // Query names are snake_case, such as message_id and error_message, and all of them are
        // optional, so missing ones reach the builder as null.
        logger.info("📨 [Message Callback GET] Received callback for messageId: {}", messageId);
        logger.info("   Status: {}, Destination: {}", status, destination);

        // The GET path supplies no network code. Exceptions raised inside the POST handler are
        // caught there, which leaves this catch for failures while building the request.
        try {
            // Créer un objet MessageCallbackRequest à partir des paramètres GET
            MessageCallbackRequest callbackRequest = MessageCallbackRequest.builder()
                    .messageId(messageId)
                    .status(status)
                    .destination(destination)
                    .errorMessage(errorMessage)
                    .build();

            // Traiter comme le callback POST
            return handleMessageCallback(callbackRequest);

        } catch (Exception e) {
            logger.error("❌ [Message Callback GET] Error processing callback: {}", e.getMessage(), e);
            // Map.of builds an immutable reply holding only success and error, whereas the POST
            // error map also carries a timestamp.
            return ResponseEntity.ok(Map.of(
                "success", false,
                "error", e.getMessage()
            ));
        }
    }

    /**
     * Endpoint de santé pour vérifier que le callback endpoint est accessible
     */
    @GetMapping("/callback/health")
    public ResponseEntity<?> health() {
        // These are fixed values and no dependency is checked, so the reply shows only that the
        // route is reachable.
        Map<String, Object> health = new HashMap<>();
        health.put("status", "UP");
        health.put("service", "Message Callback Handler");
        health.put("timestamp", OffsetDateTime.now());
        
        return ResponseEntity.ok(health);
    }
}
