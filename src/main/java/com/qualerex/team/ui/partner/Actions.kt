package com.qualerex.team.ui.partner

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Link actions of the partner screens. */
object Actions {
    /** Opens the link in the app that handles it. */
    fun openLink(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
