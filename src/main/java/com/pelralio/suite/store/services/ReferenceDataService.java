/*
 * Seeds and serves the reference data: countries, their cities and currencies. At startup, if the
 * country table is empty, it creates or reuses three currencies, then six countries, each linked
 * to all three. Each country is saved before its cities, so every city points to a persisted
 * country. The read methods return active rows ordered by their order field. getAllReferenceData
 * assembles names, per-country city names, currency fields as text and a fixed list of company
 * types into one map, while the add methods save the given entity unchanged.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Currency;
import com.pelralio.suite.store.models.Pays;
import com.pelralio.suite.store.models.Ville;
import com.pelralio.suite.store.repositories.CurrencyRepository;
import com.pelralio.suite.store.repositories.PaysRepository;
import com.pelralio.suite.store.repositories.VilleRepository;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service pour gérer les données de référence (pays, villes, devises)
 */
@Service
public class ReferenceDataService {
    
    /**
     * The repositories come from the constructor and are shared by the seeding, read and add
     * methods; none of them is reassigned.
     */
    private final PaysRepository paysRepository;
    private final VilleRepository villeRepository;
    private final CurrencyRepository currencyRepository;
    
    /**
     * Constructor injection is what lets the three fields stay final.
     */
    @Autowired
    public ReferenceDataService(PaysRepository paysRepository, VilleRepository villeRepository,
                               CurrencyRepository currencyRepository) {
        this.paysRepository = paysRepository;
        this.villeRepository = villeRepository;
        this.currencyRepository = currencyRepository;
    }
    
    /**
     * Initialise les données de référence CEMAC si aucun pays n'existe encore
     */
    @PostConstruct
    @Transactional
    public void initializeDefaultData() {
        // Seeding is all-or-nothing on the country count. Once any country exists, nothing here
        // runs again, even if cities or currencies were later removed.
        if (paysRepository.count() == 0) {
            System.out.println("Initialisation des données de référence CEMAC...");
            
            // Créer les devises (ou récupérer celles qui existent déjà)
            Currency xaf = createOrGetCurrency("XAF", "Franc CFA (BEAC)", "FCFA", "", true, 1);
            // Only XAF is created with the default flag and order 1. EUR and USD follow with
            // orders 2 and 3 and no default flag, so getDefaultCurrency resolves to XAF on a
            // freshly seeded database.
            Currency eur = createOrGetCurrency("EUR", "Euro", "€", "🇪🇺", false, 2);
            Currency usd = createOrGetCurrency("USD", "Dollar américain", "$", "🇺🇸", false, 3);

            // Pays 1: Cameroun
             createPaysWithVilles("Cameroun", "CM", "🇨🇲", 1, 
                    Arrays.asList(xaf, eur, usd),
                    "Yaoundé", "Douala", "Garoua", "Bamenda", "Bafoussam", "Maroua", "Ngaoundéré", 
                    "Bertoua", "Kribi", "Edéa", "Kumba", "Nkongsamba", "Buea", "Limbé", "Ebolowa");
            
            // Pays 2: République Centrafricaine
            createPaysWithVilles("République Centrafricaine", "CF", "🇨🇫", 2, 
                    Arrays.asList(xaf, eur, usd),
                    "Bangui", "Bimbo", "Berbérati", "Carnot", "Bambari", "Bouar", "Bossangoa", 
                    "Bria", "Bangassou", "Nola", "Mobaye", "Mbaïki", "Sibut");
            
            
            // Pays 3: Congo
            createPaysWithVilles("Congo", "CG", "🇨🇬", 3, 
                    Arrays.asList(xaf, eur, usd),
                    "Brazzaville", "Pointe-Noire", "Dolisie", "Nkayi", "Ouesso", "Owando", 
                    "Impfondo", "Sibiti", "Madingou", "Gamboma", "Kinkala", "Ewo", "Djambala", "Makoua");
            
            // Pays 4: Gabon
            createPaysWithVilles("Gabon", "GA", "🇬🇦", 4, 
                    Arrays.asList(xaf, eur, usd),
                    "Libreville", "Port-Gentil", "Franceville", "Oyem", "Moanda", "Mouila", 
                    "Lambaréné", "Tchibanga", "Koulamoutou", "Makokou", "Bitam", "Gamba", "Lastoursville", "Mounana");
            
            // Pays 5: Guinée Équatoriale
            createPaysWithVilles("Guinée Équatoriale", "GQ", "🇬🇶", 5, 
                    Arrays.asList(xaf, eur, usd),
                    "Malabo", "Bata", "Ebebiyin", "Aconibe", "Añisoc", "Luba", "Evinayong", 
                    "Mongomo", "Mengomeyén", "Mikomeseng", "Nsok", "Rebola", "Baney");
            
            // Pays 6: Tchad
            createPaysWithVilles("Tchad", "TD", "🇹🇩", 6, 
                    Arrays.asList(xaf, eur, usd),
                    "N'Djamena", "Moundou", "Sarh", "Abéché", "Kélo", "Koumra", "Pala", 
                    "Am Timan", "Bongor", "Mongo", "Doba", "Ati", "Laï", "Faya-Largeau", "Moussoro");
            
            // This line is reached only after all six countries and their cities are saved. An
            // exception thrown by any save skips it.
            System.out.println("✅ Données de référence CEMAC initialisées avec succès!");
        }
    }
    
    /**
     * Crée une devise si elle n'existe pas déjà
     */
    private Currency createOrGetCurrency(String code, String name, String symbol, String flag, Boolean defaut, Integer ordre) {
        // The lookup by code comes first, and the lambda runs only when nothing is found. An
        // existing currency is therefore returned as stored: its name, symbol, flag, default flag
        // and order are not updated from the arguments.
        return currencyRepository.findByCode(code).orElseGet(() -> {
            Currency currency = new Currency(code, name, symbol, flag, defaut);
            currency.setOrdre(ordre);
            return currencyRepository.save(currency);
        });
    }
    
    /**
     * Crée un pays avec ses villes principales
     */
    private void createPaysWithVilles(String nomPays, String codeIso, String flag, Integer ordre,
            List<Currency> currencies, String... villesNoms) {
        
        // Créer le pays
        Pays pays = new Pays(nomPays, codeIso, flag);
        // The country's order is the position passed by the caller, from 1 for Cameroun to 6 for
        // Tchad.
        pays.setOrdre(ordre);
        // The list is copied into a new HashSet, so a currency passed twice is linked only once.
        pays.setCurrencies(new HashSet<>(currencies));
         
        // Initialiser les dates
        pays.setCreateAt(OffsetDateTime.now());
        // Both timestamps come from separate now() calls, so they can differ slightly; no auditing
        // fills them in here.
        pays.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder le pays
        pays = paysRepository.save(pays);
        
        // Créer les villes principales pour ce pays (la première est marquée)
        List<Ville> villes = new ArrayList<>();
        // The loop index is both the city's order and the flag for the first city. For Cameroun's
        // 15 names, Yaoundé gets true and order 0, Douala false and order 1, and Ebolowa false and
        // order 14.
        for (int i = 0; i < villesNoms.length; i++) {
            Ville ville = new Ville(villesNoms[i], pays, i == 0);
            ville.setOrdre(i);
            // The country is also passed to the constructor. Setting it again here ensures the
            // saved row carries the country returned by save.
            ville.setPays(pays);
            ville.setCreateAt(OffsetDateTime.now());
            ville.setUpdateAt(OffsetDateTime.now());
            villes.add(ville);
        }
        
        // All cities of one country are saved in a single call after the loop, once the country
        // has its persisted identity.
        villeRepository.saveAll(villes);
    }
    
    /**
     * Retourne tous les pays actifs triés par ordre
     */
    public List<Pays> getAllPays() {
        // Returns only countries flagged active, ascending by order.
        return paysRepository.findByActifTrueOrderByOrdreAsc();
    }
    
    /**
     * Retourne les villes d'un pays spécifique
     */
    public List<Ville> getVillesByPays(String nomPays) {
        // Cities are matched by country name, not id, so a renamed country must be queried by its
        // new name.
        return villeRepository.findByPaysNomAndActifTrueOrderByOrdreAsc(nomPays);
    }
    
    /**
     * Retourne toutes les villes actives triées par ordre
     */
    public List<Ville> getAllVilles() {
        // Loads every city, then keeps those whose active flag is true (null counts as inactive)
        // and sorts by order, with null treated as 0. Orders restart at 0 in each country, so
        // cities of different countries interleave. All first cities (order 0) come before any
        // order-1 city, and ties keep findAll's order because the sort is stable.
        return villeRepository.findAll().stream()
                .filter(v -> v.getActif() != null && v.getActif())
                .sorted(Comparator.comparing(v -> v.getOrdre() != null ? v.getOrdre() : 0))
                .collect(Collectors.toList());
    }
    
    /**
     * Retourne toutes les devises actives triées par ordre
     */
    public List<Currency> getAllCurrencies() {
        // Active currencies only, ascending by order; the seeded ones come out XAF, EUR, USD.
        return currencyRepository.findByActifTrueOrderByOrdreAsc();
    }
    
    /**
     * Retourne la devise par défaut
     */
    public Optional<Currency> getDefaultCurrency() {
        // Empty when no currency is both default and active.
        return currencyRepository.findByDefautTrueAndActifTrue();
    }
    
    /**
     * Retourne toutes les données de référence pour le frontend
     */
    @Transactional(readOnly = true)
    public Map<String, Object> getAllReferenceData() {
        // A HashMap is used, so the four top-level keys have no fixed order in the result.
        Map<String, Object> data = new HashMap<>();
        
        // Pays
        List<Pays> paysList = paysRepository.findByActifTrueOrderByOrdreAsc();
        // Country names keep the order of paysList, which is the active countries by ascending
        // order.
        List<String> paysNoms = paysList.stream()
                .map(Pays::getNom)
                .collect(Collectors.toList());
        data.put("pays", paysNoms);
        
        // Villes par pays (mapping: nom du pays -> liste des noms de villes)
        Map<String, List<String>> villesParPays = new HashMap<>();
        // This runs one city query per active country. Entries are keyed by name, so two active
        // countries with the same name would leave only the last one's cities.
        for (Pays pays : paysList) {
            List<Ville> villesPays = villeRepository.findByPaysIdAndActifTrueOrderByOrdreAsc(pays.getId());
            List<String> villesNoms = villesPays.stream()
                    .map(Ville::getNom)
                    .collect(Collectors.toList());
            villesParPays.put(pays.getNom(), villesNoms);
        }
        data.put("villesParPays", villesParPays);
        
        // Currencies
        List<Currency> currencies = currencyRepository.findByActifTrueOrderByOrdreAsc();
        // Each currency becomes a map of plain strings, keeping the ascending order of the query.
        List<Map<String, String>> currenciesData = currencies.stream()
                .map(c -> {
                    Map<String, String> currencyMap = new HashMap<>();
                    // Null fields are sent as empty strings rather than left out, so the client
                    // always receives all five keys.
                    currencyMap.put("code", c.getCode() != null ? c.getCode() : "");
                    currencyMap.put("name", c.getName() != null ? c.getName() : "");
                    currencyMap.put("symbol", c.getSymbol() != null ? c.getSymbol() : "");
                    currencyMap.put("flag", c.getFlag() != null ? c.getFlag() : "");
                    // The default flag is turned into the text "true" or "false". A null flag
                    // yields "false".
                    currencyMap.put("defaut", (c.getDefaut() != null && c.getDefaut()) ? "true" : "false");
                    return currencyMap;
                })
                .collect(Collectors.toList());
        data.put("currencies", currenciesData);
        
        // Types de sociétés (statiques)
        List<String> societeTypes = Arrays.asList(
            "SARL", "SA", "SAS", "SASU", "SNC", "SCS", "ETS", "EURL", 
            "GIE", "Association", "Coopérative", "Entreprise Individuelle", "Autre"
        );
        // The company types are a fixed list in code and are not stored in any repository.
        data.put("societeTypes", societeTypes);
        
        // The map holds the keys pays, villesParPays, currencies and societeTypes.
        return data;
    }
    
    /**
     * Ajoute un nouveau pays
     */
    @Transactional
    public Pays addPays(Pays pays) {
        // The country is saved exactly as given. Unlike seeding, no dates, order or currencies are
        // filled in.
        return paysRepository.save(pays);
    }
    
    /**
     * Ajoute une nouvelle ville
     */
    @Transactional
    public Ville addVille(Ville ville) {
        // The city is saved as given. Its country link, order and dates must already be set by the
        // caller.
        return villeRepository.save(ville);
    }
    
    /**
     * Ajoute une nouvelle devise
     */
    @Transactional
    public Currency addCurrency(Currency currency) {
        // Saved as given. No check is made for an existing currency with the same code, unlike
        // createOrGetCurrency.
        return currencyRepository.save(currency);
    }
}
