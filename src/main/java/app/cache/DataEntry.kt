/*
 * Pairs a string value with an expiry time; entries are equal only when both match, and they hash
 * from the same two fields.
 */
package app.cache

class DataEntry(val expiresAt: Long, val value: String) {
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is DataEntry) return false
        
        if (value != other.value) return false
        return expiresAt == other.expiresAt
    }
    
    override fun hashCode(): Int
    {
        var _hashCode = 0
        // Starting from 0, this gives 31 * value hash + expiry hash.
        _hashCode = 31 * _hashCode + value.hashCode()
        _hashCode = 31 * _hashCode + expiresAt.hashCode()
        return _hashCode
    }
    
    override fun toString(): String
    {
        return "WMDataEntry(value=$value, expiresAt=$expiresAt)"
    }
}
