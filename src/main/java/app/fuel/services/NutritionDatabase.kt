/*
 * Holds a fixed in-memory catalogue of foods, where each entry pairs a key, a display name and
 * lookup aliases with a MacroSummary, a Per100g or PerUnit basis, and further portion, section and
 * display values. Two indexes are derived from the catalogue once, when the object initializes: a
 * map from key to definition, and a list of every alias paired with its food, longest alias first.
 * Kotlin runs these initializers in declaration order. The catalogue must therefore stay declared
 * above both indexes, or they would be built from a list that has not been assigned yet.
 */
package app.fuel.services

import app.fuel.model.GrocerySection
import app.fuel.model.MacroSummary

/**
 * Database nutrizionale integrato: alimenti comuni con macro per
 * 100g (o per unità, per gli alimenti venduti a pezzo).
 */
object NutritionDatabase {

  /**
   * The MARK comments only group the source lines; each entry's own GrocerySection argument
   * decides its section. For example, whey sits under the dairy marker but is filed under
   * PROTEINE, and avocado sits under extras but is filed under VERDURA_FRUTTA. Aliases overlap
   * across entries: "ricotta light" belongs to fiocchi_latte while "ricotta" belongs to ricotta,
   * and "fesa" belongs to prosciutto while "fesa di tacchino" belongs to tacchino. The alias index
   * puts the longer phrase first. List order still decides ties, because sortedByDescending is
   * stable: "pollo" and "tonno" both have five letters, and pollo, listed earlier, stays ahead.
   */
  val all: List<FoodDefinition> = listOf(
    // MARK: Proteine
    FoodDefinition("pollo", "Petto di pollo", listOf("petto di pollo", "pollo", "petto pollo", "fusi di pollo", "sovracosce"), MacroSummary(120.0, 23.0, 0.0, 2.6), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.PROTEINE, "🍗", "g"),
    FoodDefinition("tacchino", "Fesa di tacchino", listOf("tacchino", "fesa di tacchino", "petto di tacchino"), MacroSummary(110.0, 24.0, 0.5, 1.5), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.PROTEINE, "🦃", "g"),
    FoodDefinition("uova", "Uova", listOf("uova", "uovo", "uova intere", "due uova", "albume", "albumi"), MacroSummary(143.0, 12.6, 0.7, 9.9),
      FoodDefinition.Basis.PerUnit(55.0), 2.0, "unità", GrocerySection.PROTEINE, "🥚", "unità"),
    FoodDefinition("tonno", "Tonno al naturale", listOf("tonno al naturale", "tonno", "tonno in scatola"), MacroSummary(116.0, 26.0, 0.0, 1.0), FoodDefinition.Basis.Per100g, 80.0, "g", GrocerySection.PROTEINE, "🐟", "g"),
    FoodDefinition("salmone", "Salmone", listOf("salmone", "filetto di salmone", "salmone affumicato"), MacroSummary(208.0, 20.0, 0.0, 13.0), FoodDefinition.Basis.Per100g, 130.0, "g", GrocerySection.PROTEINE, "🍣", "g"),
    FoodDefinition("manzo", "Macinato di manzo", listOf("manzo", "macinato di manzo", "carne macinata", "macinato", "bistecca"), MacroSummary(175.0, 21.0, 0.0, 10.0), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.PROTEINE, "🥩", "g"),
    FoodDefinition("gamberi", "Gamberi", listOf("gamberi", "gamberetti", "mazzancolle"), MacroSummary(99.0, 24.0, 0.2, 0.3), FoodDefinition.Basis.Per100g, 120.0, "g", GrocerySection.PROTEINE, "🍤", "g"),
    FoodDefinition("prosciutto", "Bresaola", listOf("bresaola", "prosciutto crudo", "prosciutto", "fesa", "affettato"), MacroSummary(151.0, 33.0, 0.4, 2.0), FoodDefinition.Basis.Per100g, 50.0, "g", GrocerySection.PROTEINE, "🥓", "g"),

    // MARK: Latticini
    FoodDefinition("yogurt_greco", "Yogurt greco 0%", listOf("yogurt greco 0", "yogurt greco", "yogurt 0%", "greco", "skyr"), MacroSummary(59.0, 10.0, 3.6, 0.4), FoodDefinition.Basis.Per100g, 170.0, "g", GrocerySection.LATTICINI, "🥛", "g"),
    FoodDefinition("fiocchi_latte", "Fiocchi di latte", listOf("fiocchi di latte", "fiocchi latte", "cottage", "ricotta light"), MacroSummary(98.0, 11.0, 3.4, 4.3), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.LATTICINI, "🧀", "g"),
    FoodDefinition("ricotta", "Ricotta", listOf("ricotta"), MacroSummary(146.0, 11.0, 3.0, 10.0), FoodDefinition.Basis.Per100g, 100.0, "g", GrocerySection.LATTICINI, "🧀", "g"),
    FoodDefinition("parmigiano", "Parmigiano", listOf("parmigiano", "grana", "parmigiano reggiano"), MacroSummary(392.0, 33.0, 0.0, 28.0), FoodDefinition.Basis.Per100g, 15.0, "g", GrocerySection.LATTICINI, "🧀", "g"),
    FoodDefinition("latte", "Latte scremato", listOf("latte scremato", "latte parz", "latte"), MacroSummary(36.0, 3.4, 5.0, 0.2), FoodDefinition.Basis.Per100g, 200.0, "ml", GrocerySection.LATTICINI, "🥛", "ml"),
    FoodDefinition("whey", "Proteine whey", listOf("whey", "proteine in polvere", "proteine", "scoop di whey", "misurino", "shake proteico", "frullato proteico"), MacroSummary(400.0, 80.0, 8.0, 6.0), FoodDefinition.Basis.PerUnit(30.0), 1.0, "scoop", GrocerySection.PROTEINE, "💪", "g"),

    // MARK: Carboidrati
    FoodDefinition("riso", "Riso basmati", listOf("riso basmati", "riso", "basmati"), MacroSummary(350.0, 7.5, 78.0, 0.6), FoodDefinition.Basis.Per100g, 80.0, "g", GrocerySection.CARBOIDRATI, "🍚", "g"),
    FoodDefinition("pasta", "Pasta", listOf("pasta integrale", "pasta", "spaghetti", "penne", "fusilli"), MacroSummary(358.0, 13.0, 72.0, 1.5), FoodDefinition.Basis.Per100g, 80.0, "g", GrocerySection.CARBOIDRATI, "🍝", "g"),
    FoodDefinition("patate", "Patate", listOf("patate dolci", "patata dolce", "patate", "patata"), MacroSummary(77.0, 2.0, 17.0, 0.1), FoodDefinition.Basis.Per100g, 200.0, "g", GrocerySection.CARBOIDRATI, "🥔", "g"),
    FoodDefinition("pane", "Pane integrale", listOf("pane integrale", "pane", "fette biscottate", "fetta di pane"), MacroSummary(247.0, 9.0, 41.0, 3.4), FoodDefinition.Basis.PerUnit(40.0), 2.0, "fetta", GrocerySection.CARBOIDRATI, "🍞", "g"),
    FoodDefinition("avena", "Avena", listOf("avena", "fiocchi d'avena", "fiocchi di avena", "porridge", "oats"), MacroSummary(380.0, 13.0, 67.0, 7.0), FoodDefinition.Basis.Per100g, 60.0, "g", GrocerySection.CARBOIDRATI, "🥣", "g"),

    // MARK: Frutta e verdura
    FoodDefinition("banana", "Banana", listOf("banana", "banane"), MacroSummary(89.0, 1.1, 23.0, 0.3), FoodDefinition.Basis.PerUnit(120.0), 1.0, "unità", GrocerySection.VERDURA_FRUTTA, "🍌", "unità"),
    FoodDefinition("mela", "Mela", listOf("mela", "mele"), MacroSummary(52.0, 0.3, 14.0, 0.2), FoodDefinition.Basis.PerUnit(150.0), 1.0, "unità", GrocerySection.VERDURA_FRUTTA, "🍎", "unità"),
    FoodDefinition("frutti_bosco", "Frutti di bosco", listOf("frutti di bosco", "mirtilli", "lamponi", "more", "frutti rossi"), MacroSummary(50.0, 0.7, 12.0, 0.3), FoodDefinition.Basis.Per100g, 100.0, "g", GrocerySection.VERDURA_FRUTTA, "🫐", "g"),
    FoodDefinition("zucchine", "Zucchine", listOf("zucchine", "zucchina"), MacroSummary(17.0, 1.2, 3.1, 0.3), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.VERDURA_FRUTTA, "🥒", "g"),
    FoodDefinition("spinaci", "Spinaci", listOf("spinaci", "spinacino"), MacroSummary(23.0, 2.9, 3.6, 0.4), FoodDefinition.Basis.Per100g, 100.0, "g", GrocerySection.VERDURA_FRUTTA, "🥬", "g"),
    FoodDefinition("pomodorini", "Pomodorini", listOf("pomodorini", "pomodoro", "pomodori", "datterini"), MacroSummary(18.0, 0.9, 3.9, 0.2), FoodDefinition.Basis.Per100g, 100.0, "g", GrocerySection.VERDURA_FRUTTA, "🍅", "g"),
    FoodDefinition("broccoli", "Broccoli", listOf("broccoli", "broccolo"), MacroSummary(34.0, 2.8, 7.0, 0.4), FoodDefinition.Basis.Per100g, 150.0, "g", GrocerySection.VERDURA_FRUTTA, "🥦", "g"),
    FoodDefinition("insalata", "Insalata mista", listOf("insalata", "lattuga", "rucola", "verdura mista", "verdure"), MacroSummary(17.0, 1.4, 2.9, 0.2), FoodDefinition.Basis.Per100g, 80.0, "g", GrocerySection.VERDURA_FRUTTA, "🥗", "g"),

    // MARK: Extra / grassi
    FoodDefinition("olio_evo", "Olio EVO", listOf("olio evo", "olio extravergine", "olio d'oliva", "olio di oliva", "olio"), MacroSummary(884.0, 0.0, 0.0, 100.0), FoodDefinition.Basis.PerUnit(10.0), 1.0, "cucchiaio", GrocerySection.EXTRA, "🫒", "ml"),
    FoodDefinition("burro_arachidi", "Burro d'arachidi", listOf("burro d'arachidi", "burro di arachidi", "burro arachidi", "peanut butter"), MacroSummary(588.0, 25.0, 20.0, 50.0), FoodDefinition.Basis.Per100g, 20.0, "g", GrocerySection.EXTRA, "🥜", "g"),
    FoodDefinition("mandorle", "Mandorle", listOf("mandorle", "noci", "anacardi", "frutta secca"), MacroSummary(579.0, 21.0, 22.0, 50.0), FoodDefinition.Basis.Per100g, 25.0, "g", GrocerySection.EXTRA, "🌰", "g"),
    FoodDefinition("miele", "Miele", listOf("miele"), MacroSummary(304.0, 0.3, 82.0, 0.0), FoodDefinition.Basis.PerUnit(15.0), 1.0, "cucchiaio", GrocerySection.EXTRA, "🍯", "g"),
    FoodDefinition("avocado", "Avocado", listOf("avocado"), MacroSummary(160.0, 2.0, 9.0, 15.0), FoodDefinition.Basis.PerUnit(150.0), 0.5, "unità", GrocerySection.VERDURA_FRUTTA, "🥑", "unità"),
    FoodDefinition("cioccolato", "Cioccolato fondente", listOf("cioccolato fondente", "cioccolato", "fondente"), MacroSummary(546.0, 7.8, 46.0, 31.0), FoodDefinition.Basis.Per100g, 20.0, "g", GrocerySection.EXTRA, "🍫", "g"),
  )

  /**
   * Keys must stay unique. associateBy keeps only the last entry for a repeated key, so a
   * duplicate key would hide the earlier food from definition() while that food's aliases would
   * still appear in aliasIndex. Because the index is built from the list once, its content follows
   * the catalogue order and key spelling exactly as written above.
   */
  private val byKey: Map<String, FoodDefinition> = all.associateBy { it.key }

  /** Tutti gli alias di tutti gli alimenti, ordinati per lunghezza
   *  decrescente. */
  val aliasIndex: List<Pair<String, FoodDefinition>> = all
    .flatMap { food -> food.aliases.map { alias -> alias to food } }
    .sortedByDescending { it.first.length }

  /**
   * Lookup here is exact and case-sensitive, and it covers keys only. definition("yogurt_greco")
   * returns the "Yogurt greco 0%" entry. definition("Yogurt_greco"), a display name such as "Petto
   * di pollo", or an alias such as "skyr" each return null, so free text has to be resolved
   * through aliasIndex instead.
   */
  fun definition(key: String): FoodDefinition? = byKey[key]
}
