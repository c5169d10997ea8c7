package com.qualerex.team.ui.partner

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.qualerex.team.ui.Loaded
import com.qualerex.team.ui.Loading
import java.io.File

// Content of the QR dialog: the code image, shown once loaded, and its save and close buttons.
@Composable
private fun qrDialogImage(bytes: Loaded<ByteArray>, label: String) {
    val data = bytes.value
    if (data == null) Loading()
    else {
        val bmp = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size).asImageBitmap() }
        // No filtering keeps the QR modules' edges sharp when the bitmap is scaled to 240dp.
        Image(bmp, contentDescription = "QR code for $label",
            modifier = Modifier.size(240.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp),
            filterQuality = FilterQuality.None)
    }
}

@Composable
private fun qrDialogSaveButton(bytes: Loaded<ByteArray>, context: Context, code: String?, slug: String) {
    val onClick = remember(bytes, context, code, slug) { {
        // Falls back to the slug in the file name when there is no code.
        bytes.value?.let { context.shareFile(it, "qualerex-qr-${code ?: slug}.png", "image/png") }
    } }
    // Stays disabled until the bytes have loaded.
    TextButton(onClick = onClick, enabled = bytes.value != null) { Text("Save image") }
    }

@Composable
private fun qrDialogCloseButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Close") }
    }

// Writes the bytes to the cache and opens or shares them through a chooser.
fun Context.shareFile(bytes: ByteArray, name: String, mime: String, open: Boolean = false) {
    val dir = File(cacheDir, "shared").apply { mkdirs() }
    // The same name overwrites the earlier file, so repeated saves of one code reuse a single
    // cache entry.
    val file = File(dir, name).apply { writeBytes(bytes) }
    // getUriForFile throws IllegalArgumentException unless the file lies under a path the provider
    // with authority "$packageName.files" is configured to share.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    val intent = if (open) android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, mime)
                 else android.content.Intent(android.content.Intent.ACTION_SEND).setType(mime)
                     .putExtra(android.content.Intent.EXTRA_STREAM, uri)
    // Without this grant the receiving app cannot read the content URI.
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(android.content.Intent.createChooser(intent, null))
}
