package com.ralnelin.app

import android.content.Context
import android.location.Location
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.repository.PoiListRepository
import com.ralnelin.app.data.repository.PoiRepository
import kotlinx.coroutines.launch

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
    val context = LocalContext.current
    val app = context.applicationContext as PoiWApplication
    // The manager is fetched once and kept across recompositions.
    val locationMonitorManager = remember { app.container.locationMonitorManager }
    // The compass bitmap is decoded once per context, not on every recomposition.
    val compassIcon = remember(context) { loadCompassIconFromAssets(context) }
    // This stays null until the manager emits a location, and every distance or bearing below
    // treats null as no fix.
    val currentLocation by locationMonitorManager.currentLocation.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val pois by poiRepository.observeByList(listId).collectAsState(initial = emptyList())
    // This placeholder title stays if getById finds no list.
    var listName by remember { mutableStateOf("Seznam") }
    // This stays false until the list record is loaded, so test badges never show before then.
    var allowTestAlertForList by remember { mutableStateOf(false) }

    // Load the list's name and whether it comes from a test source file
    LaunchedEffect(listId) {
        // A missing list leaves the placeholder name and keeps test alerts off.
        listRepository.getById(listId)?.let {
            listName = it.name
            allowTestAlertForList = isTestSourceFile(it.sourceFileName)
        }
    }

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
            // The list is empty until the repository flow first emits.
            items(pois) { poi ->
                var showMenu by remember(poi.id) { mutableStateOf(false) }

                // Tapping the card opens the same view as the menu's first entry.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onViewPoi(poi.id) }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(12.dp)
                        ) {
                            // The same tolerance decides the nearby pin colour for every point.
                            val toleranceMeters = DEFAULT_ARRIVAL_TOLERANCE_METERS

                            // Pin colour has a fixed priority: enabled alerts win over proximity,
                            // and without a location fix the default colour is used.
                            val pinColor = when {
                                poi.notificationsEnabled -> Color(context.getColor(R.color.poi_pin_alert))
                                currentLocation != null -> {
                                    val loc = currentLocation!!
                                    val d = FloatArray(1)
                                    // distanceBetween writes the result in metres into d[0]; the
                                    // one-element array is only an output slot.
                                    Location.distanceBetween(
                                        loc.latitude,
                                        loc.longitude,
                                        poi.coordinates.latitude,
                                        poi.coordinates.longitude,
                                        d
                                    )
                                    // The comparison is strict, so a point exactly at the
                                    // tolerance distance still gets the default colour.
                                    if (d[0] < toleranceMeters) Color(context.getColor(R.color.poi_pin_nearby))
                                    else Color(context.getColor(R.color.poi_pin_default))
                                }
                                else -> Color(context.getColor(R.color.poi_pin_default))
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(bottom = 4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = "Bod zájmu",
                                    tint = pinColor,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = poi.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        modifier = Modifier.weight(1f, fill = false)
                                    )
                                    // The compass badge appears when notifications are on, or when
                                    // there is a fix and the list came from a test source file.
                                    // With notifications on but no fix, distMeters stays null and
                                    // the static icon below is drawn instead.
                                    if (poi.notificationsEnabled || (currentLocation != null && allowTestAlertForList)) {
                                        Spacer(modifier = Modifier.width(8.dp))
                                        val distMeters = currentLocation?.let { loc ->
                                            if (POI_PINS_TEST_CIRCLES) {
                                                // With POI_PINS_TEST_CIRCLES set, the distance is
                                                // synthetic: 65% of the alert radius, or of 1000 m
                                                // when the radius is missing or not positive. A 200
                                                // m radius gives 130 m; no radius gives 650 m.
                                                val maxDistance = poi.alertRadius?.takeIf { it > 0f } ?: 1000f
                                                (maxDistance * 0.65f).coerceIn(0f, maxDistance)
                                            } else {
                                                val d = FloatArray(1)
                                                Location.distanceBetween(
                                                    loc.latitude, loc.longitude,
                                                    poi.coordinates.latitude, poi.coordinates.longitude,
                                                    d
                                                )
                                                d[0]
                                            }
                                        }
                                        // Both values depend on currentLocation, so whenever
                                        // distMeters is non-null a real angle was computed; the 0
                                        // fallback only covers the no-fix case.
                                        val compassAngle = currentLocation?.let { loc ->
                                            if (POI_PINS_TEST_CIRCLES) 120f
                                            else bearingInPoiCircleCoordinateSystem(
                                                loc.latitude, loc.longitude,
                                                poi.coordinates.latitude, poi.coordinates.longitude
                                            )
                                        } ?: 0f

                                        // distMeters is null only when there is no location fix.
                                        if (distMeters != null) {
                                            CompassIcon(
                                                compassBitmap = compassIcon,
                                                angleDegrees = compassAngle,
                                                distanceMeters = distMeters,
                                                onClick = { }
                                            )
                                        } else {
                                            // Without a fix the compass is drawn unrotated at a
                                            // fixed 28 dp, with no distance.
                                            val compassSize = 28.dp
                                            Box(modifier = Modifier.size(compassSize).padding(2.dp)) {
                                                Image(
                                                    bitmap = compassIcon,
                                                    contentDescription = "Směrovka k horkovzdušnému balónu",
                                                    modifier = Modifier.matchParentSize()
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            Text(
                                text = formatCoordinates(poi.coordinates.latitude, poi.coordinates.longitude),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 4.dp)
                            )

                            // Notes appear only when non-empty and are clipped to two lines with
                            // an ellipsis.
                            if (poi.notes.isNotEmpty()) {
                                Text(
                                    text = poi.notes,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }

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
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Celá obrazovka") },
                                    onClick = {
                                        showMenu = false
                                        onViewPoi(poi.id)
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Upravit") },
                                    onClick = {
                                        showMenu = false
                                        onEditPoi(poi.id)
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Smazat") },
                                    onClick = {
                                        showMenu = false
                                        scope.launch { }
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
