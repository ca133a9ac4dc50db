package lat.level.vpn.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import lat.level.vpn.api.AppInfo

/** Opens [url] in an in-app Custom Tab. */
fun openInBrowser(context: Context, url: String): Boolean = try {
    CustomTabsIntent.Builder().build().apply {
        // NEW_TASK lets this start even when the context is not an Activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }.launchUrl(context, Uri.parse(url))
    true
} catch (e: ActivityNotFoundException) {
    false
}

/** Opens the configured support channel (URL preferred, else email). */
fun openSupport(context: Context, info: AppInfo): Boolean = when {
    // A URL wins when both channels are set; email is tried only when no URL is configured.
    info.supportUrl != null -> openInBrowser(context, info.supportUrl)
    info.supportEmail != null -> try {
        // SENDTO with a mailto: URI offers only apps that handle that scheme.
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${info.supportEmail}")),
        )
        true
    } catch (e: ActivityNotFoundException) { false }
    else -> false
}

/** Whether any support channel is configured. */
fun hasSupport(info: AppInfo): Boolean = info.supportUrl != null || info.supportEmail != null

/** Sends the user to this app's page in the store (for forced updates), falling
 *  back to the web listing when no store is installed. */
fun openStore(context: Context): Boolean {
    val pkg = context.packageName
    return try {
        // NEW_TASK lets this start even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        openInBrowser(context, "https://play.google.com/store/apps/details?id=$pkg")
    }
}
