/*
 * Holds the SDK's runtime context (customer, environment, user, session) and sends every settings,
 * attribute, record and content call to SynoTorDataStore through offMain, which blocks the caller
 * until the database work ends. Settings entries are cached in a concurrent map after their first
 * non-null read. User attributes live in properties: init loads them, and initSession reloads them
 * once a first load has happened. init reads the attributes of the current customerId, so
 * customerId should be set before it.
 */
package app.interaction

import android.content.Context
import android.os.Looper
import app.cache.DataEntry
import app.model2.PromotionInteraction
import app.model3.Experience
import app.report.UserSourceType
import app.synotor.conditions.ConditionsTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The settings store: customer, environment, user and session of the running SDK, the persisted
 * settings entries and the user attributes. It owns the SynoTorDataStore; every database call goes
 * through it with this store's user, customer (system guid) and environment.
 */
class EventDispatcher(context: Context) {

    @JvmField
    val dataStore: SynoTorDataStore = SynoTorDataStore(context)

    /**
     * A second name for dataStore.
     */
    val store: SynoTorDataStore get() = dataStore

    /**
     * Both start empty and are read when each store call is made, so records written before they
     * are set carry empty strings.
     */
    var customerId: String = ""
    var environment: String = ""

    /**
     * Null until the userId getter resolves it or the setter assigns it.
     */
    private var currentUserId: String? = null

    /**
     * The stored user id is read on first use, so a caller comparing ids before init() sees the
     * id of the previous run. Without a stored id a random one is kept, tagged Generated.
     */
    var userId: String
        get() = currentUserId ?: (getEntry(EntryItem.USER_ID) ?: generateUserId()).also { currentUserId = it }
        set(value) {
            // Replaces only the in-memory id: nothing is persisted and attributes are not reloaded
            // until the next initSession or init.
            currentUserId = value
        }

    private fun generateUserId(): String {
        // Besides returning the id, this persists it and its source, so the next run reads the
        // same id back.
        val generated = UUID.randomUUID().toString()
        userSourceType = UserSourceType.WMUserSourceTypeGenerated
        setEntry(EntryItem.USER_ID, generated)
        setEntry(EntryItem.USER_ID_SOURCE, UserSourceType.WMUserSourceTypeGenerated.toString())
        return generated
    }

    /**
     * Null unless generateUserId ran or a caller assigned it.
     */
    var userSourceType: UserSourceType? = null

    /**
     * A session exists from construction, so sessionId is readable before initSession runs.
     */
    private var session: SessionData = SessionData(System.currentTimeMillis(), UUID.randomUUID().toString())
    /**
     * True once getSessionData has handed out the current session.
     */
    private var sessionTaken = false

    /**
     * Matches the persisted count after initSession; 0 until then.
     */
    @JvmField
    var sessionCount: Int = 0

    /**
     * User attributes of the current user and system. Writers and readers lock the map itself.
     */
    @JvmField
    val properties: MutableMap<String, String?> = LinkedHashMap()
    /**
     * windowVariables and variables are other names for properties, the same map.
     */
    val windowVariables: MutableMap<String, String?> get() = properties
    val variables: MutableMap<String, String?> get() = properties

    @JvmField
    var cloudFrontSubdomain: String? = null

    /**
     * One cache for EntryItem and LanguageKey keys alike, since both share the kv table.
     */
    private val entries = ConcurrentHashMap<String, String>()

    fun getSdkCoreVersion(): String = "1.2.4"

    /**
     * Starts a new session and counts it in the persisted session total.
     */
    fun initSession() {
        session = SessionData(System.currentTimeMillis(), UUID.randomUUID().toString())
        // A stored "4" gives 5; a missing or non-numeric count gives 1.
        val count = (getEntry(EntryItem.SESSION_COUNT)?.toIntOrNull() ?: 0) + 1
        setEntry(EntryItem.SESSION_COUNT, count.toString())
        sessionCount = count
        // Reset so the next getSessionData returns this session rather than starting another.
        sessionTaken = false
        // A new session after a user switch shows the attributes of the user now set.
        if (attributesLoaded) loadAttributes()
    }

    /**
     * Loads the user's attributes, adopting those kept before attributes were scoped by user.
     */
    fun init() {
        // Runs before loadAttributes, so adopted attributes are included in the load.
        offMain { dataStore.adoptLegacyUserAttributes(userId, customerId) }
        loadAttributes()
    }

    private var attributesLoaded = false

    private fun loadAttributes() {
        val attributes = offMain { dataStore.getUserAttributes(userId, customerId) }
        // Clear and refill under the map's lock, so a reader that also locks never sees a
        // half-filled map.
        synchronized(properties) {
            properties.clear()
            properties.putAll(attributes)
        }
        // Set only here, so initSession reloads attributes only after init has loaded them once.
        attributesLoaded = true
    }

    /**
     * The session initSession made, the first time it is asked for (start); asked again (a
     * renewal), a new session.
     */
    fun getSessionData(): SessionData {
        // Trace: after initSession makes session A, the first call returns A; a second call runs
        // initSession, counts one more session and returns B.
        if (sessionTaken) initSession()
        sessionTaken = true
        return session
    }

    /**
     * The current session id, which survey conditions query by.
     */
    val sessionId: String get() = session.sessionId

    /**
     * Seconds since the session started.
     */
    fun getSessionTime(): Double = (System.currentTimeMillis() - session.sessionStartedTimestamp) / 1000.0

    // --- Settings entries (kv) ---

    fun getEntry(item: EntryItem): String? {
        // A cache hit returns without reaching the store.
        entries[item.key]?.let { return it }
        val value = offMain { GetUserAttributeCoroutine(this@EventDispatcher, item)() }
        // Only non-null values are cached, so a missing key is read from the store on every call.
        if (value != null) entries[item.key] = value
        return value
    }

    fun getString(item: EntryItem): String? = getEntry(item)

    fun setEntry(item: EntryItem, value: String) {
        putEntry(item.key, value)
    }

    /**
     * A value found only in the store is not put into entries, so each such call reads the store
     * again.
     */
    fun get(key: LanguageKey): String? = entries[key.id] ?: offMain { dataStore.getUserAttribute(key.id) }

    fun setLanguageEntry(key: LanguageKey, value: String) {
        putEntry(key.id, value)
    }

    fun putString(key: LanguageKey, value: String) {
        putEntry(key.id, value)
    }

    private fun putEntry(key: String, value: String) {
        entries[key] = value
        // The cache is updated first, so getEntry sees the new value at once.
        offMain { dataStore.setKeyValue(key, value) }
    }

    /**
     * The ids of the to-do tasks completed locally, stored as a JSON array.
     */
    fun completedTaskIds(): Set<Int> {
        val json = get(LanguageKey.COMPLETED_TASK_IDS)
        // Null or "" gives an empty set; "[3,5,3]" gives {3,5}; malformed JSON or a non-integer
        // element falls to the catch and also gives an empty set.
        if (json.isNullOrEmpty()) return emptySet()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getInt(it) }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    fun getHighlightIds(): Set<Int> = completedTaskIds()

    // --- Theme ---

    fun primaryColor(): String? = getEntry(EntryItem.THEME_PRIMARY_COLOR)?.takeIf { it.isNotEmpty() }

    /**
     * getPrimaryColor, getAccentColor and buttonColor all return primaryColor, which treats an
     * empty stored string as no color.
     */
    fun getPrimaryColor(): String? = primaryColor()

    fun getAccentColor(): String? = primaryColor()

    fun buttonColor(): String? = primaryColor()

    fun getMenuTitle(): String? = getEntry(EntryItem.BRANDING_JSON)?.takeIf { it.isNotEmpty() }?.let {
        try {
            // optString gives "" for a missing titleCaption, which becomes null here.
            JSONObject(it).optString("titleCaption").takeIf { title -> title.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    // --- SynoTor data (key, value and expiry) ---

    fun dispatch(key: String, entry: DataEntry) {
        // Stores value and expiresAt as a JSON object, the shape getEntry(String) parses back.
        val json = JSONObject().put("value", entry.value).put("expiresAt", entry.expiresAt)
        offMain { dataStore.setSynotorData(key, json.toString(), userId, customerId) }
    }

    fun put(key: String, entry: DataEntry) = dispatch(key, entry)

    /**
     * Null when the key is unknown or its entry has expired.
     */
    fun getEntry(key: String): DataEntry? {
        // Scoped to the current user and customer, so entries written for another user are not
        // found.
        val stored = offMain { dataStore.getSynotorData(key, userId, customerId) } ?: return null
        return try {
            val json = JSONObject(stored)
            // A missing expiresAt reads as -1, meaning no expiry.
            val expiresAt = json.optLong("expiresAt", -1L)
            // Strictly less than now: expiresAt 1000 at time 2000 gives null, while expiresAt
            // equal to now is still returned.
            if (expiresAt != -1L && expiresAt < System.currentTimeMillis()) null
            else DataEntry(expiresAt, json.getString("value"))
        } catch (e: Exception) {
            // Unparsable JSON or a missing "value" field gives null.
            null
        }
    }

    fun findAttribute(key: String): DataEntry? = getEntry(key)

    // --- User attributes ---

    fun setValue(key: String, value: String?) {
        synchronized(properties) {
            // A null value removes the key; the store call below still receives the null.
            if (value == null) properties.remove(key) else properties[key] = value
        }
        // The store takes customerId before userId here, the reverse of getUserAttributes.
        offMain { dataStore.setUserAttribute(key, value, customerId, userId) }
    }

    // --- Records ---

    fun dispatch(interaction: Interaction) {
        offMain {
            // Tagged with the id of the session current at call time.
            SynoTorDataStore.saveInteraction(dataStore, interaction, userId, customerId, environment, session.sessionId)
        }
    }

    /**
     * Counts one impression of a promotion in the given session.
     */
    fun dispatch(promotionId: Int, sessionId: String) {
        // Uses the given sessionId, not the current session.
        offMain { dataStore.addImpression(promotionId, userId, customerId, environment, sessionId) }
    }

    fun updateSession(elementId: Int, sessionId: String) {
        offMain { dataStore.addTrackedEventImpression(elementId, userId, customerId, environment, sessionId) }
    }

    fun saveTrackedElement(elementId: Int, sessionId: String) = updateSession(elementId, sessionId)

    /**
     * scope is passed through as given and may be null.
     */
    fun getEventCount(eventId: Int, sessionId: String, scope: String?): Int = offMain {
        dataStore.countTrackedEventImpressions(eventId, userId, customerId, environment, sessionId, scope)
    }

    fun checkSurveySubmit(promotionId: Int, query: SurveySubmitQuery): Boolean =
        offMain { CheckSurveySubmitCoroutine(this@EventDispatcher, promotionId, query)() }

    fun getLastPageInteractionSessionId(promotionId: Int): String? =
        offMain { GetPromotionShownSessionCoroutine(this@EventDispatcher, promotionId)() }

    fun getLastPageInteractionByActionNameAndType(
        promotionId: Int,
        actionType: String,
        sessionId: String,
        sameSession: Boolean
    ): PromotionInteraction? =
        offMain { GetLastInteractionByActionCoroutine(this@EventDispatcher, promotionId, actionType, sessionId, sameSession)() }

    // --- Stored content ---

    fun getCachedDeployables(): MutableMap<Int, Experience> = offMain { GetPromotionsCoroutine(this@EventDispatcher)() }

    fun getStoredDeployables(): MutableMap<Int, Experience> = offMain { dataStore.getLaunchers() }

    /**
     * Map plus: when both maps hold an id, say 7, the stored launcher replaces the cached entry.
     */
    fun allDeployables(): Map<Int, Experience> = getCachedDeployables() + getStoredDeployables()

    fun getExperienceLevels(): MutableMap<Int, MutableList<Int>> = offMain { GetTagPromotionsCoroutine(this@EventDispatcher)() }

    /**
     * Returns the store's LinkedHashMap, which keeps its insertion order.
     */
    fun getExecuteRules(): LinkedHashMap<Int, ConditionsTree> = offMain { dataStore.getConditionTrees() }

    /**
     * Room refuses the main thread, so a call made there runs on the IO dispatcher while the
     * caller waits.
     */
    private fun <T> offMain(block: suspend CoroutineScope.() -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) runBlocking(Dispatchers.IO, block) else runBlocking(block = block)

    /**
     * defaultFilters is a mutable list shared process-wide; changing it changes what every later
     * GetLastInteractionCoroutine filters by.
     */
    companion object {
        /**
         * The action types whose latest record is read as the last interaction.
         */
        @JvmField
        val defaultFilters: MutableList<String> = mutableListOf("submit")
    }
}
