/*
 * Holds one session's items and drives which of them appear on screen. Construction stores the
 * items or reloads them, queues the kind 2 and 14 items whose rules pass, and builds the
 * tracked-event manager. runInitiators then shows the queued items in order, pausing after each
 * one that is not kind 2 until reset calls resumePending. lock guards the item map and both lists;
 * showing, closing and menu work happen on the main thread; and coroutines run in scope until
 * disposeOnReset cancels everything.
 */
package session

import android.os.Handler
import android.os.Looper
import app.broadcast.BroadcastManager
import app.cache.SessionInfo
import app.cache.coroutine.FlowController
import app.cache.coroutine.LoadAndApplyLambda
import app.cache.coroutine.MenuController
import app.conditions.ConditionNodeFactory
import app.event.DeepLinkCallback
import app.interaction.EventDispatcher
import app.logging.SdkLogger
import app.model3.ConfigResponse
import app.model3.Experience
import goals.GoalManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import tracking2.RuleBasedTrackedEventManager
import kotlin.coroutines.resume

/**
 * One running session: the items of the data file (stored for lookups by id), the player of those
 * items, the menu, goals and rule-based tracked events. Built by SynotorCommon.createSession and
 * disposed when the session ends.
 *
 * Without a data file (the last one is still current) the items are read back from the store.
 */
class PageLoader(
    val config: ConfigResponse?,
    val capping: Int?,
    val eventDispatcher: EventDispatcher,
    val settings: SessionInfo,
) {
    /**
     * Guards itemsById, startedItems and pendingInitiators; the player's lookup lambda and the
     * init loop also take it.
     */
    val lock = Any()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; disposeOnReset cancels the
     * scope as a whole.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Items by experience id; flows look their steps up here. */
    private val itemsById = LinkedHashMap<Int, Experience>()

    /** Items put on screen by this session, closed by stopStartedItems. */
    val startedItems = ArrayList<Experience>()
    var startedItemsJob: Job? = null

    /** Items whose display rules passed when the session was built, started by runInitiators. */
    val pendingInitiators = ArrayDeque<Experience>()
    var initiatorsJob: Job? = null

    /** The initiator on screen waits here until the player reports it done. */
    var pendingContinuation: CancellableContinuation<Unit>? = null

    var watchJob: Job? = null

    @Volatile
    var paused = false

    /** The player; its last callback opens the menu (an item's openMenu action). */
    val scheduler = FlowController(this, { id -> synchronized(lock) { itemsById[id] } }, {
        // menu is declared below scheduler, so this callback reads it only when invoked, and it
        // must not fire while the constructor is still running.
        menu.refresh()
        menu.showMenu()
    })

    /**
     * Each item action is launched in scope, so once disposeOnReset has cancelled scope, an action
     * starts nothing.
     */
    internal val menu = MenuController(eventDispatcher, settings, onDismiss = {}, onItemAction = { id ->
        scope.launch { playItem(id, DeepLinkCallback.Api) }
    })

    internal val goalManager = GoalManager()

    /** The player reports each item it plays; the item's goals are tracked from then on. */
    val playTracker = PlayTracker()

    inner class PlayTracker {
        fun track(item: Experience, playId: String?) = goalManager.register(item, playId)
    }

    val playHistory: RuleBasedTrackedEventManager?

    val ruleEventManager: RuleBasedTrackedEventManager? get() = playHistory

    /** A session without any item has nothing to play. */
    val isHeadless: Boolean get() = synchronized(lock) { itemsById.isEmpty() }

    val isShowing: Boolean get() = scheduler.currentRunner != null

    init {
        // This must finish before the loop below reads itemsById; onIo returns only when
        // storeItems is done, on either thread.
        onIo { storeItems() }
        synchronized(lock) {
            for (item in itemsById.values) {
                // Launchers and shout-outs start by themselves once their display rules pass.
                val kind = item.getKind()
                // Display rules are checked only here, once per session, while lock is held; an
                // item that fails is never queued later.
                if ((kind == 2 || kind == 14) && displayRulesPass(item)) {
                    pendingInitiators.add(item)
                }
            }
        }
        // The tracked elements are read after storeItems has replaced them, so a new data file's
        // elements are the ones used.
        playHistory = onIo {
            RuleBasedTrackedEventManager(eventDispatcher.store.getRuleBasedTrackedElements(), eventDispatcher, settings)
        }
    }

    /**
     * Writes the data file's items to the store (replacing the last ones), or reads them back
     * when there is no new data file.
     */
    private fun storeItems() {
        val store = eventDispatcher.store
        val dataFile = config
        if (dataFile == null) {
            // On a shared id, the entry from getPromotions wins. On this path the tracked elements
            // in the store are left as they were.
            val stored = store.getLaunchers() + store.getPromotions()
            synchronized(lock) { itemsById.putAll(stored) }
            return
        }
        val items = ArrayList<Experience>().apply {
            addAll(dataFile.launchers)
            addAll(dataFile.shoutOuts)
            addAll(dataFile.surveys)
            addAll(dataFile.businessSolutions)
            addAll(dataFile.folders)
            addAll(dataFile.categories)
            addAll(dataFile.collections)
            addAll(dataFile.tasks)
        }
        // The device clock in milliseconds, as text; every item in this write gets the same value.
        val serverTime = System.currentTimeMillis().toString()
        // Everything stored is removed before the new items go in, so items missing from the new
        // data file drop out of the store.
        store.clearPromotions()
        for (item in items) {
            // A failed insert is logged and skipped; the remaining items are still stored, and
            // every item, this one included, still enters itemsById below.
            try {
                store.insertPromotion(item.experienceId, item.getKind(), null, item.toJson().toString(), serverTime)
            } catch (e: Exception) {
                SdkLogger.error("Failed to store item ${item.experienceId}: ${e.message}")
            }
        }
        store.clearTrackedElements()
        for (element in dataFile.trackedElements) {
            store.addTrackedElement(element.experienceId, element.name, element.toJson())
        }
        synchronized(lock) {
            // LinkedHashMap keeps the order of first insertion: if two lists both hold id 7, the
            // later item wins but keeps the earlier one's position, and the init loop visits items
            // in that order.
            for (item in items) itemsById[item.experienceId] = item
        }
    }

    /** A missing rule tree passes; a rule that fails to evaluate does not. */
    private fun displayRulesPass(item: Experience): Boolean {
        val rules = item.conditionTrees ?: return true
        return try {
            ConditionNodeFactory.create(rules).evaluate()
        } catch (e: Exception) {
            SdkLogger.error("Display rules of ${item.experienceId} failed: ${e.message}")
            false
        }
    }

    suspend fun runInitiators() {
        while (true) {
            // The queue is popped under lock; once disposeOnReset has cleared it, the next pass
            // returns.
            val next = synchronized(lock) { pendingInitiators.removeFirstOrNull() } ?: return
            if (next.getKind() == 2) {
                // Launchers stay on screen beside other items, so the next one starts at once.
                withContext(Dispatchers.Main) { show(next, DeepLinkCallback.Launcher) }
            } else {
                // The continuation is stored before show is launched, so a reset that comes as
                // soon as the item starts still finds it. The loop goes on only through
                // resumePending, and it ends with CancellationException through resetState.
                suspendCancellableCoroutine { cont ->
                    pendingContinuation = cont
                    scope.launch(Dispatchers.Main) { show(next, DeepLinkCallback.Shoutout) }
                }
            }
        }
    }

    suspend fun start() = runInitiators()

    /** Lets runInitiators go on with the next item once the one on screen is done. */
    fun resumePending() {
        // The field is cleared before resuming, so a second call finds null and returns; isActive
        // skips a continuation that has already been cancelled.
        val cont = pendingContinuation ?: return
        pendingContinuation = null
        if (cont.isActive) cont.resume(Unit)
    }

    private fun show(item: Experience, initiator: DeepLinkCallback) {
        // The item is recorded before the player starts it, so stopStartedItems sees it even if
        // starting throws.
        synchronized(lock) { startedItems.add(item) }
        scheduler.startWalkthroughAt(item.experienceId, initiator)
    }

    suspend fun stopStartedItems() {
        withContext(Dispatchers.Main) {
            scheduler.launcherRunner?.closeOverlay()
            scheduler.launcherRunner = null
            // This calls scheduler.reset, not reset(), so a runInitiators waiting on an item is
            // not resumed here.
            scheduler.reset()
        }
        synchronized(lock) { startedItems.clear() }
    }

    /** Plays the stored item [itemId]; a shown item is closed first. */
    suspend fun playItem(itemId: Int, initiator: DeepLinkCallback) {
        LoadAndApplyLambda(this, itemId, initiator).invoke(scope)
    }

    suspend fun loadAndApply(itemId: Int, item: Experience, initiator: DeepLinkCallback) {
        // The given item replaces any stored under itemId, so the player's later lookups return
        // it.
        synchronized(lock) { itemsById[itemId] = item }
        withContext(Dispatchers.Main) { show(item, initiator) }
    }

    fun resetState() {
        val cont = pendingContinuation
        pendingContinuation = null
        // Cancelling makes the suspended runInitiators throw CancellationException, which ends its
        // loop.
        cont?.cancel()
    }

    /** Ends the item on screen (the player calls this when an item is done) and goes on. */
    fun reset() {
        scheduler.reset()
        resumePending()
    }

    /**
     * clear is inverted into keepMenu: stop() dismisses the menu, while stop(false) leaves it
     * open.
     */
    fun stop(clear: Boolean = true) = disposeOnReset(!clear)

    /**
     * Ends the session: closes what it shows (the menu too unless [keepMenu]), stops goals, rule
     * sampling and all of its jobs.
     */
    fun disposeOnReset(keepMenu: Boolean) {
        val close = {
            scheduler.launcherRunner?.closeOverlay()
            scheduler.launcherRunner = null
            scheduler.reset()
            if (!keepMenu) menu.dismissMenu()
        }
        // On the main thread the closing runs at once; otherwise it is posted there and may run
        // after the cancellations below.
        if (Looper.myLooper() == Looper.getMainLooper()) close() else Handler(Looper.getMainLooper()).post { close() }
        BroadcastManager.unregister(scheduler)
        if (!keepMenu) BroadcastManager.unregister(menu)
        goalManager.shutdown()
        playHistory?.scope?.cancel()
        // Ends a waiting runInitiators through its continuation, whatever scope that coroutine
        // runs in.
        resetState()
        watchJob?.cancel()
        synchronized(lock) {
            pendingInitiators.clear()
            startedItems.clear()
        }
        scope.cancel()
    }

    /** Store calls must not run on the main thread. */
    private fun <T> onIo(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) runBlocking(Dispatchers.IO) { block() } else block()
}
