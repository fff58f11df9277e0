/*
 * Kinds of task notification, each paired with an upper-case label from getReminderLabel.
 */
package com.pelralio.suite.store.models.enums;

public enum TacheNotificationType {
    /**
     * Each label is the constant name followed by NOTIFICATION, e.g. CONFIRM NOTIFICATION.
     */
    CONFIRM("CONFIRM NOTIFICATION"),     
    DESERT("DESERT NOTIFICATION"),
    THANK("THANK NOTIFICATION"),
    REPORT("REPORT NOTIFICATION"),
    REMINDER("REMINDER NOTIFICATION");
    

     private final String reminderLabel;

    TacheNotificationType(String reminderLabel) {
        this.reminderLabel = reminderLabel;
    }

    
    public String getReminderLabel() {
        return reminderLabel;
    }

}
