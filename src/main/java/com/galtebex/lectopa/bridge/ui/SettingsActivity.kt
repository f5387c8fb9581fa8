package com.galtebex.lectopa.bridge.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Brand theme wraps an empty body, so this screen currently shows only the themed
            // background.
            MaterialTheme(
                colorScheme = Brand.darkColorScheme(),
                shapes = Brand.shapes
            ) {
            }
        }
    }
}
