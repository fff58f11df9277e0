/*
 * Exposes REST endpoints under /api/notification for reading, creating, updating, deleting and
 * counting notification messages, handing every operation to NotificationMessageService. The list
 * endpoints share one recipe: check the required identifiers, build a Sort (newest createAt first
 * unless the client names a field), wrap it in a PageRequest and return the service's Page as
 * JSON. Most endpoints catch IllegalArgumentException as 400, EntityNotFoundException (where
 * caught) as 404 and any other exception as 500, each wrapped in a ReponseError. The two mark
 * endpoints return void and catch nothing, so their failures reach Spring's default error handling
 * rather than a ReponseError body.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.NotificationMessageService;
import com.pelralio.suite.store.services.NotificationSseService;
import com.pelralio.suite.store.services.impl.TacheServiceImpl;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/notification")
@CrossOrigin(origins = "*")
public class NotificationMessageController {

    /**
     * Set twice at startup, first by the constructor and then by field injection, both from the
     * same container; every handler in this class reads it.
     */
    @Autowired
    private NotificationMessageService notificationMessageService;

    /**
     * With required = false this stays null when no such bean exists, so any code that uses it
     * must check for null first.
     */
    @Autowired(required = false)
    private NotificationSseService notificationSseService;

    @Autowired
    private TacheRepository tacheRepository;

    @Autowired
    TacheServiceImpl tacheServiceImpl;

    @Autowired
    public NotificationMessageController(NotificationMessageService notificationMessageService) {
        this.notificationMessageService = notificationMessageService;
    }

    /**
     * Page numbers start at zero and size defaults to 20; for example page=2&size=20 asks the
     * service for rows 40 to 59 of the sorted result.
     */
    @GetMapping
    public ResponseEntity<?> findAllNotificationMessages(@RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // A missing structureId is already rejected by Spring before this method runs; this
            // check catches a value that is present but blank, such as spaces only.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Default order is descending on createAt, so the newest notification comes first when
            // the client gives no sortBy.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client's field name goes through Utils.snakeToCamel and the result is used
                // as the entity property to sort on; an unusable name only surfaces as an
                // exception later, handled by the catch blocks below.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Ascending is chosen only when isAscending is exactly true; both null and false
                // give DESC, so sortBy=x alone sorts x descending.
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // one, so page=-1 or size=0 ends in the 400 branch below, not in a 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessages(structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The exception's own message is appended to the French prefix, so the client sees the
            // underlying cause text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications: " + e.getMessage()));
        }
    }

    /**
     * Same paging and sorting as the plain list, narrowed by the read flag see, which is passed to
     * the service before structureId.
     */
    @GetMapping("/by-see")
    public ResponseEntity<?> findAllNotificationMessageBySee(@RequestParam String structureId,
            @RequestParam Boolean see,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // If the see value reaches this method as null, the reply is a 400 with its own
            // message instead of reaching the service.
            if (see == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le statut de lecture est requis"));
            }

            // Default sort and the sortBy/isAscending override work exactly as in the plain list
            // endpoint.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessageBySee(see, structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications par statut: " + e.getMessage()));
        }
    }

    /**
     * senderId comes from the path and structureId from the query; both must be non-blank before
     * the service is called.
     */
    @GetMapping("/by-sender/{senderId}")
    public ResponseEntity<?> findAllNotificationMessageBySenderId(@PathVariable String senderId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // A path segment made only of spaces (encoded in the URL) trims to empty and is
            // refused here, since the path variable itself is always bound.
            if (senderId == null || senderId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'expéditeur est requis"));
            }

            // Sorting follows the same rule as the other list endpoints: createAt descending
            // unless sortBy is given.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessageBySenderId(senderId, structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications par expéditeur: " + e.getMessage()));
        }
    }

    /**
     * The type is passed to the service as the raw path string; this method only checks that it is
     * not blank and does not validate its value.
     */
    @GetMapping("/by-type/{type}")
    public ResponseEntity<?> findAllNotificationMessageByType(@PathVariable String type,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (type == null || type.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de notification est requis"));
            }

            // Same default and override sorting as the other list endpoints.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessageByType(type, structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications par type: " + e.getMessage()));
        }
    }

    /**
     * Lists the notifications tied to the user in the path, within the given structure, paged and
     * sorted like the other lists.
     */
    @GetMapping("/by-user/{userId}")
    public ResponseEntity<?> findAllNotificationMessageByUserId(@PathVariable String userId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // A blank userId is refused with its own message before the structure is queried.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            // Same sorting rule: createAt descending by default, or the converted sortBy with
            // ascending only when isAscending is true.
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessageByUserId(userId, structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications par utilisateur: " + e.getMessage()));
        }
    }

    /**
     * Both bounds are parsed as ISO-8601 date-times that carry an offset; a value that does not
     * parse is rejected by Spring before this method runs.
     */
    @GetMapping("/by-date-range")
    public ResponseEntity<?> findAllNotificationMessagesByCreateDateBetween(@RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Each bound has its own null check and message; the order of the two bounds is not
            // checked here and is left to the service.
            if (startDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La date de début est requise"));
            }
            if (endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La date de fin est requise"));
            }

            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // The arguments go to the service as startDate, endDate, structureId, then the page
            // request.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<NotificationMessage> notifications = notificationMessageService
                    .findAllNotificationMessagesByCreateDateBetween(startDate, endDate, structureId, pageable);
            return ResponseEntity.ok(notifications);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des notifications par période: " + e.getMessage()));
        }
    }

    /**
     * An empty Optional from the service gives 404 with the requested id in the message; a present
     * value is returned as the body with 200.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getNotificationMessageById(@PathVariable String id) {
        try {
            Optional<NotificationMessage> notificationOpt = notificationMessageService
                    .getNotificationMessageById(id);

            if (notificationOpt.isPresent()) {
                return ResponseEntity.ok(notificationOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Notification introuvable avec l'identifiant: " + id));
            }
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de la notification: " + e.getMessage()));
        }
    }

    /**
     * On success the reply is 201 with the entity the service returns, not the request body as
     * sent.
     */
    @PostMapping
    public ResponseEntity<?> createNotificationMessage(@RequestBody NotificationMessage notificationMessage) {
        try {
            // Covers a null request body that reaches this method; the service is not called in
            // that case.
            if (notificationMessage == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            NotificationMessage created = notificationMessageService.createNotificationMessage(notificationMessage);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création de la notification: " + e.getMessage()));
        }
    }

    /**
     * The path id decides which record is updated: it replaces any id sent in the body before the
     * service call.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateNotificationMessage(@PathVariable String id,
            @RequestBody NotificationMessage notificationMessage) {
        try {
            if (notificationMessage == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // Without this line the service would use whatever id the client put in the body,
            // which may be absent or different from the URL.
            notificationMessage.setId(id);
            NotificationMessage updated = notificationMessageService.updateNotificationMessage(notificationMessage);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la notification: " + e.getMessage()));
        }
    }

    /**
     * Success replies with 200 and an empty body; there is no IllegalArgumentException branch
     * here, so such an exception ends up as 500.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteNotificationMessage(@PathVariable String id) {
        try {
            notificationMessageService.deleteNotificationMessage(id);
            return ResponseEntity.ok().build();
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression de la notification: " + e.getMessage()));
        }
    }

    /**
     * Shares POST with create but needs a path segment: POST /api/notification creates, POST
     * /api/notification/{id} marks that notification as seen.
     */
    @PostMapping("/{notificationId}")
    public void makesNotificationAsSee(@PathVariable String notificationId) {
        // The second log line is written only when the service returns normally; an exception
        // skips it and propagates to Spring, since nothing here catches it.
        log.info("..........requette appeler.......");
        notificationMessageService.makeNotificationsAsSee(notificationId);
        log.info("........requette executer........");
    }

    /**
     * The mapping has no leading slash; Spring joins it to the class prefix, giving
     * /api/notification/opened/{notificationId}.
     */
    @PostMapping("opened/{notificationId}")
    public void makeNotificationsAsOpenned(@PathVariable String notificationId) {
        log.info("..........requette appeler.......");
        notificationMessageService.makeNotificationsAsOpenned(notificationId);
        log.info("........requette executer........");
    }

    /**
     * Fetches per-user counts for the whole structure, keeps entries whose userId equals the
     * requested one and sums their count values. Example: entries (a,3), (b,2), (a,1) with
     * userId=a give 4; no match gives 0.
     */
    @GetMapping("/counts")
    public ResponseEntity<?> countAllAvailableNotificationWithUserId(@RequestParam String userId,
            @RequestParam("structureId") String structureId) {
        try {
            // structureId gets no blank check here, unlike userId; whatever arrives is passed to
            // the service as is.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            // userId.equals(...) is called on the request value, so an entry without a userId key
            // is simply skipped; each kept entry's count must be a Number, otherwise the cast or
            // unboxing throws and the reply is 500.
            long count = notificationMessageService.countAvailableNotificationsByUserId(structureId).stream()
                    .filter(item -> userId.equals(item.get("userId")))
                    .mapToLong(item -> ((Number) item.get("count")).longValue())
                    .sum();
            return ResponseEntity.ok(count);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du comptage des notifications disponible: " + e.getMessage()));
        }
    }

    /**
     * The 410 reply has no body, so a client opening this as an event stream receives an error
     * status instead of an open connection.
     */
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<?> streamNotificationCounts() {
        // Endpoint désactivé : répond toujours 410 Gone
        return ResponseEntity.status(HttpStatus.GONE).build();
    }

    /**
     * Returns the service's per-user count list for the structure as is, without filtering or
     * summing; /counts above derives a single user's total from this same list.
     */
    @GetMapping("/counts/by-user")
    public ResponseEntity<?> countAvailableNotificationsByUser(@RequestParam("structureId") String structureId) {
        try {
            List<Map<String, Object>> counts = notificationMessageService.countAvailableNotificationsByUserId(structureId);
            return ResponseEntity.ok(counts);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du comptage des notifications par utilisateur: " + e.getMessage()));
        }
    }
}
