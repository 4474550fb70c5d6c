/*
 * Collects log lines in a list that is safe to use from several threads, and keeps a header of
 * device and app facts. The header has two maps: a static one built once when the object is
 * constructed, and a dynamic one that updateDynamicHeaderPart refreshes. addLogLine strips line
 * breaks from each message before storing the line. The list can be rendered as
 * semicolon-separated CSV with quoted, escaped fields, or as plain text. Both renderings return an
 * empty string when no lines exist, so the CSV header appears only once at least one line is
 * present.
 */
package com.zenrivo.easysquare.util.esqlog

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.util.Utils
import io.realm.Realm
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

class EsqLogData {

    /**
     * CopyOnWriteArrayList lets toCsv and toString iterate a snapshot while other threads keep
     * adding lines.
     */
    val logs = CopyOnWriteArrayList<LogLine>()

    val appInfoStatic: Map<AppInfoKey, String> get() = logsHeader.appInfoStatic
    val appInfoDynamic: Map<AppInfoKey, String> get() = logsHeader.appInfoDynamic

    /**
     * The anonymous object holds both maps, so the static part is computed once, at EsqLogData
     * construction.
     */
    private val logsHeader = object {
        val appInfoStatic = generateStaticHeaderPart()
        val appInfoDynamic = mutableMapOf<AppInfoKey, String>()
    }

    @Suppress("DEPRECATION")
    fun updateDynamicHeaderPart(context: Context? = Realm.getApplicationContext()) {
        val runtime = Runtime.getRuntime()

        // Dividing available bytes by 1024 three times gives gigabytes; for example, 5,368,709,120
        // bytes becomes "5.00 GB", with grouping from the default locale.
        logsHeader.appInfoDynamic[AppInfoKey.FREE_DISK_BYTES] =
            StatFs(Environment.getExternalStorageDirectory().path).availableBytes
                .toFloat().div(1024).div(1024).div(1024)
                .let { String.format("%,.2f GB", it) }

        // totalMemory and freeMemory describe this process's JVM heap, not the device; for
        // example, 268,435,456 bytes becomes "256.00 MB".
        logsHeader.appInfoDynamic[AppInfoKey.TOTAL_MEMORY] =
            runtime.totalMemory().toFloat().div(1024).div(1024)
                .let { String.format("%,.2f MB", it) }

        logsHeader.appInfoDynamic[AppInfoKey.AVAILABLE_MEMORY] =
            runtime.freeMemory().toFloat().div(1024).div(1024)
                .let { String.format("%,.2f MB", it) }

        logsHeader.appInfoDynamic[AppInfoKey.TIMEZONE] = TimeZone.getDefault().displayName.toString()

        // Without a context, only the disk, memory and timezone entries are refreshed, and the
        // context-based keys keep their earlier values or stay absent.
        context ?: return

        logsHeader.appInfoDynamic[AppInfoKey.APP_NAME] = context.resources.getString(R.string.app_name)
        // LOCALE takes only the first configured locale, while the next line stores the whole
        // list.
        logsHeader.appInfoDynamic[AppInfoKey.LOCALE] = context.resources.configuration.locales.get(0).toString()
        logsHeader.appInfoDynamic[AppInfoKey.PREFERRED_LOCALIZATIONS] = context.resources.configuration.locales.toString()
        logsHeader.appInfoDynamic[AppInfoKey.UNIQUE_IDENTIFIER] = Utils.getAndroidID(context)
        // orEmpty stores an empty value when no home activity resolves.
        logsHeader.appInfoDynamic[AppInfoKey.LAUNCHER] = getCurrentLauncher(context).orEmpty()
    }

    @Suppress("DEPRECATION")
    private fun generateStaticHeaderPart() = mutableMapOf(
        AppInfoKey.OS to "API ${Build.VERSION.SDK_INT}",
        AppInfoKey.PROCESS_NR to Process.myPid().toString(),
        AppInfoKey.VERSION to "v6.163-4-gaea9ac",
        AppInfoKey.BUNDLE_IDENTIFIER to "com.easysquare.live.tag",
        AppInfoKey.DEVICE to (Build.DEVICE ?: ""),
        AppInfoKey.MANUFACTURER to (Build.MANUFACTURER ?: ""),
        AppInfoKey.MODEL to (Build.MODEL ?: ""),
        AppInfoKey.BRAND to (Build.BRAND ?: ""),
        AppInfoKey.BOARD to (Build.BOARD ?: "")
    )

    /**
     * Resolves the activity that handles the HOME intent and returns its package name, or null
     * when there is no context or no match.
     */
    private fun getCurrentLauncher(context: Context? = Realm.getApplicationContext()): String? {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)

        val activity = context?.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return activity?.activityInfo?.packageName
    }

    /**
     * Appends the new line and also returns it to the caller.
     */
    fun addLogLine(timestamp: Date, severity: LogSeverity, category: LogCategory, message: String, isPersisted: Boolean = false) =
        LogLine(timestamp, severity, category, message, isPersisted)
            .apply { logs.add(this) }

    /**
     * The fold starts the builder with the header row and follows each line with a newline.
     */
    fun toCsv() =
        when {
            logs.isEmpty() -> ""
            else -> logs
                .fold(StringBuilder().append(csvHeader)) { builder, log ->
                    builder.append(log.toCsv()).append('\n')
                }
                .toString()
        }

    @Suppress("unused")
    override fun toString() =
        when {
            logs.isEmpty() -> ""
            else -> logs
                .fold(StringBuilder()) { builder, log -> builder.append(log.toString()).append('\n') }
                .toString()
        }

    /**
     * The getter rebuilds the quoted header row, ending in a newline, on every access.
     */
    private val csvHeader: String
        get() = arrayOf("\"Timestamp\"", "\"Severity\"","\"Category\"","\"Message\"")
            .joinToString(";")
            .plus('\n')

    open inner class LogLine(val timestamp: Date, val severity: LogSeverity, val category: LogCategory, dirtyMessage: String, var isPersisted: Boolean = false) {
        // Removes runs of LF, CR and vertical tab so each entry stays on one row; for example,
        // "a\r\nb" becomes "ab".
        val message = dirtyMessage.replace("[\\n\\r\\u000B]+".toRegex(), "")

        // joinToString calls each LogEntryCsv's toString, so every field comes out quoted and
        // escaped.
        open fun toCsv() = arrayOf(
            LogEntryCsv(EsqLog.dateFormat.format(timestamp)),
            LogEntryCsv(severity.name),
            LogEntryCsv(category.name),
            LogEntryCsv(message)
        )
            .joinToString(";")

        @Suppress("unused")
        override fun toString() = EsqLog.dateFormat.format(timestamp) + " ${severity.name}: ${category.name}\n" + message

        inner class LogEntryCsv(private var content: String) {
            private val escapedContent: String
                get() = content.replace("\"", "\"\"")

            override fun toString() = "\"$escapedContent\""
        }
    }
}
