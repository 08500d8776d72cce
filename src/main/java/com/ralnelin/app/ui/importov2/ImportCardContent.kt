/*
 * Builds the import step of a Compose card: a start button, a cancel button and a status line for
 * an OV2 file import. All state is hoisted MutableState owned by the caller, which this code only
 * reads and writes. Starting checks that a file and a target list are chosen, clears the old
 * result, cancels any running job and launches importOv2 in the given scope with the shared
 * states. The stored Job is the single link between the buttons and the status text.
 */
package com.ralnelin.app.ui.importov2

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.importer.ov2.DuplicateMode
import com.ralnelin.app.data.importer.ov2.Ov2ImportResult
import com.ralnelin.app.data.importer.ov2.Ov2ImportService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every argument is either a dependency or caller-held state; nothing is remembered here, so each
 * value lives only as long as the caller keeps it.
 */
@Composable
internal fun ColumnScope.ImportCardContent(
    context: Context,
    createNewList: MutableState<Boolean>,
    selectedListId: MutableState<Long?>,
    scope: CoroutineScope,
    importService: Ov2ImportService,
    selectedFileName: MutableState<String?>,
    duplicateMode: MutableState<DuplicateMode>,
    newListName: MutableState<String>,
    selectedUri: MutableState<Uri?>,
    importResult: MutableState<Ov2ImportResult?>,
    importJob: MutableState<Job?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Krok 5 - Import")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Checks run in order: a missing Uri stops first, then a missing list when reusing
            // one; each shows a short toast and launches nothing.
            Button(
                onClick = {
                    val uri = selectedUri.value
                    if (uri == null) {
                        Toast.makeText(context, "Nejprve vyberte OV2 soubor.", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    // -1 stands for "no existing list" (new list or nothing selected)
                    val listId = if (createNewList.value) -1L else selectedListId.value ?: -1L
                    if (!createNewList.value && listId <= 0L) {
                        Toast.makeText(context, "Vyberte cilovy seznam.", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    importResult.value = null
                    importJob.value?.cancel()
                    importJob.value = scope.launch {
                        importOv2(
                            importService = importService,
                            context = context,
                            uri = uri,
                            listId = listId,
                            selectedFileName = selectedFileName,
                            duplicateMode = duplicateMode,
                            newListName = newListName,
                            importResult = importResult,
                        )
                    }.also { job ->
                        // Clears the stored job once it ends, so that the status below recomposes.
                        job.invokeOnCompletion { if (importJob.value === job) importJob.value = null }
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                Text(text = "Spustit import")
            }
            // This only cancels the job; any earlier importResult stays as it is.
            Button(
                onClick = {
                    importJob.value?.cancel()
                },
                modifier = Modifier.weight(1f),
            ) {
                Text(text = "Zrusit")
            }
        }
        // The status is read from the stored job, which is cleared when it ends, so a finished or
        // cancelled job shows idle.
        val isImporting = importJob.value?.isActive == true
        Text(text = "Stav: " + if (isImporting) "bezi" else "idle")
    }
}
