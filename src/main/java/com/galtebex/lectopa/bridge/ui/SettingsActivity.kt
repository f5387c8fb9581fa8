/*
 * Shows a settings screen where the user picks one of three modes and can open pairing. The
 * selected mode is held in Compose state seeded from Prefs.mode. A row click writes both that
 * state, which redraws the radio buttons, and Prefs.mode, so the choice is stored at once with no
 * separate save step. The pairing button starts PairingActivity on top of this screen.
 */
package com.galtebex.lectopa.bridge.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.storage.Prefs

class SettingsActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Brand theme around the mode choice, which the keyboard, the service and the
            // notification read from Prefs, and the way into pairing.
            MaterialTheme(
                colorScheme = Brand.darkColorScheme(),
                shapes = Brand.shapes
            ) {
                // remember keeps the choice across recompositions but reads Prefs.mode only when
                // this content is first composed. Every click also writes Prefs, so if the
                // activity is recreated, it picks up the latest choice.
                var mode by remember { mutableStateOf(Prefs.mode) }
                Scaffold(
                    topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) }
                ) { pad ->
                    Column(modifier = Modifier.padding(pad).fillMaxSize().padding(24.dp)) {
                        Text(stringResource(R.string.mode_title), style = MaterialTheme.typography.titleMedium)
                        // Each Triple pairs a stored mode value with its label and description
                        // strings. A row counts as selected when its value equals mode, so if
                        // Prefs.mode holds none of these three values, no row shows as selected.
                        listOf(
                            Triple(Prefs.MODE_REMOTE, R.string.mode_a_label, R.string.mode_a_desc),
                            Triple(Prefs.MODE_STANDALONE, R.string.mode_b_label, R.string.mode_b_desc),
                            Triple(Prefs.MODE_DUAL, R.string.mode_dual_label, R.string.mode_dual_desc),
                        ).forEach { (value, label, desc) ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                    .selectable(selected = mode == value, onClick = { mode = value; Prefs.mode = value }),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // With onClick null, the radio button takes no clicks of its own.
                                // The selectable Row handles the tap for the whole line, text
                                // included, so one handler updates both the state and Prefs.
                                RadioButton(selected = mode == value, onClick = null)
                                Column(modifier = Modifier.padding(start = 12.dp)) {
                                    Text(stringResource(label))
                                    Text(stringResource(desc), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        Spacer(Modifier.height(24.dp))
                        Button(
                            onClick = { startActivity(Intent(this@SettingsActivity, PairingActivity::class.java)) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(stringResource(R.string.pair_title))
                        }
                    }
                }
            }
        }
    }
}
