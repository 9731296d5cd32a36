/*
 * Immutable record of a publish state, compared and hashed on all four fields.
 */
package app.model3

class PublishEnvData(val publishId: Long, val isModified: Boolean, val publishStatus: Int, val lastDeployStatusChangeDate: String?) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublishEnvData) return false

        if (publishId != other.publishId) return false
        if (isModified != other.isModified) return false
        if (publishStatus != other.publishStatus) return false
        if (lastDeployStatusChangeDate != other.lastDeployStatusChangeDate) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the Long hash of publishId and folds each later field in with the factor 31.
        var result = publishId.hashCode()
        result = 31 * result + isModified.hashCode()
        result = 31 * result + publishStatus
        // A null change date adds 0, matching equals, which treats two null dates as equal.
        result = 31 * result + (lastDeployStatusChangeDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMPublishEnvData(id=$publishId, isModified=$isModified, publishStatus=$publishStatus, lastDeployStatusChangeDate=$lastDeployStatusChangeDate)"
    }

}
