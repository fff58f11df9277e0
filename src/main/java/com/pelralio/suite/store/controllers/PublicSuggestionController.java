/*
 * Serves the public suggestion pages under /tickets: a thread view, a form post, a detail view and
 * raw media download. Suggestions are created and looked up through ProductSuggestionService, and
 * ProductSuggestionMediaService supplies media metadata, grouping, content types and stored bytes.
 * The list view and a rejected submission both build their model through fillThread, so the thread
 * looks the same whether it is opened fresh or shown again with an error.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.exception.FileStorageException;
import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.ProductSuggestionMedia;
import com.pelralio.suite.store.services.ProductSuggestionMediaService;
import com.pelralio.suite.store.services.ProductSuggestionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Public ticket page: lists recent suggestions, accepts new ones and serves their media.
 */
@Controller
@RequestMapping("/tickets")
public class PublicSuggestionController {

    private final ProductSuggestionService suggestionService;
    private final ProductSuggestionMediaService mediaService;

    public PublicSuggestionController(ProductSuggestionService suggestionService,
            ProductSuggestionMediaService mediaService) {
        this.suggestionService = suggestionService;
        this.mediaService = mediaService;
    }

    /**
     * Renders the thread with no error or prefilled text; the template gets only what fillThread
     * adds.
     */
    @GetMapping
    public String form(Model model) {
        fillThread(model);
        return "suggestions/list";
    }

    @PostMapping
    public String submit(@RequestParam(value = "texte", required = false) String texte,
            @RequestParam(value = "fichiers", required = false) MultipartFile[] fichiers,
            Model model) {
        // Both parameters are optional, so any rule on empty text or missing files lives in the
        // service and comes back as one of the two caught exceptions.
        try {
            suggestionService.submit(texte, fichiers);
            // Redirecting after a successful post sends the browser to a GET, so reloading the
            // page does not resubmit the suggestion.
            return "redirect:/tickets";
        } catch (IllegalArgumentException | FileStorageException ex) {
            // A rejected submission shows the same view again with the message and the typed text,
            // so the user keeps what they wrote; any other exception leaves the handler.
            model.addAttribute("erreur", ex.getMessage());
            model.addAttribute("texte", texte);
            fillThread(model);
            return "suggestions/list";
        }
    }

    /**
     * Both lists are copies, so reversing them never touches the list the service returned; for
     * example listRecent giving [C, B, A] yields suggestions [A, B, C] and history [C, B, A].
     */
    private void fillThread(Model model) {
        List<ProductSuggestion> suggestions = new ArrayList<>(suggestionService.listRecent());
        Collections.reverse(suggestions);
        model.addAttribute("suggestions", suggestions);

        List<ProductSuggestion> history = new ArrayList<>(suggestions);
        Collections.reverse(history);
        model.addAttribute("history", history);

        // Media for the whole thread come from one grouped call keyed by suggestion id, not one
        // lookup per suggestion.
        List<String> ids = new ArrayList<>();
        for (ProductSuggestion suggestion : suggestions) {
            ids.add(suggestion.getId());
        }
        model.addAttribute("mediasById", mediaService.groupedBySuggestion(ids));
    }

    @GetMapping("/{publicCode}")
    public String detail(@PathVariable String publicCode, Model model) {
        // An unknown public code ends the request with 404 through ResponseStatusException instead
        // of rendering an empty page.
        ProductSuggestion suggestion = suggestionService.findByPublicCode(publicCode)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Suggestion introuvable"));
        model.addAttribute("suggestion", suggestion);
        model.addAttribute("medias", mediaService.listForSuggestion(suggestion.getId()));
        return "suggestions/detail";
    }

    /**
     * Serves a media of a suggestion found by its public code. Answers 404 when the media
     * belongs to another suggestion or may not be served inline.
     */
    @GetMapping("/{publicCode}/medias/{mediaId}")
    public ResponseEntity<Resource> media(@PathVariable String publicCode, @PathVariable String mediaId) {
        ProductSuggestion suggestion = suggestionService.findByPublicCode(publicCode)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        ProductSuggestionMedia meta = mediaService.requireById(mediaId);
        if (!suggestion.getId().equals(meta.getSuggestionId()) || !mediaService.serveInline(meta)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        String fileName = meta.getOriginalFileName() != null ? meta.getOriginalFileName() : "fichier";
        // Removing double quotes and CR/LF keeps the name inside the quoted filename and on one
        // header line; a stored name a"b.png goes out as ab.png.
        fileName = fileName.replace("\"", "").replace("\r", "").replace("\n", "");
        String contentType = mediaService.contentTypeFor(meta);
        MediaType mediaType;
        try {
            // A stored content type that Spring cannot parse falls back to
            // application/octet-stream instead of failing the request.
            mediaType = MediaType.parseMediaType(contentType);
        } catch (InvalidMediaTypeException e) {
            mediaType = MediaType.APPLICATION_OCTET_STREAM;
        }
        // nosniff asks browsers to keep the declared type instead of guessing one from the bytes,
        // and inline lets them display the file instead of downloading it.
        return ResponseEntity.ok()
                .contentType(mediaType)
                .header("Content-Disposition", "inline; filename=\"" + fileName + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .body(mediaService.loadAsResource(meta));
    }

}
