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

@Composable
private fun PoiWApp(container: AppContainer) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // Keyed on context so the package info is read once rather than on every recomposition.
    val appVersion = remember(context) { readInstalledAppVersionText(context) }
    NavHost(
        navController = navController,
        startDestination = "lists",
        builder = {
            composable(route = "lists") {
                ListsScreen(
                    appVersion = appVersion,
                    repository = container.repository,
                    onOpenList = { id -> navController.navigate("pois/$id") },
                    onCreateList = { navController.navigate("list_edit/0") },
                    onEditList = { id -> navController.navigate("list_edit/$id") },
                    onImportOv2 = { navController.navigate("ov2_import") },
                    onOpenLocationMonitor = { navController.navigate("location_monitor") }
                )
            }
            composable(route = "location_monitor") {
                LocationMonitorScreen(
                    onBack = { navController.popBackStack() },
                    onOpenBubbleSettings = { navController.navigate("bubble_settings") }
                )
            }
            composable(route = "bubble_settings") {
                BubbleSettingsScreen(onBack = { navController.popBackStack() })
            }
            composable(route = "ov2_import") {
                // A finished import just pops back like Back does, and the lists screen shows any
                // new list through its observed flow.
                Ov2ImportScreen(
                    repository = container.repository,
                    onBack = { navController.popBackStack() },
                    onImported = { navController.popBackStack() }
                )
            }
            composable(
                route = "list_edit/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) {
                ListEditScreen(
                    repository = container.repository,
                    onBack = { navController.popBackStack() },
                )
            }
            composable(
                route = "pois/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) {
                PoiListScreen(
                    poiRepository = container.poiRepository,
                    preferences = container.preferences,
                    locationProvider = container.locationProvider,
                    onBack = { navController.popBackStack() },
                    onOpenPoi = { poiId -> navController.navigate("poi_detail/$poiId") },
                    onCreatePoi = { listId -> navController.navigate("poi_edit/$listId/0") },
                    onEditPoi = { listId, poiId -> navController.navigate("poi_edit/$listId/$poiId") },
                    onOpenSearch = { listId -> navController.navigate("search/$listId") },
                )
            }
            composable(
                route = "poi_edit/{listId}/{poiId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                    navArgument("poiId") { type = NavType.LongType },
                ),
            ) {
                // The save callback receives the list id, so the same screen serves entries from
                // the list, detail and search screens.
                PoiEditScreen(
                    repository = container.poiRepository,
                    locationProvider = container.locationProvider,
                    onBack = { navController.popBackStack() },
                    onSavedToList = { listId ->
                        navController.navigate("pois/$listId") {
                            // Pops back to and including the existing entry for this list, then
                            // pushes a fresh one. Back from the list then skips the editor and
                            // never lands on a second copy of the same list.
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
            ) {
                PoiDetailScreen(
                    repository = container.poiRepository,
                    preferences = container.preferences,
                    locationProvider = container.locationProvider,
                    onBack = { navController.popBackStack() },
                    onEdit = { listId, poiId -> navController.navigate("poi_edit/$listId/$poiId") },
                )
            }
            composable(
                route = "search/{listId}",
                arguments = listOf(
                    navArgument("listId") { type = NavType.LongType },
                ),
            ) {
                SearchScreen(
                    repository = container.poiRepository,
                    preferences = container.preferences,
                    locationProvider = container.locationProvider,
                    onBack = { navController.popBackStack() },
                    onOpenPoi = { poiId -> navController.navigate("poi_detail/$poiId") },
                    onEditPoi = { listId, poiId -> navController.navigate("poi_edit/$listId/$poiId") },
                )
            }
        },
    )
}

// Label such as "v1.2 (code 3)"; falls back to "v?" when the package info can't be read.
private fun readInstalledAppVersionText(context: Context): String {
    // getPackageInfo can throw when the package can't be found. The failure becomes null, which
    // yields "v?" below.
    val packageInfo: PackageInfo? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()
    val versionName = packageInfo?.versionName ?: "?"
    // The version code is null only when the package info is missing, so the label then drops the
    // "(code …)" part.
    val versionCode = packageInfo?.let { it.longVersionCode }
    return if (versionCode != null) "v$versionName (code $versionCode)" else "v$versionName"
}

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
    // Starts empty, so the first frame shows only the two buttons until the repository emits.
    val lists by repository.observeAll().collectAsState(initial = emptyList())
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("POIW") },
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
            // The monitor button always sits above the lists and the import button below them,
            // even when there are no lists.
            item {
                TextButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onOpenLocationMonitor,
                ) {
                    Text("Open location monitor")
                }
            }
            items(lists) { list ->
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    ListItem(
                        modifier = Modifier
                            .clickable { onOpenList(list.id) }
                            .fillMaxWidth(),
                        headlineContent = { Text(list.name) },
                        trailingContent = {
                            IconButton(onClick = { onEditList(list.id) }) {
                                Icon(Icons.Default.Edit, contentDescription = "Edit list")
                            }
                        },
                    )
                }
            }

            item {
                TextButton(modifier = Modifier.fillMaxWidth(), onClick = onImportOv2) {
                    Text("OV2 / CSV import (text)")
                }
            }
        }
    }
}
