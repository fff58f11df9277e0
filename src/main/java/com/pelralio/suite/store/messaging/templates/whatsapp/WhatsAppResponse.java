/*
 * Lombok data holder: a messaging_product string, a list of Contact entries (input, wa_id) and a
 * list of Message entries (id), with snake_case field names.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Data;

@Data
public class WhatsAppResponse {

    private String messaging_product;

    private List<Contact> contacts;

    private List<Message> messages;

   @Data
   public static class Contact {
        private String input;
        private String wa_id;
    }

    @Data
    public static class Message {
        private String id;
    }
}
