/*
 * Hosts the app's Compose UI. The activity takes the dependency container from the application
 * object and hands it to a NavHost, whose string routes carry list and POI ids as Long arguments.
 * Screens receive repositories and navigation lambdas rather than the controller, so each screen
 * only loads or observes data and reports where to go next. Editors load an entity once in an
 * id-keyed LaunchedEffect, keep the form in saveable strings, and call onSaved only after the
 * repository write returns. The POI list and detail screens also read the current location from
 * the container's location monitor to colour pins, draw a bearing compass and offer a test alert
 * when isTestSourceFile accepts the list's source file name.
 */
package com.ralnelin.app

import android.content.Context
import android.content.pm.PackageInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralnelin.app.data.repository.PoiListRepository
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import com.ralnelin.app.data.entity.PoiListEntity
import kotlinx.coroutines.launch
import android.location.Location
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.ralnelin.app.data.repository.PoiRepository
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.util.CoordinateParser
import androidx.compose.runtime.MutableState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import android.media.RingtoneManager
import androidx.compose.material3.FilledTonalButton
import androidx.compose.ui.platform.LocalUriHandler
import android.widget.Toast
import androidx.compose.foundation.layout.height
import com.ralnelin.app.util.NavigationIntents
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import com.ralnelin.app.navigation.Routes
import com.ralnelin.app.ui.importov2.Ov2ImportScreen
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Starts the app: the navigation of PoiWApp over the container of PoiWApplication. */
class MainActivity : ComponentActivity() {
    /**
     * The cast to PoiWApplication throws ClassCastException if the manifest names a different
     * Application class, so every screen depends on that class being the app's application.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is read once for each activity creation, and that same instance is passed
        // to every destination of the graph below.
        val container = (application as PoiWApplication).container
        setContent {
            MaterialTheme {
                // MaterialTheme wraps the whole graph, so the typography and colorScheme lookups
                // in every screen resolve against this one theme.
                PoiWApp(container)
            }
        }
    }
}

/**
 * Builds the navigation graph. An id of 0 in list_edit/0 or poi_edit/{listId}/0 asks the editor
 * for a new item, because both editors load only when the id is greater than zero. Arguments are
 * typed as LongType, and the ?: 0L fallbacks turn a missing bundle into that same new-item id.
 */
@Composable
private fun PoiWApp(container: AppContainer) {
    // rememberNavController keeps the back stack across recompositions of PoiWApp, so navigate and
    // popBackStack calls from any screen act on one stack.
    val navController = rememberNavController()
    // The context is read here only to build the version label; screens fetch their own context.
    val context = LocalContext.current
    // Keyed on the context, so the package manager is queried once and not on every recomposition
    // of the graph.
    val appVersion = remember(context) { readInstalledAppVersionText(context) }
    // The start route is the lists screen, so every popBackStack chain ends there.
    NavHost(
        navController = navController,
        startDestination = "lists",
        builder = {
            composable(route = "lists") {
                // Create passes id 0 to the list editor, while edit passes the real id. That id is
                // how ListEditorScreen tells the two cases apart.
                ListsScreen(
                    appVersion = appVersion,
                    repository = container.poiListRepository,
                    onOpenList = { id -> navController.navigate("pois/$id") },
                    onCreateList = { navController.navigate("list_edit/0") },
                    onEditList = { id -> navController.navigate("list_edit/$id") },
                    onImportOv2 = { navController.navigate("ov2_import") },
                    onOpenLocationMonitor = { navController.navigate("location_monitor") }
                )
            }
            composable(route = "location_monitor") {
                // The monitor screen can push the bubble settings on top of itself, and back from
                // those settings returns here.
                LocationMonitorScreen(
                    onBack = { navController.popBackStack() },
                    onOpenBubbleSettings = { navController.navigate("bubble_settings") }
                )
            }
            composable(route = "bubble_settings") {
                // Bubble settings need no repository; they read and write overlay preferences
                // through the context.
                BubbleSettingsScreen(onBack = { navController.popBackStack() })
            }
            composable(route = "ov2_import") {
                // Both callbacks simply pop this screen, so after an import the user is back on
                // the screen that opened it, which is the lists screen in this graph.
                Ov2ImportScreen(
                    listRepository = container.poiListRepository,
                    importService = container.ov2ImportService,
                    onBack = { navController.popBackStack() },
                    onOpenList = { navController.popBackStack() }
                )
            }
            composable(
                route = "list_edit/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) { entry ->
                ListEditorScreen(
                    repository = container.poiListRepository,
                    listId = entry.arguments?.getLong("listId") ?: 0L,
                    onSaved = { navController.popBackStack() },
                )
            }
            composable(
                route = "pois/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) { entry ->
                val listId = entry.arguments?.getLong("listId") ?: 0L
                // Add opens the POI editor with poi id 0 under this list. Edit passes the real poi
                // id, and view and search pass only the ids their routes need.
                PoiListScreen(
                    listId = listId,
                    listRepository = container.poiListRepository,
                    poiRepository = container.poiRepository,
                    onBack = { navController.popBackStack() },
                    onAddPoi = { navController.navigate("poi_edit/$listId/0") },
                    onEditPoi = { poiId -> navController.navigate("poi_edit/$listId/$poiId") },
                    onViewPoi = { poiId -> navController.navigate("poi_detail/$poiId") },
                    onSearch = { navController.navigate("search/$listId") },
                )
            }
            composable(
                route = "poi_edit/{listId}/{poiId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                    navArgument("poiId") { type = NavType.LongType },
                ),
            ) { entry ->
                // The save goes to the list of the route's list id, so the same screen serves
                // entries from the list, detail and search screens.
                val listId = entry.arguments?.getLong("listId") ?: 0L
                // The editor receives both ids. The list id decides where a new POI is created and
                // which list screen is shown after saving.
                PoiEditorScreen(
                    listId = listId,
                    poiId = entry.arguments?.getLong("poiId") ?: 0L,
                    repository = container.poiRepository,
                    onSaved = {
                        navController.navigate("pois/$listId") {
                            // popUpTo with inclusive removes the old pois/{listId} entry and
                            // everything above it before pushing a fresh one. For example, the
                            // stack lists → pois/3 → poi_edit/3/0 becomes lists → pois/3 after
                            // saving, so back from the list does not return to the editor.
                            popUpTo("pois/$listId") { inclusive = true }
                        }
                    },
                )
            }
            composable(
                route = "poi_detail/{poiId}",
                arguments = listOf(
                    navArgument("poiId") { type = NavType.LongType },
                ),
            ) { entry ->
                PoiDetailScreen(
                    poiId = entry.arguments?.getLong("poiId") ?: 0L,
                    poiRepository = container.poiRepository,
                    listRepository = container.poiListRepository,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "search/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) { entry ->
                SearchScreen(
                    listId = entry.arguments?.getLong("listId") ?: 0L,
                    poiRepository = container.poiRepository,
                    listRepository = container.poiListRepository,
                    onBack = { navController.popBackStack() },
                    onOpenDetail = { poiId -> navController.navigate("poi_detail/$poiId") },
                )
            }
        },
    )
}

// Label such as "v1.2 (code 3)"; falls back to "v?" when the package info can't be read.
private fun readInstalledAppVersionText(context: Context): String {
    // getPackageInfo throws NameNotFoundException when the package is unknown; runCatching turns
    // any such failure into null.
    val packageInfo: PackageInfo? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    // versionName can itself be null, so "?" also covers a readable package without a version
    // name, e.g. "v? (code 7)".
    val versionName = packageInfo?.versionName ?: "?"
    // This is null only when packageInfo is null, so the code part is dropped exactly when the
    // package info could not be read, giving plain "v?".
    val versionCode = packageInfo?.longVersionCode
    return if (versionCode != null) "v$versionName (code $versionCode)" else "v$versionName"
}

/**
 * Shows all stored lists as cards between a location-monitor button at the top and an import
 * button and the version label at the bottom; a floating button creates a new list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ListsScreen(
    appVersion: String,
    repository: PoiListRepository,
    onOpenList: (Long) -> Unit,
    onCreateList: () -> Unit,
    onEditList: (Long) -> Unit,
    onImportOv2: () -> Unit,
    onOpenLocationMonitor: () -> Unit,
) {
    // The initial empty list means the first frame shows no cards; the cards appear when
    // observeAll first emits and update on every later emission.
    val lists by repository.observeAll().collectAsState(initial = emptyList())
    // Scaffold places the floating action button over the content, and its padding keeps the list
    // clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("POIW") },
                actions = { ScreenInfoIcon(Routes.LISTS) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreateList) {
                Icon(Icons.Default.Add, contentDescription = "Create list")
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A fixed first item, so the monitor button stays above the cards however many lists
            // exist.
            item {
                TextButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onOpenLocationMonitor,
                ) {
                    Text("Open location monitor")
                }
            }
            // One card per stored list, in the order the repository flow emits them.
            items(lists) { list ->
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    // Tapping anywhere on the row opens the list's POIs with its id.
                    ListItem(
                        modifier = Modifier
                            .clickable { onOpenList(list.id) }
                            .fillMaxWidth(),
                        headlineContent = { Text(list.name) },
                        trailingContent = {
                            IconButton(onClick = { onEditList(list.id) }) {
                                // The icon button handles its own tap, so pressing it opens the
                                // editor and not the list.
                                Icon(Icons.Default.Edit, contentDescription = "Edit list")
                            }
                        },
                    )
                }
            }

            // This item and the version label come after all list cards, so they follow the last
            // list.
            item {
                TextButton(modifier = Modifier.fillMaxWidth(), onClick = onImportOv2) {
                    Text("OV2 / CSV import (text)")
                }
            }
            item {
                // Shows the text built once by readInstalledAppVersionText.
                Text(appVersion, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Edits or creates one POI list. A listId above zero loads that list; any other id starts a blank
 * form with default distances. Save writes through the repository and then calls onSaved, and
 * delete appears only for a loaded list.
 */
@Composable
private fun ListEditorScreen(
    repository: PoiListRepository,
    listId: Long,
    onSaved: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition;
    // onSaved is called inside them after the write.
    val coroutineScope = rememberCoroutineScope()
    // A plain remember, so after activity recreation this is false again and the form stays hidden
    // until the load effect runs once more.
    var loaded by remember { mutableStateOf(false) }
    // Null means a new list; non-null switches the save button to update and shows the delete
    // button.
    var existing by remember { mutableStateOf<PoiListEntity?>(null) }

    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Distances are held as text for the fields. These defaults match the fallbacks used when the
    // text does not parse.
    var defaultAlert by rememberSaveable { mutableStateOf("500") }
    var defaultRearm by rememberSaveable { mutableStateOf("2500") }
    var isEnabled by rememberSaveable { mutableStateOf(true) }
    // Starts true, so a new list is visible on the map unless the user clears the box.
    var isVisible by rememberSaveable { mutableStateOf(true) }

    // Keyed on listId, so the load runs once per id. If the id is positive but getById returns
    // null, existing stays null and the form behaves as a new list, although the title still reads
    // as an edit.
    LaunchedEffect(listId) {
        if (listId > 0) {
            existing = repository.getById(listId)
            existing?.let {
                name = it.name
                // A null description is shown as an empty field; on save a blank field becomes
                // null again, so an absent description round-trips as absent.
                description = it.description.orEmpty()
                // The stored Int distances become text here and are parsed back on save.
                defaultAlert = it.defaultAlertDistanceM.toString()
                defaultRearm = it.defaultRearmDistanceM.toString()
                isEnabled = it.isEnabled
                isVisible = it.isVisibleOnMap
            }
        }
        // Set whether or not a list was found, so the form always appears once the effect has run.
        loaded = true
    }

    // Nothing is drawn until loading ends, so the fields never show defaults that then jump to the
    // stored values.
    if (!loaded) return

    // The title reflects the requested id, not whether a list was actually found.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (listId > 0) "Upravit seznam" else "Novy seznam")
                },
                actions = { ScreenInfoIcon(Routes.LIST_EDIT) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Import details appear only for a list that was loaded, never for a new one.
            existing?.let { list ->
                Text(text = "Zdroj: ${list.sourceFileName ?: "-"}")
                // The timestamp text comes from formatTimestamp, which receives lastImportedAt as
                // stored.
                Text(text = "Posledni import: ${formatTimestamp(list.lastImportedAt)}")
                Text(text = "Pocet POI: ${list.itemCount}")
            }
            // Name is required: the save handler ignores the press while it is blank.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nazev") }
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Popis") }
            )
            // Only digits survive the filter, so parsing can fail only on an empty field or a
            // number too large for Int. Both fall back to 500, e.g. "" gives 500 while "0" stays
            // 0.
            OutlinedTextField(
                value = defaultAlert,
                onValueChange = { defaultAlert = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vychozi spousteci vzdalenost (m)") }
            )
            // Filtered the same way; an empty or overflowing value falls back to 2500.
            OutlinedTextField(
                value = defaultRearm,
                onValueChange = { defaultRearm = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vychozi rearm vzdalenost (m)") }
            )

            // The checkbox state is stored as the list's enabled flag on save.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isEnabled,
                    onCheckedChange = { isEnabled = it }
                )
                Text("Zapnout hlidani")
            }
            // Saved as visibleOnMap for both create and update.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isVisible,
                    onCheckedChange = { isVisible = it }
                )
                Text("Zobrazit na mape")
            }

            // The checks run before launching, so a blank name ends the handler without a message
            // or a write. The distances are parsed here from the current field text.
            Button(
                onClick = {
                    if (name.isBlank()) return@Button
                    val alert = defaultAlert.toIntOrNull() ?: 500
                    val rearm = defaultRearm.toIntOrNull() ?: 2500

                    coroutineScope.launch {
                        // existing is read once when the coroutine starts, so the branch cannot
                        // change halfway through the save.
                        val current = existing
                        // Null here means either a new list or an id that did not load; both paths
                        // create.
                        if (current == null) {
                            // A blank description is stored as null, like in update.
                            repository.create(
                                name = name,
                                description = description.takeIf { it.isNotBlank() },
                                defaultAlertDistanceM = alert,
                                defaultRearmDistanceM = rearm,
                                enabled = isEnabled,
                                visibleOnMap = isVisible
                            )
                        } else {
                            // update copies the list, so the id, source and import fields stay and
                            // only the edited ones change, plus updatedAt.
                            repository.update(
                                current,
                                name = name,
                                description = description.takeIf { it.isNotBlank() },
                                defaultAlertDistanceM = alert,
                                defaultRearmDistanceM = rearm,
                                enabled = isEnabled,
                                visibleOnMap = isVisible
                            )
                        }
                        // Runs only after the save returns, so the caller sees the stored state.
                        onSaved()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The same button serves create and update; only the repository call inside
                // differs.
                Text("Ulozit")
            }

            // Both conditions must hold, so a positive id whose list was not found shows no delete
            // button.
            if (listId > 0 && existing != null) {
                // The error colours come from the theme, making this button stand out from save.
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // existing is assigned only in the load effect, so once this button is
                            // shown it holds the loaded list.
                            repository.delete(existing!!)
                            // Called after delete returns, so the screen that opened the editor
                            // sees the list already removed.
                            onSaved()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Smazat")
                }
            }
        }
    }
}

/**
 * Shows the POIs of one list as cards with a coloured pin, an optional compass badge, coordinates,
 * a clipped description and a menu. It observes both the POIs and the device location, so
 * distances and colours refresh when either changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PoiListScreen(
    listId: Long,
    listRepository: PoiListRepository,
    poiRepository: PoiRepository,
    onBack: () -> Unit,
    onAddPoi: () -> Unit,
    onEditPoi: (Long) -> Unit,
    onViewPoi: (Long) -> Unit,
    onSearch: () -> Unit
) {
    // The context serves colour lookups, the compass asset and the application cast below.
    val context = LocalContext.current
    // Same cast as in MainActivity; it throws if the application is not PoiWApplication.
    val app = context.applicationContext as PoiWApplication
    // Read once for the screen's lifetime; the manager supplies the location flow.
    val locationMonitorManager = remember { app.container.locationMonitorManager }
    // Loaded once per context; the result may be null, and both badge paths then fall back.
    val compassIcon = remember(context) { loadCompassIconFromAssets(context) }
    // Null until the first fix arrives; until then pins use the default or alert colour and
    // non-alert POIs get no badge.
    val currentLocation by locationMonitorManager.currentLocation.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // Starts empty and refills from the repository flow, so deletes and edits show up without
    // reloading.
    val pois by poiRepository.observeByList(listId).collectAsState(initial = emptyList())
    // A placeholder title shown until the list loads, and kept if the list is not found.
    var listName by remember { mutableStateOf("Seznam") }
    // Stays false if the list is missing, so non-alert POIs never show a badge in that case.
    var allowTestAlertForList by remember { mutableStateOf(false) }

    // Load the list's name and whether it comes from a test source file
    LaunchedEffect(listId) {
        // A null result leaves both states at their defaults.
        listRepository.getById(listId)?.let {
            listName = it.name
            // Decides whether POIs without alerts still get a compass badge once a location is
            // known.
            allowTestAlertForList = isTestSourceFile(it.sourceFileName)
        }
    }

    // The top bar holds back, search and the info icon; the floating button adds a POI to this
    // list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(listName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Zpět"
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onSearch) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Hledat"
                        )
                    }
                    ScreenInfoIcon(Routes.POIS)
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddPoi) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Přidat"
                )
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One card per POI in the order the repository emits them.
            items(pois) { poi ->
                var showMenu by remember(poi.id) { mutableStateOf(false) }

                // Tapping the card opens the detail screen, the same as the first menu entry.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onViewPoi(poi.id) }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the text column all width left after the menu button.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(12.dp)
                        ) {
                            // The alert colour wins regardless of distance. Otherwise, with a
                            // known location, a POI closer than 50 m gets the nearby colour, e.g.
                            // 30 m gives nearby and 80 m the default. Without a location the
                            // default is used.
                            val pinColor = when {
                                poi.isAlertEnabled -> Color(context.getColor(R.color.poi_pin_alert))
                                currentLocation != null -> {
                                    val loc = currentLocation!!
                                    // distanceBetween writes its result into the first slot of the
                                    // array, so a one-element array is enough.
                                    val d = FloatArray(1)
                                    // Gives the ellipsoidal distance in metres between the current
                                    // position and the POI.
                                    Location.distanceBetween(
                                        loc.latitude,
                                        loc.longitude,
                                        poi.latitude,
                                        poi.longitude,
                                        d
                                    )
                                    // A strict comparison, so exactly 50 m still counts as not
                                    // nearby.
                                    if (d[0] < DEFAULT_ARRIVAL_TOLERANCE_METERS) Color(context.getColor(R.color.poi_pin_nearby))
                                    else Color(context.getColor(R.color.poi_pin_default))
                                }
                                else -> Color(context.getColor(R.color.poi_pin_default))
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(bottom = 4.dp)
                            ) {
                                // The pin tint is the colour chosen above; the size matches the
                                // row's text height.
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = "Bod zájmu",
                                    tint = pinColor,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // fill = false lets a short name take only its own width, so
                                    // the badge sits right after it; a long name shrinks to leave
                                    // room.
                                    Text(
                                        text = poi.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        modifier = Modifier.weight(1f, fill = false)
                                    )
                                    // Alert-enabled POIs always get a badge slot, with or without
                                    // a location. Other POIs get one only when a location is known
                                    // and the list counts as a test list.
                                    if (poi.isAlertEnabled || (currentLocation != null && allowTestAlertForList)) {
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // Null exactly when no location is known, which selects
                                        // the plain placeholder below instead of the compass.
                                        val distMeters = currentLocation?.let { loc ->
                                            if (POI_PINS_TEST_CIRCLES) {
                                                // In test mode the shown distance is 65% of the
                                                // POI's alert distance, or of 1000 when that is
                                                // missing or not positive. For example, 400 gives
                                                // 260, and null gives 650.
                                                val maxDistance = poi.alertDistanceM?.toFloat()?.takeIf { it > 0f } ?: 1000f
                                                (maxDistance * 0.65f).coerceIn(0f, maxDistance)
                                            } else {
                                                val d = FloatArray(1)
                                                // Measured mode: the real distance from the current
                                                // position, as for the pin colour.
                                                Location.distanceBetween(
                                                    loc.latitude, loc.longitude,
                                                    poi.latitude, poi.longitude,
                                                    d
                                                )
                                                d[0]
                                            }
                                        }
                                        // The bearing is measured from north; the device heading
                                        // is not used, so the badge points as if the top of the
                                        // screen were north. The 0 fallback only occurs without a
                                        // location, when the compass is not drawn.
                                        val compassAngle = currentLocation?.let { loc ->
                                            if (POI_PINS_TEST_CIRCLES) 120f
                                            else bearingInPoiCircleCoordinateSystem(
                                                loc.latitude, loc.longitude,
                                                poi.latitude, poi.longitude
                                            )
                                        } ?: 0f

                                        // A compass with distance when a location exists;
                                        // otherwise an unrotated image of the same size with no
                                        // distance.
                                        if (distMeters != null) {
                                            CompassIcon(
                                                compassBitmap = compassIcon,
                                                angleDegrees = compassAngle,
                                                distanceMeters = distMeters,
                                                onClick = { }
                                            )
                                        } else {
                                            // 28 dp matches the compass column's 24 dp icon plus
                                            // its 2 dp padding on each side.
                                            val compassSize = 28.dp
                                            Box(modifier = Modifier.size(compassSize).padding(2.dp)) {
                                                // With no bitmap the box stays empty but still
                                                // reserves the space.
                                                if (compassIcon != null) Image(
                                                    bitmap = compassIcon,
                                                    contentDescription = "Směrovka k horkovzdušnému balónu",
                                                    modifier = Modifier.matchParentSize()
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Always five decimals, regardless of how the coordinate was entered.
                            Text(
                                text = formatCoordinates(poi.latitude, poi.longitude),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 4.dp)
                            )

                            // Null and empty descriptions both skip the text; longer ones are cut
                            // to two lines with an ellipsis.
                            if (!poi.description.isNullOrEmpty()) {
                                Text(
                                    text = poi.description,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }

                        // The box anchors the dropdown to the menu button so it opens beside it.
                        Box {
                            IconButton(
                                onClick = { showMenu = true },
                                modifier = Modifier.padding(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.MoreVert,
                                    contentDescription = "Menu"
                                )
                            }
                            // The menu closes on dismissal and also inside every item's click
                            // handler.
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false }
                            ) {
                                // Same action as tapping the card.
                                DropdownMenuItem(
                                    text = { Text("Celá obrazovka") },
                                    onClick = {
                                        showMenu = false
                                        onViewPoi(poi.id)
                                    }
                                )
                                // Opens the editor for this POI; the route also carries the list
                                // id so the save returns to this list.
                                DropdownMenuItem(
                                    text = { Text("Upravit") },
                                    onClick = {
                                        showMenu = false
                                        onEditPoi(poi.id)
                                    }
                                )
                                // Deletes without confirmation. The row disappears when
                                // observeByList emits the list without it.
                                DropdownMenuItem(
                                    text = { Text("Smazat") },
                                    onClick = {
                                        showMenu = false
                                        // The repository also recounts the list's items.
                                        scope.launch { poiRepository.delete(poi) }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// A position closer than this to a POI gives its pin the nearby colour.
private const val DEFAULT_ARRIVAL_TOLERANCE_METERS = 50f

// When true, the compass badges show a synthetic distance and angle instead of measured ones.
private const val POI_PINS_TEST_CIRCLES = false

/**
 * Locale.ROOT keeps the decimal point a dot on any device, e.g. 50.0876543 and 14.4 give
 * "50.08765, 14.40000".
 */
private fun formatCoordinates(latitude: Double, longitude: Double): String =
    String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)

/**
 * Initial great-circle bearing from the first point to the second: 0 is north, growing clockwise,
 * always in 0 until 360.
 */
private fun bearingInPoiCircleCoordinateSystem(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
    // The formula needs radians; only the longitude difference matters, not the absolute
    // longitudes.
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaLambda = Math.toRadians(lon2 - lon1)
    // The east-west component of the direction, scaled by the cosine of the target latitude.
    val y = sin(deltaLambda) * cos(phi2)
    // The north-south component. For two points on one meridian this reduces to sin(phi2 - phi1).
    val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
    // atan2 returns -180 to 180; adding 360 and taking the remainder maps this to 0 until 360. For
    // example, from (0, 0) to (0, 1) y is positive and x is 0, giving 90 (east); to (0, -1) it
    // gives -90, which becomes 270.
    return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
}

// The compass image turned towards the POI, with the distance under it.
@Composable
private fun CompassIcon(compassBitmap: ImageBitmap?, angleDegrees: Float, distanceMeters: Float, onClick: () -> Unit) {
    // The whole column is clickable, so the image and the distance text share one tap target.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // rotate turns clockwise by the given degrees, matching a bearing that grows clockwise
        // from north, so an upward-pointing image ends up facing the POI.
        val iconModifier = Modifier.size(24.dp).rotate(angleDegrees)
        if (compassBitmap != null) {
            Image(bitmap = compassBitmap, contentDescription = "Směr k POI", modifier = iconModifier)
        } else {
            // The fallback arrow also points up at 0 degrees, so it turns the same way as the
            // bitmap.
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Směr k POI", modifier = iconModifier)
        }
        // Below 1000 m the metres are truncated, not rounded, e.g. 999.9 gives "999 m". From 1000
        // m on, kilometres with one decimal, e.g. 1234 gives "1.2 km".
        Text(
            text = if (distanceMeters < 1000f) "${distanceMeters.toInt()} m"
            else String.format(Locale.ROOT, "%.1f km", distanceMeters / 1000f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Loads an existing point of interest into editable state, lays out the form
// fields and the save button, and saves the result.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PoiEditorScreen(listId: Long, poiId: Long, repository: PoiRepository, onSaved: () -> Unit) {
    // The context is used only for the validation toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    // Null means a new POI, or a positive id that was not found; in both cases saving creates.
    var existing by remember { mutableStateOf<PoiEntity?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var coordinates by rememberSaveable { mutableStateOf("") }
    // An empty distance field means no own value: it parses to null and is passed on as null.
    var alertDistanceText by rememberSaveable { mutableStateOf("") }
    var rearmDistanceText by rememberSaveable { mutableStateOf("") }

    // Keyed on poiId; a missing POI leaves the form blank but the title still reads as an edit.
    LaunchedEffect(poiId) {
        if (poiId > 0L) {
            existing = repository.getById(poiId)
            existing?.let {
                name = it.name
                // A null description is shown empty; saving turns a blank field back into null.
                description = it.description ?: ""
                // Coordinates are written back in the same "lat, lon" comma form the field label
                // asks for, so an unchanged field parses again on save.
                coordinates = "${it.latitude}, ${it.longitude}"
                // A null distance shows as an empty field and saves again as null.
                alertDistanceText = it.alertDistanceM?.toString().orEmpty()
                rearmDistanceText = it.rearmDistanceM?.toString().orEmpty()
            }
        }
        // Set even when nothing was found, so the form always appears after the load effect.
        loaded = true
    }
    // Nothing is drawn until loading ends, so saved text is not shown and then overwritten
    // mid-frame.
    if (!loaded) return

    Scaffold(
        topBar = { TopAppBar(title = { Text(if (poiId > 0L) "Upravit POI" else "Nové POI") }, actions = { ScreenInfoIcon(Routes.POI_EDIT) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Název") })
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Popis") })
            OutlinedTextField(coordinates, { coordinates = it }, Modifier.fillMaxWidth(), label = { Text("Souřadnice lat,lon") })
            // Only digits are kept, so parsing fails only for an empty field or a value beyond
            // Int.
            OutlinedTextField(
                alertDistanceText, { alertDistanceText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                label = { Text("Vzdálenost pro alarm v metrech (100 = 100 m, prázdné = výchozí)") },
            )
            OutlinedTextField(
                rearmDistanceText, { rearmDistanceText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                label = { Text("Znovuvystřelení po vzdálení v metrech (reálná vzdálenost, prázdné = výchozí)") },
            )
            Button({
                // CoordinateParser.parse returns null for text it cannot read, which stops the
                // save with a toast.
                val parsed = CoordinateParser.parse(coordinates)
                // A blank name and bad coordinates get the same single message, and nothing is
                // written.
                if (name.isBlank() || parsed == null) {
                    Toast.makeText(context, "Zadejte nazev a platne souradnice.", Toast.LENGTH_SHORT).show()
                } else {
                    // The parsed result destructures into latitude then longitude.
                    val (lat, lon) = parsed
                    scope.launch {
                        // Parsed inside the coroutine from the current text; an empty field gives
                        // null.
                        val alertMeters = alertDistanceText.toIntOrNull()
                        val rearmMeters = rearmDistanceText.toIntOrNull()
                        // Taken once so the create or update choice stays fixed for this save.
                        val old = existing
                        // The name is trimmed and a blank description becomes null here; those two
                        // values of p are what the repository calls receive. createdAt keeps the
                        // old value or takes the current time.
                        val p = PoiEntity(old?.id ?: 0L, listId, name.trim(), description.ifBlank { null }, lat, lon, old?.createdAt ?: System.currentTimeMillis(), old?.executionOrder, alertMeters, rearmMeters)
                        // Both repository calls also keep the list's item count in step.
                        if (old != null) repository.update(old, p.name, p.description, lat, lon, alertMeters, rearmMeters)
                        else repository.create(listId, p.name, p.description, lat, lon, alertMeters, rearmMeters)
                        // Runs after the repository call returns, so the list screen pushed by
                        // onSaved already sees the change.
                        onSaved()
                    }
                }
            }, Modifier.fillMaxWidth()) { Text("Uložit") }
        }
    }
}

// Helper functions that read and write the MutableState values used by the POI editor screen.

private fun readLoaded(loaded: MutableState<Boolean>) = loaded.value
/**
 * Writing through these helpers recomposes readers exactly as assigning the delegated var does.
 */
private fun writeLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }

private fun readExisting(existing: MutableState<PoiEntity?>) = existing.value
/**
 * Storing null here puts the editor back into create mode.
 */
private fun writeExisting(existing: MutableState<PoiEntity?>, entity: PoiEntity?) { existing.value = entity }

private fun readName(name: MutableState<String>) = name.value
private fun writeName(name: MutableState<String>, value: String) { name.value = value }

private fun readDescription(description: MutableState<String>) = description.value
private fun writeDescription(description: MutableState<String>, value: String) { description.value = value }

private fun readCoordinates(coordinates: MutableState<String>) = coordinates.value
private fun writeCoordinates(coordinates: MutableState<String>, value: String) { coordinates.value = value }

private fun readAlertDistance(alertDistance: MutableState<String>) = alertDistance.value
private fun writeAlertDistance(alertDistance: MutableState<String>, value: String) { alertDistance.value = value }

private fun readRearmDistance(rearmDistance: MutableState<String>) = rearmDistance.value
private fun writeRearmDistance(rearmDistance: MutableState<String>, value: String) { rearmDistance.value = value }

// Search screen: the search field, the filter checkboxes, the sort buttons,
// the result count and the lazy list of matching points.
@Composable
private fun SearchScreen(
    listId: Long,
    poiRepository: PoiRepository,
    listRepository: PoiListRepository,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit
) {
    // The scope runs the search; it is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Loaded once per context and passed to every result card; it may be null.
    val compassIcon = remember(ctx) { loadCompassIconFromAssets(ctx) }

    // The query survives recreation, but results use plain remember and start empty again, so a
    // new search is needed.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<PoiEntity>>(emptyList()) }
    // Kept as a state object and passed whole to each card, so cards read the latest map whenever
    // it changes.
    val listNames = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }

    // Both filters start on, so by default only active lists and active POIs are searched.
    var onlyActiveLists by rememberSaveable { mutableStateOf(true) }
    var onlyActivePois by rememberSaveable { mutableStateOf(true) }
    // Only read when a search runs; the sort buttons alone do not reorder existing results.
    var sortAscending by rememberSaveable { mutableStateOf(true) }

    // Keyed on Unit, so one collection runs for the screen's whole stay and rebuilds the
    // id-to-name map on every emission.
    LaunchedEffect(Unit) {
        // associate keeps the last name for a repeated id.
        listRepository.observeAll().collect { lists ->
            listNames.value = lists.associate { it.id to it.name }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hledani") },
                navigationIcon = { Button(onClick = onBack) { Text("Zpet") } },
                actions = { ScreenInfoIcon(Routes.SEARCH) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Editing the query does not search; only the button below starts a search.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Najit") }
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = onlyActiveLists, onCheckedChange = { onlyActiveLists = it })
                Text("Pouze aktivni seznamy")
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = onlyActivePois, onCheckedChange = { onlyActivePois = it })
                Text("Pouze aktivni POI")
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Sets the flag only; the new order applies at the next press of the search
                // button.
                Button(onClick = { sortAscending = true }) { Text("Nazev A-Z") }
                Button(onClick = { sortAscending = false }) { Text("Nazev Z-A") }
            }

            // Each press replaces results with a fresh search, so older results are not merged in.
            Button(
                onClick = {
                    scope.launch {
                        // The search receives the list id and both filters. Sorting then compares
                        // lowercase names, so "alfa" comes before "Beta" in ascending order
                        // whatever the case.
                        results = poiRepository.searchByText(
                            listId = listId,
                            onlyActiveLists = onlyActiveLists,
                            onlyActivePois = onlyActivePois,
                            query = query
                        ).let { items ->
                            if (sortAscending) items.sortedBy { it.name.lowercase() }
                            else items.sortedByDescending { it.name.lowercase() }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Hledat")
            }

            // Counts the results of the last search, including zero when nothing matched.
            Text("Nalezeno: ${results.size}", fontWeight = FontWeight.SemiBold)

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each result gets its own column and is followed by a divider, including the last
                // one.
                items(results) { poi ->
                    Column { SearchResultCard(poi, listNames, compassIcon, ctx, onOpenDetail) }
                    HorizontalDivider()
                }
            }
        }
    }
}

// Settings screen for the floating bubble, the speed overlay and the sound test.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BubbleSettingsScreen(onBack: () -> Unit) {
    // The context is used for every preference read and write and for the ringtone.
    val context = LocalContext.current
    // Each stored value is read once when this screen first composes. Later changes made elsewhere
    // do not show up until the screen is composed again.
    // The state objects themselves also feed the cards of bubbleSettingsColumnContent and
    // BubbleSettingsSoundTest below.
    val bubbleEnabledState = remember { mutableStateOf(PoiFloatingBubbleOverlay.isEnabled(context)) }
    // The delegated var and the state object are the same storage, so writes through either side
    // reach the cards that received the object.
    var bubbleEnabled by bubbleEnabledState
    val moveBubbleState = remember { mutableStateOf(false) }
    // Move mode is not read from storage; it starts off every time the screen opens.
    var moveBubble by moveBubbleState
    // readSize yields a (width, height) pair that seeds the two fields below.
    val bubbleSizeState = remember { mutableStateOf(PoiFloatingBubbleOverlay.readSize(context)) }
    var bubbleSize by bubbleSizeState
    // Width and height start from the stored (width, height) pair.
    val bubbleWidthState = remember { mutableStateOf(bubbleSize.first) }
    var bubbleWidth by bubbleWidthState
    val bubbleHeightState = remember { mutableStateOf(bubbleSize.second) }
    var bubbleHeight by bubbleHeightState
    // Read once; the buttons below keep it within the overlay's minimum and maximum.
    val bubbleTextScaleState = remember { mutableStateOf(PoiFloatingBubbleOverlay.readTextScale(context)) }
    var bubbleTextScale by bubbleTextScaleState
    val soundTestExpandedState = remember { mutableStateOf(false) }
    var soundTestExpanded by soundTestExpandedState
    // A plain local state, read once from RadarSpeedOverlay; only the speed card below uses it.
    var speedOverlayEnabled by remember { mutableStateOf(RadarSpeedOverlay.isEnabled(context)) }
    // Used by the help button to open a page outside the app.
    val uriHandler = LocalUriHandler.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Bubble、速度與聲音設定",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    ScreenInfoIcon("bubble_settings")
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The first card holds the enable toggle, move mode, size steps and text-scale steps.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("懸浮 Bubble", fontWeight = FontWeight.Bold)
                    Text("關閉後會停止最上層 Bubble 與懶人模式音效。通常不用調整。")
                    // Writes the flag right after flipping it. Turning it off also ends move mode
                    // and stops the overlay, while turning it on only stores the flag.
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            bubbleEnabled = !bubbleEnabled
                            PoiFloatingBubbleOverlay.setEnabled(context, bubbleEnabled)
                            if (!bubbleEnabled) {
                                // Clearing move mode here keeps the move button's label consistent
                                // with a bubble that is off.
                                moveBubble = false
                                PoiFloatingBubbleOverlay.stop(context)
                            }
                        }
                    ) {
                        // The label follows the local state, not a fresh read of the stored flag.
                        Text(if (bubbleEnabled) "Bubble 位置：啟用中" else "Bubble：已關閉")
                    }
                    // Disabled while the bubble is off. Each press flips the local move flag and
                    // calls enable.
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = bubbleEnabled,
                        onClick = {
                            moveBubble = !moveBubble
                            PoiFloatingBubbleOverlay.enable(context)
                        }
                    ) {
                        Text(if (moveBubble) "移動 Bubble：啟用中" else "移動 Bubble")
                    }
                    Text("若主畫面按鈕被 Bubble 擋住，可先開啟移動 Bubble 並拖到空位。")
                    Text("Bubble 大小")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Shrinks width and height by one step each, never below the minimum. Each
                        // side is clamped on its own, so once one side reaches the minimum only
                        // the other keeps shrinking. The pair, the stored size and the running
                        // overlay are updated in that order.
                        FilledTonalButton(
                            modifier = Modifier.weight(1f),
                            onClick = {
                                bubbleWidth = (bubbleWidth - PoiFloatingBubbleOverlay.sizeStepDp)
                                    .coerceAtLeast(PoiFloatingBubbleOverlay.minSizeDp)
                                bubbleHeight = (bubbleHeight - PoiFloatingBubbleOverlay.sizeStepDp)
                                    .coerceAtLeast(PoiFloatingBubbleOverlay.minSizeDp)
                                bubbleSize = bubbleWidth to bubbleHeight
                                PoiFloatingBubbleOverlay.writeSize(context, bubbleWidth, bubbleHeight)
                                PoiFloatingBubbleOverlay.enable(context)
                            }
                        ) {
                            Text("縮小")
                        }
                        // Grows both sides by one step, capped at the maximum, and stores and
                        // applies them like the shrink button.
                        FilledTonalButton(
                            modifier = Modifier.weight(1f),
                            onClick = {
                                bubbleWidth = (bubbleWidth + PoiFloatingBubbleOverlay.sizeStepDp)
                                    .coerceAtMost(PoiFloatingBubbleOverlay.maxSizeDp)
                                bubbleHeight = (bubbleHeight + PoiFloatingBubbleOverlay.sizeStepDp)
                                    .coerceAtMost(PoiFloatingBubbleOverlay.maxSizeDp)
                                bubbleSize = bubbleWidth to bubbleHeight
                                PoiFloatingBubbleOverlay.writeSize(context, bubbleWidth, bubbleHeight)
                                PoiFloatingBubbleOverlay.enable(context)
                            }
                        ) {
                            Text("放大")
                        }
                    }
                    Text("縮放比例")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Lowers the text scale by one step, floored at the minimum, then stores
                        // it and refreshes the overlay.
                        FilledTonalButton(
                            modifier = Modifier.weight(1f),
                            onClick = {
                                bubbleTextScale = (bubbleTextScale - PoiFloatingBubbleOverlay.textScaleStep)
                                    .coerceAtLeast(PoiFloatingBubbleOverlay.minTextScale)
                                PoiFloatingBubbleOverlay.writeTextScale(context, bubbleTextScale)
                                PoiFloatingBubbleOverlay.enable(context)
                            }
                        ) {
                            Text("縮小")
                        }
                        // Raises the text scale by one step, capped at the maximum, stored and
                        // applied the same way.
                        FilledTonalButton(
                            modifier = Modifier.weight(1f),
                            onClick = {
                                bubbleTextScale = (bubbleTextScale + PoiFloatingBubbleOverlay.textScaleStep)
                                    .coerceAtMost(PoiFloatingBubbleOverlay.maxTextScale)
                                PoiFloatingBubbleOverlay.writeTextScale(context, bubbleTextScale)
                                PoiFloatingBubbleOverlay.enable(context)
                            }
                        ) {
                            Text("放大")
                        }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                // bubbleSettingsColumnContent is called with the shared state objects and its
                // returned composable is invoked at once, so its controls and the first card read
                // and write the same values.
                bubbleSettingsColumnContent(
                    context,
                    bubbleEnabledState,
                    bubbleWidthState,
                    bubbleHeightState,
                    bubbleSizeState,
                    bubbleTextScaleState,
                    moveBubbleState,
                )()
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("速度顯示", fontWeight = FontWeight.Bold)
                    // Flips the local flag and stores it through RadarSpeedOverlay right away.
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            speedOverlayEnabled = !speedOverlayEnabled
                            RadarSpeedOverlay.setEnabled(context, speedOverlayEnabled)
                        }
                    ) {
                        Text(if (speedOverlayEnabled) "速度顯示：啟用中" else "速度顯示：已關閉")
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("聲音測試", fontWeight = FontWeight.Bold)
                    // Only shows or hides the play button; it does not play anything.
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { soundTestExpanded = !soundTestExpanded }
                    ) {
                        Text(if (soundTestExpanded) "收合" else "展開")
                    }
                    // soundTestExpanded is the same state passed to BubbleSettingsSoundTest below,
                    // so both cards read one flag.
                    if (soundTestExpanded) {
                        // Plays the default notification sound; getRingtone can return null, in
                        // which case nothing plays.
                        FilledTonalButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                RingtoneManager.getRingtone(
                                    context,
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                )?.play()
                            }
                        ) {
                            Text("播放測試音效")
                        }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                // Receives the shared expanded state rather than its value, so it reads the flag
                // that the button above changes.
                BubbleSettingsSoundTest(soundTestExpandedState, context)
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("說明", fontWeight = FontWeight.Bold)
                    // openUri hands the address to the platform's URI handling, which opens it
                    // outside the app.
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { uriHandler.openUri("https://poiw.example/help") }
                    ) {
                        Text("開啟說明頁面")
                    }
                }
            }
        }
    }
}

// State accessors for the bubble settings screen: size, text scale and overlay flags.

internal fun writeBubbleSize(bubbleSize: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    // The pair write is separate from the width and height writes; callers update all three to
    // keep them in step.
    bubbleSize.value = pair
}

/**
 * Reads the width in dp as held by the state.
 */
internal fun readBubbleWidth(bubbleWidth: MutableState<Int>) : Int {
    return bubbleWidth.value
}

/**
 * Any value is stored as given; clamping to the overlay's limits is left to the caller.
 */
internal fun writeBubbleWidth(bubbleWidth: MutableState<Int>, width: Int) {
    bubbleWidth.value = width
}

/**
 * Reads the height in dp as held by the state.
 */
internal fun readBubbleHeight(bubbleHeight: MutableState<Int>) : Int {
    return bubbleHeight.value
}

/**
 * Stored as given, with no clamping here.
 */
internal fun writeBubbleHeight(bubbleHeight: MutableState<Int>, height: Int) {
    bubbleHeight.value = height
}

/**
 * Reads the text scale as held by the state.
 */
internal fun readBubbleTextScale(bubbleTextScaleValue: MutableState<Float>) : Float {
    return bubbleTextScaleValue.value
}

/**
 * Stored as given; the settings buttons clamp before writing.
 */
internal fun writeBubbleTextScale(bubbleTextScaleValue: MutableState<Float>, scale: Float) {
     bubbleTextScaleValue.value = scale
}

/**
 * Reads the flag that shows or hides the sound test button.
 */
private fun getSoundTestExpanded(soundTestExpanded: MutableState<Boolean>) : Boolean {
    return soundTestExpanded.value
}

/**
 * Writing this recomposes every card that reads the shared expanded state.
 */
private fun setSoundTestExpanded(soundTestExpanded: MutableState<Boolean>, expanded: Boolean) {
    soundTestExpanded.value = expanded
}

/**
 * Reads the speed overlay flag from the state object given.
 */
private fun getSpeedOverlayEnabled(speedOverlayEnabled: MutableState<Boolean>) : Boolean {
    return speedOverlayEnabled.value
}

/**
 * Only the state changes; saving through RadarSpeedOverlay is a separate step.
 */
private fun setSpeedOverlayEnabled(speedOverlayEnabled: MutableState<Boolean>, enabled: Boolean) {
    speedOverlayEnabled.value = enabled
}

/**
 * Reads the in-memory flag, not the stored preference.
 */
internal fun readBubbleEnabled(floatingBubbleEnabled: MutableState<Boolean>) = floatingBubbleEnabled.value
internal fun writeBubbleEnabled(floatingBubbleEnabled: MutableState<Boolean>, enabled: Boolean) { floatingBubbleEnabled.value = enabled }

/**
 * Move mode exists only in this state; nothing here persists it.
 */
internal fun readMoveBubbleMode(moveBubbleMode: MutableState<Boolean>) = moveBubbleMode.value
internal fun writeMoveBubbleMode(moveBubbleMode: MutableState<Boolean>, enabled: Boolean) { moveBubbleMode.value = enabled }

// Labels of the bubbleSettingsColumnContent controls.
@Composable internal fun bubbleWidthLabel() = Text("Šířka (dp)")
/**
 * A plain label; the dp unit matches the sizes held by the width and height states.
 */
@Composable internal fun bubbleHeightLabel() = Text("Výška (dp)")
@Composable internal fun textScaleLabel() = Text("Měřítko textu")
/**
 * The label follows the move mode state at composition, so it changes when that state is written.
 */
@Composable internal fun moveBubbleButtonLabel(moveBubbleMode: MutableState<Boolean>) = Text(if (readMoveBubbleMode(moveBubbleMode)) "Ukončit přesun" else "Přesunout bublinu")
/**
 * Only the label; the action is supplied by the button that shows it.
 */
@Composable internal fun resetPositionButtonLabel() = Text("Resetovat pozici")
/**
 * The label doubles as the icon's content description for accessibility.
 */
@Composable internal fun soundIconContent(label: String) = Icon(Icons.Default.PlayArrow, contentDescription = label)

// Loads a point of interest and its list, then shows its details with
// navigation and test alert buttons.
@Composable
private fun PoiDetailScreen(
    poiId: Long,
    poiRepository: PoiRepository,
    listRepository: PoiListRepository,
    onBack: () -> Unit
) {
    // The context serves the navigation intent, the toasts and the test alert.
    val context = LocalContext.current
    // The same application cast as in the list screen; it throws for any other Application class.
    val app = context.applicationContext as PoiWApplication
    // Taken once; only the test alert uses the location it provides.
    val locationMonitorManager = remember { app.container.locationMonitorManager }
    // Null until a fix arrives; the test alert then receives null.
    val currentLocation by locationMonitorManager.currentLocation.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // Null both while loading and when the POI does not exist, so the not-found text shows briefly
    // before the load finishes.
    val poi = remember { mutableStateOf<PoiEntity?>(null) }
    val listName = remember { mutableStateOf("-") }
    // Stays false unless the POI and its list load, so the test button is hidden by default.
    val allowTestAlertForPoi = remember { mutableStateOf(false) }

    // Keyed on poiId; the list lookup runs only after the POI was found.
    LaunchedEffect(poiId) {
        poi.value = poiRepository.getById(poiId)
        // A missing POI ends the effect here, leaving the list name at "-" and the test alert off.
        val item = poi.value ?: return@LaunchedEffect
        val list = listRepository.getById(item.listId)
        // The POI may point to a list that no longer exists; "-" is shown then.
        listName.value = list?.name ?: "-"
        // Receives null when the list is missing and passes that on unchanged.
        allowTestAlertForPoi.value = isTestSourceFile(list?.sourceFileName)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detail POI") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Zpet") } },
                actions = { ScreenInfoIcon(Routes.POI_DETAIL) }
            )
        }
    ) { padding ->
        val item = poi.value
        // Only the not-found text is drawn; the return below skips the detail layout.
        if (item == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
            ) {
                Text("POI nenalezeno")
            }
            // Ends the Scaffold content lambda, not the whole screen.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(item.name, style = MaterialTheme.typography.headlineSmall)
            Text("Seznam: ${listName.value}")
            Text("Kategorie: Ostatni")
            // Raw Double text, unlike the five-decimal form on the list screen.
            Text("Souradnice: ${item.latitude}, ${item.longitude}")
            // A null address shows as "-".
            Text("Adresa: ${item.address ?: "-"}")
            Text("Vzdalenost: -")
            Text("Smer: -")
            // The speed limit is optional; null shows as "-".
            Text("Rychlostni limit: ${item.speedLimit?.toString() ?: "-"}")
            Text("Hlidani: ${if (item.isAlertEnabled) "zapnuto" else "vypnuto"}")
            // Shows the POI's own alert distance; null shows "-".
            Text("Vzdalenost upozorneni: ${item.alertDistanceM ?: "-"}")
            Spacer(Modifier.height(8.dp))
            // The navigate button takes the full row when it is alone, and half when the test
            // button is shown.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // openNavigation returns false when it could not start navigation, which leads to
                // the toast.
                Button(
                    onClick = {
                        val opened = NavigationIntents.openNavigation(context, item.latitude, item.longitude)
                        if (!opened) {
                            Toast.makeText(context, "Nepodarilo se otevrit navigaci.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Navigovat") }

                // Shown only for POIs whose list isTestSourceFile accepted.
                if (allowTestAlertForPoi.value) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Runs in the screen's scope with the location read at click time,
                                // which may be null if no fix has arrived.
                                triggerTestAlert(
                                    context = context,
                                    poi = item,
                                    currentLocation = currentLocation
                                )
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("Testovaci alert") }
                }
            }
        }
    }
}
