package com.ralnelin.app

import android.media.RingtoneManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Settings screen for the floating bubble, the speed overlay and the sound test.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BubbleSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each stored value is read once when this screen first composes. Later changes made elsewhere
    // do not show up until the screen is composed again.
    var bubbleEnabled by remember { mutableStateOf(PoiFloatingBubbleOverlay.isEnabled(context)) }
    // Move mode is not read from storage, so reopening the screen always shows it as off.
    var moveBubble by remember { mutableStateOf(false) }
    var bubbleSize by remember { mutableStateOf(PoiFloatingBubbleOverlay.readSize(context)) }
    // Width and height start from the stored (width, height) pair.
    var bubbleWidth by remember { mutableStateOf(bubbleSize.first) }
    var bubbleHeight by remember { mutableStateOf(bubbleSize.second) }
    var bubbleTextScale by remember { mutableStateOf(PoiFloatingBubbleOverlay.readTextScale(context)) }
    // The sound test section starts collapsed each time the screen opens, and its play button
    // exists only while the section is expanded.
    var soundTestExpanded by remember { mutableStateOf(false) }
    var speedOverlayEnabled by remember { mutableStateOf(RadarSpeedOverlay.isEnabled(context)) }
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
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("懸浮 Bubble", fontWeight = FontWeight.Bold)
                    Text("關閉後會停止最上層 Bubble 與懶人模式音效。通常不用調整。")
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            bubbleEnabled = !bubbleEnabled
                            PoiFloatingBubbleOverlay.setEnabled(context, bubbleEnabled)
                            if (!bubbleEnabled) {
                                // Turning the bubble off also clears move mode and stops the
                                // overlay. Move mode never stays on for a bubble that is not
                                // shown, and the move button is disabled while the bubble is off.
                                moveBubble = false
                                PoiFloatingBubbleOverlay.stop(context)
                            }
                        }
                    ) {
                        // The label follows the local flag, which is written to storage in the
                        // same click, so the text and the stored value change together.
                        Text(if (bubbleEnabled) "Bubble 位置：啟用中" else "Bubble：已關閉")
                    }
                    // Move mode lives only in this screen's state and always starts off. The click
                    // toggles it and calls enable, but nothing here stores it.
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
                        // Each axis is clamped on its own, so once one side reaches minSizeDp the
                        // other can keep shrinking and the shape changes. For example, with a step
                        // of 8 and a minimum of 40, a 44 by 60 bubble becomes 40 by 52.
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
                        // Growing mirrors shrinking: each axis is clamped to maxSizeDp separately.
                        // The pair in bubbleSize is rebuilt so that it matches the two separate
                        // values.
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
                        // The text scale is clamped to the range from minTextScale to maxTextScale
                        // and stored before enable is called, the same order used for the size
                        // buttons.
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
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("速度顯示", fontWeight = FontWeight.Bold)
                    // The speed overlay is only switched through its stored flag. There is no stop
                    // call here, unlike the bubble's off path.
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
                    FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { soundTestExpanded = !soundTestExpanded }
                    ) {
                        Text(if (soundTestExpanded) "收合" else "展開")
                    }
                    if (soundTestExpanded) {
                        // getRingtone can return null, for example when no default notification
                        // sound is available. The safe call then skips playback without throwing.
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
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("說明", fontWeight = FontWeight.Bold)
                    // The address opens through the platform URI handler, which chooses the app
                    // that shows the help page.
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
