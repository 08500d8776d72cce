/*
 * Builds the Compose column content for the floating-bubble settings, using the passed
 * MutableState holders as the screen's state. Each control changes its state through the
 * read/write helpers, then passes the resulting value to PoiFloatingBubbleOverlay, so the screen
 * and the overlay stay in step. The size, text-scale and move controls are composed only while the
 * bubble is enabled. Handlers write the new value first and read it back afterwards, so the
 * overlay receives the stored value, such as a clamped scale.
 */
package com.ralnelin.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Nastavení plovoucí bubliny. */
internal fun bubbleSettingsColumnContent(
    context: Context,
    floatingBubbleEnabled: MutableState<Boolean>,
    bubbleWidth: MutableState<Int>,
    bubbleHeight: MutableState<Int>,
    bubbleSize: MutableState<Pair<Int, Int>>,
    bubbleTextScale: MutableState<Float>,
    moveBubbleMode: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabling succeeds only when PoiFloatingBubbleOverlay.canDrawOverlays is true.
            // Unchecking, or checking with permission already granted, takes the else branch.
            Checkbox(
                checked = readBubbleEnabled(floatingBubbleEnabled),
                onCheckedChange = { enabled ->
                    if (enabled && !PoiFloatingBubbleOverlay.canDrawOverlays(context)) {
                        // The overlay and the local state are both set to false, so the checkbox
                        // stays unchecked. The user has to tick it again after granting the
                        // permission.
                        PoiFloatingBubbleOverlay.setEnabled(context, false)
                        writeBubbleEnabled(floatingBubbleEnabled, false)
                        Toast.makeText(
                            context,
                            "Nejprve povolte zobrazení přes ostatní aplikace.",
                            Toast.LENGTH_LONG,
                        ).show()
                        PoiFloatingBubbleOverlay.openOverlayPermissionSettings(context)
                    } else {
                        // Unchecking skips the permission check altogether.
                        PoiFloatingBubbleOverlay.setEnabled(context, enabled)
                        writeBubbleEnabled(floatingBubbleEnabled, enabled)
                    }
                },
            )
            Text("Plovoucí bublina upozornění")
        }
        // Unchecking the box removes every control below from the composition, including the
        // move-mode hint.
        if (readBubbleEnabled(floatingBubbleEnabled)) {
            Text("Velikost okna")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Text that toIntOrNull cannot parse, or that gives a value of 0 or less, is
                // ignored and the state stays the same. So typing "abc" or "0", or clearing the
                // field, leaves the old width on screen.
                OutlinedTextField(
                    value = readBubbleWidth(bubbleWidth).toString(),
                    onValueChange = {
                        it.toIntOrNull()?.takeIf { value -> value > 0 }?.let { value ->
                            writeBubbleWidth(bubbleWidth, value)
                            // The width was just written, so reading it back gives the new value,
                            // while the height comes unchanged from its own state.
                            PoiFloatingBubbleOverlay.writeSize(
                                context,
                                readBubbleWidth(bubbleWidth),
                                readBubbleHeight(bubbleHeight),
                            )
                            // bubbleSize holds both dimensions as one value. For example, a width
                            // of 300 and a height of 200 give Pair(300, 200).
                            writeBubbleSize(
                                bubbleSize,
                                Pair(readBubbleWidth(bubbleWidth), readBubbleHeight(bubbleHeight)),
                            )
                        }
                    },
                    label = { bubbleWidthLabel() },
                    modifier = Modifier.weight(1f),
                )
                // Follows the same parsing and ordering rules as the width field, with the roles
                // of the two dimensions swapped.
                OutlinedTextField(
                    value = readBubbleHeight(bubbleHeight).toString(),
                    onValueChange = {
                        it.toIntOrNull()?.takeIf { value -> value > 0 }?.let { value ->
                            writeBubbleHeight(bubbleHeight, value)
                            PoiFloatingBubbleOverlay.writeSize(
                                context,
                                readBubbleWidth(bubbleWidth),
                                readBubbleHeight(bubbleHeight),
                            )
                            writeBubbleSize(
                                bubbleSize,
                                Pair(readBubbleWidth(bubbleWidth), readBubbleHeight(bubbleHeight)),
                            )
                        }
                    },
                    label = { bubbleHeightLabel() },
                    modifier = Modifier.weight(1f),
                )
            }
            Text("Zadejte libovolné kladné rozměry okna.")
            Text("Velikost textu v bublině")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A comma is accepted as the decimal separator, so "1,5" parses to 1.5. Parsed
                // values are clamped to the overlay's minTextScale..maxTextScale range, and
                // unparseable text is ignored. The field shows the stored Float's toString, so
                // after a clamp the displayed text may differ from what was typed.
                OutlinedTextField(
                    value = readBubbleTextScale(bubbleTextScale).toString(),
                    onValueChange = {
                        val scale = it.replace(',', '.').toFloatOrNull()
                        if (scale != null) {
                            writeBubbleTextScale(
                                bubbleTextScale,
                                scale.coerceIn(PoiFloatingBubbleOverlay.minTextScale, PoiFloatingBubbleOverlay.maxTextScale),
                            )
                            // Reading the value back after the clamp means the overlay gets the
                            // clamped scale, not the raw input.
                            PoiFloatingBubbleOverlay.writeTextScale(
                                context,
                                readBubbleTextScale(bubbleTextScale),
                            )
                        }
                    },
                    label = { textScaleLabel() },
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "1.0 = normální, 1.5 = větší",
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The handler flips move mode and then reads it back, so the toast text matches
                // the new mode. For example, flipping from false to true shows the drag
                // instruction.
                Button(
                    onClick = {
                        writeMoveBubbleMode(moveBubbleMode, !readMoveBubbleMode(moveBubbleMode))
                        Toast.makeText(
                            context,
                            if (readMoveBubbleMode(moveBubbleMode)) {
                                "Přesuň bublinu tažením horní lišty."
                            } else {
                                "Režim přesunu ukončen"
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                    },
                ) { moveBubbleButtonLabel(moveBubbleMode) }
                // Resetting the position is left entirely to the overlay, and no local state is
                // changed here.
                Button(
                    onClick = {
                        PoiFloatingBubbleOverlay.resetPosition(context)
                        Toast.makeText(
                            context,
                            "Pozice resetována na výchozí",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                ) { resetPositionButtonLabel() }
            }
            // This hint is composed only while move mode is on and the bubble is enabled.
            if (readMoveBubbleMode(moveBubbleMode)) {
                Text("Přesunete bublinu na požadované místo a po uvolnění se poloha uloží.")
            }
        }
    }
}
