/*
 * Holds a fixed table of Geodis agencies, each tied to a two-character key and an activity of MES,
 * EXP or MIX, and picks the agencies offered to a third party for a chosen environment.
 * agencesPour derives the key from the third party's country code, or from its postal code when
 * the country is France or blank. It keeps the table rows with that key and then, except under
 * QUA, narrows them by activity: EXP or MIX for FRANCE_EXPRESS, MES or MIX for any other
 * environment. The table is a read-only list and the function keeps no state of its own, so calls
 * need no particular order and each result follows the table's row order. Adding an agency only
 * means adding a row whose key and activity follow the same conventions, since nothing else
 * indexes the table.
 */
package com.quaneza.expexpress.geodis

import com.quaneza.expexpress.data.Environnement

/** Agences Geodis par département (ou par code pays hors France), avec leur activité : MES, EXP ou MIX. */
val AGENCES_GEODIS: List<AgenceGeodis> = listOf(
    AgenceGeodis("01", "237034", "GEODIS OYONNAX", "368 RUE DES COMBALETTES, ZI OUEST 2 VEYZIAT", "01100", "OYONNAX", "MIX"),
    AgenceGeodis("01", "401001", "GEODIS BOURG EN BRESSE", "399 ALLEE DU THIOUDET", "01960", "PERONNAS", "MIX"),
    AgenceGeodis("02", "046002", "CITRA", "Z.I DE ROUVROY-MORCOURT, BP 47 - CEDEX", "02100", "ST QUENTIN", "MES"),
    AgenceGeodis("02", "402002", "FRANCE EXPRESS LAON", "6, RUE DES MINIMES, Z.I. EST", "02000", "LAON", "MIX"),
    AgenceGeodis("03", "152003", "FRANCE EXPRESS MOULINS", "13 RUE JACQUES COEUR ZI", "03400", "YZEURE", "MIX"),
    AgenceGeodis("04", "011104", "FRANCE EXPRESS DIGNE LES BAINS", "Z.A. DU MARDARIC", "04310", "PEYRUIS", "MIX"),
    AgenceGeodis("05", "207005", "FRANCE EXPRESS GAP", "RUE DES SILOS", "05000", "GAP", "MIX"),
    AgenceGeodis("06", "001006", "GEODIS NICE", "GARE ST ROCH, AVENUE DENIS SEMERIA", "06000", "NICE", "MES"),
    AgenceGeodis("06", "406006", "FRANCE EXPRESS NICE", "RUE CLAUDE BERNARD, Z.I. SECTEUR C", "06700", "ST LAURENT DU VAR", "EXP"),
    AgenceGeodis("07", "001007", "GEODIS AUBENAS", "60 AVENUE DE BELLANDE", "07200", "AUBENAS", "MIX"),
    AgenceGeodis("08", "087108", "GEODIS CHARLEVILLE", "RUE MAURICE PERIN, PARC D'ACTIVITES ARDENNES EMERAUDE", "08090", "TOURNES", "MIX"),
    AgenceGeodis("10", "004010", "GEODIS TROYES", "16, RUE DE LA DOUANE", "10600", "LA CHAPELLE ST LUC", "MIX"),
    AgenceGeodis("11", "010011", "GEODIS CARCASSONNE", "80 RUE PHILIPPE LAUTH, ZONE LANNOLIER 1", "11000", "CARCASSONNE", "MIX"),
    AgenceGeodis("11", "010211", "GEODIS NARBONNE", "CELLULES 7-10 BATIMENT SUD TRANSIT, ZONE INDUSTRIELLE CROIX SUD", "11100", "NARBONNE", "MIX"),
    AgenceGeodis("12", "015012", "FRANCE EXPRESS RODEZ", "34 AVENUE DE VABRE", "12000", "RODEZ", "MIX"),
    AgenceGeodis("13", "001013", "GEODIS MARSEILLE", "Z.A.C. DE L'ANJOLY, VOIE D'IRLANDE", "13127", "VITROLLES", "MES"),
    AgenceGeodis("13", "001113", "GEODIS MIRAMAS", "ZI CLESUD - BAT M12", "13140", "MIRAMAS", "MES"),
    AgenceGeodis("13", "413013", "FRANCE EXPRESS MARSEILLE", "205, AVENUE DES AYGALADES", "13015", "MARSEILLE", "EXP"),
    AgenceGeodis("14", "032014", "NOYON CAEN", "Z.A. DE LA VALLEE BARREY", "14120", "MONDEVILLE", "MES"),
    AgenceGeodis("14", "414014", "FRANCE EXPRESS CAEN", "Z.A. DE LA VALLEE BARREY, AVENUE DE L'EUROPE", "14120", "MONDEVILLE", "EXP"),
    AgenceGeodis("15", "415015", "FRANCE EXPRESS AURILLAC", "PARC D'ACTIVITES DE TRONQUIERE, 6 RUE GABRIEL LACOSTE", "15000", "AURILLAC", "MIX"),
    AgenceGeodis("16", "050016", "GEODIS ANGOULEME", "PARC D'ACTIVITE EURATLANTIC, ZE DE VILLESECHE", "16710", "ST YRIEIX SUR CHARENTE", "MIX"),
    AgenceGeodis("17", "020017", "GEODIS ROCHEFORT", "Z.I. DES SOEURS EST, 11, RUE PENNEVERT", "17300", "ROCHEFORT", "MIX"),
    AgenceGeodis("18", "050018", "GEODIS BOURGES", "Z.I. D'ASNIERES, 29, AVENUE DE LA PROSPECTIVE", "18000", "BOURGES", "MES"),
    AgenceGeodis("18", "418018", "FRANCE EXPRESS BOURGES", "ROUTE DE MALITORNE, Z.I. N°2", "18230", "ST DOULCHARD", "EXP"),
    AgenceGeodis("19", "050019", "GEODIS BRIVE", "CENTRE LOGISTIQUE DE LA GARE", "19270", "USSAC", "MIX"),
    AgenceGeodis("20", "053020", "CORSE SUD EXPRESS", "LIEU DIT TRENTA COSTA, BALEONE", "20167", "SARROLA CARCOPINO", "MIX"),
    AgenceGeodis("20", "057020", "ERSA BASTIA", "RN 193 FURIANI", "20600", "FURIANI", "MIX"),
    AgenceGeodis("20", "057420", "ERSA PORTO VECCHIO", "ROUTE OSPEDALE LIEU DIT CANTONE", "20137", "PORTO VECCHIO", "MIX"),
    AgenceGeodis("21", "001021", "GEODIS DIJON", "4, RUE DU BAILLY", "21000", "DIJON", "MES"),
    AgenceGeodis("21", "421021", "FRANCE EXPRESS DIJON", "22 RUE DE LA BROT, BP 57505 - CEDEX", "21000", "DIJON", "EXP"),
    AgenceGeodis("22", "036122", "GEODIS SAINT BRIEUC", "7 RUE NIEPCE", "22000", "ST BRIEUC", "MIX"),
    AgenceGeodis("23", "050023", "GEODIS GUERET", "Z.I. DE CHER DU PRAT", "23000", "GUERET", "MIX"),
    AgenceGeodis("24", "050024", "GEODIS PERIGUEUX", "RUE AMBROISE CROIZAT", "24750", "BOULAZAC", "MIX"),
    AgenceGeodis("25", "014025", "FRANCE EXPRESS BESANCON", "ZONE DE TRANSPORT, ESPACE VALENTIN - BP 3014 - CEDEX", "25000", "BESANCON", "MIX"),
    AgenceGeodis("26", "001026", "GEODIS VALENCE", "ZA - LES BASSEAUX SUD, 180 RUE DE LA RAYE", "26800", "ETOILE SUR RHONE", "MIX"),
    AgenceGeodis("27", "001027", "GEODIS EVREUX", "676, RUE JEAN MONNET, Z.A.C. DU BOIS DES COMMUNES", "27000", "EVREUX", "MES"),
    AgenceGeodis("27", "427027", "FRANCE EXPRESS EVREUX", "258, RUE ALFRED NOBEL, Z.I. N°1", "27000", "EVREUX", "EXP"),
    AgenceGeodis("28", "054028", "GEODIS CHARTRES", "Z.I. LE COUDRAY, ROCADE DE CHARTRES", "28630", "GELLAINVILLE", "MIX"),
    AgenceGeodis("29", "001229", "GEODIS BREST", "370, RUE JACQUELINE AURIOL", "29490", "GUIPAVAS", "MIX"),
    AgenceGeodis("29", "031029", "GEODIS QUIMPER", "2, RUE ALBERT STEPHAN, ZONE INDUSTRIELLE DU PETIT GUELEN", "29000", "QUIMPER", "MIX"),
    AgenceGeodis("30", "001030", "GEODIS NIMES", "Z.I. DE GREZAN, 691, AVENUE FREDERIC BARTHOLDI", "30000", "NIMES", "MIX"),
    AgenceGeodis("31", "001031", "GEODIS TOULOUSE", "80, ROUTE DE TOULOUSE, BRUGUIERES", "31150", "FENOUILLET", "MIX"),
    AgenceGeodis("31", "431031", "GEODIS FRANCE EXPRESS TOULOUSE", "2 RUE DE L'EURO", "31150", "BRUGUIERES", "EXP"),
    AgenceGeodis("32", "001032", "GEODIS AUCH", "RUE GRISONS", "32000", "AUCH", "MES"),
    AgenceGeodis("32", "186032", "FRANCE EXPRESS GIMONT", "ROUTE DE SARAMON", "32200", "GIMONT", "EXP"),
    AgenceGeodis("33", "001033", "GEODIS BORDEAUX", "RUE ROBERT MATHIEU, ZI FRET DE BRUGES", "33520", "BRUGES", "MES"),
    AgenceGeodis("33", "433033", "FRANCE EXPRESS BORDEAUX", "RUE RADIO LONDRES 40-45, ZA HOURCADE", "33130", "BEGLES", "MIX"),
    AgenceGeodis("34", "016034", "GEODIS MONTPELLIER", "RUE DU TRAITE DE ROME, PA LA PEYRIERE", "34430", "ST JEAN DE VEDAS", "MIX"),
    AgenceGeodis("35", "084135", "GEODIS RENNES", "Z.I. SUD EST, RUE DU BUISSON", "35510", "CESSON SEVIGNE", "MIX"),
    AgenceGeodis("36", "050036", "GEODIS CHATEAUROUX", "Z.I. ALLEE DES MAISONS ROUGES", "36000", "CHATEAUROUX", "MIX"),
    AgenceGeodis("37", "020037", "GEODIS TOURS", "ZA N°1 PAPILLON, 310, RUE MORANE SAULNIER", "37210", "PARCAY MESLAY", "MIX"),
    AgenceGeodis("38", "001038", "GEODIS GRENOBLE", "7, RUE FERNAND FOREST", "38120", "ST EGREVE", "MIX"),
    AgenceGeodis("39", "439039", "PHM SLBO FE CHAMPAGNOLE", "125 BIS AVENUE EDOUARD HERRIOT, BP 113 - CEDEX", "39300", "CHAMPAGNOLE", "MIX"),
    AgenceGeodis("40", "001040", "GEODIS DAX", "VILLAGE D'ENTREPRISES, 225, RUE PHILIBERT DELORME", "40990", "ST PAUL LES DAX", "MIX"),
    AgenceGeodis("41", "001041", "GEODIS BLOIS", "Z.I. EURO VAL DE LOIRE, 7, RUE DU CLOS THOMAS - CS 93319", "41330", "FOSSE", "MIX"),
    AgenceGeodis("42", "442042", "GEODIS SAINT ETIENNE", "16 RUE JACQUES DE LESSEPS", "42160", "ANDREZIEUX BOUTHEON", "MIX"),
    AgenceGeodis("42", "442142", "FRANCE EXPRESS ROANNE", "Z.I., 557 RUE CLEMENT ADER", "42153", "RIORGES", "MIX"),
    AgenceGeodis("43", "443043", "GEODIS LE PUY", "ZI DE BLAVOZY", "43700", "BLAVOZY", "MIX"),
    AgenceGeodis("44", "001044", "GEODIS NANTES", "D2A NANTES ATLANTIQUE, RUE SANTOS DUMONT", "44860", "ST AIGNAN GRANDLIEU", "MIX"),
    AgenceGeodis("45", "001045", "GEODIS ORLEANS", "RUE JEAN BERTIN - POLE 45, ZAC D'ORMES", "45770", "SARAN", "MIX"),
    AgenceGeodis("46", "061046", "GEODIS CAHORS", "PARC D'ACTIVITES CAHORS SUD", "46230", "FONTANES", "MIX"),
    AgenceGeodis("47", "001047", "GEODIS AGEN", "1553 ALLEE DE LA SEYNES, TECHNOPOLE AGEN GARONNE", "47310", "STE COLOMBE EN BRUILHOIS", "MIX"),
    AgenceGeodis("48", "017048", "GEODIS MARVEJOLS", "Z.A. SAINTE CATHERINE, AVENUE MERIDIENNE", "48100", "MARVEJOLS", "MIX"),
    AgenceGeodis("49", "020049", "GEODIS ANGERS", "LOT D'ACTIVITES DE LA MILLARDIERE, 18, AVENUE DES CARREAUX - CS 30157", "49480", "ST SYLVAIN D ANJOU", "MIX"),
    AgenceGeodis("49", "020249", "GEODIS CHOLET", "PARC D'ACTIVITE DU CORMIER, 4 SQUARE JEAN BERTIN", "49300", "CHOLET", "MES"),
    AgenceGeodis("50", "032150", "FRANCE EXPRESS SAINT LO", "ZA CROIX CARREE 2, 633, RUE BARTHELEMY THIMONNIER", "50180", "AGNEAUX", "MIX"),
    AgenceGeodis("51", "005051", "GEODIS REIMS", "36, BOULEVARD DU VAL DE VESLE, PARC INDUSTRIEL POMPELLE", "51100", "REIMS", "MIX"),
    AgenceGeodis("51", "005251", "GEODIS WALBAUM EPERNAY", "11, AVENUE DU MARECHAL JOFFRE", "51200", "EPERNAY", "MIX"),
    AgenceGeodis("51", "005351", "GEODIS CHALONS", "RUE CHARLES-MARIE RAVEL, PARC INDUSTRIEL DE RECY-ST MARTIN", "51520", "ST MARTIN SUR LE PRE", "MIX"),
    AgenceGeodis("52", "058252", "IMANY", "ZAE DES VIGNOTTES, BP 151 - CEDEX", "52200", "LANGRES", "MES"),
    AgenceGeodis("52", "452052", "FRANCE EXPRESS CHAUMONT", "Z.I. DE LA DAME HUGUENOTTE, BP 2019", "52000", "CHAUMONT", "EXP"),
    AgenceGeodis("53", "051053", "GEODIS LAVAL", "Z.I. NORD., RUE DES PIERRES", "53960", "BONCHAMP LES LAVAL", "MIX"),
    AgenceGeodis("54", "001054", "GEODIS NANCY", "8, RUE DE LA MOUSSIERE, ZA LES MOUSSIERES", "54210", "VILLE EN VERMOIS", "MIX"),
    AgenceGeodis("55", "455055", "FRANCE EXPRESS VERDUN", "Z.I. DES SOUHESMES", "55220", "LES SOUHESMES RAMPONT", "MIX"),
    AgenceGeodis("56", "034056", "GEODIS VANNES", "Z.I. DU PRAT, RUE GONTRAN BIENVENU", "56000", "VANNES", "MIX"),
    AgenceGeodis("56", "034156", "GEODIS LORIENT", "76, RUE JOSEPH BIGOT, Z.I. LANN SEVELIN", "56850", "CAUDAN", "MIX"),
    AgenceGeodis("57", "001057", "GEODIS METZ", "Z.A.C. DE LA FONTAINE DES SAINTS, FLEVY", "57365", "FLEVY", "MIX"),
    AgenceGeodis("58", "001058", "GEODIS NEVERS", "Z.I. SAINT ELOI, 2, RUE GEORGES DUFAUD", "58000", "NEVERS", "MIX"),
    AgenceGeodis("58", "458058", "FRANCE EXPRESS NEVERS", "1RUE THOMAS EDISON, ZI DES CHAMONS", "58640", "VARENNES VAUZELLES", "EXP"),
    AgenceGeodis("59", "021059", "GEODIS LILLE EUROPE", "7, AVENUE DE LA ROTONDE, B.P 80457", "59160", "LOMME", "MES"),
    AgenceGeodis("59", "021559", "GEODIS VALENCIENNES", "PARC D'ACTIVITES DE L'AERODROME O.", "59174", "LA SENTINELLE", "MES"),
    AgenceGeodis("59", "459059", "FRANCE EXPRESS LILLE", "PARC DU MELANTOIS, 191 RUE DES SAPINS", "59262", "SAINGHIN EN MELANTOIS", "EXP"),
    AgenceGeodis("59", "459159", "FRANCE EXPRESS VALENCIENNES", "Z.I. N°2 ROUVIGNIES, RUE JEAN MARIE FROUIN", "59300", "VALENCIENNES", "EXP"),
    AgenceGeodis("60", "001060", "GEODIS COMPIEGNE", "Z.I. ARMANCOURT / LE MEUX, RUE DU TOURTERET", "60880", "LE MEUX", "MIX"),
    AgenceGeodis("61", "032161", "FRANCE EXPRESS FLERS", "RUE THIMONNIER, Z.I. DE LA CROCHERE", "61100", "FLERS", "MIX"),
    AgenceGeodis("61", "051161", "GEODIS ALENCON", "ROUTE D'ARGENTAN, Z.I.N.", "61000", "ALENCON", "MIX"),
    AgenceGeodis("62", "001062", "GEODIS LENS", "ZONE QUADRAPARC, RUE ROBERT FULTON", "62800", "LIEVIN", "MES"),
    AgenceGeodis("62", "001162", "GEODIS ST OMER", "ROUTE DE BOULOGNE", "62500", "ST MARTIN LEZ TATINGHEM", "MES"),
    AgenceGeodis("62", "462062", "FRANCE EXPRESS ARRAS", "ZONE D'EMPLOI LES ALOUETTES", "62223", "ST NICOLAS", "EXP"),
    AgenceGeodis("62", "462162", "FRANCE EXPRESS SAINT OMER", "ROUTE DE BOULOGNE", "62500", "ST MARTIN LEZ TATINGHEM", "EXP"),
    AgenceGeodis("63", "001063", "GEODIS CLERMONT", "BOULEVARD DE L'EUROPE, ZA DES PLANTADES", "63360", "GERZAT", "MIX"),
    AgenceGeodis("64", "025164", "FRANCE EXPRESS PAU", "ZAC DE BRUSCOS, 194 RUE GEORGES GUYNEMER", "64230", "SAUVAGNON", "MIX"),
    AgenceGeodis("64", "025264", "FRANCE EXPRESS BAYONNE", "CENTRE EUROPEEN DEFRET, 7 AVENUE D'ALEGERA - BP 40030", "64990", "MOUGUERRE", "MIX"),
    AgenceGeodis("65", "001065", "GEODIS TARBES", "109, AVENUE FRANCOIS MITTERRAND", "65600", "SEMEAC", "MIX"),
    AgenceGeodis("66", "010066", "GEODIS PERPIGNAN", "RUE DE TURIN, Z.A.C. GRAND SAINT CHARLES", "66000", "PERPIGNAN", "MIX"),
    AgenceGeodis("66", "466066", "FRANCE EXPRESS PERPIGNAN", "150, RUE DES FRERES VOISIN, ZA TORREMILLA", "66000", "PERPIGNAN", "EXP"),
    AgenceGeodis("67", "037267", "GEODIS STRASBOURG", "11 RUE DE BOULOGNE", "67000", "STRASBOURG", "EXP"),
    AgenceGeodis("68", "231068", "TRANSCO", "Z.I. NORD, 19 RUE ANDRE KIENER", "68000", "COLMAR", "MES"),
    AgenceGeodis("68", "468068", "FRANCE EXPRESS MULHOUSE", "Z.A HEIDEN EST 3 AVENUE DE FRANCE", "68310", "WITTELSHEIM", "EXP"),
    AgenceGeodis("69", "001069", "GEODIS LYON GENAY", "Z.I. LYON NORD, 175, RUE JACQUARD", "69730", "GENAY", "MIX"),
    AgenceGeodis("69", "001269", "GEODIS LYON SAINT PRIEST", "85 RUE DE L'INDUSTRIE", "69800", "ST PRIEST", "MIX"),
    AgenceGeodis("69", "469069", "FRANCE EXPRESS LYON", "ZI MONTMARTIN, 4 RUE MARCEL MERIEUX", "69960", "CORBAS", "MIX"),
    AgenceGeodis("70", "056170", "GEODIS VESOUL", "ZI DURGEON 1, RUE DE LA CORNE B.JAC, NOIDANS LES VESOUL", "70000", "VESOUL", "MIX"),
    AgenceGeodis("71", "014071", "BMV CHALON SUR SAONE", "31, RUE ALPHONSE POITEVIN", "71380", "ST MARCEL", "MES"),
    AgenceGeodis("71", "014271", "BMV MACON", "355, RUE EINSTEIN, ZI SU STAND", "71000", "MACON", "MES"),
    AgenceGeodis("71", "471071", "FRANCE EXPRESS CHALON SUR SAONE", "33 RUE PAUL SABATIER", "71530", "CRISSEY", "EXP"),
    AgenceGeodis("72", "051072", "GEODIS LE MANS", "RUE ANTOINE BECQUEREL, Z.I. SUD", "72000", "LE MANS", "MIX"),
    AgenceGeodis("73", "025073", "FRANCE EXPRESS CHAMBERY", "137 RUE FELIX ESCLANGON", "73000", "CHAMBERY", "MIX"),
    AgenceGeodis("73", "025573", "FRANCE EXPRESS ALBERTVILLE", "7 RUE DU LIEUTENANT EYSSERIC, LA PIERRE AU ROI", "73200", "ALBERTVILLE", "MIX"),
    AgenceGeodis("74", "025074", "FRANCE EXPRESS ANNECY", "100 RUE DES MERISIERS, ZAC DU PRE VAURIEN", "74370", "PRINGY", "MIX"),
    AgenceGeodis("74", "025274", "FRANCE EXPRESS ANNEMASSE", "24 RUE DE MONTREAL", "74100", "VILLE LA GRAND", "MIX"),
    AgenceGeodis("75", "002175", "GEODIS PARIS", "20 RUE ESCOFFIER", "75012", "PARIS", "MIX"),
    AgenceGeodis("76", "001076", "GEODIS ROUEN", "RUE DE L'ETANG DELPECH, Z.I. EST", "76800", "ST ETIENNE DU ROUVRAY", "MIX"),
    AgenceGeodis("76", "206176", "GEODIS LE HAVRE", "PARC DU HODE, VOIE DES HERONS", "76430", "ST VIGOR D YMONVILLE", "MIX"),
    AgenceGeodis("77", "001077", "GEODIS SEINE & MARNE", "3 RUE CLEMENT ADER", "77170", "BRIE COMTE ROBERT", "MIX"),
    AgenceGeodis("78", "172178", "GEODIS YVELINES", "Z.I. TRAPPES, 8, RUE ALBERT EINSTEIN", "78190", "TRAPPES", "MIX"),
    AgenceGeodis("79", "020079", "GEODIS NIORT", "Z.A. LA PIECE RONDE, ALLEE COMMUNAUTE", "79260", "LA CRECHE", "MIX"),
    AgenceGeodis("80", "028080", "GEODIS AMIENS", "RUE HENRI ET GERMAINE DESJARDIN", "80080", "AMIENS", "MIX"),
    AgenceGeodis("80", "060180", "GEODIS ABBEVILLE", "Z.I.", "80210", "FEUQUIERES EN VIMEU", "MIX"),
    AgenceGeodis("81", "015081", "GEODIS ALBI", "RUE LOUIS BLERIOT, Z.A. DE LA PELBOUSQUIE", "81150", "MARSSAC SUR TARN", "MIX"),
    AgenceGeodis("82", "001082", "GEODIS MONTAUBAN", "ALBASUD, 497, IMPASSE JACQUES DAGUERRE", "82000", "MONTAUBAN", "MIX"),
    AgenceGeodis("83", "001083", "GEODIS TOULON", "227 AVENUE JOSEPH LOUIS LAMBOT, ZI TOULON EST", "83130", "LA GARDE", "MIX"),
    AgenceGeodis("84", "001084", "GEODIS AVIGNON", "278 RUE DES TONNELIERS, PARC DE L'OSERAIE EST", "84130", "LE PONTET", "MIX"),
    AgenceGeodis("85", "001085", "GEODIS LA ROCHE SUR YON", "ZI  DES AJONCS, 37, RUE DE DION BOUTON", "85000", "LA ROCHE SUR YON", "MES"),
    AgenceGeodis("85", "485085", "FRANCE EXPRESS LA ROCHE SUR YON", "Z.I. NORD, RUE MONGE", "85000", "LA ROCHE SUR YON", "EXP"),
    AgenceGeodis("86", "044086", "GEODIS POITIERS", "10, RUE DES ERABLES", "86130", "DISSAY", "MIX"),
    AgenceGeodis("87", "050087", "GEODIS LIMOGES", "3, RUE HENRI GIFFARD, CS 32060", "87000", "LIMOGES", "MIX"),
    AgenceGeodis("88", "001088", "FRANCE EXPRESS EPINAL", "27 RUE DE LA VOIVRE, ZAC DU SAUT DU CERF", "88000", "EPINAL", "EXP"),
    AgenceGeodis("89", "014089", "FRANCE EXPRESS AUXERRE", "Z.I. PLAINE DES ISLES, BP 161 - CEDEX", "89000", "AUXERRE", "MIX"),
    AgenceGeodis("89", "014289", "FRANCE EXPRESS SENS", "Z.I. DE VAUGUILLETTES", "89100", "SENS", "MIX"),
    AgenceGeodis("91", "178191", "GEODIS ESSONNE", "ZAC DE LA TREMBLAIE, 6, RUE MARE A BLOT", "91220", "LE PLESSIS PATE", "MIX"),
    AgenceGeodis("92", "001892", "GEODIS FE HAUTS DE SEINE", "48/50 ROUTE PRINCIPALE DU PORT", "92230", "GENNEVILLIERS", "MIX"),
    AgenceGeodis("94", "063075", "GEODIS VAL DE MARNE", "AVENUE JEAN MONNET", "94450", "LIMEIL BREVANNES", "MES"),
    AgenceGeodis("95", "027095", "GEODIS VAL D'OISE", "PARC D'ACTIVITES DU VERT GALANT, 3, RUE DES OZIERS", "95310", "ST OUEN L AUMONE", "MIX"),
    // --- Belgique ---
    AgenceGeodis("BE", "037002", "GEODIS D&E BELGIUM NV", "BEDRIJVENZONE MACHELEN-CARGO 765", "1830", "MACHELEN (BT.)", "MIX"),
)

/**
 * Agences proposées pour un tiers donné et un environnement choisi.
 * La clé est le code pays hors France, sinon les deux premiers chiffres du code postal.
 * FRANCE_EXPRESS : EXP + MIX. Autres environnements : MES + MIX.
 * QUA : toutes les agences de la clé.
 */
fun agencesPour(tiers: Tiers, environnement: Environnement): List<AgenceGeodis> {
    // Trimming and uppercasing let inputs such as " be " or "Fr" match the uppercase keys used in
    // the table and the "FR" test below. Kotlin's uppercase() is locale-independent, so the result
    // does not change with the device language. The postal code is not uppercased, because only
    // its digits are expected to serve as a key.
    val pays = tiers.codePays.trim().uppercase()
    // Any non-blank country other than FR becomes the key directly, so a Belgian third party with
    // codePays "BE" finds the Belgian row whatever its postal code holds. A blank country code is
    // treated like France: the key becomes the first two characters of the trimmed postal code,
    // for example "69800" gives "69" and " 75012" gives "75". take(2) never throws; a postal code
    // shorter than two characters simply yields a shorter key, which the next check rejects.
    val cle = if (pays != "FR" && pays.isNotEmpty()) pays else tiers.codePostal.trim().take(2)
    // Rejects keys that cannot match any row, such as a three-letter country code like "BEL" or a
    // blank or one-character postal code, without scanning the table. Two-character keys with no
    // rows still pass this check and end up as an empty list from the filter below. Examples are a
    // country without agencies, such as "DE", or a department absent from the table, such as "09"
    // or the "97" taken from a 97xxx postal code.
    if (cle.length != 2) return emptyList()
    // The comparison is exact and case-sensitive, which is why the country code was uppercased
    // first. filter keeps the table's order and allows several rows per key. For "13" it returns
    // GEODIS MARSEILLE, GEODIS MIRAMAS and FRANCE EXPRESS MARSEILLE in that order, and for "20" it
    // returns the three Corsican MIX agencies.
    val dept = AGENCES_GEODIS.filter { it.departement == cle }
    // QUA returns every agency of the key without looking at the activity. For key "13" that means
    // all three agencies, MES and EXP alike. This is also the only environment that would return a
    // row whose activity is not one of MES, EXP or MIX.
    if (environnement == Environnement.QUA) return dept
    // Only FRANCE_EXPRESS selects the EXP network. Every other environment reaching this line
    // falls into the MES branch, so an Environnement value added later gets the MES agencies
    // unless this choice is extended.
    val reseau = if (environnement == Environnement.FRANCE_EXPRESS) "EXP" else "MES"
    // MIX agencies are offered in both networks, while single-activity agencies appear only in
    // theirs. Traced for key "13": FRANCE_EXPRESS keeps only FRANCE EXPRESS MARSEILLE (EXP), and
    // any other non-QUA environment keeps GEODIS MARSEILLE and GEODIS MIRAMAS (MES). A key whose
    // agencies all belong to the other network yields an empty list. For example, key "67" has a
    // single EXP row, so it gives nothing outside FRANCE_EXPRESS and QUA. Key "75" has a single
    // MIX row, so it gives that row for every environment.
    return dept.filter { it.activite in setOf(reseau, "MIX") }
}
