/*
 * Defines the app's typography. One font family maps six weight names to a single variable font
 * file, each pinned to its matching wght axis value. A set of fixed text styles and a size-driven
 * helper all draw on that family. Choosing a FontWeight in a style selects the face registered for
 * that weight.
 */
package app.fuel.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import app.fuel.R

/**
 * Nunito — the variable font’s single `wght` axis sets the exact weight
 * per face.
 */
val rounded = FontFamily(
    Font(R.font.nunito_variable, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.nunito_variable, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.nunito_variable, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.nunito_variable, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.nunito_variable, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    Font(R.font.nunito_variable, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(900))),
)

/** Stili di testo dell'app, tutti sulla famiglia Nunito. */
object FuelType {
    // Title is the largest and heaviest style: 28 sp at ExtraBold, which resolves to the face set
    // to wght 800.
    val fuelTitle = TextStyle(fontFamily = rounded, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    val fuelHeadline = TextStyle(fontFamily = rounded, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    val fuelBody = TextStyle(fontFamily = rounded, fontSize = 16.sp, fontWeight = FontWeight.Normal)
    // Callout and caption share Medium (wght 500) and differ only in size, 15 sp against 13 sp.
    val fuelCallout = TextStyle(fontFamily = rounded, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    val fuelCaption = TextStyle(fontFamily = rounded, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    // Micro is the smallest style at 11 sp, yet heavier than body, using SemiBold at wght 600.
    val fuelMicro = TextStyle(fontFamily = rounded, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

    /** Stile numerico arrotondato. */
    fun display(size: TextUnit, weight: FontWeight = FontWeight.Bold) =
        TextStyle(fontFamily = rounded, fontSize = size, fontWeight = weight)
}
