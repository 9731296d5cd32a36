/*
 * Stores and reads back SDK data in a Room database named "synotor", which is built lazily on
 * first access and then cached. Promotion JSON is encrypted through the codec before it is written
 * and decrypted on read, then turned into an Experience subclass chosen by the row's integer
 * deployable type. Tags, tracked elements, impressions, survey and action interactions, and
 * several key/value tables live in the same database. Each instance method gets the database
 * through getDatabase first, and a missing database yields an empty map, zero, false or null
 * instead of an error. The @Synchronized methods and saveInteraction's synchronized block all lock
 * on the store instance, so impression, interaction, tag and tracked-element work is serialized
 * per store.
 */
package app.interaction

import android.content.Context
import android.text.TextUtils
import androidx.room.Room
import app.config.SegmentationConfig
import app.crypto.Codec
import app.storage.dao.TagDao
import app.storage.dao.TrackedElementDao
import app.flow.FlowElement
import app.inspector.ActivityRegistryProvider
import app.inspector.AppInspector
import app.logging.SynoTorLogger
import app.model.settings.AsctElement
import app.model.settings.ConditionNode
import app.model2.Promotion
import app.model2.PromotionInteraction
import app.model2.TagEntity
import app.model2.TagPromotionEntity
import app.model2.TrackedElement
import app.model3.Experience
import app.survey.CollectionDeployable
import app.survey.FolderDeployable
import app.survey.GroupDeployable
import app.survey.RelatedDeployable
import app.survey.SurveyConfig
import app.survey.TileDeployable
import app.survey.VisualDeployable
import app.synotor.conditions.ConditionsTree
import com.synotor.common.storage.db.WMDatabase
import org.json.JSONObject
import synotor.core.ErrorFormatter

// Owns the Room database, encryption, and all data access.
class SynoTorDataStore(context: Context) {
    
    @JvmField
    var database: WMDatabase? = null
    /**
     * Encrypts promotion JSON in insertPromotion and decrypts it in getPromotions, getLaunchers
     * and getLauncher; no other table goes through it.
     */
    @JvmField
    val codec: Codec
    init {
        // The constructor context is used only for the codec; the database takes its context from
        // the activity registry or AppInspector instead.
        this.codec = Codec(context)
    }

    /**
     * Builds the database only while the cached field is null, so after the first success every
     * call returns the same instance. When no context is found, or the build throws, the method
     * returns null and the next call tries again.
     */
    fun getDatabase(): WMDatabase? {
        if (this.database == null) {
            try {
                // The registry's context is preferred; AppInspector is consulted only when the
                // registry has none.
                var application: Context? = ActivityRegistryProvider.getRegistry().getContext()
                if (application == null) {
                    ActivityRegistryProvider.getRegistry()
                    // Falls back to the application context of whatever application AppInspector
                    // finds; a null result leaves the database unbuilt.
                    application = AppInspector.findApplication()?.applicationContext
                }
                if (application != null) {
                    // Room picks migrations by their start and end versions, not by their order in
                    // this list. Starting versions 1 to 4 may be handled by recreating the schema,
                    // and any downgrade recreates it, so rows stored under those versions can be
                    // discarded.
                    database = Room.databaseBuilder(application, WMDatabase::class.java, "synotor")
                        .addMigrations(
                            WMDatabase.firstMigration, WMDatabase.thirdMigration, WMDatabase.secondMigration
                        )
                        .fallbackToDestructiveMigrationFrom(true, 1, 2, 3, 4)
                        .fallbackToDestructiveMigrationOnDowngrade(true)
                        .build()
                }
            } catch (e: Exception) {
                // On failure the field stays null, and every caller then takes its empty-result
                // path.
                SynoTorLogger.error(
                    ErrorFormatter.formatMessage(e, StringBuilder("Failed to initialize database: "))
                )
            }
        }
        return this.database
    }

    @Synchronized
    fun insertPromotion(id: Int, type: Int, version: String?, json: String, serverTime: String) {
        // A null version is stored as the string "-1", so the column never receives null from this
        // path.
        val realVersion: String = version ?: "-1"
        try {
            // Encryption runs before the database lookup; a null ciphertext or a missing database
            // makes the method return quietly with nothing written.
            val dbInput: String? = this.codec.encrypt(json)
            val db = getDatabase()
            if (dbInput == null || db == null) return
            val dao = db.promotionDao() ?: return
            // Acts as an upsert keyed by promotion id: with no existing row a new one is inserted
            // with uid 0, otherwise the existing row is updated.
            val promotions: List<Promotion>? = dao.getPromotionsByPromotionId(id)
            if (promotions == null || promotions.isEmpty()) {
                val promotion: Promotion = Promotion(0, id, type, realVersion, dbInput, serverTime)
                dao.insertPromotion(promotion)
            } else {
                // Only the first matching row is updated, and it keeps its uid, promotion id and
                // deployable type. For example, a stored row (uid 7, id 42, type 2) followed by
                // insertPromotion(42, 4, ...) stays type 2, with only version, content and server
                // time replaced.
                val promotion: Promotion = Promotion(
                    promotions.get(0).uid,
                    promotions.get(0).promotionId,
                    promotions.get(0).deployableType,
                    realVersion,
                    dbInput,
                    serverTime
                )
                dao.updatePromotion(promotion)
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to insert promotion: "))
            )
        }
    }

    /**
     * Removes every promotion row, whatever its type.
     */
    fun clearPromotions() {
        try {
            val db: WMDatabase? = getDatabase()
            if (db != null) {
                val dao = db.promotionDao()
                dao?.deleteAllPromotions()
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to delete all promotions: "))
            )
        }
    }

    /**
     * Which deployable types come back here is decided by the DAO's getPromotionsNotOfType query.
     * Each row is decrypted, parsed and keyed by promotion id, and the LinkedHashMap keeps the
     * DAO's row order.
     */
    fun getPromotions(): MutableMap<Int, Experience> {
        val database: WMDatabase? = getDatabase()
        if (database == null) return HashMap<Int, Experience>()
        try {
            val allPromotions = database.promotionDao()?.getPromotionsNotOfType()
            val result: LinkedHashMap<Int, Experience> = LinkedHashMap<Int, Experience>()
            if (allPromotions == null) return result
            for (promotion in allPromotions) {
                try {
                    // A null decrypt result becomes an empty JSON object, so the row still yields
                    // an Experience built from "{}" rather than being dropped.
                    var promotionStr: String? = this.codec.decrypt(promotion.content)
                    if (promotionStr == null) promotionStr = "{}"
                    val jsonContent: JSONObject = JSONObject(promotionStr)
                    val parsed: Experience
                    run {
                        val deployableType: Int = promotion.deployableType
                        var experience: Experience
                        // Type codes map to subclasses, for example 19 to FlowElement and 28 to
                        // FolderDeployable. Any code not listed, such as 3, falls through to a
                        // plain Experience.
                        when (deployableType) {
                            1 -> experience = RelatedDeployable(jsonContent)
                            2 -> experience = VisualDeployable(jsonContent)
                            4 -> experience = SurveyConfig(jsonContent)
                            6 -> experience = GroupDeployable(jsonContent)
                            14 -> experience = TileDeployable(
                                jsonContent
                            )
                            19 -> experience = FlowElement(jsonContent)
                            28 -> experience = FolderDeployable(jsonContent)
                            29 -> experience =
                                CollectionDeployable(jsonContent)
                            else -> experience = Experience(jsonContent)
                        }
                        parsed = experience
                    }
                    // If two rows share a promotion id, the later one replaces the earlier value
                    // but keeps the earlier key's position in iteration order.
                    result.put(promotion.promotionId, parsed)
                } catch (e2: Exception) {
                    SynoTorLogger.error(
                        "Failed to parse promotion " + promotion.promotionId + ": " + e2.message
                    )
                }
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to load all promotions: "))
            )
            // A failure outside the per-row loop discards any partial result and returns an empty
            // map.
            return HashMap<Int, Experience>()
        }
    }

    /**
     * Loads segmentation settings for promotions whose type is not 2, 6, 29 or 1, the codes that
     * getPromotions maps to VisualDeployable, GroupDeployable, CollectionDeployable and
     * RelatedDeployable. The result is keyed by promotion id.
     */
    fun getPromotionSettingsByType(): MutableMap<Int, SegmentationConfig> {
        try {
            val promotionSettings =
                getDatabase()?.promotionDao()
                    ?.getPromotionSettingsNotIn(listOf(2, 6, 29, 1))
                    ?: return HashMap<Int, SegmentationConfig>()
            val result: LinkedHashMap<Int, SegmentationConfig> = LinkedHashMap<Int, SegmentationConfig>()
            for (row in promotionSettings) {
                try {
                    // Settings are parsed as stored, with no decrypt step, unlike promotion
                    // content.
                    val settingsJson: JSONObject = JSONObject(row.settings)
                    val config: SegmentationConfig = SegmentationConfig(settingsJson)
                    result.put(row.promotionId, config)
                } catch (e: Exception) {
                    SynoTorLogger.error(e.message)
                }
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to load promotion settings: "))
            )
            return HashMap<Int, SegmentationConfig>()
        }
    }

    /**
     * Same parsing and keying as getPromotionSettingsByType, but the row set comes from the DAO's
     * getPromotionSettingsOfType query with no exclusion list passed in.
     */
    fun getPromotionSettings(): MutableMap<Int, SegmentationConfig> {
        try {
            val promotionSettings =
                getDatabase()?.promotionDao()?.getPromotionSettingsOfType()
                    ?: return HashMap<Int, SegmentationConfig>()
            val result: LinkedHashMap<Int, SegmentationConfig> = LinkedHashMap<Int, SegmentationConfig>()
            for (row in promotionSettings) {
                try {
                    val settingsJson: JSONObject = JSONObject(row.settings)
                    val config: SegmentationConfig = SegmentationConfig(settingsJson)
                    result.put(row.promotionId, config)
                } catch (e: Exception) {
                    SynoTorLogger.error(e.message)
                }
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to load promotion settings: "))
            )
            return HashMap<Int, SegmentationConfig>()
        }
    }

    /**
     * Groups tag links by promotion id. For example, links (tag 1, promo 10), (tag 2, promo 10)
     * and (tag 1, promo 11) give {10: [1, 2], 11: [1]}. With no database, the null rows make it
     * return an empty map.
     */
    fun getTagPromotions(): MutableMap<Int, MutableList<Int>> {
        val database: WMDatabase? = getDatabase()
        try {
            val tagPromotions = database?.tagDao()?.getTagPromotions()
            val result: LinkedHashMap<Int, MutableList<Int>> = LinkedHashMap<Int, MutableList<Int>>()
            if (tagPromotions == null) return result
            for (tagPromotion in tagPromotions) {
                // Creates the list the first time a promotion id is seen, so the add below always
                // finds one; a repeated link adds the same tag id twice.
                if (!result.containsKey(tagPromotion.promotionId)) {
                    result.put(
                        tagPromotion.promotionId,
                        ArrayList<Int>()
                    )
                }
                result.get(tagPromotion.promotionId)?.add(tagPromotion.tagId)
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get tag promotions: "))
            )
            return LinkedHashMap<Int, MutableList<Int>>()
        }
    }

    /**
     * Decodes the same way as getPromotions, but over the rows returned by getPromotionsOfType,
     * and its errors are logged as launcher failures.
     */
    fun getLaunchers(): MutableMap<Int, Experience> {
        val database: WMDatabase? = getDatabase()
        if (database == null) return HashMap<Int, Experience>()
        try {
            val allPromotions = database.promotionDao()?.getPromotionsOfType()
            val result: LinkedHashMap<Int, Experience> = LinkedHashMap<Int, Experience>()
            if (allPromotions == null) return result
            for (promotion in allPromotions) {
                try {
                    var promotionStr: String? = this.codec.decrypt(promotion.content)
                    if (promotionStr == null) promotionStr = "{}"
                    val jsonContent: JSONObject = JSONObject(promotionStr)
                    val parsed: Experience
                    run {
                        val deployableType: Int = promotion.deployableType
                        var experience: Experience
                        when (deployableType) {
                            1 -> experience = RelatedDeployable(jsonContent)
                            2 -> experience = VisualDeployable(jsonContent)
                            4 -> experience = SurveyConfig(jsonContent)
                            6 -> experience = GroupDeployable(jsonContent)
                            14 -> experience = TileDeployable(
                                jsonContent
                            )
                            19 -> experience = FlowElement(jsonContent)
                            28 -> experience = FolderDeployable(jsonContent)
                            29 -> experience =
                                CollectionDeployable(jsonContent)
                            else -> experience = Experience(jsonContent)
                        }
                        parsed = experience
                    }
                    result.put(promotion.promotionId, parsed)
                } catch (e2: Exception) {
                    SynoTorLogger.error(
                        "Failed to parse launcher " + promotion.promotionId + ": " + e2.message
                    )
                }
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to load all launchers: "))
            )
            return HashMap<Int, Experience>()
        }
    }

    /**
     * Decodes only the first row stored for the id. It returns null when there is no database, no
     * row, or an exception, and the exception is logged by its message only.
     */
    fun getLauncher(promotionId: Int): Experience? {
        val database: WMDatabase? = getDatabase()
        if (database != null) {
            try {
                val promotions: List<Promotion>? =
                    database.promotionDao()?.getPromotionsByPromotionId(promotionId)
                if (promotions != null && !promotions.isEmpty()) {
                    var promotionStr: String? = this.codec.decrypt(promotions.get(0).content)
                    if (promotionStr == null) promotionStr = "{}"
                    val jsonContent: JSONObject = JSONObject(promotionStr)
                    // Each branch returns directly, so control reaches the final return null only
                    // when no row was found or something threw.
                    run {
                        val deployableType: Int = promotions.get(0).deployableType
                        when (deployableType) {
                            1 -> return RelatedDeployable(jsonContent)
                            2 -> return VisualDeployable(jsonContent)
                            4 -> return SurveyConfig(jsonContent)
                            6 -> return GroupDeployable(
                                jsonContent
                            )

                            14 -> return TileDeployable(
                                jsonContent
                            )

                            19 -> return FlowElement(jsonContent)

                            28 -> return FolderDeployable(
                                jsonContent
                            )

                            29 -> return CollectionDeployable(
                                jsonContent
                            )

                            else -> return Experience(jsonContent)
                        }
                    }
                }
            } catch (e: Exception) {
                SynoTorLogger.error(e.message)
            }
        }
        return null
    }

    fun load(promotionId: Int): Experience? = getLauncher(promotionId)

    /**
     * Deletes every tag-to-promotion link; the tag rows themselves are removed separately by
     * clearTags.
     */
    fun clearTagPromotions() {
        try {
            val db: WMDatabase? = getDatabase()
            if (db != null) {
                val dao = db.tagDao()
                dao?.deleteAllTagPromotions()
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to delete all tag promotions: "))
            )
        }
    }

    // --- Impression tracking ---

    @Synchronized
    fun addImpression(
        promotionId: Int, userId: String, systemGuid: String,
        environment: String, sessionId: String
    ) {
        // The write runs inside a Room transaction, so insertImpression's DAO call commits or
        // rolls back as one unit. With no database, nothing is recorded and no error is logged.
        try {
            val database = getDatabase()
            database?.runInTransaction(Runnable {
                insertImpression(
                    this,
                    promotionId,
                    userId,
                    systemGuid,
                    environment,
                    sessionId
                )
            })
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to add impression: "))
            )
        }
    }

    @Synchronized
    fun countImpressions(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String
    ): Int {
        // This check runs before the try, so anything it throws reaches the caller instead of
        // being logged.
        NullChecks.requireAllNotNull(userId, systemGuid, environment)
        try {
            val database = getDatabase()
            if (database != null) {
                val impressionDao = database.impressionDao()
                if (impressionDao != null) {
                    val count: Int? = impressionDao.getImpressionCount(
                        promotionId,
                        userId,
                        systemGuid,
                        environment
                    )
                    // A null count from the DAO, like a missing database or DAO, is reported as 0.
                    return if (count != null) count else 0
                }
            }
            return 0
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to count impressions: "))
            )
            return 0
        }
    }

    @Synchronized
    fun wasPromotionShownInSession(
        promotionId: Int, userId: String, systemGuid: String,
        environment: String, sessionId: String
    ): Boolean {
        try {
            val database = getDatabase()
            val dao = database?.impressionDao()
            val impression = dao?.getImpression(
                promotionId, userId, systemGuid,
                environment
            )
            // True only when the stored session id is non-empty and equal to the given one. Stored
            // "s1" with sessionId "s1" gives true, while a missing impression or an empty stored
            // id gives false.
            return !TextUtils.isEmpty(impression?.sessionId) && impression?.sessionId == sessionId
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to check if promotion was shown in session: "))
            )
            return false
        }
    }

    /**
     * Unlike wasPromotionShownInSession, this returns the stored session id as is, which may be
     * empty.
     */
    @Synchronized
    fun getPromotionShownSession(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String
    ): String? {
        NullChecks.requireAllNotNull(userId, systemGuid, environment)
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.impressionDao()
                if (dao != null) {
                    val impression = dao.getImpression(
                        promotionId,
                        userId,
                        systemGuid,
                        environment
                    )
                    if (impression != null) {
                        return impression.sessionId
                    }
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to check if promotion was shown in session: "))
            )
            return null
        }
    }

    @Synchronized
    fun getLastImpressionTime(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String
    ): Long? {
        // Passes the DAO's nullable timestamp straight through; null also means no database, no
        // DAO, or a logged failure.
        NullChecks.requireAllNotNull(userId, systemGuid, environment)
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.impressionDao()
                if (dao != null) {
                    return dao.getLastImpressionAt(
                        promotionId,
                        userId,
                        systemGuid,
                        environment
                    )
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get last timestamp of impression: "))
            )
            return null
        }
    }

    @Synchronized
    fun checkSurveySubmit(
        promotionId: Int, userId: String, systemGuid: String,
        environment: String, query: SurveySubmitQuery
    ): Boolean {
        NullChecks.requireAllNotNull(userId, systemGuid, environment)
        try {
            val database = getDatabase()
            if (database == null) return false

            val dao = database.interactionDao()
            if (dao == null) return false

            val scope = query.sessionScope
            // An empty sessionScope is treated like null, so it falls through to the query that
            // ignores sessions.
            val sessionScope = if (scope != null && scope.length > 0)
                scope
            else
                null

            // "CurrentSession" matches only the given session, and "PreviousSession" matches every
            // session except it. Any other value, including null or an unrecognized string,
            // searches all sessions and never uses query.sessionId.
            val interaction: PromotionInteraction?
            if ("CurrentSession" == sessionScope) {
                interaction = dao.findLatestSubmissionForSession(
                    promotionId,
                    userId,
                    systemGuid,
                    environment,
                    query.questionId,
                    query.answerValue,
                    query.sessionId
                )
            } else if ("PreviousSession" == sessionScope) {
                interaction = dao.findLatestSubmissionExcludingSession(
                    promotionId,
                    userId,
                    systemGuid,
                    environment,
                    query.questionId,
                    query.answerValue,
                    query.sessionId
                )
            } else {
                interaction = dao.findLatestSubmission(
                    promotionId,
                    userId,
                    systemGuid,
                    environment,
                    query.questionId,
                    query.answerValue
                )
            }

            // Only the existence of a matching submission matters; the interaction's fields are
            // not inspected.
            return interaction != null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to check survey submit: "))
            )
            return false
        }
    }

    /**
     * Returns the DAO's latest interaction whose action type is in actionTypes; how an empty list
     * is matched is left to that query.
     */
    @Synchronized
    fun getLastInteraction(
        promotionId: Int, userId: String, systemGuid: String, environment: String,
        actionTypes: MutableList<String>
    ): PromotionInteraction? {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.interactionDao()
                if (dao != null) {
                    return dao.findLatestSubmissionForActionTypes(
                        promotionId,
                        userId,
                        systemGuid,
                        environment,
                        actionTypes
                    )
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get last interaction: "))
            )
            return null
        }
    }

    /**
     * sameSession goes to the DAO unchanged, which decides whether sessionId is matched or
     * excluded.
     */
    @Synchronized
    fun getLastInteractionByAction(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String,
        actionType: String,
        sessionId: String,
        sameSession: Boolean
    ): PromotionInteraction? {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.interactionDao()
                if (dao != null) {
                    return dao.findLatestBySessionFlag(
                        promotionId,
                        userId,
                        systemGuid,
                        environment,
                        actionType,
                        sessionId,
                        sameSession
                    )
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get last interaction by action name and type: "))
            )
            return null
        }
    }

    fun setSynotorData(key: String, value: String, userId: String, systemGuid: String?) {
        // systemGuid is nullable here and is not in the null check, so entries can be saved with
        // no system guid.
        NullChecks.requireAllNotNull(key, value, userId)
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.synotorDataDao()
                if (dao != null) {
                    dao.saveEntry(userId, systemGuid, key, value)
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to set synotor data: "))
            )
        }
    }

    /**
     * A null value is allowed and passed to saveAttribute; key, systemGuid and userId are checked
     * before the try.
     */
    fun setUserAttribute(key: String, value: String?, systemGuid: String, userId: String) {
        NullChecks.requireAllNotNull(key, systemGuid, userId)
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.userAttributesDao()
                if (dao != null) {
                    dao.saveAttribute(userId, systemGuid, key, value)
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to set user attribute: "))
            )
        }
    }

    fun getSynotorData(key: String, userId: String, systemGuid: String): String? {
        NullChecks.requireAllNotNull(key, userId, systemGuid)
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.synotorDataDao()
                if (dao != null) {
                    // Returns the entry's value, or null when there is no entry, no database, or
                    // an error.
                    val entity = dao.getEntry(userId, systemGuid, key)
                    if (entity != null) {
                        return entity.value
                    }
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get synotor data: "))
            )
            return null
        }
    }

    /**
     * Builds a map from key to value in DAO row order, and a repeated key keeps the later value.
     * Every failure path returns an empty map.
     */
    fun getAllSynotorData(userId: String, systemGuid: String): Map<String, String?> {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.synotorDataDao()
                if (dao != null) {
                    val entries = dao.getEntries(userId, systemGuid)
                    if (entries != null) {
                        val result: MutableMap<String, String?> = LinkedHashMap<String, String?>()
                        for (entity in entries) {
                            result.put(entity.key, entity.value)
                        }
                        return result
                    }
                }
            }
            return emptyMap()
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get all synotor data: "))
            )
            return emptyMap()
        }
    }

    /**
     * Reads from the unscoped key/value table that setKeyValue writes, not from the per-user table
     * written by setUserAttribute.
     */
    fun getUserAttribute(key: String): String? {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.keyValueDao()
                if (dao != null) {
                    return dao.getValue(key)
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get user attribute: "))
            )
            return null
        }
    }

    fun setKeyValue(key: String, value: String?) {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.keyValueDao()
                if (dao != null) {
                    dao.put(key, value)
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to set key value: "))
            )
        }
    }

    /**
     * Values are scoped by user, system guid and environment together, so the same key can hold
     * different values in each scope.
     */
    fun getScopedValue(key: String, userId: String, systemGuid: String, environment: String): String? {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.scopedKvDao()
                if (dao != null) {
                    return dao.getValue(userId, systemGuid, environment, key)
                }
            }
            return null
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to get scoped value: "))
            )
            return null
        }
    }

    fun setScopedValue(key: String, value: String?, userId: String, systemGuid: String, environment: String) {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.scopedKvDao()
                if (dao != null) {
                    dao.setValue(userId, systemGuid, environment, key, value)
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to set scoped value: "))
            )
        }
    }

    /**
     * Removes every tracked element row.
     */
    fun clearTrackedElements() {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.trackedElementsDao()
                dao?.deleteAll()
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to delete all tracked elements: "))
            )
        }
    }

    /**
     * Records the impression with the current wall-clock time; unlike addImpression, no explicit
     * transaction is opened.
     */
    @Synchronized
    fun addTrackedEventImpression(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String,
        sessionId: String
    ) {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.trackedEventImpressionsDao()
                dao?.recordImpression(
                    promotionId,
                    sessionId,
                    userId,
                    systemGuid,
                    environment,
                    System.currentTimeMillis()
                )
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to add tracked event impression: "))
            )
        }
    }

    @Synchronized
    fun countTrackedEventImpressions(
        promotionId: Int,
        userId: String,
        systemGuid: String,
        environment: String,
        sessionId: String,
        frequencyType: String?
    ): Int {
        try {
            val database = getDatabase()
            if (database != null) {
                val dao = database.trackedEventImpressionsDao()
                if (dao != null) {
                    val count: Int?
                    if ("CurrentSession" == frequencyType) {
                        count = dao.getImpressionCount(
                            promotionId, userId, systemGuid, environment, sessionId
                        )
                    } else if ("PreviousSession" == frequencyType) {
                        count = dao.getOtherSessionImpressions(
                            promotionId, userId, systemGuid, environment, sessionId
                        )
                    } else {
                        count = dao.getTotalImpressions(
                            promotionId, userId, systemGuid, environment
                        )
                    }
                    // A null DAO count is reported as 0, the same as a missing database.
                    return if (count != null) count else 0
                }
            }
            return 0
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to count tracked event impressions: "))
            )
            return 0
        }
    }

    @Synchronized
    fun copyUserScopedData(
        fromUserId: String,
        toUserId: String,
        systemGuid: String
    ) {
        // Copying a user onto itself, or copying without a system guid to scope by, does nothing.
        if (fromUserId == toUserId || systemGuid.length == 0) {
            return
        }
        // Records which table the transaction is copying so that the error log can name the step
        // that failed; the lambda updates this captured variable.
        var currentTable = "none"
        try {
            val database = getDatabase()
            if (database != null) {
                // All copies run in one transaction: a mid-sequence failure rolls
                // the whole merge back rather than leaving a half-adopted user.
                database.runInTransaction(Runnable {
                    // Copies run in a fixed order: user attributes, synotor data, scoped
                    // key/values, impressions, tracked event impressions, then interactions. A
                    // missing DAO skips only its own step.
                    currentTable = "UserAttributes"
                    val userAttributesDao = database.userAttributesDao()
                    userAttributesDao?.copyAttributes(fromUserId, toUserId, systemGuid)
                    currentTable = "SynotorData"
                    val synotorDataDao = database.synotorDataDao()
                    synotorDataDao?.copyEntries(fromUserId, toUserId, systemGuid)
                    currentTable = "scoped_kv"
                    val scopedKvDao = database.scopedKvDao()
                    scopedKvDao?.copyKvForUser(fromUserId, toUserId, systemGuid)
                    currentTable = "Impression"
                    val impressionDao = database.impressionDao()
                    impressionDao?.copyImpressionsToUser(fromUserId, toUserId, systemGuid)
                    currentTable = "tracked_event_impressions"
                    val trackedEventImpressionsDao = database.trackedEventImpressionsDao()
                    trackedEventImpressionsDao?.copyImpressionsForUser(
                        fromUserId,
                        toUserId,
                        systemGuid
                    )
                    currentTable = "PromotionInteraction"
                    val interactionDao = database.interactionDao()
                    interactionDao?.copyInteractions(fromUserId, toUserId, systemGuid)
                })
                // Logged only after runInTransaction returns without throwing.
                SynoTorLogger.info(
                    "Copied user scoped data from " + fromUserId + " to " + toUserId
                )
            }
        } catch (e: Exception) {
            // The message states that nothing was copied, which relies on the transaction rolling
            // back every earlier step when a later one throws.
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(
                    e,
                    StringBuilder("Failed to copy user scoped data to ").append(toUserId).append(" while copying ")
                        .append(currentTable).append(", nothing was copied: ")
                )
            )
        }
    }

    fun carryOverSession(fromUserId: String, toUserId: String, systemGuid: String) =
        copyUserScopedData(fromUserId, toUserId, systemGuid)

    /**
     * Moves every row from the legacy, unscoped attribute table into UserAttributes under the
     * given user and system guid, then drops the legacy table, so later calls find no table and
     * return early. An empty systemGuid does nothing.
     */
    @Synchronized
    fun adoptLegacyUserAttributes(
        adoptingUserId: String,
        systemGuid: String
    ) {
        if (systemGuid.length == 0) {
            return
        }
        try {
            val database = getDatabase() ?: return
            val helper = database.openHelper
            // Uses the raw SQLite handle because the legacy table has no Room DAO.
            val sqliteDatabase = helper.writableDatabase ?: return
            // Checks sqlite_master for the legacy table; without it, the count, copy and drop
            // steps are all skipped.
            val checkCursor = sqliteDatabase.query(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'UserAttributesLegacy' LIMIT 1"
            )
            val hasLegacyTable: Boolean
            try {
                hasLegacyTable = checkCursor.moveToFirst()
            } finally {
                checkCursor.close()
            }
            if (!hasLegacyTable) {
                return
            }

            // Counts legacy rows only for the log line; it is not the number actually inserted.
            val countCursor = sqliteDatabase.query("SELECT COUNT(*) FROM `UserAttributesLegacy`")
            var pairCount = 0
            try {
                if (countCursor.moveToFirst()) {
                    pairCount = countCursor.getInt(0)
                }
            } finally {
                countCursor.close()
            }

            // INSERT OR IGNORE skips rows that would violate a constraint on UserAttributes, so
            // existing values win and the logged count can exceed the rows added. The user id and
            // system guid are bound through placeholders rather than spliced into the SQL.
            sqliteDatabase.execSQL(
                """
                INSERT OR IGNORE INTO `UserAttributes`
                    (`user_id`, `system_guid`, `attr_key`, `attr_value`)
                SELECT ?, ?, `attr_key`, `attr_value` FROM `UserAttributesLegacy`
                """.trimIndent(), arrayOf<String?>(adoptingUserId, systemGuid)
            )
            // The drop runs after the copy, so a failure in the copy leaves the legacy table in
            // place for a later attempt.
            sqliteDatabase.execSQL("DROP TABLE IF EXISTS `UserAttributesLegacy`")

            SynoTorLogger.info(
                "Adopted " + pairCount + " pre-scoping user attribute(s) into system " + systemGuid
            )
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to adopt legacy user attributes: "))
            )
        }
    }

    /**
     * Builds a key-to-value map of the user's attributes for the given system guid. A missing
     * database yields an empty map, and an exception is logged by its message before an empty
     * HashMap is returned.
     */
    fun getUserAttributes(
        userId: String,
        systemGuid: String
    ): MutableMap<String, String?> {
        try {
            val database = getDatabase()
            val attributes =
                if (database != null) database.userAttributesDao()?.getAttributes(
                    userId,
                    systemGuid
                ) else null
            val result: MutableMap<String, String?> = LinkedHashMap<String, String?>()
            if (attributes != null) {
                for (entity in attributes) {
                    result.put(entity.key, entity.value)
                }
            }
            return result
        } catch (e: Exception) {
            SynoTorLogger.error(e.message)
        }
        return HashMap<String, String?>()
    }

    /**
     * The tag row and all of its promotion links are written in one transaction, so a failure
     * leaves neither behind.
     */
    @Synchronized
    fun addTag(tagId: Int, tagName: String, tagKey: String, promotionIds: ArrayList<Int>) {
        try {
            val database = getDatabase() ?: return
            val tagDao = database.tagDao()
            database.runInTransaction(Runnable {
                insertTagPromotions(tagDao, tagId, tagName, tagKey, promotionIds)
            })
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to add tag ").append(tagId).append(": "))
            )
        }
    }

    /**
     * Deletes tag rows only; their promotion links are cleared by clearTagPromotions.
     */
    fun clearTags() {
        try {
            val database = getDatabase()
            if (database != null) {
                val tagDao = database.tagDao()
                tagDao?.deleteAllTags()
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("Failed to delete all tags: "))
            )
        }
    }

    /**
     * A null json makes insertTrackedElement throw inside the transaction, and the catch here logs
     * it with nothing inserted.
     */
    @Synchronized
    fun addTrackedElement(experienceId: Int, name: String, json: JSONObject?) {
        try {
            val database = getDatabase() ?: return
            val dao = database.trackedElementsDao()
            database.runInTransaction(
                Runnable {
                    insertTrackedElement(
                        dao,
                        experienceId,
                        name,
                        json
                    )
                })
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(
                    e,
                    StringBuilder("Failed to add tracked element ").append(experienceId).append(": ")
                )
            )
        }
    }

    /**
     * Looks an element up by name and parses its stored JSON into an AsctElement. A missing
     * element, a missing database, or bad JSON returns null, and only the last two are logged.
     */
    @Synchronized
    fun getTrackedElement(name: String): AsctElement? {
        try {
            val database = getDatabase() ?: return null
            val trackedElementDao = database.trackedElementsDao()
            val element = trackedElementDao?.getElementByName(name)
            if (element != null) {
                val rawJson = JSONObject(element.json)
                return AsctElement(rawJson)
            }
        } catch (e: Exception) {
            SynoTorLogger.error(
                ErrorFormatter.formatMessage(
                    e,
                    StringBuilder("Failed to get tracked element ").append(name).append(": ")
                )
            )
        }
        return null
    }
    fun findElement(name: String): AsctElement? = getTrackedElement(name)

    /**
     * Returns a ConditionNode for every stored element whose trackedEventMode is "RULE_BASED" and
     * whose asctCondition is non-null. The node carries the element's id and label, and element
     * order follows getAllElements.
     */
    @Synchronized
    fun getRuleBasedTrackedElements(): MutableList<ConditionNode> {
        try {
            val database = getDatabase() ?: return mutableListOf()
            val trackedElementDao = database.trackedElementsDao() ?: return mutableListOf()
            val allElements = trackedElementDao.getAllElements()
            return allElements.mapNotNull { element ->
                try {
                    val asct = AsctElement(JSONObject(element.json))
                    // Elements in any other mode, or rule-based ones with no condition, map to
                    // null and are dropped by mapNotNull.
                    if (asct.trackedEventMode == "RULE_BASED")
                        asct.asctCondition?.let {
                            ConditionNode(element.elementId, element.label, it)
                        }
                    else null
                } catch (e: Exception) {
                    // A parse failure drops only that element; the others are still returned.
                    SynoTorLogger.error(
                        "Failed to parse tracked element ${element.elementId}: ${e.message}"
                    )
                    null
                }
            }.toMutableList()
        } catch (e: Exception) {
            SynoTorLogger
                .error(ErrorFormatter.formatMessage(e, StringBuilder("Failed to load rule-based tracked elements: ")))
        }
        return mutableListOf()
    }


    /**
     * Builds a map from tag id to its parsed condition tree, in the DAO's order. A missing
     * database or DAO yields an empty map, and a repeated tag id keeps the later tree.
     */
    fun getConditionTrees(): LinkedHashMap<Int, ConditionsTree> = try {
        val tagsWithPromotions = getDatabase()?.tagDao()?.getTagsWithPromotions() ?: emptyList()

        tagsWithPromotions.mapNotNull { tagEntity ->
            try {
                val json = JSONObject(tagEntity.conditionTree)
                val conditionsTree = ConditionsTree(json)
                tagEntity.tagId to conditionsTree
            } catch (e: Exception) {
                // Bad JSON in one tag is logged and skipped; the other tags still get their trees.
                SynoTorLogger.error("Failed to parse condition tree JSON: ${e.message}")
                null
            }
        }.toMap(LinkedHashMap())
    } catch (e: Exception) {
        SynoTorLogger.error(ErrorFormatter.formatMessage(e, StringBuilder("Failed to get condition trees: ")))
        LinkedHashMap()
    }

    companion object {
        

        /**
         * Inserts the tag, then one link row per promotion id; an empty promotionIds still inserts
         * the tag with an empty link list. A null DAO makes both calls no-ops.
         */
        fun insertTagPromotions(
            tagDao: TagDao?,
            tagId: Int,
            tagName: String,
            tagKey: String,
            promotionIds: MutableList<Int>
        ) {
            tagDao?.insertTag(TagEntity(tagName, tagId, tagKey))
            val tagPromotions: MutableList<TagPromotionEntity> =
                ArrayList<TagPromotionEntity>(promotionIds.size)
            for (promotionId in promotionIds) {
                tagPromotions.add(TagPromotionEntity(tagId, promotionId))
            }
            tagDao?.insertTagPromotions(tagPromotions)
        }

        fun insertTrackedElement(
            trackedElementDao: TrackedElementDao?,
            experienceId: Int,
            name: String,
            json: JSONObject?
        ) {
            // The element's JSON is stored as a string, and json must be non-null or the !! throws
            // before anything is inserted.
            trackedElementDao?.insertElement(TrackedElement(name, experienceId, json!!.toString()))
        }

        /**
         * Records an impression only when both the impression and promotion DAOs are available,
         * and hands the promotion DAO to recordImpression along with the current time.
         */
        fun insertImpression(
            synotorData: SynoTorDataStore,
            promotionId: Int,
            userId: String,
            systemGuid: String,
            environment: String,
            sessionId: String
        ) {
            val database = synotorData.getDatabase()
            val impressionDao = database?.impressionDao()
            val promotionDao = synotorData.getDatabase()?.promotionDao()
            if (impressionDao != null && promotionDao != null) {
                impressionDao.recordImpression(
                    promotionId,
                    sessionId,
                    userId,
                    systemGuid,
                    environment,
                    promotionDao,
                    System.currentTimeMillis()
                )
            }
        }

        fun saveInteraction(
            synotorData: SynoTorDataStore,
            interaction: Interaction,
            userId: String,
            systemGuid: String,
            environment: String,
            sessionId: String
        ) {
            // The timestamp is taken before the lock is acquired, so it marks when the call was
            // made rather than when the write happened.
            val timestamp = System.currentTimeMillis()
            // Locks the same store instance that the @Synchronized methods use, so this insert
            // cannot interleave with their reads and writes.
            synchronized(synotorData) {
                try {
                    val database = synotorData.getDatabase()
                    if (database != null) {
                        val dao = database.interactionDao()
                        if (dao != null) {
                            // The row id 0 goes to the database. stepId is kept only when it
                            // parses as an integer: "3" becomes 3, while "step3" or null becomes
                            // null.
                            val entity = PromotionInteraction(
                                0L,
                                interaction.promotionId,
                                userId,
                                systemGuid,
                                environment,
                                sessionId,
                                interaction.actionType,
                                interaction.actionId,
                                interaction.actionName,
                                interaction.stepId?.toIntOrNull(),
                                interaction.questionId,
                                interaction.answer,
                                timestamp
                            )
                            dao.insertInteraction(entity)
                        }
                    }
                    // This debug line is logged even when the database or DAO was missing and
                    // nothing was saved.
                    SynoTorLogger.debug(
                        "Saved interaction: promotionId=" + interaction.promotionId + ", actionType=" + interaction.actionType + ", actionName=" + interaction.actionName + ", actionId=" + interaction.actionId
                    )
                } catch (e: Exception) {
                    SynoTorLogger.error("Failed to save interaction: " + e.message)
                }
            }
        }
    }
}
