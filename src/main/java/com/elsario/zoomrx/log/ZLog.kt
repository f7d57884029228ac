/*
 * Sends each log message to up to three places: a Crashlytics handler, a logback file logger and
 * Android logcat. configureLogger must run first: it resets logback, attaches a size-rolled file
 * appender to the root logger, and only then sets mLogger and the handler. Until then, debug and
 * exception reach only logcat, plus Crashlytics if a handler was set through
 * setCrashlyticsHandler. uploadLogFilesToServer collects the log files and queues a multipart
 * request to upload them.
 */
package com.elsario.zoomrx.log

import android.util.Log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter

import com.elsario.zoomrx.Constants
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.request.multipart.MultiPartRequest
import com.elsario.zoomrx.util.FirebaseCrashlyticsHandler

import java.io.File
import java.nio.charset.Charset

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ZLog {
    companion object {
        /**
         * Both fields stay null until configured, and every call on them is a safe call, so the
         * logging methods simply skip those sinks while they are unset.
         */
        private var crashlyticsHandler: FirebaseCrashlyticsHandler? = null
        private var mLogger: Logger? = null
        const val LOG_PREFIX = "ZLog"

        fun getCrashlyticsHandler(): FirebaseCrashlyticsHandler? {
            return crashlyticsHandler
        }

        fun setCrashlyticsHandler(crashlyticsHandler: FirebaseCrashlyticsHandler?) {
            ZLog.crashlyticsHandler = crashlyticsHandler
        }

        fun configureLogger(
            logDirectory: String, crashlyticsHandler: FirebaseCrashlyticsHandler
        ) {
            val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
            // Clears any earlier configuration of the context before the new appender is attached.
            loggerContext.reset()

            // Rolling file appender
            val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
            rollingFileAppender.context = loggerContext
            rollingFileAppender.isAppend = true
            // Events are always written to this file; only on rollover does its content move to a
            // numbered archive.
            val logFilePath = "$logDirectory/" + LOG_PREFIX + "-latest.log"
            rollingFileAppender.file = logFilePath

            val rollingPolicy = FixedWindowRollingPolicy()
            rollingPolicy.context = loggerContext
            // The policy takes the active file name from its parent appender when it renames files
            // on rollover.
            rollingPolicy.setParent(rollingFileAppender)
            rollingPolicy.fileNamePattern = "$logDirectory/" + LOG_PREFIX + ".%i.log"
            rollingPolicy.minIndex = 1
            // With indexes 1 to 3, at most three archives are kept beside the active file, so at
            // most about 4 × 512 KB reach disk before the oldest archive is dropped.
            rollingPolicy.maxIndex = 3
            rollingPolicy.start()

            val triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>()
            triggeringPolicy.context = loggerContext
            triggeringPolicy.setMaxFileSize(FileSize.valueOf("512KB"))
            triggeringPolicy.start()

            val logEncoder = PatternLayoutEncoder()
            logEncoder.context = loggerContext
            logEncoder.charset = Charset.forName("UTF-8")
            logEncoder.pattern = "%date %level [%thread] %msg%n"
            logEncoder.start()

            // The appender is started only after its policies and encoder are attached and
            // started, because it needs them when it starts.
            rollingFileAppender.triggeringPolicy = triggeringPolicy
            rollingFileAppender.encoder = logEncoder
            rollingFileAppender.rollingPolicy = rollingPolicy
            rollingFileAppender.start()

            val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
            // DEBUG lets the messages from debug() reach the file; a higher level would keep only
            // warnings.
            root.level = Level.DEBUG
            root.addAppender(rollingFileAppender)

            StatusPrinter.print(loggerContext)

            mLogger = LoggerFactory.getLogger(LOG_PREFIX)
            setCrashlyticsHandler(crashlyticsHandler)
        }

        fun debug(message: String) {
            crashlyticsHandler?.log(message)
            mLogger?.debug(message)
            Log.d(LOG_PREFIX, message)
        }

        /**
         * Errors go through exception(String), so they are recorded as exceptions in Crashlytics
         * and logged at warn level.
         */
        fun error(message: String) {
            exception(message)
        }

        /**
         * Unlike the String variant, this one writes nothing to the log file.
         */
        fun exception(throwable: Throwable) {
            crashlyticsHandler?.recordException(throwable)
            Log.w(LOG_PREFIX, throwable)
        }

        fun exception(message: String) {
            crashlyticsHandler?.recordException(Exception(message))
            mLogger?.warn(message)
            Log.w(LOG_PREFIX, message)
        }

        fun uploadLogFilesToServer(context: ZoomRxApp) {
            // This path must match the logDirectory given to configureLogger, or no files are
            // found.
            val directory = File("${context.filesDir.absolutePath}/logs")
            val files =
                directory.listFiles { dir: File?, name: String ->
                    name.contains(LOG_PREFIX, true)
                } ?: arrayOf<File>()
            val fileNames = ArrayList<String>()

            for (file in files) {
                if (file.isFile) {
                    fileNames.add(file.name)
                }
            }

            if (files.isNotEmpty()) {
                val multipartRequest = MultiPartRequest(context,
                    directory.absolutePath,
                    fileNames,
                    null,
                    Constants.getFullUrl("users/uploadLogs"),
                    { debug("Log files uploaded to the server") },
                    { volleyError ->
                        error("Error uploading log files to server. Response code: ${volleyError?.networkResponse?.statusCode}")
                    })

                // The request runs asynchronously, and its callbacks report the outcome through
                // debug and error.
                context.appContainer.requestHandler.addRequestToQueue(multipartRequest)
                debug("Uploading log files to the server")
            }
        }
    }
}
