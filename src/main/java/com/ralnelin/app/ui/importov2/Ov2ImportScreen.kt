/*
 * Shows a screen for importing an OV2 file into a POI list: the user picks a document, sees its
 * name, size and a preview, chooses a new or existing target list and a duplicate mode, then
 * starts the import. All state lives in this composable and is passed as MutableState holders into
 * the card composables, which read and write it. The file picker's callback stores the URI, reads
 * file metadata and launches the preview load. A separate effect keeps the list choices in sync
 * with the repository.
 */
package com.ralnelin.app.ui.importov2

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.entity.PoiListEntity
import com.ralnelin.app.data.importer.ov2.DuplicateMode
import com.ralnelin.app.data.importer.ov2.Ov2ImportResult
import com.ralnelin.app.data.importer.ov2.Ov2ImportService
import com.ralnelin.app.data.importer.ov2.Ov2PreviewResult
import com.ralnelin.app.data.repository.PoiListRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun Ov2ImportScreen(
    listRepository: PoiListRepository,
    importService: Ov2ImportService,
    onBack: () -> Unit,
    onOpenList: (Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Held with remember rather than rememberSaveable, so the URI, preview, result and job reset
    // when the activity is recreated, while the file name, size and form choices below survive.
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val selectedFileName = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedFileSize = rememberSaveable { mutableStateOf<Long?>(null) }
    val previewResult = remember { mutableStateOf<Ov2PreviewResult?>(null) }
    val importResult = remember { mutableStateOf<Ov2ImportResult?>(null) }
    // The running import's Job is kept in state so ImportCardContent sees the same job across
    // recompositions.
    val importJob = remember { mutableStateOf<Job?>(null) }

    val createNewList = rememberSaveable { mutableStateOf(true) }
    val newListName = rememberSaveable { mutableStateOf("OV2 import") }
    val selectedListId = rememberSaveable { mutableStateOf<Long?>(null) }
    val duplicateMode = rememberSaveable { mutableStateOf(DuplicateMode.SKIP) }

    val lists = remember { mutableStateOf<List<PoiListEntity>>(emptyList()) }

    // Keyed on Unit, so it runs once per entry into composition and collects until the screen
    // leaves. collectLatest replaces the list on every emission.
    LaunchedEffect(Unit) {
        listRepository.observeAll().collectLatest { items ->
            lists.value = items
            // A default target is set only while nothing is selected, so later emissions never
            // override the user's choice; with an empty repository the selection stays null.
            if (selectedListId.value == null) {
                selectedListId.value = items.firstOrNull()?.id
            }
        }
    }

    // OpenDocument delivers null when the user cancels, and the early return then keeps the
    // previous file and preview.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult

        selectedUri.value = uri
        // Clears the last import's outcome so the progress card doesn't report a result for a
        // different file.
        importResult.value = null

        // Runs the metadata query synchronously inside the callback, before the preview starts.
        val meta = queryMeta(context, uri)
        selectedFileName.value = meta.first
        selectedFileSize.value = meta.second

        // The preview load runs in the composition-bound scope, so it is cancelled if the screen
        // leaves composition.
        scope.launch {
            loadPreview(importService, context, uri, previewResult)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ImportTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = { ImportActions() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                FileCardContent(picker, selectedFileName, selectedFileSize, previewResult)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                NameCardContent(createNewList, newListName, lists, selectedListId)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                DuplicateCardContent(duplicateMode)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                PreviewCardContent(previewResult)
            }

            // Receives both the screen scope and the job holder, so an import started here is tied
            // to this screen's lifetime.
            Card(modifier = Modifier.fillMaxWidth()) {
                ImportCardContent(
                    context,
                    createNewList,
                    selectedListId,
                    scope,
                    importService,
                    selectedFileName,
                    duplicateMode,
                    newListName,
                    selectedUri,
                    importResult,
                    importJob
                )
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                ProgressCardContent(onOpenList, importResult)
            }
        }
    }
}

/**
 * Reads DISPLAY_NAME and SIZE from the first row the provider returns. A null cursor, an empty
 * cursor or a missing column leaves that part of the pair null. For example, a provider with no
 * SIZE column yields (name, null).
 */
private fun queryMeta(context: Context, uri: Uri): Pair<String?, Long?> {
    var name: String? = null
    var size: Long? = null

    // use closes the cursor even if reading a column throws.
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor: Cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

        if (cursor.moveToFirst()) {
            if (nameIndex >= 0) name = cursor.getString(nameIndex)
            // The isNull check keeps an unknown size null instead of reading it as a number.
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
    }

    return name to size
}
