/*
 * Reads one entry of a recorded view path from JSON: its list kind, index among its siblings, id,
 * id name, class, and whether it is identified by id or by type. equals matches entries loosely on
 * position but needs the id, id name, class, list kind and identification kind to agree.
 */
package app.elementdesc

import android.view.View
import logging.AppLogger
import org.json.JSONObject

class MappedView(json: JSONObject) {
    val listType: ListType
    val indexOfChild: Int
    val idName: String
    val className: String
    val id: Int
    @JvmField
    val suspectType: SuspectType

    init {
        val listTypeValue = json.optInt("listType", 0)
        // An unknown listType code falls back to NOT_LIST, and an unknown suspectType code falls
        // back to ID.
        listType = ListType.entries.firstOrNull { it.value == listTypeValue } ?: ListType.NOT_LIST
        indexOfChild = json.optInt("indexOfChild", 0)
        idName = json.optString("idName", "")
        id = json.optInt("id", View.NO_ID)
        // Without a suspectType key, an entry with a real id defaults to ID (0), and one with
        // View.NO_ID defaults to TYPE (1).
        val defaultSuspectType = if (id != View.NO_ID) 0 else 1
        val suspectTypeValue = json.optInt("suspectType", defaultSuspectType)
        suspectType = SuspectType.entries.firstOrNull { it.value == suspectTypeValue } ?: SuspectType.ID
        className = json.optString("viewClassCanonicalName")

        AppLogger.debugFormat("findViewById() initialized MappedView with data: %s", toString())
    }

    override fun equals(other: Any?): Boolean {
        if (other !is MappedView) {
            return false
        }
        val sameSuspectType = id == other.id && suspectType == other.suspectType && listType == other.listType
        if (!sameSuspectType) return false
        // The child index is ignored inside RECYCLER and LIST_ADAPTER lists, and elsewhere
        // whenever either side is -1. For example, in a NOT_LIST entry, indices 2 and 3 differ
        // while 2 and -1 match.
        if (listType != ListType.RECYCLER && listType != ListType.LIST_ADAPTER) {
            val sameIndex = indexOfChild == other.indexOfChild
            if (!sameIndex && other.indexOfChild != -1 && indexOfChild != -1) return false
        }
        return idName == other.idName && className == other.className
    }

    override fun toString(): String {
        return "MappedView{type=$suspectType, listType=$listType, indexOfChild=$indexOfChild, id=$id, idName='$idName', className='$className'}"
    }
}

/** Kind of list a path entry sits in ("listType"). */
enum class ListType(val value: Int) {
    NOT_LIST(0),
    RECYCLER(1),
    LIST_ADAPTER(2)
}

/** What identifies a path entry ("suspectType"): its id (0, the default with an id) or else its type (1). */
enum class SuspectType(val value: Int) {
    ID(0),
    TYPE(1)
}
