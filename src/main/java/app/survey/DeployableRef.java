/*
 * Immutable type, id and order triple with field-wise equals and hashCode; DeployableRefOrder
 * sorts instances by orderIndex.
 */
package app.survey;

public final class DeployableRef {
    public final int type;
    public final int id;
    public final int orderIndex;
    
    public DeployableRef(int type, int id, int orderIndex) {
        this.type = type;
        this.id = id;
        this.orderIndex = orderIndex;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null and the look-alike LinkedItem and DeployableLink classes,
        // even when their fields are equal.
        if (!(o instanceof DeployableRef)) return false;
        DeployableRef other = (DeployableRef) o;
        if (this.type != other.type) return false;
        if (this.id != other.id) return false;
        return this.orderIndex == other.orderIndex;
    }
    
    @Override
    public int hashCode() {
        int result = Integer.hashCode(type);
        result = 31 * result + Integer.hashCode(id);
        // Same 31-based combination as the sibling classes: (0, 5, 2) gives 31 * 5 + 2 = 157.
        return 31 * result + Integer.hashCode(orderIndex);
    }
    
    @Override
    public String toString() {
        return "WMLinkedItem(type=" + type + ", id=" + id + ", orderIndex=" + orderIndex + ")";
    }
}
