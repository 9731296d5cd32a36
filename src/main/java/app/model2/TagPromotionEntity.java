/*
 * Immutable pair linking a tag id to a promotion id, with value-based equality, hashing and a
 * readable toString.
 */
package app.model2;

public final class TagPromotionEntity {
    public final int tagId;
    public final int promotionId;

    public TagPromotionEntity(int tagId, int promotionId) {
        this.tagId = tagId;
        this.promotionId = promotionId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagPromotionEntity)) {
            return false;
        }
        TagPromotionEntity tagPromotionEntity = (TagPromotionEntity) obj;
        return this.tagId == tagPromotionEntity.tagId && this.promotionId == tagPromotionEntity.promotionId;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so this is tagId * 31 + promotionId: tag 2 with
        // promotion 5 gives 67.
        return Integer.hashCode(this.promotionId) + Integer.hashCode(this.tagId) * 31;
    }

    @Override
    public final String toString() {
        return "TagPromotionEntity(tagId=" + this.tagId + ", promotionId=" + this.promotionId + ')';
    }
}
