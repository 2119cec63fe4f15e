/*
 * Shows the user's profile as editable rows (name, daily targets, routine, weight, foods) and
 * saves them through saveUpdatedProfile; the theme pills write the ThemeManager's mode, which
 * persists it.
 */
package app.fuel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.LocalThemeManager
import app.fuel.ui.components.Pill
import app.fuel.ui.components.PrimaryButton
import app.fuel.ui.components.SectionHeader
import app.fuel.ui.components.fuelCard
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.AppThemeMode
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme

import kotlinx.coroutines.launch

/** Profile — targets, routine and preferences, plus the theme. */
@Composable
fun ProfileScreen() {
    val store = LocalAppStore.current
    val themeManager = LocalThemeManager.current
    val scope = rememberCoroutineScope()
    val profile by store.profile.collectAsState()
    val mode by themeManager.mode.collectAsState()

    // Drafts are keyed on the stored profile, so a save (or any other change) resets them to it.
    var name by remember(profile) { mutableStateOf(profile.name) }
    var kcal by remember(profile) { mutableStateOf(profile.calorieTarget.plain()) }
    var protein by remember(profile) { mutableStateOf(profile.proteinTarget.plain()) }
    var carbs by remember(profile) { mutableStateOf(profile.carbTarget.plain()) }
    var fat by remember(profile) { mutableStateOf(profile.fatTarget.plain()) }
    var meals by remember(profile) { mutableStateOf(profile.mealsPerDay.toString()) }
    var groceryDays by remember(profile) { mutableStateOf(profile.groceryDaysPerWeek.toString()) }
    var trainingDays by remember(profile) { mutableStateOf(profile.trainingDaysPerWeek.toString()) }
    var weight by remember(profile) { mutableStateOf(profile.weightKg.plain()) }
    var preferred by remember(profile) { mutableStateOf(profile.preferredFoods.joinToString(", ")) }
    var avoided by remember(profile) { mutableStateOf(profile.avoidedFoods.joinToString(", ")) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.L)
            .padding(top = Space.S, bottom = TAB_BAR_CLEARANCE),
        verticalArrangement = Arrangement.spacedBy(Space.XL),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Profilo", style = FuelType.fuelTitle, color = Theme.textPrimary)
            Text("Obiettivi e preferenze", style = FuelType.fuelCaption, color = Theme.textSecondary)
        }

        ProfileSection("Tu", null) {
            ProfileField("Nome", name, KeyboardType.Text) { name = it }
        }
        ProfileSection("Obiettivi", "Target giornalieri") {
            ProfileField("Calorie (kcal)", kcal) { kcal = it }
            ProfileField("Proteine (g)", protein) { protein = it }
            ProfileField("Carboidrati (g)", carbs) { carbs = it }
            ProfileField("Grassi (g)", fat) { fat = it }
        }
        ProfileSection("Routine", null) {
            ProfileField("Pasti al giorno", meals) { meals = it }
            ProfileField("Giorni di spesa / settimana", groceryDays) { groceryDays = it }
            ProfileField("Allenamenti / settimana", trainingDays) { trainingDays = it }
            ProfileField("Peso (kg)", weight) { weight = it }
        }
        ProfileSection("Cibi", "Separati da virgola") {
            ProfileField("Preferiti", preferred, KeyboardType.Text) { preferred = it }
            ProfileField("Da evitare", avoided, KeyboardType.Text) { avoided = it }
        }

        PrimaryButton("Salva profilo", Icons.Filled.CheckCircle, onClick = {
            // Unparsable numbers keep the stored value.
            val updated = profile.copy(
                name = name.trim(),
                calorieTarget = kcal.toDoubleOrNull() ?: profile.calorieTarget,
                proteinTarget = protein.toDoubleOrNull() ?: profile.proteinTarget,
                carbTarget = carbs.toDoubleOrNull() ?: profile.carbTarget,
                fatTarget = fat.toDoubleOrNull() ?: profile.fatTarget,
                mealsPerDay = meals.toIntOrNull() ?: profile.mealsPerDay,
                groceryDaysPerWeek = groceryDays.toIntOrNull() ?: profile.groceryDaysPerWeek,
                trainingDaysPerWeek = trainingDays.toIntOrNull() ?: profile.trainingDaysPerWeek,
                weightKg = weight.toDoubleOrNull() ?: profile.weightKg,
                preferredFoods = preferred.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                avoidedFoods = avoided.split(",").map { it.trim() }.filter { it.isNotEmpty() },
            )
            scope.launch { saveUpdatedProfile(store, updated); Haptics.success() }
        })

        Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
            SectionHeader("Tema")
            Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                AppThemeMode.entries.forEach { option ->
                    Box(Modifier.pressable(onClick = { Haptics.selection(); themeManager.mode.value = option })) {
                        Pill(option.label, selected = option == mode)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileSection(title: String, caption: String?, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
        SectionHeader(title, caption)
        Column(Modifier.fillMaxWidth().fuelCard(padding = Space.L)) { content() }
    }
}

/** One editable row: the label on the left, the value on the right. */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Number,
    onValueChange: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = Space.M), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = FuelType.fuelBody, color = Theme.textSecondary, modifier = Modifier.weight(1f))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = FuelType.fuelBody.copy(color = Theme.textPrimary, textAlign = TextAlign.End),
            cursorBrush = SolidColor(Theme.ember),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.weight(1f),
        )
    }
    HorizontalDivider(color = Theme.hairline)
}

/** 2600.0 → "2600", 80.5 → "80.5". */
private fun Double.plain(): String = if (this % 1.0 == 0.0) toInt().toString() else toString()
