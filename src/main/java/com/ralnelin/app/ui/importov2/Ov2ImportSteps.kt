/*
 * Builds the pieces of a stepwise OV2 import screen in Compose: the top-bar title, back button and
 * info action, and cards for picking a file, choosing how duplicates are handled, previewing the
 * parse and showing the import result. The cards keep no state of their own; they read and write
 * MutableState holders that the caller owns. loadPreview fills the preview state that the file and
 * preview cards read, and importOv2 fills the result state that the result card reads. So a
 * preview appears only after loadPreview has run, and a result only after importOv2 finishes.
 */
package com.ralnelin.app.ui.importov2

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnelin.app.ScreenInfoIcon
import com.ralnelin.app.data.importer.ov2.DuplicateMode
import com.ralnelin.app.data.importer.ov2.Ov2ImportOptions
import com.ralnelin.app.data.importer.ov2.Ov2ImportResult
import com.ralnelin.app.data.importer.ov2.Ov2ImportService
import com.ralnelin.app.data.importer.ov2.Ov2ParseReport
import com.ralnelin.app.data.importer.ov2.Ov2PreviewResult
import com.ralnelin.app.navigation.Routes

@Composable
internal fun ImportTitle() {
    Text("OV2 import")
}

@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
    }
}

@Composable
internal fun ImportActions() {
    ScreenInfoIcon(Routes.OV2_IMPORT)
}

@Composable
internal fun FileCardContent(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    selectedFileName: MutableState<String?>,
    selectedFileSize: MutableState<Long?>,
    previewResult: MutableState<Ov2PreviewResult?>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Krok 1 - Soubor")
        // OV2 files have no registered MIME type, so every file type is offered.
        Button(onClick = { picker.launch(arrayOf("*/*")) }) { Text("Vybrat soubor") }
        Text("Soubor: ${selectedFileName.value ?: "-"}")
        // The size is shown as a raw byte count, so 1234 becomes "1234 B"; a null size shows "-".
        Text("Velikost: ${selectedFileSize.value?.let { "$it B" } ?: "-"}")
        // The count is report.processed, which covers every record read, skipped and faulty ones
        // included. A file with two POIs and one unsupported record therefore shows 3.
        previewResult.value?.let { Text("Zaznamu v souboru: ${it.report.processed}") }
    }
}

@Composable
internal fun DuplicateCardContent(duplicateMode: MutableState<DuplicateMode>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Krok 3 - Duplicity")
        // The pairs set both the order on screen and the label for each mode. The whole row is
        // clickable as well as the button, so tapping the label text also selects the mode.
        // Selection is a comparison with the one shared state value, so exactly one button is on.
        listOf(
            DuplicateMode.SKIP to "Preskocit existujici",
            DuplicateMode.UPDATE to "Aktualizovat existujici",
            DuplicateMode.IMPORT_AS_NEW to "Importovat jako nove",
            DuplicateMode.REPLACE_LIST to "Nahradit cely seznam"
        ).forEach { (mode, label) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { duplicateMode.value = mode },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = duplicateMode.value == mode, onClick = { duplicateMode.value = mode })
                Text(label)
            }
        }
    }
}

@Composable
internal fun PreviewCardContent(previewResult: MutableState<Ov2PreviewResult?>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Krok 4 - Nahled")
        val preview = previewResult.value
        if (preview == null) {
            Text("Nahled se zobrazi po vyberu souboru.")
            // return@Column leaves only the Column's content lambda. The heading stays, and the
            // counts and records are not drawn until a preview exists.
            return@Column
        }
        ReportCounts(preview.report)
        // Coordinates print with Double's default formatting, so 49.19 and 16.6 show as "Radar
        // Brno (49.19, 16.6)". How many records the preview carries is up to the service.
        preview.preview.forEach { record ->
            Text("${record.name} (${record.latitude}, ${record.longitude})")
        }
    }
}

/**
 * Emits its texts straight into the caller's Column, so they take that Column's spacing.
 */
@Composable
private fun ReportCounts(report: Ov2ParseReport) {
    Text("Zpracovano: ${report.processed}, platnych: ${report.valid}")
    Text("Preskoceno: ${report.skipped}, chyb: ${report.errors}")
    UnsupportedTypes(report.unsupportedTypes)
}

@Composable
private fun UnsupportedTypes(types: Set<Int>) {
    // Sorting gives a stable order whatever the set's iteration order, so {9, 1} shows as "1, 9".
    // An empty set adds no line.
    if (types.isNotEmpty()) Text("Nepodporovane typy: ${types.sorted().joinToString()}")
}

@Composable
internal fun ProgressCardContent(onOpenList: (Long) -> Unit, importResult: MutableState<Ov2ImportResult?>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Krok 6 - Vysledek")
        val result = importResult.value
        if (result == null) {
            Text("Zatim zadny import.")
            return@Column
        }
        Text("Zpracovano: ${result.processed}")
        Text("Importovano: ${result.imported}, aktualizovano: ${result.updated}")
        Text("Preskoceno: ${result.skipped}, chyb: ${result.errors}")
        UnsupportedTypes(result.unsupportedTypes)
        // The button hands over result.targetListId. For an import into a new list, this is the id
        // of the list the service created.
        Button(onClick = { onOpenList(result.targetListId) }) { Text("Hotovo") }
    }
}

internal suspend fun loadPreview(
    importService: Ov2ImportService,
    context: Context,
    uri: Uri,
    previewResult: MutableState<Ov2PreviewResult?>
) {
    // If preview throws, the assignment never runs and the previous preview stays in place. The
    // call suspends in the caller's coroutine.
    previewResult.value = importService.preview(context.contentResolver, uri)
}

internal suspend fun importOv2(
    importService: Ov2ImportService,
    context: Context,
    uri: Uri,
    listId: Long,
    selectedFileName: MutableState<String?>,
    duplicateMode: MutableState<DuplicateMode>,
    newListName: MutableState<String>,
    importResult: MutableState<Ov2ImportResult?>
) {
    // The three states are read once, when the call starts, so changes made while the import runs
    // do not reach it. As the data-layer test shows, a listId of -1 together with
    // listNameForCreate makes the service create a list under that name.
    importResult.value = importService.import(
        context.contentResolver,
        uri,
        Ov2ImportOptions(listId, selectedFileName.value, duplicateMode.value, listNameForCreate = newListName.value)
    )
}
