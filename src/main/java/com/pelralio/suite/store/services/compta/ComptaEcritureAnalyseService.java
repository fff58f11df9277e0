/*
 * Declares figures over the entries of a structure: account balances by exercise or by date range,
 * a balance listing, scalar totals returned as double, breakdowns by journal and by category, a
 * dashboard object, and balance lines split by side.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.compta.analyse.AnalyseBalanceLigneDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseCategorieLigneDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseDashboardDto;
import com.pelralio.suite.store.dto.compta.analyse.AnalyseJournalLigneDto;

import java.time.OffsetDateTime;
import java.util.List;

public interface ComptaEcritureAnalyseService {

    double getSoldeCompte(String structureId, String compteId, String exerciceId);

    /**
     * Unlike getSoldeCompte, this variant takes no exercise id and is bounded only by the two
     * dates.
     */
    double getSoldeComptePeriode(String structureId, String compteId, OffsetDateTime dateDebut, OffsetDateTime dateFin);

    List<AnalyseBalanceLigneDto> getBalance(String structureId, String exerciceId);

    double getResultatNet(String structureId, String exerciceId);

    double getTresorerie(String structureId, String exerciceId);

    double getCreancesClients(String structureId, String exerciceId);

    double getDettesTotales(String structureId, String exerciceId);

    List<AnalyseJournalLigneDto> getAnalyseParJournal(String structureId, String exerciceId);

    List<AnalyseCategorieLigneDto> getAnalyseParCategorie(String structureId, String exerciceId);

    AnalyseDashboardDto getDashboard(String structureId, String exerciceId);

    /**
     * Returns the same AnalyseBalanceLigneDto shape as getBalance, as does getComptesCrediteurs
     * below.
     */
    List<AnalyseBalanceLigneDto> getComptesDebiteurs(String structureId, String exerciceId);

    List<AnalyseBalanceLigneDto> getComptesCrediteurs(String structureId, String exerciceId);
}
