/*
 * Collects the app's event log in memory and hands file output to a size-bounded worker. Every
 * public logging call, whether plain severity calls, HTTP request/response tracing or the
 * interaction and runtime helpers, formats a message and ends in generateLog, which stamps it with
 * the current time and appends it to the shared EsqLogData holder. appInfo must run to produce the
 * header: it refreshes the holder's dynamic part, then writes static and dynamic key/value pairs
 * as APPINFO lines. Reading the file goes through the worker, which is asked to update the file
 * before each read.
 */
package com.zenrivo.easysquare.util.esqlog

import android.content.Context
import android.content.SharedPreferences
import android.webkit.MimeTypeMap

import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.data.Resource
import com.zenrivo.easysquare.data.actions.Action
import com.zenrivo.easysquare.data.actions.ServerActionType
import com.zenrivo.easysquare.data.service.CarouselImageEntry
import com.zenrivo.easysquare.data.service.ServiceItem
import com.zenrivo.easysquare.editsession.FormEditSession
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser
import com.zenrivo.easysquare.user.ESQAccount
import com.zenrivo.easysquare.util.ESQLinkUtil
import com.zenrivo.easysquare.util.FileUtils
import com.zenrivo.easysquare.viewmodel.BoxViewModel
import com.zenrivo.easysquare.viewmodel.FormViewModel
import com.zenrivo.easysquare.viewmodel.MainViewModel

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import javax.inject.Singleton

import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import timber.log.Timber

/**
 * EsqLog class designed for logging events happening on easysquare side
 * This log is generated at runtime and can be separated into two parts - header with static infos and
 * dynamic infos
 * main body contains lines of concrete events with relevant timestamps
 */
@Singleton
object EsqLog {

    /**
     * The single store behind logs, the CSV export and every add call, shared by all threads that
     * log.
     */
    private val logDataHolder: EsqLogData = EsqLogData()
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, passed to the file worker as its size bound.
     */
    private val maxLogSize: Long = 5 * 1024 * 1024
    private val logFileWorker: EsqLogWorker = EsqLogWorker(maxLogSize)

    /**
     * A getter rather than a copy, so callers see the holder's live list; being copy-on-write, it
     * can be iterated while other threads append.
     */
    @JvmStatic
    val logs: CopyOnWriteArrayList<EsqLogData.LogLine> get() = logDataHolder.logs

    const val TAG = "ESQ_LOG"

    // A new format on each use: SimpleDateFormat is not thread-safe, and log lines are written
    // and read back on several threads at once.
    @JvmStatic
    val dateFormat get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sssX", Locale.US)

    @JvmStatic
    fun getLogsAsCsv() = logDataHolder.toCsv()

    /**
     * Both this and getLogsFile resolve the path through FileUtils, whereas getLogsFileContent
     * reads the worker's own file.
     */
    @JvmStatic
    fun getLogsFilePath(): String {
        return FileUtils.getOrCreateFilePathForLog()
    }

    @JvmStatic
    fun getLogsFile(): File {
        return File(FileUtils.getOrCreateFilePathForLog())
    }

    // Updates the log file and returns its content, or an empty string if the file is missing.
    fun getLogsFileContent(): String {
        // The worker updates its file before the read, so the returned text reflects that update;
        // only FileNotFoundException is caught, and other IO errors propagate to the caller.
        logFileWorker.updateLogFile()
        return try {
            logFileWorker.getLogsFile().readText()
        } catch (e: FileNotFoundException) {
            Timber.e(e)
            ""
        }
    }

    /**
     * The dynamic part is refreshed first, so the header lines written next carry current values
     * rather than stale ones.
     */
    fun appInfo(context: Context) {
        logDataHolder.updateDynamicHeaderPart(context)
        generateHeaderLogs()
    }

    @JvmStatic
    fun i(message: String, logCategory: LogCategory) {
        generateLog(message, logCategory, LogSeverity.INFO)
    }

    @JvmStatic
    fun w(message: String, logCategory: LogCategory) {
        generateLog(message, logCategory, LogSeverity.WARNING)
    }

    @JvmStatic
    fun e(message: String, logCategory: LogCategory = LogCategory.EXCEPTION) {
        generateLog(message, logCategory, LogSeverity.ERROR)
    }

    @JvmStatic
    fun logRequest(request: Request) {
        val logCategory = LogCategory.REQUEST
        // A request without the header logs its ID as "null" inside the brackets.
        val requestID = request.header(APIConstants.Parameter.X_REQUEST_ID.toString())
        // If decoding fails, the request is not logged at all and only Timber records the failure.
        val requestUrl = try{
            URLDecoder.decode(request.url.toUri().toString(), "UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            Timber.tag(TAG).e("Could not log request. $ex")
            return
        }

        // Hiding FCM Token
        val fcmToken = request.url.queryParameter(APIConstants.Parameter.FCM_TOKEN.toString())
        // queryParameter returns the decoded token, which matches its text in the decoded URL;
        // every occurrence is replaced with "...".
        val validURL = if (!fcmToken.isNullOrEmpty()) requestUrl.replace(fcmToken, "...") else requestUrl
        i(">[$requestID] ${request.method} $validURL", logCategory)
    }

    @JvmStatic
    fun logResponse(request: Request, response: Response) {
        val statusCode = response.code
        val logCategory = LogCategory.REQUEST
        val requestID = request.header(APIConstants.Parameter.X_REQUEST_ID.toString())
        val body = response.body
        val bodyString = if (body != null && "action" == request.url.queryParameter("command")) {
            getBodyStringFromResponse(body, 100)
        } else {
            ""
        }
        val message = "<[$requestID] $statusCode ${response.message}$bodyString"
        // Any status of 400 or more, for example 404 or 500, is logged as an error; 2xx and 3xx
        // are logged as info.
        if (statusCode >= 400) {
            e(message, logCategory)
        } else {
            i(message, logCategory)
        }
    }

    /**
     * Peeks at up to limit characters of a text/plain body without consuming it: it reads from a
     * clone of the source buffer, so the real consumer can still read the full body afterwards. It
     * returns "" for any other content type or on IO failure.
     */
    private fun getBodyStringFromResponse(responseBody: ResponseBody, limit: Int): String {
        val contentType = responseBody.contentType()
        var bodyString = ""
        // Only a content type whose whole string equals text/plain, ignoring case, qualifies; with
        // a parameter appended, the string differs and the body is skipped.
        if (contentType != null && "text/plain".equals(contentType.toString(), ignoreCase = true)) {
            val source = responseBody.source()
            try {
                // With limit 100, this asks for 400 bytes, enough for 100 characters even at four
                // bytes each; it does not fail if the body is shorter.
                source.request(limit * 4.toLong()) // Worst case: 4 bytes per char
                val buffer = source.buffer
                val charset = contentType.charset()
                val safeCharset = if (charset == null) StandardCharsets.UTF_8 else charset
                bodyString = buffer.clone().use { it.readString(safeCharset) }
                // The buffered bytes can decode to more than limit characters, for example 400
                // ASCII bytes give 400 characters, so the text is cut to the first 100.
                bodyString = bodyString.substring(0, limit.coerceAtMost(bodyString.length))
                try {
                    // Decoding happens after the cut, so the cut can leave an incomplete escape
                    // such as a trailing "%2"; URLDecoder then throws IllegalArgumentException and
                    // the undecoded text is kept.
                    bodyString = URLDecoder.decode(bodyString, "UTF-8")
                } catch (ex: UnsupportedEncodingException) {
                    e("Could not decode response body (unsupported encoding)", LogCategory.REQUEST)
                    Timber.tag(TAG).e("Could not decode response body. $ex")
                } catch (ex: IllegalArgumentException) {
                    Timber.tag(TAG).e("Could not decode response body. $ex")
                }
                // The leading space lets the caller append the result directly after the status
                // message.
                return " body($contentType): $bodyString"
            } catch (ex: IOException) {
                e("could not log response body: $ex", LogCategory.REQUEST)
            }
        }
        return bodyString
    }

    // ------------------
    // region Special cases LogLine generation
    // ------------------
    @JvmStatic
    fun logPerformSendAction(newResourceID: String?, formEditSession: FormEditSession?) {
        // With a null session, both IDs are printed as "null" in the message.
        val formID = formEditSession?.parentForm?.id
        val originalFormID = formEditSession?.parentForm?.originalId
        i(
            "form saving: changing resourceID from ["
                    + formID
                    + "] to ["
                    + newResourceID
                    + "] (originalID: ["
                    + originalFormID
                    + "])",
            LogCategory.INTERACTION
        )
    }

    @JvmStatic
    fun logPerformAction(action: Action?, editSession: WeakReference<FormEditSession?>?) {
        val actionType = action?.type
        // ServerActions need a function call to get the command string to log it
        val command = if (actionType is ServerActionType) actionType.command else actionType?.type
        val session = editSession?.get()
        // Unlike logPerformSendAction, missing IDs become empty strings here, which gives "[]" in
        // the line.
        val originalFormID = session?.parentForm?.originalId ?: ""
        val formID = session?.parentForm?.id ?: ""
        i("perform action [$command] on originalFormID[$originalFormID], formID[$formID]", LogCategory.INTERACTION)
    }

    /**
     * Logs a deep transition.
     *
     * @param deepType        The type of deep transition.
     * @param deepPath        The full deep path the user entered, i.e. the path and query which will be parsed.
     * @param elementNotFound The element that was not found, which will be used for an error. If empty, an info will be added.
     */
    @JvmStatic
    @JvmOverloads
    fun logPerformDeepTransition(
        deepType: String?,
        deepPath: String?,
        elementNotFound: String = ""
    ) {
        if (elementNotFound.isEmpty()) {
            i("$deepType [$deepPath]", LogCategory.INTERACTION)
        } else {
            e("$deepType [$deepPath] $elementNotFound not found", LogCategory.INTERACTION)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logPerformDeepTransition(
        mainViewModel: MainViewModel?,
        parser: DeepLinkURIParser?,
        elementNotFound: String = ""
    ) {
        // The navigation type comes from the view model's entry URI; without a view model it is an
        // empty string.
        val navigationType = mainViewModel?.let {
            ESQLinkUtil.getLinkNavigationType(it.entryUri).name
        } ?: ""

        // A null parser is rendered as "null", because Kotlin's toString on a nullable receiver
        // returns that text.
        logPerformDeepTransition(navigationType, parser.toString(), elementNotFound)
    }

    @JvmStatic
    fun logServiceTipped(serviceItem: ServiceItem?) {
        val logMessage = "service tipped [${serviceItem?.xuClass} / ${serviceItem?.title} ${serviceItem?.serviceId}]"
        i(logMessage, LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logBoxTipped(boxID: String?) {
        i("box tipped [$boxID]", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logWidgetTipped(serviceItem: ServiceItem?) {
        val logMessage = "widget tipped [${serviceItem?.xuClass} / ${serviceItem?.title}]"
        i(logMessage, LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logCarousalTipped(carouselImageEntry: CarouselImageEntry?) {
        i(
            "carousal tipped src: [${carouselImageEntry?.src}] link:[${carouselImageEntry?.link}]",
            LogCategory.INTERACTION
        )
    }

    @JvmStatic
    fun logTabSwitch(newSwitchValue: String?) {
        i("map switch tipped - to $newSwitchValue", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logActivity(prefix: String) {// ignore Activity like EsqLog, MainActivity, DrawerActivity, AuthenticatedBaseActivity
        // The captured stack includes frames of Thread and of this object, so the filter below has
        // to skip past them to reach the calling class.
        val stack: Array<StackTraceElement> = java.lang.Thread.currentThread().stackTrace
        // Picks the first stack frame in the com.zenrivo package whose class does not end in
        // Companion, EsqLog, MainActivity, DrawerActivity or AuthenticatedBaseActivity.
        val pattern = Regex("^com\\.zenrivo\\.(?!.*(?:Companion|\\.EsqLog|\\.MainActivity|\\.DrawerActivity|\\.AuthenticatedBaseActivity)$).*$")

        // For example, a frame "com.zenrivo.easysquare.ui.SettingsActivity" matches and is used,
        // while "...util.esqlog.EsqLog" is rejected by the lookahead.
        val className = stack.firstNotNullOfOrNull {
            it.className.takeIf { s -> s.matches(pattern) }
        } ?: ""

        // If no frame qualifies, MainActivity is reported in place of the caller.
        i(prefix + " Activity: [" + className.ifEmpty { "com.zenrivo.easysquare.MainActivity" } + "]", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logFormTransition(formTransitionType: String, formViewModel: FormViewModel?) {
        val originalFormID: String? = formViewModel?.formHead?.originalId
        i("form $formTransitionType originalFormId: [$originalFormID] formId: [${formViewModel?.formID}]", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logBoxEntered(boxViewModel: BoxViewModel?) {
        i("box entered [${boxViewModel?.boxTitle} - ${boxViewModel?.boxID}]", LogCategory.INTERACTION)
    }

    @JvmStatic
    @JvmOverloads
    fun logEditScript(
        editScriptState: String?,
        editSession: FormEditSession?,
        originalFormID: String? = null
    ) {
        val formID: String? = editSession?.sessionId
        // An explicit originalFormID takes precedence over the one stored on the session's parent
        // form.
        val formOriginalId: String? = originalFormID ?: editSession?.parentForm?.originalId
        i("editScript $editScriptState - sessionId: [$formID] for originalFormId: [$formOriginalId]", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logResource(suffix: String?, resource: Resource?)
    {
        // A null resource gives an empty path; File("").length() is then 0, and substringAfterLast
        // returns the whole (empty) string when there is no dot.
        val dirtyFilePath: String = resource?.localDirtyFilePath ?: ""
        val mimeTypeMap = MimeTypeMap.getSingleton()
        val ext = dirtyFilePath.substringAfterLast('.')
        val size: String? = FileUtils.formatSize(File(dirtyFilePath).length())
        // For "photo.jpg", ext is "jpg" and the platform map yields "image/jpeg"; unknown
        // extensions give null.
        val mimeType: String? = mimeTypeMap?.getMimeTypeFromExtension(ext)
        i("$suffix resource -${size} mimeType: $mimeType", LogCategory.INTERACTION)
    }

    @JvmStatic
    fun logUserAuthenticated(account: ESQAccount?) {
        val username = account?.getUsername()
        i("Account did login: $username", LogCategory.RUNTIME)
    }

    @JvmStatic
    fun logLifeCycle(lifeCycleState: String?) {
        i("app entered $lifeCycleState", LogCategory.RUNTIME)
    }

    @JvmStatic
    fun logChangeBaseUrl(sharedPreferences: SharedPreferences?, newBaseUrl: String?) {
        // The value stored under "userserver" at call time is logged as the old URL, so the line
        // only shows a change if it is written before the new URL is saved.
        val currentUrl = sharedPreferences?.getString("userserver", "")
        i("baseUrl changed from $currentUrl to $newBaseUrl", LogCategory.RUNTIME)
    }

    @JvmStatic
    fun logClearCache(state: String?, context: Context?) {
        // Without a context, the list stays empty, and the line reports the formatted total of 0
        // with no paths.
        var paths = mutableListOf<String>()
        var logText = ""
        context?.let {
            paths.add(context.cacheDir.absolutePath)
            paths.add("${context.dataDir.absolutePath}/databases")
            // A missing external cache adds "", which the loop below skips.
            paths.add(context.externalCacheDir?.absolutePath ?: "")
        }
        val fileList = mutableListOf<Pair<String, Long>>()
        var totalSizeBytes = 0L
        paths.forEach {
            if(it.isNotEmpty()) {
                val sizeBytes: Long = FileUtils.getFolderSize(it)
                totalSizeBytes += sizeBytes
                fileList.add(Pair(it, sizeBytes))
                logText += "$it [${FileUtils.formatSize(sizeBytes)}], "
            }
        }
        // Removes the trailing ", " left after the last entry.
        logText = logText.dropLast(2)
        i("cleanup cache $state - ${FileUtils.formatSize(totalSizeBytes)}:  $logText", LogCategory.RUNTIME)
    }

    @JvmStatic
    @JvmOverloads
    fun logException(prefix: String? = "", exception: Exception?, severity: LogSeverity? = LogSeverity.ERROR) {
        // The message is built as "prefix - " (omitted when the prefix is empty), the exception's
        // toString, then its first three stack frames.
        val message = "${if (prefix.isNullOrEmpty()) "" else "$prefix - "}${exception} ${exception?.stackTrace?.take(3)}"
        // Any severity other than ERROR, including INFO or null, is logged as a warning.
        if (severity == LogSeverity.ERROR) e(message) else w(message, LogCategory.EXCEPTION)
    }

    // endregion

    // ------------------
    // region private methods
    // ------------------
    private fun logCat(logLine: EsqLogData.LogLine) {
    }

    private fun generateLog(message: String, category: LogCategory, severity: LogSeverity) {
        // The timestamp is taken at the moment of the call, unlike addCSVLogLine, which passes its
        // own.
        logDataHolder.addLogLine(Date(), severity, category, message)
    }

    /**
     * Static entries are written before dynamic ones; each becomes an info line of the form
     * key="value".
     */
    private fun generateHeaderLogs() {
        val dynamicHeader = logDataHolder.appInfoDynamic
        for ((key, value) in logDataHolder.appInfoStatic) {
            i("$key=\"$value\"", LogCategory.APPINFO)
        }
        for ((key, value) in dynamicHeader) {
            i("$key=\"$value\"", LogCategory.APPINFO)
        }
    }

    /**
     * Delegates to the file worker, and the same holds for increaseInterval.
     */
    fun resetInterval() {
        logFileWorker.resetInterval()
    }

    @JvmStatic
    fun addCSVLogLine(timestamp: Date, severity:LogSeverity, category:LogCategory, message: String){
        logDataHolder.addLogLine(timestamp, severity, category, message, true)
    }

    fun increaseInterval() {
        logFileWorker.increaseInterval()
    }
    // endregion private methods
}
