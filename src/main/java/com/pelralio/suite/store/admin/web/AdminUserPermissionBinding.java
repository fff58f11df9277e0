/*
 * Turns the submitted boolean flags into an AdminAccountPermissions value through one static
 * factory that passes each flag to the constructor in the same order.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;

final class AdminUserPermissionBinding {

    /**
     * The private constructor means the class is never instantiated; it is used only through
     * fromParams.
     */
    private AdminUserPermissionBinding() {
    }

    /**
     * Every parameter is a boolean, so swapping two of them still compiles and silently assigns
     * the wrong permission; this list has to follow the constructor's order exactly.
     */
    static AdminAccountPermissions fromParams(
            boolean manageAdmins,
            boolean manageMigration,
            boolean viewAppUpdates,
            boolean appUpload,
            boolean appDelete,
            boolean viewSyncStatus,
            boolean viewInstances,
            boolean viewDatabaseStats,
            boolean viewSubscriptions,
            boolean viewSubscriptionDetail,
            boolean subscriptionRenew,
            boolean subscriptionActivateLicence,
            boolean subscriptionPurge,
            boolean viewPayments,
            boolean managePayments,
            boolean viewPromoCodes,
            boolean managePromoCodes,
            boolean viewStructures,
            boolean viewStructureDetail,
            boolean structurePurge,
            boolean viewBusinessUsers,
            boolean viewBusinessUserDetail,
            boolean viewClientMessages,
            boolean manageClientMessages,
            boolean manageSupport,
            boolean supportViewTickets,
            boolean supportCreateTickets,
            boolean supportChangeStatus,
            boolean supportAssignTickets,
            boolean supportTicketMessages,
            boolean supportInternalNotes,
            boolean supportEditTicket,
            boolean supportCloseTickets,
            boolean supportSubscribeTickets,
            boolean viewLocalPartners,
            boolean manageLocalPartners,
            boolean viewSuitePay,
            boolean manageSuitePay,
            boolean manageSuitePayFees,
            boolean viewSuitePayTransactions) {
        // The arguments are passed in the same order as the parameters, with no defaulting or
        // cross-checks; for example, supportViewTickets false together with supportEditTicket true
        // is passed through unchanged.
        return new AdminAccountPermissions(
                manageAdmins,
                manageMigration,
                viewAppUpdates,
                appUpload,
                appDelete,
                viewSyncStatus,
                viewInstances,
                viewDatabaseStats,
                viewSubscriptions,
                viewSubscriptionDetail,
                subscriptionRenew,
                subscriptionActivateLicence,
                subscriptionPurge,
                viewPayments,
                managePayments,
                viewPromoCodes,
                managePromoCodes,
                viewStructures,
                viewStructureDetail,
                structurePurge,
                viewBusinessUsers,
                viewBusinessUserDetail,
                viewClientMessages,
                manageClientMessages,
                manageSupport,
                supportViewTickets,
                supportCreateTickets,
                supportChangeStatus,
                supportAssignTickets,
                supportTicketMessages,
                supportInternalNotes,
                supportEditTicket,
                supportCloseTickets,
                supportSubscribeTickets,
                viewLocalPartners,
                manageLocalPartners,
                viewSuitePay,
                manageSuitePay,
                manageSuitePayFees,
                viewSuitePayTransactions);
    }
}
