/*
 * Supplies one fixed light Material 3 colour scheme that sets primary, secondary, background and
 * surface, keeping Material's defaults for every other role, to whatever content BrabeNiaTheme
 * wraps.
 */
package com.brabenia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BrabeNiaColors = lightColorScheme(
    primary = Color(0xFF3949AB),
    secondary = Color(0xFF00897B),
    background = Color(0xFFFFFBF5),
    surface = Color(0xFFFFFBF5)
)

/** The app's Material 3 theme. */
@Composable
fun BrabeNiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BrabeNiaColors, content = content)
}
