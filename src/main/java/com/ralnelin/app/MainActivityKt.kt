/*
 * Gathers Compose UI pieces and helpers for the POI app: a check that marks lists imported from
 * the test file, a compass-asset loader and navigate button, per-screen terminology dialogs,
 * timestamp formatting, and the location monitoring screen. LocationMonitorScreen takes its
 * monitoring state flows and repositories from the application container. Whenever the location or
 * the set of lists changes, it recomputes the three nearest active POIs and the nearest active POI
 * in a test list. Its buttons start and stop the monitoring service, toggle the floating bubble
 * and fire test alerts. The trailing read/write helpers get or set the value of Compose state
 * holders that callers pass in.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import java.text.DateFormat
import android.location.Location
import com.ralnelin.app.data.entity.PoiEntity
import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralnelin.app.navigation.Routes

/**
 * Matched case-insensitively against the bare file name only, so any directory prefix in a stored
 * path is ignored.
 */
private const val TEST_SOURCE_FILE_NAME = "test_poi.ov2"
/**
 * Backslashes become slashes so Windows-style paths split too, the last path segment is trimmed,
 * and a null name turns into an empty string that never matches. Example: "C:\imports\Test_POI.ov2
 * " reduces to "Test_POI.ov2" and returns true.
 */
internal fun isTestSourceFile(sourceFileName: String?): Boolean = sourceFileName?.replace('\\', '/')?.substringAfterLast('/')?.trim().orEmpty().equals(TEST_SOURCE_FILE_NAME, ignoreCase = true)

// Returns null when the asset is missing or cannot be decoded.
internal fun loadCompassIconFromAssets(context: Context): ImageBitmap? = runCatching {
    // runCatching also covers the exception thrown when the asset is absent.
    // BitmapFactory.decodeStream returns null for undecodable data, which the safe call passes
    // through as null. use closes the stream whether decoding succeeds or not.
    context.assets.open("poi_icons/compass.png").use { input -> BitmapFactory.decodeStream(input)?.asImageBitmap() }
}.getOrNull()

/**
 * Icon button that calls onNavigate. It draws the compass bitmap at 20dp when one was loaded and
 * falls back to the auto-mirrored forward arrow icon when the bitmap is null.
 */
@Composable
internal fun QuickNavigateButton(compassIcon: ImageBitmap?, onNavigate: () -> Unit) {
    IconButton(onClick = onNavigate) {
        if (compassIcon != null) Image(bitmap = compassIcon, contentDescription = "Navigovat", modifier = Modifier.size(20.dp)) else Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Navigovat")
    }
}

/**
 * Maps a screen key to the terms shown in that screen's info dialog. Any key without a branch
 * yields an empty list, and ScreenInfoIcon then renders nothing at all. Callers pass route
 * constants such as Routes.LOCATION_MONITOR, so a route only gets an info icon if its value
 * matches one of these literal keys.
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

/** One term of a screen's "Terminologie" dialog. */
data class ScreenInfoTerm(val title: String, val description: String)

// Info icon that opens a dialog listing the terms belonging to a screen; shows nothing if there are none.
@Composable
fun ScreenInfoIcon(screenKey: String) {
    /**
     * Recomputed on every recomposition; the lists are small literal lists, so no remember is
     * used.
     */
    val terms = screenInfoTermsFor(screenKey)
    if (terms.isEmpty()) return
    /**
     * Dialog visibility lives in composition and starts closed each time the icon enters
     * composition.
     */
    var openInfo by remember { mutableStateOf(false) }
    IconButton(onClick = { openInfo = true }) {
        Icon(Icons.Default.Info, contentDescription = "Info")
    }
    if (openInfo) {
        // Dismissing by tapping outside and pressing OK both just reset the flag, which removes
        // the dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { openInfo = false },
            confirmButton = {
                TextButton(onClick = { openInfo = false }) { Text("OK") }
            },
            title = { Text("Terminologie") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each term is rendered as a semibold title followed by its description, and
                    // the Column spaces the items 8dp apart.
                    terms.forEach { term ->
                        Text(term.title, fontWeight = FontWeight.SemiBold)
                        Text(term.description)
                    }
                }
            }
        )
    }
}

/**
 * Null means no timestamp was recorded and is rendered as "-". Otherwise a default-locale
 * formatter with a medium date and a short time is created on each call. The Long is passed to
 * DateFormat.format(Object), which treats a Number as epoch milliseconds.
 */
internal fun formatTimestamp(ts: Long?): String {
    if (ts == null) return "-"
    val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    return fmt.format(ts)
}

/**
 * Thin private alias, so this file computes every in-app distance through the shared
 * PoiAlertNotifier routine.
 */
private fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    return PoiAlertNotifier.distanceInMeters(lat1, lon1, lat2, lon2)
}

/**
 * Suspending wrapper that forwards a test alert for one POI, with an optional current location, to
 * PoiAlertNotifier.
 */
internal suspend fun triggerTestAlert(context: Context, poi: PoiEntity, currentLocation: Location?) {
    PoiAlertNotifier.showTestAlert(context, poi, currentLocation)
}

/**
 * Screen for starting and stopping location monitoring, toggling the floating bubble, triggering
 * test alerts and showing status with the nearest POIs. The application context must be a
 * PoiWApplication, because the container is reached through a cast.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationMonitorScreen(
    onBack: () -> Unit,
    onOpenBubbleSettings: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as PoiWApplication
    // The container objects are remembered, so recompositions reuse the same manager and
    // repository instances.
    val locationMonitorManager = remember { app.container.locationMonitorManager }
    val poiRepository = remember { app.container.poiRepository }
    val listRepository = remember { app.container.poiListRepository }
    val scope = rememberCoroutineScope()

    // The initial values ("Neaktivní", false, null) are shown until each flow emits for the first
    // time.
    val isMonitoring by locationMonitorManager.isMonitoring.collectAsState(initial = false)
    val isMoving by locationMonitorManager.isMoving.collectAsState(initial = false)
    val status by locationMonitorManager.status.collectAsState(initial = "Neaktivní")
    val currentLocation by locationMonitorManager.currentLocation.collectAsState(initial = null)
    // Kept as a State object rather than a delegate, so the effect and click lambdas read the
    // latest list through .value.
    val allLists = listRepository.observeAll().collectAsState(initial = emptyList())
    // Read from PoiFloatingBubbleOverlay only on first composition; after that it changes only
    // when the switch reports a successful change.
    val floatingBubbleEnabled = remember { mutableStateOf(PoiFloatingBubbleOverlay.isEnabled(context)) }

    // Both results are written only by the LaunchedEffect below and read by the cards and buttons.
    val nearestPois = remember { mutableStateOf<List<PoiEntity>>(emptyList()) }
    val nearestTestPoi = remember { mutableStateOf<PoiEntity?>(null) }

    // This callback runs only after the permission dialog closes: the service starts when access
    // is granted and is stopped when it is refused.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            ProximityMonitorService.start(context)
        } else {
            ProximityMonitorService.stop(context)
        }
    }

    // Keyed on location and lists, so each new fix or list change cancels the previous run and
    // recomputes. Without a location it returns early and keeps the previous results.
    LaunchedEffect(currentLocation, allLists.value) {
        val location = currentLocation ?: return@LaunchedEffect
        // The IDs of lists whose source file is the test OV2 file; their POIs are the only
        // candidates for the test alert.
        val testListIds = allLists.value
            .filter { isTestSourceFile(it.sourceFileName) }
            .map { it.id }
            .toSet()
        val allPois = poiRepository.getAll()
        // With no POIs at all, both results are cleared, so the cards fall back to their empty
        // messages.
        if (allPois.isEmpty()) {
            nearestPois.value = emptyList()
            nearestTestPoi.value = null
            return@LaunchedEffect
        }

        // Inactive POIs are dropped, the rest are paired with their distance, sorted nearest first
        // and cut to three. Example: distances 500, 120, 900 and 50 m give the POIs at 50, 120 and
        // 500 m.
        nearestPois.value = allPois
            .filter { it.isActive }
            .map { poi ->
                poi to distanceInMeters(location.latitude, location.longitude, poi.latitude, poi.longitude)
            }
            .sortedBy { it.second }
            .take(3)
            .map { it.first }

        // A sequence avoids building intermediate lists. The result is the single closest active
        // POI from a test list, or null when no such POI exists.
        nearestTestPoi.value = allPois
            .asSequence()
            .filter { it.isActive && testListIds.contains(it.listId) }
            .map { poi ->
                poi to distanceInMeters(location.latitude, location.longitude, poi.latitude, poi.longitude)
            }
            .minByOrNull { it.second }
            ?.first
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Geofencing") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                    }
                },
                actions = {
                    IconButton(onClick = onOpenBubbleSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Nastavení bubliny")
                    }
                    ScreenInfoIcon(Routes.LOCATION_MONITOR)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Tato stránka slouží k jednoduchému hlídání vaší polohy bez dalších tabů.")

            // One button toggles the service. When monitoring is off and fine location is missing,
            // only the permission request runs, and the launcher callback starts the service if
            // access is granted.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (isMonitoring) {
                        ProximityMonitorService.stop(context)
                    } else {
                        if (!locationMonitorManager.hasFineLocationPermission()) {
                            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            ProximityMonitorService.start(context)
                        }
                    }
                }
            ) {
                Text(if (isMonitoring) "Stop monitoring" else "Start monitoring")
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("Plovoucí bublina", style = MaterialTheme.typography.titleSmall)
                        Text(
                            text = "Zobrazí tlačítko nad ostatními aplikacemi. Klikem zobrazí seznam nejbližších POI v okruhu 2 kilometrů.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // setEnabled reports whether the change took effect. When it returns false
                    // (for example, when overlay permission is missing, per the note below), the
                    // switch stays in its old position.
                    Switch(
                        checked = floatingBubbleEnabled.value,
                        onCheckedChange = { enabled ->
                            val changed = PoiFloatingBubbleOverlay.setEnabled(context, enabled)
                            if (changed) {
                                floatingBubbleEnabled.value = enabled
                            }
                        }
                    )
                }
                Text(
                    text = "Poznámka: zapnutí vyžaduje oprávnění „Zobrazovat nad jinými aplikacemi“ (vypnuto v aplikaci, zapnuto v systémovém nastavení).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Enabled only when a nearest test POI exists. The click reads that POI again,
                // because the state may have changed since the button was composed.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = nearestTestPoi.value != null,
                    onClick = {
                        val target = nearestTestPoi.value ?: return@Button
                        scope.launch {
                            val appCtx = context.applicationContext as PoiWApplication
                            // A per-POI override, if any, decides the method and auto-off. With no
                            // override, the method is buzzer, auto-off is false and the minutes
                            // are 0.
                            val override = appCtx.container.featureFlagRepository.getForPoi(target)
                            val method = override?.notificationMethod ?: PoiWApplication.NOTIF_METHOD_BUZZER
                            val autoOff = override?.autoOffEnabled == true
                            val autoOffMinutes = override?.autoOffMinutes ?: 0

                            // Auto-off needs both the flag and a positive duration; otherwise any
                            // pending stop is cancelled. Example: 5 minutes gives a delay of 5 *
                            // 60000 = 300000 ms.
                            if (autoOff && autoOffMinutes > 0) {
                                AudioAlertScheduler.scheduleStop(
                                    context = context,
                                    poiId = target.id,
                                    delayMs = autoOffMinutes * 60_000L
                                )
                            } else {
                                AudioAlertScheduler.cancelStop(context)
                            }

                            // Copied into a local, so the null check smart-casts.
                            val currentLoc = currentLocation
                            // Location.distanceBetween writes meters into result[0], which is
                            // truncated to an Int. Without a fix, 999 is used as the distance.
                            val distanceMeters = if (currentLoc != null) {
                                val result = FloatArray(1)
                                Location.distanceBetween(
                                    currentLoc.latitude,
                                    currentLoc.longitude,
                                    target.latitude,
                                    target.longitude,
                                    result
                                )
                                result[0].toInt()
                            } else {
                                999
                            }

                            // The notification is always posted with the notification tone mode,
                            // and the override is passed along before the buzzer or vibrate branch
                            // runs.
                            PoiAlertNotifier.notifyPoiNearby(
                                context = context,
                                poi = target,
                                distanceMeters = distanceMeters,
                                toneMode = PoiWApplication.NOTIFICATION_TONE_NOTIFICATION,
                                settingsOverride = override
                            )

                            // The buzzer branch starts bass playback and records the start
                            // globally. The bubble shows a running alarm only when auto-off is
                            // active; otherwise any scheduled stop is cancelled.
                            if (method == PoiWApplication.NOTIF_METHOD_BUZZER) {
                                Toast.makeText(
                                    context,
                                    "Spouštím basovou melodii",
                                    Toast.LENGTH_SHORT
                                ).show()
                                AudioAlertController.startBass(context)
                                appCtx.container.globalAudioAlertRepository.markStarted()
                                if (autoOff && autoOffMinutes > 0) {
                                    PoiFloatingBubbleOverlay.setAlarmRunning(
                                        context = context,
                                        poiId = target.id,
                                        poiName = target.name,
                                        disableSeverity = appCtx.container.alarmRuntimeState.status.value.disableAlarmsSeverity
                                    )
                                } else {
                                    AudioAlertScheduler.cancelStop(context)
                                }
                            } else {
                                // The vibrate branch stops any audio, records the stop, cancels a
                                // scheduled stop and clears the bubble alarm for this POI.
                                Toast.makeText(
                                    context,
                                    "Vibruji",
                                    Toast.LENGTH_SHORT
                                ).show()
                                AudioAlertController.stop(context)
                                appCtx.container.globalAudioAlertRepository.markStopped()
                                AudioAlertScheduler.cancelStop(context)
                                PoiFloatingBubbleOverlay.clearAlarm(context, target.id)
                            }
                        }
                    }
                ) {
                    // The label names the target test POI, or says that no test list was found.
                    Text(
                        nearestTestPoi.value?.let { "Test zvuk: ${it.name}" }
                            ?: "Test zvuk (testovací list nenalezen)"
                    )
                }

                // Plays only the test sound, with no notification. The list name is looked up by
                // the POI's listId and is null if that list is not loaded.
                IconButton(
                    enabled = nearestTestPoi.value != null,
                    onClick = {
                        val listName = nearestTestPoi.value?.let { poi ->
                            allLists.value.firstOrNull { it.id == poi.listId }?.name
                        }
                        val distanceMeters = nearestTestPoi.value?.let { poi ->
                            val loc = currentLocation
                            if (loc != null) {
                                distanceInMeters(loc.latitude, loc.longitude, poi.latitude, poi.longitude).toInt()
                            } else {
                                999
                            }
                        } ?: 999
                        PoiAlertNotifier.playTestSound(
                            context = context,
                            listName = listName,
                            distanceMeters = distanceMeters
                        )
                    }
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Přehrát test zvuk")
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Stav", style = MaterialTheme.typography.titleSmall)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(status)
                    Text("Pohyb: ${if (isMoving) "ano" else "ne"}")
                    // Coordinates are shown rounded to two decimals via toFixedStr.
                    Text("GPS poloha: ${currentLocation?.let { "${it.latitude.toFixedStr()}, ${it.longitude.toFixedStr()}" } ?: "zatím není"}")
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Nejbližší 3 POI", style = MaterialTheme.typography.titleSmall)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Branch order matters. Because nearestPois is filled only after a location
                    // arrives, the empty-list message also appears before the first fix.
                    when {
                        nearestPois.value.isEmpty() -> Text("Zatím žádná data. Nejdříve importujte POI.")
                        currentLocation == null -> Text("Čekám na první GPS signál.")
                        else -> {
                            // Local copy for smart casting. Distances are recomputed here from the
                            // current fix rather than stored with the list.
                            val currentLoc = currentLocation
                            nearestPois.value.forEachIndexed { index, poi ->
                                val distance = if (currentLoc != null) {
                                    distanceInMeters(currentLoc.latitude, currentLoc.longitude, poi.latitude, poi.longitude).toInt()
                                } else 999

                                // The list's name stands as the POI's category, as isRadarLikeCategory reads it.
                                val category = allLists.value.firstOrNull { it.id == poi.listId }?.name ?: "-"
                                // Numbered from 1, in the nearest-first order produced by the
                                // effect.
                                Text("${index + 1}. ${poi.name} ($category) - ${distance} m")
                            }
                        }
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocationOn, contentDescription = null)
                Text("Monitorování je dostupné lokálně a nevyžaduje další servery.")
            }
        }
    }
}

/**
 * Rounds to two decimals with Math.round, which rounds halves up. Example: 50.087654 becomes
 * 5008.7654, then 5009, then 50.09. Trailing zeros are not padded, so 50.1 prints as "50.1".
 */
private fun Double.toFixedStr(): String = (Math.round(this * 100) / 100.0).toString()

// Read and write helpers for the state delegates used by the POI detail screen.
internal fun readCurrentLocation(currentLocation: State<Location?>): Location? =
    currentLocation.value

internal fun readPoi(poi: MutableState<PoiEntity?>): PoiEntity? = poi.value

/**
 * Assigning to the MutableState triggers recomposition in every composable that reads it.
 */
internal fun writePoi(poi: MutableState<PoiEntity?>, value: PoiEntity?) {
    poi.value = value
}

internal fun readListName(listName: MutableState<String?>): String? = listName.value

/**
 * Null clears the stored list name.
 */
internal fun writeListName(listName: MutableState<String?>, value: String?) {
    listName.value = value
}

internal fun readAllowTestAlertForPoi(allowTestAlertForPoi: MutableState<Boolean>): Boolean =
    allowTestAlertForPoi.value

/**
 * Plain setter on the shared flag; the value takes effect wherever that state is read.
 */
internal fun writeAllowTestAlertForPoi(allowTestAlertForPoi: MutableState<Boolean>, value: Boolean) {
    allowTestAlertForPoi.value = value
}
