package com.pelralio.suite.store.services;

import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

/**
 * Common interface for notification services (Email and WhatsApp)
 */
public interface NotificationService {

    /**
     * Send welcome email to new buyer with complete registration information
     */
    MessagingResponse sendWelcomeEmail(String recipientName, String recipientEmail, String whatsappNumber,
                                       String structureName, String licenceKey, OffsetDateTime startDate,
                                       OffsetDateTime endDate, SubscriptionMode subscriptionMode);

    /**
     * Send payment confirmation email
     */
    MessagingResponse sendPaymentConfirmationEmail(String recipientName, String recipientEmail,
                                                   String structureName, Double amount,
                                                   String paymentStatus);

    /**
     * Send licence key via WhatsApp
     */
    MessagingResponse sendLicenceKeyWhatsApp(String recipientName, String whatsappNumber,
                                            String structureName, String licenceKey);

    /**
     * Send payment confirmation via WhatsApp
     */
    MessagingResponse sendPaymentConfirmationWhatsApp(String recipientName, String whatsappNumber,
                                                     String structureName, String paymentStatus);

    /**
     * Send complete notification (both email and WhatsApp) for new registration
     */
    void sendCompleteNotification(String email, String phone, String firstName, String lastName, String licenceKey,
                                 String companyName, String transactionRef, Double amount, String currency,
                                 OffsetDateTime expireDate, OffsetDateTime creationDate, SubscriptionMode subscriptionMode);

    /**
     * Send a plain email
     */
    MessagingResponse sendEmail(String email, String subject, String message);

    /**
     * Send reset code via WhatsApp
     */
    MessagingResponse sendResetCodeWhatsApp(String whatsappNumber, String code);
}
