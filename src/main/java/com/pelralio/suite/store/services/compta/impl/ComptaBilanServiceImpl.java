/*
 * Builds a balance sheet (bilan) for one structure and exercice from a single map of per-account
 * debit/credit amounts loaded through ComptaSoldeHelper. getBilan loads that map once and hands
 * the same map to buildActif and buildPassif. Those two methods turn lists of account prefixes
 * into labelled lines, then add the lines into section totals and a grand total. Asset lines carry
 * gross, depreciation and net values, while liability lines carry only a net value. The two grand
 * totals are then compared to set the equilibre flag.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.BilanActifDto;
import com.pelralio.suite.store.dto.compta.BilanActifLigneDto;
import com.pelralio.suite.store.dto.compta.BilanDto;
import com.pelralio.suite.store.dto.compta.BilanPassifDto;
import com.pelralio.suite.store.dto.compta.BilanPassifLigneDto;
import com.pelralio.suite.store.dto.compta.support.MontantDebitCreditDto;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.services.compta.ComptaBilanService;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.pelralio.suite.store.models.enums.SensComptable.CREDIT;
import static com.pelralio.suite.store.models.enums.SensComptable.DEBIT;

@Slf4j @Service @RequiredArgsConstructor
public class ComptaBilanServiceImpl implements ComptaBilanService {

    /**
     * Sole collaborator and the class's only state. It loads the debit/credit map and performs
     * every per-prefix sum and every normalization, so the figures on each line depend on its
     * rules.
     */
    private final ComptaSoldeHelper soldeHelper;

    /**
     * Runs in a read-only transaction, so the one map load behind every sum happens inside a
     * single transaction.
     */
    @Override @Transactional(readOnly = true)
    public BilanDto getBilan(String structureId, String exerciceId) {
        // The map is loaded once and the same instance is passed to both sides, so assets and
        // liabilities are computed from the same set of amounts.
        Map<Long, MontantDebitCreditDto> dc = soldeHelper.chargerDebitsCredits(structureId, exerciceId);

        BilanActifDto  actif  = buildActif(dc);
        BilanPassifDto passif = buildPassif(dc);

        // Each grand total is the net value of the side's total line. On the asset side that is a
        // sum of nets already normalized per line. On the liability side it is a sum of normalized
        // liability lines.
        double totActif  = actif.getTotalGeneral().getValeurNette();
        double totPassif = passif.getTotalGeneral().getValeurNette();

        // equilibre uses a 0.01 tolerance. For example, 1500.004 against 1500.00 differs by 0.004
        // and gives true, while 1500.02 against 1500.00 differs by 0.02 and gives false.
        // dateEdition comes from the server clock at build time, not from the exercice.
        return BilanDto.builder()
                .structureId(structureId).exerciceId(exerciceId)
                .dateEdition(OffsetDateTime.now())
                .actif(actif).passif(passif)
                .totalActif(totActif).totalPassif(totPassif)
                .equilibre(Math.abs(totActif - totPassif) < 0.01)
                .build();
    }

    // ── ACTIF ──────────────────────────────────────────────────────────────────
    private BilanActifDto buildActif(Map<Long, MontantDebitCreditDto> dc) {

        // I. Capital souscrit non-appelé
        BilanActifLigneDto capNonApp = actifA(dc,"Capital souscrit non-appelé (I)",new long[]{109},new long[]{});
        // Totals are built from line objects rather than from the map, so a total covers only the
        // lines passed to it. A new line must also be added to the matching totA call and to the
        // builder below.
        BilanActifLigneDto totalI    = totA("TOTAL I", capNonApp);

        // Immobilisations incorporelles
        BilanActifLigneDto  fraisEtab  = actifA(dc,"Frais d'établissement",new long[]{201},new long[]{2801});
        // In each actifA call, the first array lists gross-value prefixes, which are read on the
        // debit side. The second array lists depreciation or provision prefixes, which are read on
        // the credit side. An empty second array means the line has no depreciation prefix.
        BilanActifLigneDto  fraisDev   = actifA(dc,"Frais de développement",new long[]{202,203},new long[]{2802,2803});
        BilanActifLigneDto  concessions= actifA(dc,"Concessions, brevets, droits simil.",new long[]{211,212},new long[]{2811,2812});
        BilanActifLigneDto  fonds      = actifA(dc,"Fonds commercial",new long[]{215},new long[]{2815});
        BilanActifLigneDto  autIncorp  = actifA(dc,"Autres immob. incorporelles",new long[]{213,214,216,217,218},new long[]{});
        BilanActifLigneDto  avIncorp   = actifA(dc,"Avances et acomptes sur immos",new long[]{251},new long[]{});
        BilanActifLigneDto  totIncorp  = totA("Total immob. incorporelles",fraisEtab,fraisDev,concessions,fonds,autIncorp,avIncorp);

        // Immobilisations corporelles
        BilanActifLigneDto terrains    = actifA(dc,"Terrains",new long[]{220,221,222,223,224,225,226,227,228},new long[]{282});
        BilanActifLigneDto constructs  = actifA(dc,"Constructions",new long[]{230,231,232,233,234,235,236,237,238},new long[]{283});
        BilanActifLigneDto install     = actifA(dc,"Installations techn., mat., outil",new long[]{241,242,243},new long[]{284});
        BilanActifLigneDto autCorp     = actifA(dc,"Autres immob. corporelles",new long[]{244,245,246,247,248},new long[]{});
        BilanActifLigneDto enCours     = actifA(dc,"Immobilisations en cours",new long[]{229,239,249},new long[]{});
        BilanActifLigneDto avCorp      = actifA(dc,"Avances & acomptes",new long[]{252},new long[]{});
        BilanActifLigneDto totCorp     = totA("Total immob. corporelles",terrains,constructs,install,autCorp,enCours,avCorp);

        // Immobilisations financières
        BilanActifLigneDto particip    = actifA(dc,"Participations selon mise en équi.",new long[]{261,262,263},new long[]{296});
        BilanActifLigneDto autPart     = actifA(dc,"Autres participations",new long[]{265,266,268},new long[]{});
        BilanActifLigneDto crRatt      = actifA(dc,"Créances rattach. à des particip.",new long[]{277},new long[]{});
        BilanActifLigneDto autTitres   = actifA(dc,"Autres titres immobilisés",new long[]{274},new long[]{297});
        BilanActifLigneDto prets       = actifA(dc,"Prêts",new long[]{271,272},new long[]{});
        BilanActifLigneDto autFinanc   = actifA(dc,"Autres immob. financières",new long[]{273,275,276,278},new long[]{});
        BilanActifLigneDto totFinanc   = totA("Total immob. financières",particip,autPart,crRatt,autTitres,prets,autFinanc);

        // Total II
        BilanActifLigneDto totalII = totA("TOTAL II",totIncorp,totCorp,totFinanc);

        // III. Stocks
        BilanActifLigneDto matieres    = actifA(dc,"Matières premières & approvision.",new long[]{32,33},new long[]{392,393});
        BilanActifLigneDto encBiens    = actifA(dc,"En cours de production de biens",new long[]{341,342},new long[]{394});
        BilanActifLigneDto encServ     = actifA(dc,"En cours de production de services",new long[]{351,352},new long[]{395});
        BilanActifLigneDto prodFinis   = actifA(dc,"Produits intermédiaires & finis",new long[]{36,37},new long[]{396,397});
        BilanActifLigneDto march       = actifA(dc,"Marchandises",new long[]{31},new long[]{391});
        BilanActifLigneDto totStocks   = totA("Total stocks",matieres,encBiens,encServ,prodFinis,march);

        // Avances
        BilanActifLigneDto avFourn     = actifA(dc,"Avances & acomptes versés/com.",new long[]{409},new long[]{});

        // Créances
        BilanActifLigneDto clients     = actifA(dc,"Clients et comptes rattachés",new long[]{411,412,414,415,416,418},new long[]{491});
        // The 456x sub-accounts are listed one by one except 4562, which feeds capAppNonV instead.
        // Replacing them with 456 would count 4562 in both lines.
        BilanActifLigneDto autCr       = actifA(dc,"Autres créances",
                new long[]{42,43,445,447,448,449,451,455,4561,4563,4564,4565,4566,4567,4568,458,462,465,467,468,478,488},
                new long[]{492,493,494,495,496,497,498});
        BilanActifLigneDto capAppNonV  = actifA(dc,"Capital souscrit appelé non versé",new long[]{4562},new long[]{});
        BilanActifLigneDto totCreances = totA("Total créances",clients,autCr,capAppNonV);

        // VMP, Disponibilités, Charges d'avance
        BilanActifLigneDto vmp         = actifA(dc,"Valeurs mobilières de placement",new long[]{50},new long[]{590});
        BilanActifLigneDto dispos      = actifA(dc,"Disponibilités",new long[]{51,52,53,57,58},new long[]{591,592,593});
        BilanActifLigneDto chgCAv      = actifA(dc,"Charges constatées d'avance",new long[]{486},new long[]{});
        BilanActifLigneDto totalIII    = totA("TOTAL III",totStocks,avFourn,totCreances,vmp,dispos,chgCAv);

        // Frais d'émission, primes de remboursement, écart de conversion actif
        BilanActifLigneDto fraisEmiss  = actifA(dc,"Frais d'émission d'emprunt à étaler",new long[]{4816},new long[]{});
        // Prefix 169 is read on the debit side here, and it also appears on the credit side in the
        // bank-loan line of the liabilities. Prefix 476 is treated the same way between ecartConv
        // and autres dettes. One account root can feed both sides, once per sense.
        BilanActifLigneDto primesRemb  = actifA(dc,"Primes de rembour. d'obligations",new long[]{169},new long[]{});
        BilanActifLigneDto ecartConv   = actifA(dc,"Ecart de conversion actif",new long[]{476},new long[]{});

        // Adds TOTAL I, II and III plus the three standalone lines. Sub-totals such as totIncorp
        // or totStocks reach it only through TOTAL II and TOTAL III, so listing them here as well
        // would count them twice.
        BilanActifLigneDto totalGen    = totA("TOTAL GÉNÉRAL (I à VI)",totalI,totalII,totalIII,fraisEmiss,primesRemb,ecartConv);

        // Stores each line and each total in its own field, so readers of the DTO get the section
        // totals without recomputing them from the lines.
        return BilanActifDto.builder()
                .capitalSouscritNonAppeleI(capNonApp).totalCapitalSouscritNonAppeleI(totalI)
                .fraisEtablissement(fraisEtab).fraisDeveloppement(fraisDev)
                .concessionsBrevets(concessions).fondsCommercial(fonds)
                .autresImmobilisationsIncorporelles(autIncorp)
                .avancesAcomptesImmobilisations(avIncorp)
                .totalImmobilisationsIncorporelles(totIncorp)
                .terrains(terrains).constructions(constructs)
                .installationsTechniques(install).autresImmobilisationsCorporelles(autCorp)
                .immobilisationsEnCours(enCours).avancesAcomptesImmoCorporelles(avCorp)
                .totalImmobilisationsCorporelles(totCorp)
                .participations(particip).autresParticipations(autPart)
                .creancesRattacheesParticipations(crRatt).autresTitresImmobilises(autTitres)
                .prets(prets).autresImmobilisationsFinancieres(autFinanc)
                .totalImmobilisationsFinancieres(totFinanc)
                .totalActifImmobilise(totalII)
                .matieresPremieresApprovisionnements(matieres).enCoursProductionBiens(encBiens)
                .enCoursProductionServices(encServ).produitsIntermediairesFinis(prodFinis)
                .marchandises(march).totalStocks(totStocks)
                .avancesAcomptesVersesFournisseurs(avFourn)
                .clientsComptesRattaches(clients).autresCreances(autCr)
                .capitalSouscritAppeleNonVerse(capAppNonV).totalCreances(totCreances)
                .valeursMobilieresPlacement(vmp).disponibilites(dispos)
                .chargesConstateesDAvance(chgCAv).totalActifCirculant(totalIII)
                .fraisEmissionEmpruntAEtaler(fraisEmiss).primesRemboursementObligations(primesRemb)
                .ecartConversionActif(ecartConv)
                .totalGeneral(totalGen)
                .build();
    }

    // ── PASSIF ─────────────────────────────────────────────────────────────────
    private BilanPassifDto buildPassif(Map<Long, MontantDebitCreditDto> dc) {

        // I. Capitaux propres
        BilanPassifLigneDto  capital   = passifLM(dc,"Capital social ou individuel",CREDIT,100,101,102,103,104,107,108,109);
        // Every liability line reads the credit side. The capital line above includes 109 on the
        // credit side, while the asset side reads 109 on the debit side for capital souscrit
        // non-appelé.
        BilanPassifLigneDto  primes    = passifL(dc,"Primes d'émission, de fusion",CREDIT,105);
        BilanPassifLigneDto  ecarts    = passifL(dc,"Ecart de réévaluation",CREDIT,106);
        // Réserves
        BilanPassifLigneDto  resLeg    = passifL(dc,"Réserve légale",CREDIT,111);
        BilanPassifLigneDto  resStat   = passifL(dc,"Rés. statutaires ou contractuelles",CREDIT,112);
        BilanPassifLigneDto  resRegl   = passifL(dc,"Réserves réglementées",CREDIT,113);
        BilanPassifLigneDto  autRes    = passifL(dc,"Autres réserves",CREDIT,118);
        BilanPassifLigneDto  totRes    = pSum("Total réserves",resLeg,resStat,resRegl,autRes);
        BilanPassifLigneDto  report    = passifL(dc,"Report à nouveau",CREDIT,12);
        BilanPassifLigneDto  resultat  = passifL(dc,"Résultat de l'exercice",CREDIT,13);
        BilanPassifLigneDto  subvInvest= passifL(dc,"Subventions d'investissement",CREDIT,14);
        // passifLM with a single prefix gives the same net as passifL would. The varargs form only
        // packs the value into an array.
        BilanPassifLigneDto  provRegl  = passifLM(dc,"Provisions réglementées",CREDIT,15);
        BilanPassifLigneDto  totalI    = pSum("TOTAL I — Capitaux propres",capital,primes,ecarts,totRes,report,resultat,subvInvest,provRegl);

        // II. Autres fonds propres
        BilanPassifLigneDto  prodEmit  = passifL(dc,"Produits émissions titres particip.",CREDIT,168);
        BilanPassifLigneDto  avCond    = passifL(dc,"Avances conditionnées",CREDIT,167);
        BilanPassifLigneDto  totalII   = pSum("TOTAL II",prodEmit,avCond);

        // III. Provisions pour risques et charges
        BilanPassifLigneDto  provRisq  = passifLM(dc,"Provisions pour risques",CREDIT,191,192,193,194,195);
        BilanPassifLigneDto  provCharg = passifLM(dc,"Provisions pour charges",CREDIT,196,197,198);
        BilanPassifLigneDto  totalIII  = pSum("TOTAL III — Provisions",provRisq,provCharg);

        // IV. Dettes
        BilanPassifLigneDto  empObCon  = passifL(dc,"Emprunts obligataires convertibles",CREDIT,161);
        BilanPassifLigneDto  autEmpOb  = passifLM(dc,"Autres emprunts obligataires",CREDIT,162,163,164);
        // Prefix 17 is broad; the bank-loan line lists only the 16x prefixes not already taken by
        // the bond lines and the other-equity lines.
        BilanPassifLigneDto  creditBail= passifLM(dc,"Emprunts dettes crédit-bail",CREDIT,17);
        BilanPassifLigneDto  empEtabl  = passifLM(dc,"Emprunts dettes étab. de crédit",CREDIT,160,165,166,169);
        BilanPassifLigneDto  avRecues  = passifL(dc,"Avances & acomptes reçus",CREDIT,419);
        BilanPassifLigneDto  dettFourn = passifLM(dc,"Dettes fournisseurs",CREDIT,401,402,408);
        // Prefixes 42 and 43 also appear in the asset-side autres créances, which is read on the
        // debit side. Here the same roots contribute their credit-side sum.
        BilanPassifLigneDto  dettFisc  = passifLM(dc,"Dettes fiscales et sociales",CREDIT,42,43,44);
        BilanPassifLigneDto  dettAssoc = passifLM(dc,"Dettes associés",CREDIT,46);
        // Prefixes 476 and 478 also appear on the asset side. Prefix 48 is listed here, while 486,
        // 488 and 4816 are read on the debit side in asset lines.
        BilanPassifLigneDto  autDett   = passifLM(dc,"Autres dettes",CREDIT,470,471,472,473,474,475,476,478,479,48);
        BilanPassifLigneDto  prodCAv   = passifL(dc,"Produits constatés d'avance",CREDIT,477);
        BilanPassifLigneDto  totalIV   = pSum("TOTAL IV — Dettes",empObCon,autEmpOb,creditBail,empEtabl,avRecues,dettFourn,dettFisc,dettAssoc,autDett,prodCAv);

        // Adds only the four section totals. Its net is the figure getBilan compares with the
        // asset grand total.
        BilanPassifLigneDto  totalGen  = pSum("TOTAL GÉNÉRAL PASSIF",totalI,totalII,totalIII,totalIV);

        return BilanPassifDto.builder()
                .capitalSocialOuIndividuel(capital).primesDEmissionFusion(primes)
                .ecartsDeReevaluation(ecarts).reserveLegale(resLeg)
                .reservesStatutairesContractuelles(resStat).reservesReglementees(resRegl)
                .autresReserves(autRes).totalReserves(totRes)
                .reportANouveau(report).resultatDeLExercice(resultat)
                .subventionsDInvestissement(subvInvest).provisionsReglementees(provRegl)
                .totalCapitauxPropres(totalI)
                .produitsEmissionTitresParticip(prodEmit).avancesConditionnees(avCond)
                .totalAutresFondsPropres(totalII)
                .provisionsPourRisques(provRisq).provisionsPourCharges(provCharg)
                .totalProvisions(totalIII)
                .empruntsObligatairesConvertibles(empObCon).autresEmpruntsObligataires(autEmpOb)
                .empruntsDettesCreditBail(creditBail).empruntsDetteEtablissementsCredit(empEtabl)
                .avancesAcomptesRecusSurCommandes(avRecues).dettesFournisseurs(dettFourn)
                .dettesFiscalesSociales(dettFisc).dettesAssocies(dettAssoc)
                .autresDettes(autDett).produitsConstatsDAvance(prodCAv)
                .totalDettes(totalIV)
                .totalGeneral(totalGen)
                .build();
    }

    // ── Helpers ACTIF ─────────────────────────────────────────────────────────
    private BilanActifLigneDto actifA(Map<Long,MontantDebitCreditDto> dc, String libele,
                                       long[] prefBruts, long[] prefAmorts) {
        // Gross value is the debit-side sum over prefBruts. With prefixes {201} and a debit-side
        // result of 10000, brute is 10000.
        double brute = soldeHelper.sommeSoldesParPrefixe(dc, DEBIT,  prefBruts);
        // Depreciation is the credit-side sum over prefAmorts, so a brute of 10000 and an amort of
        // 2500 lead to a net of normalizeRubrique(7500).
        double amort = soldeHelper.sommeSoldesParPrefixe(dc, CREDIT, prefAmorts);
        // Only the net value passes through normalizeRubrique. Brute and amort are stored exactly
        // as the helper returned them.
        return BilanActifLigneDto.builder().libele(libele)
                .valeurBrute(brute).amortissementsProvisions(amort)
                .valeurNette(soldeHelper.normalizeRubrique(brute - amort))
                .build();
    }

    /**
     * Rolls lines into a total line by adding each of the three columns separately.
     */
    private BilanActifLigneDto totA(String libele, BilanActifLigneDto... lignes) {
        double b=0,a=0,n=0;
        // Nets are added as stored, without a second normalizeRubrique. If normalization changes
        // any line's value, the total net can differ from normalizing the total brute minus the
        // total amort.
        for (BilanActifLigneDto l : lignes){b+=l.getValeurBrute();a+=l.getAmortissementsProvisions();n+=l.getValeurNette();}
        // With no lines passed, all three columns are 0.
        return BilanActifLigneDto.builder().libele(libele).valeurBrute(b).amortissementsProvisions(a).valeurNette(n).build();
    }

    // ── Helpers PASSIF ────────────────────────────────────────────────────────
    private BilanPassifLigneDto passifL(Map<Long,MontantDebitCreditDto> dc,String libele,SensComptable sens,long prefix) {
        // Passes the single prefix straight to the helper with the requested sense, and the result
        // goes through normalizeRubrique before it becomes the line's net value.
        return BilanPassifLigneDto.builder().libele(libele)
                .valeurNette(soldeHelper.normalizeRubrique(soldeHelper.sommeSoldesParPrefixe(dc,sens,prefix))).build();
    }
    /**
     * Same as passifL but with several prefixes summed together in one helper call, so the line's
     * net is normalized once for the whole group.
     */
    private BilanPassifLigneDto passifLM(Map<Long,MontantDebitCreditDto> dc,String libele,SensComptable sens,long... prefixes) {
        return BilanPassifLigneDto.builder().libele(libele)
                .valeurNette(soldeHelper.normalizeRubrique(soldeHelper.sommeSoldesParPrefixe(dc,sens,prefixes))).build();
    }
    private BilanPassifLigneDto pSum(String libele, BilanPassifLigneDto... lignes) {
        // Only the net value is summed, because liability lines carry no gross or depreciation
        // columns. With no lines the total is 0.
        double t=0; for(BilanPassifLigneDto l:lignes) t+=l.getValeurNette();
        // The total is not passed through normalizeRubrique, so it is exactly the sum of the
        // already-normalized lines.
        return BilanPassifLigneDto.builder().libele(libele).valeurNette(t).build();
    }
}
