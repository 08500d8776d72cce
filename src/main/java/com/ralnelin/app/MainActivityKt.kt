package com.ralnelin.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

private const val TEST_SOURCE_FILE_NAME = "test_poi.ov2"
/**
 * Backslashes become slashes so Windows-style paths split too; only the last segment, trimmed, is
 * compared, ignoring case. For example, "C:\data\TEST_POI.ov2 " matches. A null name becomes empty
 * and never matches.
 */
private fun isTestSourceFile(sourceFileName: String?): Boolean = sourceFileName?.replace('\\', '/')?.substringAfterLast('/')?.trim().orEmpty().equals(TEST_SOURCE_FILE_NAME, ignoreCase = true)

// Returns null when the asset is missing or cannot be decoded.
private fun loadCompassIconFromAssets(context: Context): ImageBitmap? = runCatching {
    // `use` closes the asset stream even when decoding throws. A missing file makes `open` throw,
    // which `runCatching` turns into null.
    context.assets.open("poi_icons/compass.png").use { input -> BitmapFactory.decodeStream(input)?.asImageBitmap() }
}.getOrNull()

@Composable
private fun QuickNavigateButton(compassIcon: ImageBitmap?, onNavigate: () -> Unit) {
    IconButton(onClick = onNavigate) {
        // Without a loaded bitmap, the built-in arrow icon stands in. Both branches share the same
        // content description, so accessibility text doesn't depend on whether the asset loaded.
        // The 20 dp size applies only to the bitmap.
        if (compassIcon != null) Image(bitmap = compassIcon, contentDescription = "Navigovat", modifier = Modifier.size(20.dp)) else Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Navigovat")
    }
}

/**
 * Keys are matched exactly and case-sensitively. Any unknown key, including an empty one, yields
 * an empty list rather than failing. Every call builds fresh lists.
 */
fun screenInfoTermsFor(screenKey: String): List<ScreenInfoTerm> = when (screenKey) {
    "search" -> listOf(
        ScreenInfoTerm("Vyhledávání", "Vyhledávání prochází názvy, popisy, adresy a města v aktivních seznamech."),
        ScreenInfoTerm("Aktivní seznamy", "Filtr omezuje výsledky jen na seznamy, které mají hlídání zapnuté."),
        ScreenInfoTerm("Aktivní POI", "Filtr zobrazuje jen body, které jsou aktuálně aktivní.")
    )

    "lists" -> listOf(
        ScreenInfoTerm("Seznamy", "Seznamy seskupují POI podle tématu tak, aby bylo snadné je hlídat."),
        ScreenInfoTerm("POI", "POI jsou body, které chcete sledovat, vyhledávat nebo použít pro navigaci."),
        ScreenInfoTerm("Hlídaní", "Zapnuté seznamy se porovnávají s vaší aktuální polohou.")
    )

    "pois" -> listOf(
        ScreenInfoTerm("POI v seznamu", "Zde vidíte všechny body patřící k vybranému seznamu."),
        ScreenInfoTerm("Detail", "Detail otevře podrobnosti o bodu a jeho nastavení."),
        ScreenInfoTerm("Navigovat", "Navigovat spustí externí navigaci na zadané souřadnice.")
    )

    "poi_detail" -> listOf(
        ScreenInfoTerm("Detail POI", "Na této stránce najdete klíčové informace o bodu a jeho nastavení."),
        ScreenInfoTerm("Hlídaní", "Poloha se porovnává s bodem pouze v případě, že je hlídání aktivní."),
        ScreenInfoTerm("Navigovat", "Navigovat otevře externí navigační aplikaci.")
    )

    "poi_edit" -> listOf(
        ScreenInfoTerm("Souřadnice", "POI se ukládá podle zeměpisné šířky a délky."),
        ScreenInfoTerm("Upozornění", "Upozornění je aktivní jen tehdy, když je pro POI nastavena vzdálenost."),
        ScreenInfoTerm("Rearm", "Tato hodnota určuje, kdy může být upozornění znovu aktivováno.")
    )

    "list_edit" -> listOf(
        ScreenInfoTerm("Vzdálenost upozornění", "Tato hodnota určuje, kdy se má zobrazit první varování před POI."),
        ScreenInfoTerm("Rearm", "Rearm je vzdálenost, po které může být varování znovu aktivováno."),
        ScreenInfoTerm("Zobrazení na mapě", "Toto nastavení určuje, zda se seznam zobrazí ve výběru pro mapu.")
    )

    "location_monitor" -> listOf(
        ScreenInfoTerm("Poloha", "Tato stránka ukazuje vaši aktuální polohu a stav monitoringu."),
        ScreenInfoTerm("Přesnost", "Přesnost závisí na dostupném GPS signálu a zařízení."),
        ScreenInfoTerm("Hlídaní", "Zapnuté hlídání porovnává vaši polohu s vybranými POI body.")
    )

    "bubble_settings" -> listOf(
        ScreenInfoTerm("Bublina", "Nastavení plovoucího upozornění je oddělené od hlídání polohy."),
        ScreenInfoTerm("Velikost", "Velikost okna i textu si nastavíte zvlášť."),
        ScreenInfoTerm("Pozice", "Pozice bubliny se po přesunu automaticky uloží.")
    )

    "ov2_import" -> listOf(
        ScreenInfoTerm("OV2 import", "OV2 je formát obsahující POI body, které lze importovat offline."),
        ScreenInfoTerm("Cílový seznam", "Vyberte, jestli chcete vytvořit nový seznam nebo přidat body do existujícího."),
        ScreenInfoTerm("Duplicity", "Různé režimy určují, jak se zachází s již existujícími body.")
    )

    else -> emptyList()
}
