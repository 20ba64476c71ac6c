/*
 * Fills an empty database with starting data on application startup. It creates roles, two sites,
 * three user accounts and the navigation menu tree with per-role visibility. For every site it
 * also creates a catalogue of colours, article types, articles, storage rows, services and prices.
 * The run method checks each repository's row count and calls the matching seed method only when
 * that table is empty, then always adds a few menu entries that may be missing. The private
 * helpers each build one entity, set its fields and save it through the matching repository; the
 * catalogue helpers stamp each entity with the owning site's id.
 */
package com.rennorex.config;

import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleColor;
import com.rennorex.domain.catalog.ArticleColorRepository;
import com.rennorex.domain.catalog.ArticleRepository;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.ArticleTypeRepository;
import com.rennorex.domain.catalog.Pricing;
import com.rennorex.domain.catalog.PricingRepository;
import com.rennorex.domain.catalog.ServiceOffering;
import com.rennorex.domain.catalog.ServiceOfferingRepository;
import com.rennorex.domain.catalog.StorageLocation;
import com.rennorex.domain.catalog.StorageLocationRepository;
import com.rennorex.domain.menu.MenuItem;
import com.rennorex.domain.menu.MenuItemRepository;
import com.rennorex.domain.site.Site;
import com.rennorex.domain.site.SiteRepository;
import com.rennorex.domain.user.AppUser;
import com.rennorex.domain.user.AppUserRepository;
import com.rennorex.domain.user.Role;
import com.rennorex.domain.user.RoleCode;
import com.rennorex.domain.user.RoleRepository;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Boot calls the run method of every CommandLineRunner bean once the context is ready,
 * passing the command-line arguments, which this class ignores.
 */
@Component
public class DataSeeder implements CommandLineRunner {

    /**
     * Repositories for every seeded table, plus the encoder that hashes the seeded passwords; all
     * are set once in the constructor and never reassigned.
     */
    private final RoleRepository roleRepository;
    private final AppUserRepository userRepository;
    private final SiteRepository siteRepository;
    private final MenuItemRepository menuItemRepository;
    private final ArticleTypeRepository articleTypeRepository;
    private final ArticleRepository articleRepository;
    private final ArticleColorRepository colorRepository;
    private final StorageLocationRepository locationRepository;
    private final ServiceOfferingRepository serviceRepository;
    private final PricingRepository pricingRepository;
    private final PasswordEncoder passwordEncoder;

    /** Mots de passe des comptes créés au premier démarrage, lus dans les réglages. */
    @Value("${app.seed.admin-password}")
    private String adminPassword;
    /**
     * Like the admin password, this placeholder has no default, so startup fails if the property
     * is unset; the owner and operator accounts both use it.
     */
    @Value("${app.seed.password}")
    private String defaultPassword;

    public DataSeeder(RoleRepository roleRepository, AppUserRepository userRepository, SiteRepository siteRepository,
                      MenuItemRepository menuItemRepository, ArticleTypeRepository articleTypeRepository,
                      ArticleRepository articleRepository, ArticleColorRepository colorRepository,
                      StorageLocationRepository locationRepository, ServiceOfferingRepository serviceRepository,
                      PricingRepository pricingRepository, PasswordEncoder passwordEncoder) {
        this.roleRepository = roleRepository;
        this.userRepository = userRepository;
        this.siteRepository = siteRepository;
        this.menuItemRepository = menuItemRepository;
        this.articleTypeRepository = articleTypeRepository;
        this.articleRepository = articleRepository;
        this.colorRepository = colorRepository;
        this.locationRepository = locationRepository;
        this.serviceRepository = serviceRepository;
        this.pricingRepository = pricingRepository;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * All seeding runs in one transaction, so a runtime exception from any step, such as a missing
     * role in seedUsers, rolls back everything saved in this call.
     */
    @Override
    @Transactional
    public void run(String... args) {
        // Roles must exist before seedUsers, which looks up the ADMIN and OPERATOR roles. Each
        // guard is independent, so a table that already has rows is left alone even when the
        // others are empty.
        if (roleRepository.count() == 0) seedRoles();
        // Sites come before users and the catalogue, because both of those steps read the site
        // list back with findAll.
        if (siteRepository.count() == 0) seedSites();
        if (userRepository.count() == 0) seedUsers();
        // Menus are seeded only when the menu table is empty; a database that already has menus
        // relies on ensureMissingMenus instead.
        if (menuItemRepository.count() == 0) seedMenus();
        // Runs on every start. On a fresh database, seedMenus has just created all three checked
        // paths, so nothing is added; on an older database, only the entries whose path is absent
        // are added.
        ensureMissingMenus();
        // The guard checks article types only, so if any type exists, no site receives colours,
        // locations, services or prices from here, even when those tables are empty.
        if (articleTypeRepository.count() == 0) seedCatalog();
    }

    /**
     * Creates one Role per RoleCode constant, in declaration order.
     */
    private void seedRoles() {
        for (RoleCode code : RoleCode.values()) {
            Role role = new Role();
            role.setCode(code);
            // The switch expression has no default branch, so adding a RoleCode constant without a
            // label here stops compilation instead of saving a role with no label.
            role.setLabel(switch (code) {
                case ADMIN -> "Administrateur";
                case MANAGER -> "Responsable de site";
                case OPERATOR -> "Opérateur de saisie";
                case ACCOUNTANT -> "Comptable";
            });
            roleRepository.save(role);
        }
    }

    /**
     * Saves two active sites with distinct names and codes; later steps read them back with
     * findAll rather than using these local references.
     */
    private void seedSites() {
        Site centre = new Site();
        centre.setName("Pressing Centre-Ville");
        centre.setCode("PCV");
        centre.setPhone("+225 00 00 00 00 01");
        centre.setEmail("centre@pressing.example");
        centre.setAddress("10 Rue de l'Exemple, Abidjan");
        centre.setActivityDomain("PRESSING");
        centre.setActive(true);
        siteRepository.save(centre);

        Site cocody = new Site();
        cocody.setName("Pressing Cocody");
        cocody.setCode("PCO");
        cocody.setPhone("+225 00 00 00 00 02");
        cocody.setEmail("cocody@pressing.example");
        cocody.setAddress("20 Rue de l'Exemple, Abidjan");
        cocody.setActivityDomain("PRESSING");
        cocody.setActive(true);
        siteRepository.save(cocody);
    }

    /**
     * Creates three enabled accounts: two with the ADMIN role linked to every site, and one
     * OPERATOR linked to a single site. Passwords pass through the PasswordEncoder, so only the
     * encoded form is stored.
     */
    private void seedUsers() {
        // orElseThrow raises NoSuchElementException if the roles table has no ADMIN or OPERATOR
        // row, and the surrounding transaction then rolls back.
        Role adminRole = roleRepository.findByCode(RoleCode.ADMIN).orElseThrow();
        Role operatorRole = roleRepository.findByCode(RoleCode.OPERATOR).orElseThrow();
        // Read once and shared by all three accounts; with the two seeded sites, admin and owner
        // each get both sites and the operator gets one.
        List<Site> sites = siteRepository.findAll();

        AppUser admin = new AppUser();
        admin.setUsername("admin");
        admin.setEmail("admin@pressing.example");
        admin.setPassword(passwordEncoder.encode(adminPassword));
        admin.setFirstName("Jean");
        admin.setLastName("Exemple");
        admin.setEnabled(true);
        // Set.of returns an immutable set, so it is copied into a HashSet, giving the entity a
        // collection that can later be added to or removed from.
        admin.setRoles(new HashSet<>(Set.of(adminRole)));
        admin.setSites(new HashSet<>(sites));
        userRepository.save(admin);

        AppUser owner = new AppUser();
        owner.setUsername("PROPRIO");
        owner.setEmail("proprio@pressing.example");
        owner.setPassword(passwordEncoder.encode(defaultPassword));
        owner.setFirstName("Paul");
        owner.setLastName("Propriétaire");
        owner.setEnabled(true);
        owner.setRoles(new HashSet<>(Set.of(adminRole)));
        owner.setSites(new HashSet<>(sites));
        userRepository.save(owner);

        AppUser operator = new AppUser();
        operator.setUsername("operateur");
        operator.setEmail("operateur@pressing.example");
        operator.setPassword(passwordEncoder.encode(defaultPassword));
        operator.setFirstName("Marie");
        operator.setLastName("Martin");
        operator.setEnabled(true);
        operator.setRoles(new HashSet<>(Set.of(operatorRole)));
        // The operator gets only the first element returned by findAll, whose order that call does
        // not fix; an empty site list makes get(0) throw IndexOutOfBoundsException and roll
        // everything back.
        operator.setSites(new HashSet<>(Set.of(sites.get(0))));
        userRepository.save(operator);
    }

    /**
     * Builds a two-level tree: five root entries with a null parent, ordered 1 to 5, and children
     * numbered from 1 within each parent. Each parent is saved first and its returned instance is
     * passed to its children, so every child points at a persisted row.
     */
    private void seedMenus() {
        // Tableau de bord
        menu("Tableau de bord", "/dashboard", "LayoutDashboard", 1, null, allRoles());

        // Opérations
        MenuItem operations = menu("Opérations", "/operations", "Briefcase", 2, null, allRoles());
        // sortOrder restarts at 1 under each parent, so this child and the Tableau de bord root
        // can both use 1 without clashing.
        menu("Dépôt (Lavage)", "/operations/depot", "Shirt", 1, operations, allRoles());
        menu("Retrait", "/operations/retrait", "PackageCheck", 2, operations, allRoles());
        menu("Repassage d'articles", "/operations/repassage", "Iron", 3, operations, allRoles());
        menu("Règlement de factures", "/operations/reglement", "Banknote", 4, operations, allRoles());
        menu("Rangement d'article", "/operations/rangement", "Warehouse", 5, operations, allRoles());
        menu("Portefeuille client", "/operations/portefeuille", "Wallet", 6, operations, allRoles());
        menu("Réductions / bonus", "/operations/reductions", "Percent", 7, operations, allRoles());

        // Comptabilité
        MenuItem accounting = menu("Comptabilité", "/comptabilite", "Calculator", 3, null,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.ACCOUNTANT, RoleCode.MANAGER)));
        // The accounting group and its first three children are shown to ADMIN, ACCOUNTANT and
        // MANAGER only, so OPERATOR does not see them.
        menu("Saisie de pièces", "/comptabilite/saisie", "FilePlus", 1, accounting,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.ACCOUNTANT, RoleCode.MANAGER)));
        menu("Gérer les pièces", "/comptabilite/pieces", "Files", 2, accounting,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.ACCOUNTANT, RoleCode.MANAGER)));
        menu("Éditions comptables", "/comptabilite/editions", "BookOpen", 3, accounting,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.ACCOUNTANT, RoleCode.MANAGER)));
        // Narrower than its parent: MANAGER sees the Comptabilité group but not this entry.
        menu("Paramètres comptables", "/comptabilite/parametres", "Settings2", 4, accounting,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.ACCOUNTANT)));

        // Édition & Rapports
        MenuItem reports = menu("Édition & Rapports", "/rapports", "BarChart3", 4, null, allRoles());
        menu("Point de caisse", "/rapports/caisse", "CashRegister", 1, reports, allRoles());
        menu("Liste des clients", "/rapports/clients", "Users", 2, reports, allRoles());
        menu("État des impayés", "/rapports/impayes", "AlertTriangle", 3, reports, allRoles());
        // The only restricted report entry, limited to ADMIN and MANAGER.
        menu("Statistiques", "/rapports/statistiques", "PieChart", 4, reports,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));

        // Paramètres
        MenuItem settings = menu("Paramètres", "/parametres", "Settings", 5, null,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        // Only ADMIN gets the site list, even though MANAGER can open the Paramètres group.
        menu("Sites / Entreprises", "/parametres/sites", "Building2", 1, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN)));
        menu("Types d'articles", "/parametres/types-articles", "Tags", 2, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Articles", "/parametres/articles", "Layers", 3, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Couleurs d'articles", "/parametres/couleurs", "Palette", 4, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Emplacements", "/parametres/emplacements", "MapPin", 5, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Services", "/parametres/services", "Sparkles", 6, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Tarifications", "/parametres/tarifs", "BadgeDollarSign", 7, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        menu("Gestion des utilisateurs", "/parametres/utilisateurs", "UserCog", 8, settings,
                new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        // Allowed for all four roles, a wider set than its parent Paramètres, which allows only
        // ADMIN and MANAGER.
        menu("Mon mot de passe", "/parametres/mon-profil", "KeyRound", 9, settings, allRoles());
    }

    /**
     * Ajoute les menus manquants sans réinitialiser les menus existants.
     */
    private void ensureMissingMenus() {
        // The parent is fetched by its path; if that path is absent, nothing is added under it.
        MenuItem operations = menuItemRepository.findByPath("/operations").orElse(null);
        // The check uses the path alone, so an existing entry with this path is kept as it is,
        // even if its label, order or roles differ from the values below.
        if (operations != null && menuItemRepository.findByPath("/operations/reductions").isEmpty()) {
            menu("Réductions / bonus", "/operations/reductions", "Percent", 7, operations, allRoles());
        }
        MenuItem settings = menuItemRepository.findByPath("/parametres").orElse(null);
        // Uses the same parent, label, order and roles as seedMenus, so a database that is updated
        // here ends up with the same entry a fresh one gets.
        if (settings != null && menuItemRepository.findByPath("/parametres/utilisateurs").isEmpty()) {
            menu("Gestion des utilisateurs", "/parametres/utilisateurs", "UserCog", 8, settings,
                    new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER)));
        }
        // Checked separately from the users entry, so either one can be added without the other.
        if (settings != null && menuItemRepository.findByPath("/parametres/mon-profil").isEmpty()) {
            menu("Mon mot de passe", "/parametres/mon-profil", "KeyRound", 9, settings, allRoles());
        }
    }

    /**
     * Creates and saves one active menu entry and returns the saved instance so callers can pass
     * it as a parent. order is the position among siblings of the same parent, and a null parent
     * makes a root entry.
     */
    private MenuItem menu(String label, String path, String icon, int order, MenuItem parent, Set<RoleCode> roles) {
        MenuItem item = new MenuItem();
        item.setLabel(label);
        item.setPath(path);
        item.setIcon(icon);
        item.setSortOrder(order);
        item.setActive(true);
        item.setParent(parent);
        // The roles are copied into a new HashSet, so the entity never shares the caller's set.
        item.setAllowedRoles(new HashSet<>(roles));
        return menuItemRepository.save(item);
    }

    /**
     * Returns a fresh mutable set on every call, so each menu entry gets its own instance.
     */
    private Set<RoleCode> allRoles() {
        return new HashSet<>(Set.of(RoleCode.ADMIN, RoleCode.MANAGER, RoleCode.OPERATOR, RoleCode.ACCOUNTANT));
    }

    /** Couleur d'article (libellé, code hex). */
    private record ColorData(String label, String hexCode) {}

    /**
     * Every site gets its own copy of the colours, types, articles, locations, services and prices,
     * each stamped with that site's id.
     */
    private void seedCatalog() {
        // Loops over every site in the table, not only the two seeded ones. Each site gets 24
        // colours, 17 types, 75 articles, 8 locations, 5 services and 11 prices, so two sites give
        // 48 colours and so on.
        for (Site site : siteRepository.findAll()) {

            // Couleurs d'articles
            List<ColorData> colors = List.of(
                    new ColorData("BEIGE", "#C8AD7F"),
                    new ColorData("BEIGE CLAIR", "#F5F5DC"),
                    new ColorData("BLANC", "#FFFFFF"),
                    new ColorData("BLEU", "#0000FF"),
                    new ColorData("BLEU CIEL", "#81BFFF"),
                    new ColorData("BLEU CYAN", "#00FFFF"),
                    new ColorData("BLEU FONCE", "#000080"),
                    new ColorData("BLEU ROI", "#0000C0"),
                    new ColorData("GRIS", "#C0C0C0"),
                    new ColorData("GRIS CLAIR", "#E0E0E0"),
                    new ColorData("GRIS FONCE", "#808080"),
                    new ColorData("INDIGO", "#4B0082"),
                    new ColorData("JAUNE", "#FFFF00"),
                    new ColorData("JAUNE FONCE", "#CCB600"),
                    new ColorData("JAUNE OR", "#C0C000"),
                    new ColorData("JAUNE POUSSIN", "#FFFF99"),
                    new ColorData("KAKI", "#C8AD7E"),
                    new ColorData("MARRON", "#853800"),
                    new ColorData("MULTICOLORE", "#9932CC"),
                    new ColorData("NOIR", "#000000"),
                    new ColorData("ORANGE", "#FFC040"),
                    new ColorData("ORANGE FONCE", "#FF8000"),
                    new ColorData("ROSE", "#FF9999"),
                    new ColorData("ROSE SAUMON", "#FA8072")
            );
            // Colours are saved in list order, one row per entry for the current site.
            for (ColorData c : colors) {
                color(site, c.label(), c.hexCode());
            }

            // Types d'articles et articles associés
            Map<String, List<String>> catalogData = Map.ofEntries(
                Map.entry("ACCESSOIRES", List.of(
                    "CRAVATE", "ECHARPE", "FOULARD", "NOUNOURS - GRAND",
                    "NOUNOURS - MOYEN", "NOUNOURS - PETIT", "PAIRE DE CHAUSSETTES", "PAIRE DE GANTS"
                )),
                Map.entry("BAS", List.of(
                    "COLLANT", "CULOTTE", "CULOTTE BEIGE", "CULOTTE BLANCHE",
                    "JEAN", "JEAN BEIGE", "JEAN BLANC",
                    "JUPE", "JUPE BEIGE", "JUPE BLANCHE",
                    "JUPE-CULOTTE", "JUPE-CULOTTE BEIGE", "JUPE-CULOTTE BLANCHE",
                    "PANTALON", "PANTALON BEIGE", "PANTALON BLANC"
                )),
                Map.entry("BOUBOU", List.of(
                    "BOUBOU BEIGE - GRAND", "BOUBOU BEIGE - MOYEN"
                )),
                Map.entry("CHAPEAU", List.of(
                    "CHAPEAU", "CASQUETTE", "BERET"
                )),
                Map.entry("CHAUSSURES", List.of(
                    "CHAUSSURES HOMME", "CHAUSSURES FEMME", "BASKETS"
                )),
                Map.entry("COSTUME", List.of(
                    "VESTE COSTUME", "PANTALON COSTUME", "ENSEMBLE COSTUME 2 PCS", "ENSEMBLE COSTUME 3 PCS"
                )),
                Map.entry("ENSEMBLE", List.of(
                    "ENSEMBLE PAGNE", "ENSEMBLE TAILLEUR", "ENSEMBLE SURVETEMENT"
                )),
                Map.entry("HABIT POUR BEBE", List.of(
                    "BODY BEBE", "COMBINAISON BEBE", "BARBOTEUSE"
                )),
                Map.entry("HABIT POUR ENFANT", List.of(
                    "PANTALON ENFANT", "CHEMISE ENFANT", "ROBE ENFANT"
                )),
                Map.entry("HAUT", List.of(
                    "CHEMISE", "T-SHIRT", "POLO", "PULL", "VESTE", "BLOUSON"
                )),
                Map.entry("LITERIE", List.of(
                    "DRAP SIMPLE", "DRAP DOUBLE", "TAIE D'OREILLER", "COUSETTE", "COUVRE-LIT"
                )),
                Map.entry("PAGNE", List.of(
                    "PAGNE 2 YARDS", "PAGNE 3 YARDS", "PAGNE 6 YARDS"
                )),
                Map.entry("RIDEAUX ET AUTRES", List.of(
                    "RIDEAU VOILAGE", "RIDEAU OPAQUE", "NAPPE DE TABLE"
                )),
                Map.entry("ROBE", List.of(
                    "ROBE DE SOIREE", "ROBE SIMPLE", "ROBE DE MARIEE"
                )),
                Map.entry("SAC", List.of(
                    "SAC A MAIN", "SAC A DOS", "VALISE"
                )),
                Map.entry("SERVIETTE", List.of(
                    "SERVIETTE DE BAIN", "DRAP DE BAIN", "SERVIETTE DE TOILETTE"
                )),
                Map.entry("SOUS VETEMENTS", List.of(
                    "CALEÇON", "BOXER", "SOUTIEN-GORGE", "MAILLOT DE CORPS"
                ))
            );

            // Keeps each saved type under its label so the pricing step below can attach prices to
            // the saved entity.
            Map<String, ArticleType> createdTypes = new HashMap<>();
            // Map.ofEntries defines no iteration order, so the types, each followed by its
            // articles, are inserted in an unspecified order; within one type, articles follow
            // list order.
            catalogData.forEach((typeLabel, articlesList) -> {
                ArticleType articleType = type(site, typeLabel);
                createdTypes.put(typeLabel, articleType);
                for (String articleLabel : articlesList) {
                    article(site, articleType, articleLabel);
                }
            });

            // Emplacements A-H
            for (char row = 'A'; row <= 'H'; row++) {
                // The char loop runs from 'A' to 'H' inclusive, giving eight rows with codes A to
                // H and labels such as Rangée C.
                String rowCode = String.valueOf(row);
                StorageLocation location = new StorageLocation();
                // Each row belongs to the current site, and the same row codes repeat for every
                // site.
                location.setSiteId(site.getId());
                location.setRowCode(rowCode);
                location.setLabel("Rangée " + rowCode);
                location.setActive(true);
                locationRepository.save(location);
            }

            // Services
            ServiceOffering simple = service(site, "LAVAGE_SIMPLE", "Lavage simple", "Nettoyage standard à l'eau");
            ServiceOffering express = service(site, "EXPRESS", "Express", "Traitement rapide en 24h");
            ServiceOffering tache1 = service(site, "TACHE_N1", "Lavage tâche niveau 1", "Détachage léger");
            // The result is not kept because no price below refers to TACHE_N2.
            service(site, "TACHE_N2", "Lavage tâche niveau 2", "Détachage profond");
            // These service references belong to the current site, so the prices below link only
            // same-site rows.
            ServiceOffering iron = service(site, "REPASSAGE", "Repassage", "Repassage à la vapeur");

            // Tarifs par type d'article
            if (createdTypes.containsKey("HAUT")) {
                // Prices link a service to an article type, not to single articles; HAUT gets 1500
                // for simple washing, 2500 for express and 800 for ironing.
                ArticleType haut = createdTypes.get("HAUT");
                price(site, simple, haut, "1500");
                price(site, express, haut, "2500");
                price(site, iron, haut, "800");
            }
            if (createdTypes.containsKey("BAS")) {
                ArticleType bas = createdTypes.get("BAS");
                price(site, simple, bas, "1500");
                price(site, express, bas, "2500");
                price(site, iron, bas, "800");
            }
            if (createdTypes.containsKey("COSTUME")) {
                ArticleType costume = createdTypes.get("COSTUME");
                price(site, simple, costume, "3500");
                price(site, express, costume, "5000");
                // COSTUME is the only type priced for TACHE_N1, at 6000, and it has no ironing
                // price.
                price(site, tache1, costume, "6000");
            }
            if (createdTypes.containsKey("LITERIE")) {
                ArticleType literie = createdTypes.get("LITERIE");
                price(site, simple, literie, "2000");
                // LITERIE gets only washing and express prices; the other 13 types get no price
                // rows here.
                price(site, express, literie, "3200");
            }
        }
    }

    /**
     * Saves one active type for the site and returns the saved instance, which the caller stores
     * and passes to each article and price.
     */
    private ArticleType type(Site site, String label) {
        ArticleType type = new ArticleType();
        type.setSiteId(site.getId());
        type.setLabel(label);
        type.setActive(true);
        return articleTypeRepository.save(type);
    }

    /**
     * Links the article to an already saved type entity and to the site's id; type() saves the
     * type before any article is created.
     */
    private void article(Site site, ArticleType type, String label) {
        Article article = new Article();
        article.setSiteId(site.getId());
        article.setArticleType(type);
        article.setLabel(label);
        article.setActive(true);
        articleRepository.save(article);
    }

    /**
     * Saves one active colour for the site; the hex code is stored exactly as given, with no
     * format check here.
     */
    private void color(Site site, String label, String hex) {
        ArticleColor color = new ArticleColor();
        color.setSiteId(site.getId());
        color.setLabel(label);
        color.setHexCode(hex);
        color.setActive(true);
        colorRepository.save(color);
    }

    /**
     * The lookup uses the code within the site, so each site gets its own services and its prices
     * reference them.
     */
    private ServiceOffering service(Site site, String code, String label, String description) {
        // Un service existant (même code, même site) n'est pas recréé.
        return serviceRepository.findByCodeAndSiteId(code, site.getId()).orElseGet(() -> {
            // Reached only when no match is found; the new service gets the site's id, the code
            // and the texts, is saved, and the saved instance is returned.
            ServiceOffering s = new ServiceOffering();
            s.setSiteId(site.getId());
            s.setCode(code);
            s.setLabel(label);
            s.setDescription(description);
            s.setActive(true);
            return serviceRepository.save(s);
        });
    }

    /**
     * Saves one price row linking a service to an article type for the site; both come from the
     * same pass of the site loop.
     */
    private void price(Site site, ServiceOffering service, ArticleType type, String amount) {
        Pricing pricing = new Pricing();
        pricing.setSiteId(site.getId());
        pricing.setService(service);
        pricing.setArticleType(type);
        // Building a BigDecimal from a string keeps the exact value, for example 1500 with scale
        // 0; a malformed string throws NumberFormatException.
        pricing.setUnitPrice(new BigDecimal(amount));
        pricingRepository.save(pricing);
    }
}
