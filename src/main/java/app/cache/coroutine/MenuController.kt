/*
 * Builds the menu's ResultSet from the deployables, experience levels and execute rules in
 * settingsStore, fills in title, branding, filters and color, and shows it through
 * PromotionViewFactory on the main thread. refresh stores the set in state, and showMenu and
 * tryShowMenu read it, so they do nothing until refresh has run. Showing a menu stores a removal
 * lambda in removeViewAction; dismissMenu runs it on the main thread, and the removal helpers
 * clear it. After a menu is shown, loadSession runs on the IO scope to mark highlighted items or
 * send completed tasks, then bumps the view count.
 */
package app.cache.coroutine

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import app.action3.SynoTorAction
import app.broadcast.BroadcastListener
import app.broadcast.BroadcastManager
import app.cache.SessionInfo
import app.callback.OverlayHelper
import app.callback.PromotionViewFactory
import app.interaction.EntryItem
import app.interaction.EventDispatcher
import app.inspector.AppInspector
import app.logging.SynoTorLogger
import app.menu.MenuViewModel
import app.model3.BrandingParser
import app.model3.Experience
import app.model3.FilterOptions
import app.model3.GroupEntry
import app.model3.ItemEntry
import app.model3.LookupFactory
import app.model3.MenuBranding
import app.model3.ResultBuilder
import app.model3.ResultItem
import app.model3.ResultSet
import synotor.core.TemporaryUserStore as PreferenceStore
import app.survey.CollectionDeployable
import app.survey.GroupDeployable
import app.survey.RelatedDeployable
import app.synotor.conditions.ConditionNodeFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * onDismiss runs when the menu is closed by the user or by a menu action; onItemAction receives
 * the experienceId of a selected item's owner.
 */
internal class MenuController(
    internal val settingsStore: EventDispatcher,
    internal val session: SessionInfo,
    private val onDismiss: () -> Unit,
    private val onItemAction: (Int) -> Unit
) : BroadcastListener {

    /**
     * The menu set last built by refresh; while it is null, showMenu and tryShowMenu return
     * without doing anything.
     */
    var state: ResultSet? = null

    /**
     * loadSession joins any job held here before it reads the cache, so a stored job finishes
     * first.
     */
    @Volatile
    var loadJob: Job? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and every launch here runs
     * on the IO dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Removal action for the menu currently shown, or null if there is none; it is volatile
     * because dismissMenu may read it off the main thread.
     */
    @Volatile
    private var removeViewAction: (() -> Unit)? = null

    /**
     * Parsed once at construction from the stored branding JSON. A null or empty string gives
     * null, and any parsing exception also gives null instead of failing construction. Booleans
     * missing from the JSON default to true.
     */
    private val branding: MenuBranding? = settingsStore.getString(EntryItem.BRANDING_JSON)?.takeIf { it.isNotEmpty() }?.let {
        try {
            val json = JSONObject(it)
            MenuBranding(
                primaryColor = BrandingParser.readNonEmpty("primaryColor", json),
                secondaryColor = BrandingParser.readNonEmpty("secondaryColor", json),
                bubbleColor = BrandingParser.readNonEmpty("bubbleColor", json),
                completeTaskBadgeColor = BrandingParser.readNonEmpty("completeTaskBadgeColor", json),
                incompleteTaskBadgeColor = BrandingParser.readNonEmpty("incompleteTaskBadgeColor", json),
                headerLogoBgColor = BrandingParser.readNonEmpty("headerLogoBgColor", json),
                textMainColor = BrandingParser.readNonEmpty("textMainColor", json),
                textFooterColor = BrandingParser.readNonEmpty("textFooterColor", json),
                neutralBgColor = BrandingParser.readNonEmpty("neutralBgColor", json),
                neutralCardColor = BrandingParser.readNonEmpty("neutralCardColor", json),
                neutralFooterColor = BrandingParser.readNonEmpty("neutralFooterColor", json),
                showLogo = json.optBoolean("showLogo", true),
                useDefaultBannerLogo = json.optBoolean("useDefaultBannerLogo", true),
                useDefaultHeaderLogo = json.optBoolean("useDefaultHeaderLogo", true),
                welcomeTitle = BrandingParser.readNonEmpty("welcomeTitle", json),
                welcomeSubtitle = BrandingParser.readNonEmpty("welcomeSubtitle", json),
                welcomeButton = BrandingParser.readNonEmpty("welcomeButton", json),
                titleCaption = BrandingParser.readNonEmpty("titleCaption", json),
                headerLogoUrl = BrandingParser.readNonEmpty("headerLogoUrl", json),
                showHeaderBubbles = json.optBoolean("showHeaderBubbles", true),
                stylingOption = BrandingParser.readNonEmpty("stylingOption", json)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same pattern for the onboarding settings: missing flags default to isActive true,
     * showOnlyTasksTab false, strikeOutCompletedTasks true and allowPlayAfterCompletion false.
     * activateCondition becomes a condition node only when it is a JSON object.
     */
    private val settings: FilterOptions? = settingsStore.getString(EntryItem.ONBOARDING_SETTINGS_JSON)?.takeIf { it.isNotEmpty() }?.let {
        try {
            val json = JSONObject(it)
            FilterOptions(
                json.optBoolean("isActive", true),
                json.optBoolean("showOnlyTasksTab", false),
                json.optBoolean("strikeOutCompletedTasks", true),
                json.optBoolean("allowPlayAfterCompletion", false),
                json.optJSONObject("activateCondition")?.let { ConditionNodeFactory.createNode(it) }
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Registers for three broadcast keys at construction, and onBroadcast maps them to the two
     * refresh paths.
     */
    init {
        BroadcastManager.register(
            this,
            "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED",
            "synotor.sdk.SCREEN_CHANGED",
            "synotor.sdk.BUS_KEY_WINDOW_FOCUS_CHANGED"
        )
    }

    /**
     * Screen and window-focus changes only reattach the existing view. Configuration changes
     * recreate it, and only when a menu exists.
     */
    override fun onBroadcast(key: String, bundle: Bundle?) {
        when (key) {
            "synotor.sdk.SCREEN_CHANGED",
            "synotor.sdk.BUS_KEY_WINDOW_FOCUS_CHANGED" -> refreshOnMainThread()
            "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED" -> refreshIfReady()
        }
    }

    /**
     * View work must happen on the main thread, so callers on other threads post to a main-looper
     * Handler instead of calling directly.
     */
    fun refreshOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PromotionViewFactory.reattachMenuView()
        } else {
            Handler(Looper.getMainLooper()).post { PromotionViewFactory.reattachMenuView() }
        }
    }

    fun refreshIfReady() {
        if (!PromotionViewFactory.hasMenu()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PromotionViewFactory.recreateMenuView()
        } else {
            Handler(Looper.getMainLooper()).post { PromotionViewFactory.recreateMenuView() }
        }
    }

    /**
     * Installs dismissal and selection callbacks that route back to the given controller, pushes
     * the filtered state to the view, then starts loadSession on that controller's scope and
     * returns the job.
     */
    private fun applyStateAndLaunch(menuState: ResultSet, controller: MenuController): Job {
        PromotionViewFactory.setCallbacks(
            { onMenuDismissed(controller) },
            { item -> onMenuItemSelected(controller, item) }
        )
        PromotionViewFactory.setData(MenuViewModel.filterResultSet(menuState))
        return controller.scope.launch { controller.loadSession(menuState) }
    }

    /**
     * Keeps only the RelatedDeployable instances among the cached deployables, then either marks
     * items locally or sends them.
     */
    internal suspend fun loadSession(menuState: ResultSet) {
        try {
            loadJob?.join()
            val cachedDeployables = settingsStore.getCachedDeployables().values
            val list = ArrayList<RelatedDeployable>()
            for (obj in cachedDeployables) {
                if (obj is RelatedDeployable) {
                    list.add(obj)
                }
            }
            // In preview mode the items are only marked locally, nothing is sent.
            if (isPreviewMode()) {
                markHighlights(menuState)
            } else {
                TaskCompletionSender.sendCompletedTasks(menuState, list, session)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops properly. Any other failure returns
            // early and skips the count increment below.
            throw e
        } catch (e: Exception) {
            return
        }
        // Reached only when the first block completed. Errors here are swallowed so they cannot
        // escape into the scope.
        try {
            PromotionViewFactory.incrementCount()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /**
     * Marks visible items whose priority is among the stored highlight ids as handled. A group
     * entry contributes every item from collectItems, and other entry types are skipped. Example:
     * with highlights {3}, a visible ItemEntry of priority 3 gets handled = true, while a hidden
     * one of priority 3 is left unchanged.
     */
    fun markHighlights(menuState: ResultSet) {
        val highlights = settingsStore.getHighlightIds()
        if (highlights.isEmpty()) return
        for (section in menuState.sections) {
            val sectionEntries = section.entries
            for (sectionEntry in sectionEntries) {
                val itemsToProcess: List<ResultItem> = when (sectionEntry) {
                    is ItemEntry -> listOf(sectionEntry.item)
                    is GroupEntry -> sectionEntry.group.collectItems()
                    else -> emptyList()
                }
                for (item in itemsToProcess) {
                    if (item.visible && highlights.contains(item.priority)) {
                        item.handled = true
                    }
                }
            }
        }
    }

    /**
     * Creates and attaches a new menu view only when state is set, no menu exists yet and a
     * current activity is found.
     */
    fun showMenu() {
        val menuState = state ?: return
        if (PromotionViewFactory.hasMenu()) return
        val currentActivity = AppInspector.getInstance().findCurrentActivity()
        if (currentActivity == null) return
        // The same lambda is stored for dismissMenu and passed to the view's callbacks, so every
        // close path removes the view and clears removeViewAction.
        val callbackWrapper: () -> Unit = { removeMenuViewDelayed(this) }
        removeViewAction = callbackWrapper
        val menuView = PromotionViewFactory.createMenuView(
            menuState,
            { synoTorAction: SynoTorAction ->
                onMenuCallback(this, callbackWrapper, synoTorAction)
            },
            { resultItem: ResultItem ->
                onItemSelected(callbackWrapper, this, resultItem)
            }
        ) ?: run {
            // View creation returned null, so the stored removal action is dropped and dismissMenu
            // will not act on a menu that was never shown.
            removeViewAction = null
            return
        }
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        menuView.layoutParams = layoutParams
        // Full-screen activities get the view through showTooltip, and other activities through
        // attachMenuView; either call reports whether the view was added.
        val attached = if (OverlayHelper.isFullScreen(currentActivity)) {
            PromotionViewFactory.showTooltip(currentActivity, menuView)
        } else {
            PromotionViewFactory.attachMenuView(currentActivity, menuView)
        }
        if (!attached) {
            SynoTorLogger.error("%s: %s: %s", "WMMenuController", "Failed to add menu view", null)
            // Runs the removal path so that removeViewAction is cleared after a failed attach.
            callbackWrapper()
            return
        }
        // loadSession starts only after a successful attach.
        scope.launch { loadSession(menuState) }
    }

    /**
     * Updates a menu that is already showing instead of creating one. Returns false when there is
     * no state or no menu, and true once the update has run or been posted to the main thread.
     */
    fun tryShowMenu(): Boolean {
        val menuState = state ?: return false
        if (!PromotionViewFactory.hasMenu()) return false
        removeViewAction = { removeMenuView(this) }
        val showRunnable: () -> Unit = { applyStateAndLaunch(menuState, this) }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showRunnable()
        } else {
            Handler(Looper.getMainLooper()).post(showRunnable)
        }
        return true
    }

    /**
     * Without a current context, preview mode counts as off.
     */
    private fun isPreviewMode(): Boolean {
        val context = AppInspector.getInstance().getCurrentContext() ?: return false
        return PreferenceStore.getPreferences(context).getBoolean("preview_mode", false)
    }

    /**
     * Rebuilds the state from the stored data, e.g. after the data file was reloaded, and hands it
     * to the menu when one is shown.
     */
    fun refresh() {
        state = mergeBranding(buildMenuState())
        tryShowMenu()
    }

    /**
     * Completes the tasks that point at the played item: kept locally in preview mode, otherwise
     * reported to the server.
     */
    fun markTasksCompleted(playedId: Int) {
        // Runs on the IO scope; the preview flag is read at call time and passed along with the
        // played id.
        scope.launch { MarkCompletedTasksLambda(this@MenuController, isPreviewMode(), playedId).run() }
    }

    /**
     * Cached and stored deployables are merged with map plus, so on a duplicate key the stored
     * entry wins. Each of the three passes keeps one deployable type, and the lists and lookups go
     * to ResultBuilder.buildSections together with the onboarding settings.
     */
    fun buildMenuState(): ResultSet {
        val cachedDeployables = settingsStore.getCachedDeployables()
        val storedDeployables = settingsStore.getStoredDeployables()
        val deployables = cachedDeployables + storedDeployables
        val collections = ArrayList<CollectionDeployable>()
        for (obj in deployables.values) {
            if (obj is CollectionDeployable) {
                collections.add(obj)
            }
        }
        val groups = ArrayList<GroupDeployable>()
        for (obj in deployables.values) {
            if (obj is GroupDeployable) {
                groups.add(obj)
            }
        }
        val relatedList = ArrayList<RelatedDeployable>()
        for (obj in deployables.values) {
            if (obj is RelatedDeployable) {
                relatedList.add(obj)
            }
        }
        val experienceLevels = settingsStore.getExperienceLevels()
        val executeRulesMap = settingsStore.getExecuteRules()
        val tagLookup = { id: Int, actionId: Int -> findAction(deployables, id, actionId) }
        // singleLookup returns an empty list for ids that have no experience-level entry.
        val singleLookup = { id: Int -> findActionList(experienceLevels, id) }
        val lookupSource = LookupFactory.createSource(singleLookup, executeRulesMap)
        val filterOptions = settings
        val menuTreeRoot =
            ResultBuilder.buildSections(
                collections, groups, relatedList, tagLookup, lookupSource, filterOptions
            )
        return menuTreeRoot
    }

    /**
     * Fills fields the set lacks from the controller's branding, its settings and the stored
     * primary color, and prefers the stored menu title over the set's own. With no stored title
     * and every other field null, the same object is returned; otherwise a new ResultSet is built.
     * Null input returns null.
     */
    fun mergeBranding(resultSet: ResultSet?): ResultSet? {
        resultSet ?: return null
        val displayTitle = settingsStore.getMenuTitle()
        val menuBranding = resultSet.branding ?: branding
        val filterOptions = resultSet.filters ?: settings
        val brandColor = resultSet.brandColor ?: settingsStore.primaryColor()
        if (displayTitle == null && menuBranding == null && filterOptions == null && brandColor == null) return resultSet
        return ResultSet(
            resultSet.sections,
            displayTitle ?: resultSet.title,
            menuBranding,
            filterOptions,
            brandColor
        )
    }

    /**
     * Closes the menu first, then reports the owner's experienceId and marks its tasks completed;
     * an item without an owner only closes the menu.
     */
    private fun onMenuItemSelected(controller: MenuController, item: ResultItem) {
        controller.dismissMenu()
        val originSource = item.owner
        if (originSource != null) {
            controller.onItemAction(originSource.experienceId)
            controller.markTasksCompleted(originSource.experienceId)
        }
    }

    private fun onMenuDismissed(controller: MenuController) {
        controller.onDismiss()
        controller.dismissMenu()
    }

    /**
     * Does nothing when no menu removal is pending.
     */
    fun dismissMenu() {
        val cleanup = removeViewAction ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup()
        } else {
            Handler(Looper.getMainLooper()).post(cleanup)
        }
    }

    /**
     * These helpers take the controller as a parameter, so they act on whichever controller they
     * are given.
     */
    companion object {
        private fun removeMenuView(controller: MenuController) {
            PromotionViewFactory.removeMenuView()
            controller.removeViewAction = null
        }

        private fun removeMenuViewDelayed(controller: MenuController) {
            PromotionViewFactory.removeMenuView()
            controller.removeViewAction = null
        }

        /**
         * Notifies onDismiss before removing the view.
         */
        private fun onMenuCallback(
            controller: MenuController,
            dismiss: () -> Unit,
            action: SynoTorAction
        ) {
            controller.onDismiss()
            dismiss()
        }

        private fun onItemSelected(dismiss: () -> Unit, controller: MenuController, item: ResultItem) {
            dismiss()
            val originSource = item.owner
            if (originSource != null) {
                controller.onItemAction(originSource.experienceId)
                controller.markTasksCompleted(originSource.experienceId)
            }
        }

        private fun findAction(actionMap: Map<Int, Experience>, key: Int, defaultKey: Int): Experience? {
            return actionMap[defaultKey]
        }

        /**
         * A missing key yields an empty list rather than null.
         */
        private fun findActionList(actionList: Map<Int, List<Int>>, key: Int): List<Int> {
            return actionList[key] ?: emptyList()
        }
    }
}
