package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.qualerex.team.ui.theme.os

/**
 * Controlled field: edits go to set, and the text changes only once the caller passes the new
 * value back.
 */
@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, set: (String) -> Unit) =
    OutlinedTextField(value, set, Modifier.fillMaxWidth().padding(bottom = 8.dp), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = type))

@Composable
private fun Picker(title: String, shown: String, options: List<Pair<String, String>>, choose: (String) -> Unit) {

    // Open state is remembered per Picker across recompositions and starts closed.
    val expanded = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {

        Text(title, color = os.ink3, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 6.dp))

        // The button shows shown as given, not looked up in options, so the caller must keep it in
        // step with the chosen value.
        TextButton({ expanded.value = true }) { Text(shown) }

        // Each option is (value, display name); picking one closes the menu and reports the value.
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            // An empty options list opens an empty menu.
            options.forEach { (value, name) ->
                DropdownMenuItem({ Text(name) }, { expanded.value = false; choose(value) })
            }
        }
    }
}
