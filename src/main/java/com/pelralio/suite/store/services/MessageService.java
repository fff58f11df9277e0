package com.pelralio.suite.store.services;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Messages utilisateur de {@code messages.properties}, dans la langue de la requête courante.
 * Les arguments remplacent {0}, {1}… ; une clé absente est rendue telle quelle.
 */
@Service
public class MessageService {

    private final MessageSource messageSource;

    public MessageService(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public String get(String key, Object... args) {
        // Passing the key as the default avoids NoSuchMessageException. The locale is read from
        // the current thread's request context.
        return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
    }
}
