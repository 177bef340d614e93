/*
 * Maps CATNMK integer sign-type codes to CEVNI sign metadata held in one private read-only map,
 * and offers lookups over it. Every getter reads that same map by key. An unknown key yields null,
 * except in getDescription, which falls back to a generic label built from the key. The map holds
 * keys 1 to 108, grouped as series A to E, followed by additional entries from 101 on. One number
 * therefore resolves to a record, a series, a display text or a drawable name. Nothing changes
 * after initialization, so the getters can be called in any order.
 */
package com.example.riverpilot.navigation.data

/**
 * Registre CEVNI — métadonnées des panneaux par type CATNMK.
 * Clé = CATNMK (Int) ; valeurs = code officiel, description, série, drawable resIdName.
 */
object CevniRegistry {

    /**
     * Returns the whole record for a CATNMK, or null when the key is absent. The keys run from 1
     * to 108, so 0, negative values and 109 or more all give null. The first argument of every
     * record matches its own key. The other getters are shortcuts over this same lookup, so an
     * entry added to the registry becomes visible to all of them at once. When adding entries,
     * note that mapOf keeps only the last pair for a repeated key, so a duplicate key silently
     * replaces the earlier entry.
     */
    fun getMetadata(catnmk: Int): CevniSignMetadata? = registry[catnmk]

    /**
     * Gives the record's series, or null for an unknown key. Every registered record is given a
     * series, so null here only means the key is not registered. The series cannot be inferred
     * from the key range. Key 103 sits among the additional entries and is MANDATORY, while 101,
     * 102 and 104 to 108 are INFORMATIVE. Read the series from the record rather than comparing
     * key numbers.
     */
    fun getSeries(catnmk: Int): CevniSeries? = registry[catnmk]?.series

    /**
     * Never returns null. A known key gives the code and the description joined by a spaced em
     * dash: key 3 gives "A.2 — Zabrana preticanja". An unknown key such as 200 gives "Tip 200".
     * Directional pairs share a code, so keys 23 and 24 both begin with "B.1" and differ only in
     * the text after the dash. Among the shortcut getters, only this one tells such a pair apart.
     * Code order does not follow key order either: key 20 is A.20 but key 21 is A.18, so sorting
     * by key is not sorting by code.
     */
    fun getDescription(catnmk: Int): String = registry[catnmk]
        ?.let { "${it.cevniCode} — ${it.description}" }
        ?: "Tip $catnmk"

    /**
     * Returns a resource name as a String, not a resource id, or null for an unknown key. The
     * names are not unique. Keys 23 and 24 both give "cevni_b1", 46 and 47 give "cevni_d2", and 48
     * and 49 give "cevni_d3". All six of those records are marked directional = true. A caller
     * drawing an icon from this name alone gets the same image for both members of a pair. The
     * distinction lives only in the record's description and its directional flag.
     */
    fun getResIdName(catnmk: Int): String? = registry[catnmk]?.resIdName

    /**
     * Returns the map's values, 108 records in all, since each key from 1 to 108 is used exactly
     * once. mapOf keeps insertion order, so iteration yields the records in declaration order.
     * Series A comes first and the additional entries 101 to 108 come last, not grouped with their
     * series. The declared type is a read-only Collection. Because registry is declared below
     * these functions, a property initializer placed above it in this object that called a getter
     * would run before the map is set. The functions themselves read it only when called, after
     * the object has finished initializing.
     */
    fun getAllEntries(): Collection<CevniSignMetadata> = registry.values

    // -------------------------------------------------------------------------
    // Registre complet — séries CEVNI A à E (CATNMK → métadonnées officielles)
    // -------------------------------------------------------------------------

    private val registry: Map<Int, CevniSignMetadata> = mapOf(

        // --- SÉRIE A : INTERDICTION (22 types) ---
        1  to CevniSignMetadata(1,  CevniSeries.PROHIBITION, "A.1",   "Zabrana ulaska",                                         "cevni_a1"),
        2  to CevniSignMetadata(2,  CevniSeries.PROHIBITION, "A.1a",  "Zatvoreno područje (čamci bez motora dozvoljeni)",        "cevni_a1a"),
        3  to CevniSignMetadata(3,  CevniSeries.PROHIBITION, "A.2",   "Zabrana preticanja",                                     "cevni_a2"),
        4  to CevniSignMetadata(4,  CevniSeries.PROHIBITION, "A.3",   "Zabrana preticanja konvoja",                             "cevni_a3"),
        5  to CevniSignMetadata(5,  CevniSeries.PROHIBITION, "A.4",   "Zabrana prolaza i preticanja",                           "cevni_a4"),
        6  to CevniSignMetadata(6,  CevniSeries.PROHIBITION, "A.5",   "Zabrana privezivanja",                                   "cevni_a5"),
        7  to CevniSignMetadata(7,  CevniSeries.PROHIBITION, "A.5.1", "Zabrana privezivanja na označenoj širini",               "cevni_a5_1"),
        8  to CevniSignMetadata(8,  CevniSeries.PROHIBITION, "A.6",   "Zabrana sidrenja",                                       "cevni_a6"),
        9  to CevniSignMetadata(9,  CevniSeries.PROHIBITION, "A.7",   "Zabrana vezivanja za obalu",                             "cevni_a7"),
        10 to CevniSignMetadata(10, CevniSeries.PROHIBITION, "A.8",   "Zabrana okretanja",                                      "cevni_a8"),
        11 to CevniSignMetadata(11, CevniSeries.PROHIBITION, "A.9",   "Zabrana stvaranja talasa",                               "cevni_a9"),
        12 to CevniSignMetadata(12, CevniSeries.PROHIBITION, "A.10a", "Zabrana prolaza lijevom stranom (most/ustava)",          "cevni_a10a"),
        13 to CevniSignMetadata(13, CevniSeries.PROHIBITION, "A.10b", "Zabrana prolaza desnom stranom (most/ustava)",           "cevni_a10b"),
        14 to CevniSignMetadata(14, CevniSeries.PROHIBITION, "A.12",  "Zabrana motornih plovila",                               "cevni_a12"),
        15 to CevniSignMetadata(15, CevniSeries.PROHIBITION, "A.13",  "Zabrana sportskih plovila",                              "cevni_a13"),
        16 to CevniSignMetadata(16, CevniSeries.PROHIBITION, "A.14",  "Zabrana skijanja na vodi",                               "cevni_a14"),
        17 to CevniSignMetadata(17, CevniSeries.PROHIBITION, "A.15",  "Zabrana jedrenjaka",                                     "cevni_a15"),
        18 to CevniSignMetadata(18, CevniSeries.PROHIBITION, "A.16",  "Zabrana ostalih plovila",                                "cevni_a16"),
        19 to CevniSignMetadata(19, CevniSeries.PROHIBITION, "A.17",  "Zabrana surfanja",                                       "cevni_a17"),
        20 to CevniSignMetadata(20, CevniSeries.PROHIBITION, "A.20",  "Zabrana vodenih bicikla",                                 "cevni_a20"),
        21 to CevniSignMetadata(21, CevniSeries.PROHIBITION, "A.18",  "Kraj zone brzog plovidbe",                               "cevni_a18"),
        22 to CevniSignMetadata(22, CevniSeries.PROHIBITION, "A.19",  "Zabrana spuštanja/izvlačenja plovila",                   "cevni_a19"),

        // --- SÉRIE B : OBLIGATION (15 types) ---
        23 to CevniSignMetadata(23, CevniSeries.MANDATORY, "B.1",  "Obavezno lijevom stranom",                   "cevni_b1",  directional = true),
        24 to CevniSignMetadata(24, CevniSeries.MANDATORY, "B.1",  "Obavezno desnom stranom",                   "cevni_b1",  directional = true),
        25 to CevniSignMetadata(25, CevniSeries.MANDATORY, "B.2a", "Drži se lijeve strane kanala",               "cevni_b2a"),
        26 to CevniSignMetadata(26, CevniSeries.MANDATORY, "B.2b", "Drži se desne strane kanala",                "cevni_b2b"),
        27 to CevniSignMetadata(27, CevniSeries.MANDATORY, "B.3a", "Ostani na lijevoj strani kanala",            "cevni_b3a"),
        28 to CevniSignMetadata(28, CevniSeries.MANDATORY, "B.3b", "Ostani na desnoj strani kanala",             "cevni_b3b"),
        29 to CevniSignMetadata(29, CevniSeries.MANDATORY, "B.4a", "Prelaz na lijevu stranu",                    "cevni_b4a"),
        30 to CevniSignMetadata(30, CevniSeries.MANDATORY, "B.4b", "Prelaz na desnu stranu",                     "cevni_b4b"),
        31 to CevniSignMetadata(31, CevniSeries.MANDATORY, "B.5",  "Obavezno zaustavljanje",                     "cevni_b5"),
        32 to CevniSignMetadata(32, CevniSeries.MANDATORY, "B.6",  "Ne prekoračuj označenu brzinu (km/h)",        "cevni_b6"),
        33 to CevniSignMetadata(33, CevniSeries.MANDATORY, "B.7",  "Daj zvučni signal",                            "cevni_b7"),
        34 to CevniSignMetadata(34, CevniSeries.MANDATORY, "B.8",  "Posebno oprezan prolaz",                     "cevni_b8"),
        35 to CevniSignMetadata(35, CevniSeries.MANDATORY, "B.9a", "Čekaj s ulaskom na glavnu plovnu liniju",    "cevni_b9a"),
        36 to CevniSignMetadata(36, CevniSeries.MANDATORY, "B.9b", "Čekaj s prelaskom glavne plovne linije",      "cevni_b9b"),
        37 to CevniSignMetadata(37, CevniSeries.MANDATORY, "B.11", "Obavezna radiotelefonska veza",             "cevni_b11"),

        // --- SÉRIE C : RESTRICTION (6 types) ---
        38 to CevniSignMetadata(38, CevniSeries.RESTRICTIVE, "C.1", "Ograničena dubina vode",                          "cevni_c1"),
        39 to CevniSignMetadata(39, CevniSeries.RESTRICTIVE, "C.2", "Ograničena visina prolaza",                       "cevni_c2"),
        40 to CevniSignMetadata(40, CevniSeries.RESTRICTIVE, "C.3", "Ograničena širina prolaza",                       "cevni_c3"),
        41 to CevniSignMetadata(41, CevniSeries.RESTRICTIVE, "C.4", "Ograničenja plovidbe — raspitaj se",               "cevni_c4"),
        42 to CevniSignMetadata(42, CevniSeries.RESTRICTIVE, "C.5a", "Kanal uz lijevu obalu",                          "cevni_c5a"),
        43 to CevniSignMetadata(43, CevniSeries.RESTRICTIVE, "C.5b", "Kanal uz desnu obalu",                           "cevni_c5b"),

        // --- SÉRIE D : RECOMMANDATION (6 types) ---
        44 to CevniSignMetadata(44, CevniSeries.RECOMMENDATORY, "D.1a", "Preporučeni plovni otvor (dvosmjerni promet)", "cevni_d1a"),
        45 to CevniSignMetadata(45, CevniSeries.RECOMMENDATORY, "D.1b", "Preporučeni plovni otvor (jednosmjerni promet)", "cevni_d1b"),
        46 to CevniSignMetadata(46, CevniSeries.RECOMMENDATORY, "D.2",  "Preporuča se desna strana (most/ustava)",         "cevni_d2", directional = true),
        47 to CevniSignMetadata(47, CevniSeries.RECOMMENDATORY, "D.2",  "Preporuča se lijeva strana (most/ustava)",        "cevni_d2", directional = true),
        48 to CevniSignMetadata(48, CevniSeries.RECOMMENDATORY, "D.3",  "Preporuča se kretanje lijevim smjerom",               "cevni_d3", directional = true),
        49 to CevniSignMetadata(49, CevniSeries.RECOMMENDATORY, "D.3",  "Preporuča se kretanje desnim smjerom",                "cevni_d3", directional = true),

        // --- SÉRIE E : INFORMATION (51 types) ---
        50  to CevniSignMetadata(50,  CevniSeries.INFORMATIVE, "E.1",  "Dozvola ulaska (opća)",                                         "cevni_e1"),
        51  to CevniSignMetadata(51,  CevniSeries.INFORMATIVE, "E.2",  "Nadzemni kabl (dalekovod)",                                     "cevni_e2"),
        52  to CevniSignMetadata(52,  CevniSeries.INFORMATIVE, "E.3",  "Brana/preljeva",                                                 "cevni_e3"),
        53  to CevniSignMetadata(53,  CevniSeries.INFORMATIVE, "E.4a", "Trajekt (nije samostalan pogon)",                              "cevni_e4a"),
        54  to CevniSignMetadata(54,  CevniSeries.INFORMATIVE, "E.4b", "Trajekt (samostalan pogon)",                                   "cevni_e4b"),
        55  to CevniSignMetadata(55,  CevniSeries.INFORMATIVE, "E.5",  "Privezivanje dozvoljeno",                                       "cevni_e5"),
        56  to CevniSignMetadata(56,  CevniSeries.INFORMATIVE, "E.5.1","Privezivanje dozvoljeno na označenoj širini",                    "cevni_e5_1"),
        57  to CevniSignMetadata(57,  CevniSeries.INFORMATIVE, "E.5.2","Privezivanje dozvoljeno između označenih razmaka",               "cevni_e5_2"),
        58  to CevniSignMetadata(58,  CevniSeries.INFORMATIVE, "E.5.3","Maks. broj plovila uz obalu",                                   "cevni_e5_3"),
        59  to CevniSignMetadata(59,  CevniSeries.INFORMATIVE, "E.5.4","Zona privezivanja (potisne gl., bez plave oznake)",              "cevni_e5_4"),
        60  to CevniSignMetadata(60,  CevniSeries.INFORMATIVE, "E.5.5","Zona privezivanja (potisne gl., 1 plava oznaka)",                "cevni_e5_5"),
        61  to CevniSignMetadata(61,  CevniSeries.INFORMATIVE, "E.5.6","Zona privezivanja (potisne gl., 2 plave oznake)",                "cevni_e5_6"),
        62  to CevniSignMetadata(62,  CevniSeries.INFORMATIVE, "E.5.7","Zona privezivanja (potisne gl., 3 plave oznake)",                "cevni_e5_7"),
        63  to CevniSignMetadata(63,  CevniSeries.INFORMATIVE, "E.5.8","Zona privezivanja (ostala pl., bez plave oznake)",                "cevni_e5_8"),
        64  to CevniSignMetadata(64,  CevniSeries.INFORMATIVE, "E.5.9","Zona privezivanja (ostala pl., 1 plava oznaka)",                  "cevni_e5_9"),
        65  to CevniSignMetadata(65,  CevniSeries.INFORMATIVE, "E.5.10","Zona privezivanja (ostala pl., 2 plave oznake)",                "cevni_e5_10"),
        66  to CevniSignMetadata(66,  CevniSeries.INFORMATIVE, "E.5.11","Zona privezivanja (ostala pl., 3 plave oznake)",               "cevni_e5_11"),
        67  to CevniSignMetadata(67,  CevniSeries.INFORMATIVE, "E.5.12","Zona privezivanja (sva pl., bez plave oznake)",                "cevni_e5_12"),
        68  to CevniSignMetadata(68,  CevniSeries.INFORMATIVE, "E.5.13","Zona privezivanja (sva pl., 1 plava oznaka)",                  "cevni_e5_13"),
        69  to CevniSignMetadata(69,  CevniSeries.INFORMATIVE, "E.5.14","Zona privezivanja (sva pl., 2 plave oznake)",                   "cevni_e5_14"),
        70  to CevniSignMetadata(70,  CevniSeries.INFORMATIVE, "E.5.15","Zona privezivanja (sva pl., 3 plave oznake)",                   "cevni_e5_15"),
        71  to CevniSignMetadata(71,  CevniSeries.INFORMATIVE, "E.6",  "Sidrenje dozvoljeno",                                           "cevni_e6"),
        72  to CevniSignMetadata(72,  CevniSeries.INFORMATIVE, "E.7",  "Vezivanje za obalu dozvoljeno",                                 "cevni_e7"),
        73  to CevniSignMetadata(73,  CevniSeries.INFORMATIVE, "E.7.1","Zona ukrcaja/iskrcaja vozila",                                    "cevni_e7_1"),
        74  to CevniSignMetadata(74,  CevniSeries.INFORMATIVE, "E.8",  "Zona okretanja plovila",                                        "cevni_e8"),
        75  to CevniSignMetadata(75,  CevniSeries.INFORMATIVE, "E.9a", "Raskrižje plovnih putova (naprijed)",                             "cevni_e9a"),
        76  to CevniSignMetadata(76,  CevniSeries.INFORMATIVE, "E.9b", "Sporedni plovni put desno",                                       "cevni_e9b"),
        77  to CevniSignMetadata(77,  CevniSeries.INFORMATIVE, "E.9c", "Sporedni plovni put lijevo",                                       "cevni_e9c"),
        78  to CevniSignMetadata(78,  CevniSeries.INFORMATIVE, "E.9d", "Sporedni put naprijed, glavni put desno",                          "cevni_e9d"),
        79  to CevniSignMetadata(79,  CevniSeries.INFORMATIVE, "E.9e", "Sporedni put naprijed, glavni put lijevo",                        "cevni_e9e"),
        80  to CevniSignMetadata(80,  CevniSeries.INFORMATIVE, "E.9f", "Sporedni put lijevo, glavni put desno",                           "cevni_e9f"),
        81  to CevniSignMetadata(81,  CevniSeries.INFORMATIVE, "E.9g", "Sporedni put desno, glavni put lijevo",                           "cevni_e9g"),
        82  to CevniSignMetadata(82,  CevniSeries.INFORMATIVE, "E.9h", "Sporedni put naprijed i lijevo, glavni put desno",               "cevni_e9h"),
        83  to CevniSignMetadata(83,  CevniSeries.INFORMATIVE, "E.9i", "Sporedni put naprijed i desno, glavni put lijevo",               "cevni_e9i"),
        84  to CevniSignMetadata(84,  CevniSeries.INFORMATIVE, "E.10a","Raskrižje s glavnim plovnim putem (naprijed)",                    "cevni_e10a"),
        85  to CevniSignMetadata(85,  CevniSeries.INFORMATIVE, "E.10b","Glavni plovni put (naprijed)",                                   "cevni_e10b"),
        86  to CevniSignMetadata(86,  CevniSeries.INFORMATIVE, "E.10c","Spoj s glavnim putem naprijed-desno",                             "cevni_e10c"),
        87  to CevniSignMetadata(87,  CevniSeries.INFORMATIVE, "E.10d","Spoj s glavnim putem naprijed-lijevo",                             "cevni_e10d"),
        88  to CevniSignMetadata(88,  CevniSeries.INFORMATIVE, "E.10e","Spoj s glavnim putem naprijed-desno, sporedni lijevo",              "cevni_e10e"),
        89  to CevniSignMetadata(89,  CevniSeries.INFORMATIVE, "E.10f","Spoj s glavnim putem naprijed-lijevo, sporedni desno",             "cevni_e10f"),
        90  to CevniSignMetadata(90,  CevniSeries.INFORMATIVE, "E.11", "Kraj zabrane/ograničenja",                                        "cevni_e11"),
        91  to CevniSignMetadata(91,  CevniSeries.INFORMATIVE, "E.13", "Pitka voda",                                                      "cevni_e13"),
        92  to CevniSignMetadata(92,  CevniSeries.INFORMATIVE, "E.14", "Telefon",                                                         "cevni_e14"),
        93  to CevniSignMetadata(93,  CevniSeries.INFORMATIVE, "E.15", "Motorna plovila dozvoljena",                                        "cevni_e15"),
        94  to CevniSignMetadata(94,  CevniSeries.INFORMATIVE, "E.16", "Sportska plovila dozvoljena",                                       "cevni_e16"),
        95  to CevniSignMetadata(95,  CevniSeries.INFORMATIVE, "E.17", "Skijanje na vodi dozvoljeno",                                       "cevni_e17"),
        96  to CevniSignMetadata(96,  CevniSeries.INFORMATIVE, "E.18", "Jedrenjaci dozvoljeni",                                            "cevni_e18"),
        97  to CevniSignMetadata(97,  CevniSeries.INFORMATIVE, "E.19", "Ostala plovila dozvoljena",                                         "cevni_e19"),
        98  to CevniSignMetadata(98,  CevniSeries.INFORMATIVE, "E.20", "Surfanje dozvoljeno",                                              "cevni_e20"),
        99  to CevniSignMetadata(99,  CevniSeries.INFORMATIVE, "E.23", "Radio informacije (kanal označen na tabli)",                      "cevni_e23"),
        100 to CevniSignMetadata(100, CevniSeries.INFORMATIVE, "E.24", "Vodeni bicikli dozvoljeni",                                       "cevni_e24"),
        // Entrées complémentaires
        101 to CevniSignMetadata(101, CevniSeries.INFORMATIVE, "E.21", "Zona brzog plovidbe malih plovila",                            "cevni_e21"),
        102 to CevniSignMetadata(102, CevniSeries.INFORMATIVE, "E.22", "Spuštanje/izvlačenje plovila dozvoljeno",                      "cevni_e22"),
        103 to CevniSignMetadata(103, CevniSeries.MANDATORY,   "B.12", "Obaveza korištenja priključka za struju na obali",             "cevni_b12"),
        104 to CevniSignMetadata(104, CevniSeries.INFORMATIVE, "E.25",  "Priključak za struju na obali",                                  "cevni_e25"),
        105 to CevniSignMetadata(105, CevniSeries.INFORMATIVE, "E.26",  "Zimska luka",                                                    "cevni_e26"),
        106 to CevniSignMetadata(106, CevniSeries.INFORMATIVE, "E.26.1","Maksimalan broj plovila u zimskoj luci",                         "cevni_e26_1"),
        107 to CevniSignMetadata(107, CevniSeries.INFORMATIVE, "E.27",  "Zimsko sklonište",                                               "cevni_e27"),
        108 to CevniSignMetadata(108, CevniSeries.INFORMATIVE, "E.27.1","Maksimalan broj plovila u zimskom skloništu",                    "cevni_e27_1")
    )
}
