/*
 * Builds log entries with device, session and caller details, queues them, and uploads them one at
 * a time. log adds an entry and calls drainQueue, which starts a coroutine only when no upload is
 * in flight. sendJob marks that state, and the upload callback onUploadDone clears it and drains
 * again. The queue, sendJob and counter are shared between callers and the upload callback, so
 * every method that touches sendJob synchronizes on the instance.
 */
package app.logging2

import android.os.Build
import android.util.Log
import com.synotor.common.utils.log.datadog.TroubleshooterEntry
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class DataDogLogger {
    open var sessionInfo: LogSessionInfo? = null

    /**
     * Open so a subclass can supply its own scope. The lazy delegate below defers the call until
     * the first drain, so an override never runs during base-class construction.
     */
    protected open fun createScope() = LoggerScope()
    private val scope by lazy {
        createScope()
    }
    private val queue = ConcurrentLinkedQueue<TroubleshooterEntry>()
    private val maxQueueSize = 3000
    private val maxRetries = 10
    private val entryCount = AtomicInteger(0)
    /**
     * Non-null while an upload is in progress, so at most one entry is sent at a time.
     */
    private var sendJob: Job? = null

    /**
     * Device name, id and SDK level are read once when the logger is created and reused for every
     * entry.
     */
    private val deviceModel: String = app.cache.DeviceInfo.getDeviceName()
    private val identifier: String = app.cache.DeviceInfo.getDeviceId()
    private val osVersion: String = Build.VERSION.SDK_INT.toString()


    private fun sendEntry(entry: TroubleshooterEntry) {
        LogUploader.upload(
            entry = entry,
            callback = this::onUploadDone
        )
    }

    @Synchronized
    private fun drainQueue() {
        if (queue.isEmpty() || sendJob != null) {
            //Do nothing if nothing to send or if a item is sending
        } else {
            // Takes one entry off the queue on the IO dispatcher; the next entry is started only
            // from onUploadDone.
            sendJob = scope.launch(Dispatchers.IO) {
                try {
                    val entry = queue.remove()
                    sendEntry(entry)
                } catch (exception: Exception) {
                    Log.e("DataDogLogger", "Queue empty, error - ${exception.message}")
                }
            }
        }
    }

    @Synchronized
    private fun onUploadDone(success: Boolean) {
        // Clearing sendJob and draining again starts the next pending upload.
        sendJob = null
        drainQueue()
    }

    @Synchronized
    fun log(
        status: String,
        logString: String?,
        className: String?,
    ) {
        val attributes = Attributes(
            deviceInfo = DeviceInfo(
                identifier = identifier,
                osVersion = osVersion,
                device = deviceModel
            )
        )
        // With no session, userInfo stays null and the uploader falls back to its default
        // endpoint.
        sessionInfo?.let {
            attributes.userInfo = UserInfo(
                systemGuid = it.systemGuid,
                userGuid = it.userGuid,
                env = it.env,
                dataCenter = it.dataCenter,
                sessionId = it.sessionId
            )
        }

        val safeLogString = logString ?: ""
        val safeClassName = className ?: ""
        val millis = System.currentTimeMillis()
        val traceElements = Thread.currentThread().stackTrace
        var methodName = "noMethodFound() "
        var fixedClassName = className
        var detailedString: String? = null
        // Frames below index 2 are skipped, then any frames from this class, so the first
        // remaining frame is the caller. Example: className "Net" and caller app.Foo.load with
        // message "msg" give the stack "Netapp.Fooload(): msg".
        if (traceElements.size > 2) {
            var i = 2
            var traceElement: StackTraceElement? = null
            while (i < traceElements.size) {
                if (traceElements[i].className != DataDogLogger::class.java.canonicalName) {
                    traceElement = traceElements[i]
                    break
                }
                i++
            }
            if (traceElement != null) {
                methodName = traceElement.methodName + "(): "
                fixedClassName = className + traceElement.className
            } else {
                // Only this logger is on the stack: the detailed string stays empty
                detailedString = ""
            }
        } else {
            if (fixedClassName == null) {
                fixedClassName = ""
            }
        }


        val entry = TroubleshooterEntry(
            level = status,
            tag = safeClassName,
            message = safeLogString,
            identifier = identifier,
            timeStamp = millis,
            index = 0,
            stack = detailedString ?: "$fixedClassName$methodName$safeLogString",
            attributes = attributes
        )
        // When 3000 entries are waiting, the new one is dropped without notice; an entry that has
        // reached maxRetries is rejected with an error log instead.
        if (queue.size < maxQueueSize) {
            if (entry.retry < maxRetries) {
                queue.add(entry)
                entryCount.set(entryCount.get() + 1)
            } else {
                Log.e("DataDogLogger", "Log entry failed multiple time and was removed")
            }
        }
        // Called on every log, but it starts nothing while an upload is already running.
        drainQueue()
    }

}
