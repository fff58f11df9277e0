/*
 * Holds the forty boolean rights of an admin console account as an immutable record and moves them
 * between the record and the AdminAccount entity. fromAccount copies the entity's raw flags.
 * normalized derives a consistent set: most action rights imply their matching view rights, and
 * the support super-right implies every support sub-right. applyTo writes that normalized set
 * back, plus aggregate flags the record does not carry. fullAccess grants every right.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.AdminAccount;

/** Droits d'un compte console admin. */
public record AdminAccountPermissions(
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
        boolean viewSuitePayTransactions
) {

    /**
     * Copies each entity flag in the record's component order. The result is not normalized, so
     * call normalized() before relying on implied rights. The account must be non-null.
     */
    public static AdminAccountPermissions fromAccount(AdminAccount account) {
        return new AdminAccountPermissions(
                account.isManageAdmins(),
                account.isManageMigration(),
                account.isViewAppUpdates(),
                account.isAppUpload(),
                account.isAppDelete(),
                account.isViewSyncStatus(),
                account.isViewInstances(),
                account.isViewDatabaseStats(),
                account.isViewSubscriptions(),
                account.isViewSubscriptionDetail(),
                account.isSubscriptionRenew(),
                account.isSubscriptionActivateLicence(),
                account.isSubscriptionPurge(),
                account.isViewPayments(),
                account.isManagePayments(),
                account.isViewPromoCodes(),
                account.isManagePromoCodes(),
                account.isViewStructures(),
                account.isViewStructureDetail(),
                account.isStructurePurge(),
                account.isViewBusinessUsers(),
                account.isViewBusinessUserDetail(),
                account.isViewClientMessages(),
                account.isManageClientMessages(),
                account.isManageSupport(),
                account.isSupportViewTickets(),
                account.isSupportCreateTickets(),
                account.isSupportChangeStatus(),
                account.isSupportAssignTickets(),
                account.isSupportTicketMessages(),
                account.isSupportInternalNotes(),
                account.isSupportEditTicket(),
                account.isSupportCloseTickets(),
                account.isSupportSubscribeTickets(),
                account.isViewLocalPartners(),
                account.isManageLocalPartners(),
                account.isViewSuitePay(),
                account.isManageSuitePay(),
                account.isManageSuitePayFees(),
                account.isViewSuitePayTransactions());
    }

    /**
     * Normalise les droits : chaque action suppose la lecture ; supertype support = inclut les sous-droits.
     */
    public AdminAccountPermissions normalized() {
        // The support super-right is folded into each sub-right first, so manageSupport=true sets
        // all nine sub-rights to true whatever their stored values.
        boolean support = manageSupport;
        boolean sv = support || supportViewTickets;
        boolean sc = support || supportCreateTickets;
        boolean ss = support || supportChangeStatus;
        boolean sa = support || supportAssignTickets;
        boolean sm = support || supportTicketMessages;
        boolean si = support || supportInternalNotes;
        boolean se = support || supportEditTicket;
        boolean scl = support || supportCloseTickets;
        boolean sub = support || supportSubscribeTickets;
        // Any support right other than viewing forces ticket viewing on. For example,
        // supportCloseTickets=true with supportViewTickets=false still yields sv=true.
        if (sc || ss || sa || sm || si || se || scl || sub) {
            sv = true;
        }

        // Upload or delete implies seeing app updates. The sync, instance and database view rights
        // have no action right and pass through unchanged.
        boolean vApp = viewAppUpdates || appUpload || appDelete;
        boolean vSync = viewSyncStatus;
        boolean vInst = viewInstances;
        boolean vDb = viewDatabaseStats;

        boolean manageSubs = subscriptionRenew;
        boolean activateLic = subscriptionActivateLicence;
        boolean purgeSub = subscriptionPurge;
        // Each subscription action (renew, licence activation, purge) implies both list and detail
        // view, and detail view alone implies list view. For example, subscriptionPurge=true alone
        // gives vSubList=vSubDetail=true while manageSubs stays false.
        boolean vSubList = viewSubscriptions || viewSubscriptionDetail || manageSubs || activateLic || purgeSub;
        boolean vSubDetail = viewSubscriptionDetail || manageSubs || activateLic || purgeSub;
        if (manageSubs || activateLic || purgeSub) {
            vSubList = true;
            vSubDetail = true;
        }

        // Payments and promo codes follow the same rule: managing implies viewing.
        boolean manageP = managePayments;
        boolean vPay = viewPayments || manageP;

        boolean manageProm = managePromoCodes;
        boolean vProm = viewPromoCodes || manageProm;

        // Purging structures implies both list and detail view, and detail view alone implies list
        // view.
        boolean purgeStr = structurePurge;
        boolean vStrList = viewStructures || viewStructureDetail || purgeStr;
        boolean vStrDetail = viewStructureDetail || purgeStr;
        if (purgeStr) {
            vStrList = true;
            vStrDetail = true;
        }

        // Business-user detail view implies list view; this group has no separate action right.
        boolean vUsers = viewBusinessUsers || viewBusinessUserDetail;
        boolean vUserDet = viewBusinessUserDetail;
        if (vUserDet) {
            vUsers = true;
        }

        // Managing client messages implies viewing them, and local partners follow the same rule.
        boolean manageCm = manageClientMessages;
        boolean vCm = viewClientMessages || manageCm;

        boolean mLp = manageLocalPartners;
        boolean vLp = viewLocalPartners || mLp;

        // Arguments must follow the component order exactly, because swapping two booleans would
        // still compile. manageAdmins and manageMigration pass through unchanged. SuitePay view is
        // on if any SuitePay right is. Transaction view is also implied by manageSuitePay but not
        // by manageSuitePayFees.
        return new AdminAccountPermissions(
                manageAdmins,
                manageMigration,
                vApp,
                appUpload,
                appDelete,
                vSync,
                vInst,
                vDb,
                vSubList,
                vSubDetail,
                manageSubs,
                activateLic,
                purgeSub,
                vPay,
                manageP,
                vProm,
                manageProm,
                vStrList,
                vStrDetail,
                purgeStr,
                vUsers,
                vUserDet,
                vCm,
                manageCm,
                support,
                sv,
                sc,
                ss,
                sa,
                sm,
                si,
                se,
                scl,
                sub,
                vLp,
                mLp,
                viewSuitePay || manageSuitePay || manageSuitePayFees || viewSuitePayTransactions,
                manageSuitePay,
                manageSuitePayFees,
                viewSuitePayTransactions || manageSuitePay);
    }

    /**
     * Normalizes first, so the entity never receives an action right without the views it implies.
     * It then writes each flag and derives the entity's aggregate flags, which have no component
     * in the record.
     */
    public void applyTo(AdminAccount account) {
        AdminAccountPermissions p = normalized();
        account.setManageAdmins(p.manageAdmins);
        account.setManageMigration(p.manageMigration);
        account.setViewAppUpdates(p.viewAppUpdates);
        account.setAppUpload(p.appUpload);
        account.setAppDelete(p.appDelete);
        // manageAppUpdates is true when either upload or delete is granted.
        account.setManageAppUpdates(p.appUpload || p.appDelete);
        account.setViewSyncStatus(p.viewSyncStatus);
        account.setViewInstances(p.viewInstances);
        account.setViewDatabaseStats(p.viewDatabaseStats);
        // viewMetrics is on if any of the three monitoring views is; for example, viewInstances
        // alone sets it.
        account.setViewMetrics(p.viewSyncStatus || p.viewInstances || p.viewDatabaseStats);
        account.setViewSubscriptions(p.viewSubscriptions);
        account.setViewSubscriptionDetail(p.viewSubscriptionDetail);
        account.setSubscriptionRenew(p.subscriptionRenew);
        account.setSubscriptionActivateLicence(p.subscriptionActivateLicence);
        account.setSubscriptionPurge(p.subscriptionPurge);
        account.setViewPayments(p.viewPayments);
        account.setManagePayments(p.managePayments);
        account.setViewPromoCodes(p.viewPromoCodes);
        account.setManagePromoCodes(p.managePromoCodes);
        // manageSubscriptions is true if any of the three subscription actions is granted.
        account.setManageSubscriptions(p.subscriptionRenew || p.subscriptionActivateLicence || p.subscriptionPurge);
        account.setViewStructures(p.viewStructures);
        account.setViewStructureDetail(p.viewStructureDetail);
        account.setStructurePurge(p.structurePurge);
        // manageStructures mirrors structurePurge, and manageBusinessUsers below mirrors the
        // business-user detail view, as the record has no own component for either.
        account.setManageStructures(p.structurePurge);
        account.setViewBusinessUsers(p.viewBusinessUsers);
        account.setViewBusinessUserDetail(p.viewBusinessUserDetail);
        account.setManageBusinessUsers(p.viewBusinessUserDetail);
        account.setViewClientMessages(p.viewClientMessages);
        account.setManageClientMessages(p.manageClientMessages);
        account.setManageSupport(p.manageSupport);
        account.setSupportViewTickets(p.supportViewTickets);
        account.setSupportCreateTickets(p.supportCreateTickets);
        account.setSupportChangeStatus(p.supportChangeStatus);
        account.setSupportAssignTickets(p.supportAssignTickets);
        account.setSupportTicketMessages(p.supportTicketMessages);
        account.setSupportInternalNotes(p.supportInternalNotes);
        account.setSupportEditTicket(p.supportEditTicket);
        account.setSupportCloseTickets(p.supportCloseTickets);
        account.setSupportSubscribeTickets(p.supportSubscribeTickets);
        account.setViewLocalPartners(p.viewLocalPartners);
        account.setManageLocalPartners(p.manageLocalPartners);
        account.setViewSuitePay(p.viewSuitePay);
        account.setManageSuitePay(p.manageSuitePay);
        account.setManageSuitePayFees(p.manageSuitePayFees);
        account.setViewSuitePayTransactions(p.viewSuitePayTransactions);
    }

    /**
     * Sets all forty components to true. This set is already normalized, since every implication
     * only turns rights on and none can be turned off.
     */
    public static AdminAccountPermissions fullAccess() {
        return new AdminAccountPermissions(
                true, true, true, true, true,
                true, true, true,
                true, true, true, true, true,
                true, true, true, true,
                true, true, true,
                true, true,
                true, true,
                true, true, true, true, true,
                true, true, true, true, true,
                true, true,
                true, true, true, true);
    }
}
