package com.zenrivo.easysquare.util.esqlog

import com.zenrivo.easysquare.util.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.text.ParseException
import kotlin.coroutines.coroutineContext

class EsqLogWorker(private val maxLogSize: Long) {

    private var writeJob: Job? = null
    internal var intervalWriteJob: Job? = null
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val writeMutex = Mutex()
    private var fileWriteLogsInterval = IntervalDefault.SHORT.value

    init {
        // The existing file is loaded before the interval job starts, so no write runs during the
        // initial read.
        CoroutineScope(Dispatchers.Default).launch {
            readLogsFromFile()
            launchIntervalJob()
        }
    }

    private fun launchIntervalJob() {
        if (intervalWriteJob == null || intervalWriteJob?.isActive == false) {
            intervalWriteJob = ioScope.launch {
                writeInterval()
            }
        }
    }

    private fun launchWriteJob() {
        // Unsent lines are collected before the busy check. If a write is still running they are
        // skipped now and picked up next tick, since isPersisted is still false.
        val logLines = getLogsToPersist()
        if (writeJob == null || writeJob?.isActive == false) {
            writeJob = ioScope.launch {
                writeLogsToFile(logLines)
                resizeLogFile(getLogsFile())
            }
        }
    }

    /**
     * Launches a write of the not yet persisted logs into logFile every *fileWriteLogsInterval* ms
     */
    private suspend fun writeInterval() {
        try {
            // Ends once cancelJobs cancels intervalWriteJob. A cancel during delay also ends it by
            // throwing. The job's own context is asked, since the job may start before
            // intervalWriteJob is assigned.
            while (coroutineContext.isActive) {
                launchWriteJob()
                // The interval is read again on every pass, so resetInterval or increaseInterval
                // takes effect after the current wait.
                delay(fileWriteLogsInterval)
            }
        } finally {
            withContext(NonCancellable) {
                intervalWriteJob?.isActive
            }
        }
    }

    fun resetInterval() {
        fileWriteLogsInterval = IntervalDefault.SHORT.value
    }

    fun increaseInterval() {
        fileWriteLogsInterval = IntervalDefault.LONG.value
    }

    /**
     * Writes the logLines into logFile
     */
    private suspend fun writeLogsToFile(logLines: List<EsqLogData.LogLine>) {
        if (logLines.isNotEmpty()) {
            // Cancelling writeJob cannot stop the append partway through the batch.
            withContext(NonCancellable) {
                val logFile = getLogsFile()
                writeMutex.withLock {
                    logLines.forEach {
                        logFile.appendText("${it.toCsv()}\n")
                        // Marks the line as written so the next tick does not append it again.
                        it.isPersisted = true
                    }
                    logFile.createNewFile()
                }
            }
        }
    }

    /**
     * Reads the *existing* logsFile, converts Log lines to LogData and adds them to EsqLogDateHolder
     */
    private suspend fun readLogsFromFile() {
        val logFile = getLogsFile()
        if (!logFile.exists()) return

        withContext(NonCancellable) {
            val csvLog = writeMutex.withLock {
                logFile.readLines()
            }
            csvLog.forEach {
                addCSVLogLineToLogDataHolder(it)
            }
        }
    }

    /**
     * Adds the csv log line that was read from the logFile to the EsqLogDataHolder's list
     */
    private fun addCSVLogLineToLogDataHolder(csvLogLine: String) {
        val separator = ";"
        with(csvLogLine) {
            // Each field is expected to be wrapped in quotes, and the substrings below strip them.
            // A field shorter than two characters throws StringIndexOutOfBoundsException, which is
            // logged and the line skipped.
            val correctedContent = replace("\"\"", "\"")
            val csvLine = correctedContent.split(separator)
            try {
                // remove the " at the start and end
                val date = EsqLog.dateFormat
                    .parse(csvLine[0].substring(1, csvLine[0].length - 1))!!
                val life =
                    LogSeverity.valueOf(csvLine[1].substring(1, csvLine[1].length - 1).uppercase())
                val cat =
                    LogCategory.valueOf(csvLine[2].substring(1, csvLine[2].length - 1).uppercase())
                val msg = csvLine[3].substring(1, csvLine[3].length - 1)

                EsqLog.addCSVLogLine(
                    date, life, cat, msg
                )
            } catch (p: ParseException) {
                Timber.tag("ESQ_LOG").e("failed to load log from Log.csv. \n$p")
            } catch (s: IndexOutOfBoundsException) {
                Timber.tag("ESQ_LOG")
                    .e("failed to load log from Log.csv. Log line has wrong format: $csvLogLine \n$s")
            } catch (i: IllegalArgumentException) {
                Timber.tag("ESQ_LOG")
                    .e("failed to load log from Log.csv. Log line has wrong format: $csvLogLine \n$i")
            }
        }
    }

    /**
     * Cancels both the [writeJob] and the [intervalWriteJob]
     */
    fun cancelJobs() {
        intervalWriteJob?.cancel()
        ioScope.launch {
            writeJob?.cancelAndJoin()
        }
        Timber.d("cancelled both logging jobs")
    }

    /**
     * Cancels the logging jobs and restarts the interval job
     */
    fun updateLogFile() {
        cancelJobs()
        Timber.d("restarting interval job")
        launchIntervalJob()
    }

    /**
     * Returns logs which have not been persisted to the log file
     * @return list of [EsqLogData.LogLine]s
     */
    private fun getLogsToPersist() =
        EsqLog.logs.filter { !it.isPersisted }

    /**
     * Get the log file object
     * @return path as file object
     */
    fun getLogsFile() = File(
        FileUtils.getOrCreateFilePathForLog()
    )


    /**
     * Shrinks the log file to about 75% of [maxLogSize] once it has reached that size
     * @param logFile [File] object
     */
    private suspend fun resizeLogFile(logFile: File) {
        val currentSizeInBytes = logFile.length().toFloat()
        if (currentSizeInBytes < maxLogSize) {
            return // early exit. nothing to do.
        }
        val currentLines = logFile.readLines()
        val linesCount = currentLines.size

        // Number of lines to keep: 75% of maxLogSize times the average lines per byte. E.g.
        // maxLogSize 1000, a 1200-byte file of 600 lines gives 750 * 0.5 = 375 lines.
        val newSize = (maxLogSize * 0.75f) * (linesCount / currentSizeInBytes)

        withContext(NonCancellable) {
            writeMutex.withLock {
                logFile.writeText("")

                // Keeps only the last newSize lines, so the newest entries survive and the oldest
                // are dropped.
                for (i in linesCount - (newSize.toInt())..linesCount - 1) {
                    logFile.appendText(currentLines[i] + "\n")
                }
                logFile.createNewFile()

            }
        }
        val newFileSize = logFile.length().toFloat()
        Timber.d("logfile.csv reached critical size: $currentSizeInBytes > $maxLogSize. Done resizing to $newFileSize")
        // Line lengths vary, so one pass can still leave the file too big; trimming repeats until
        // it fits.
        if (newFileSize > maxLogSize) {
            resizeLogFile(logFile)
        }
    }
}
