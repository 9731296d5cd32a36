/*
 * Immutable value triple that FolderDeployable reads from one LinkedDeployables entry. Equality
 * compares all three fields, and the hash is built from the same fields, so equal links share a
 * hash.
 */
package app.survey;

public final class DeployableLink {

    public final int type;
    public final int id;
    public final int orderIndex;

    public DeployableLink(int type, int id, int orderIndex) {
        this.type = type;
        this.id = id;
        this.orderIndex = orderIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeployableLink)) {
            return false;
        }
        DeployableLink rhs = (DeployableLink) other;
        if (this.type != rhs.type) {
            return false;
        }
        if (this.id != rhs.id) {
            return false;
        }
        return this.orderIndex == rhs.orderIndex;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.type);
        result = (31 * result) + Integer.hashCode(this.id);
        // 31-multiplier hash: (1, 2, 3) gives 31 * (31 * 1 + 2) + 3 = 1026.
        return (31 * result) + Integer.hashCode(this.orderIndex);
    }

    @Override
    public String toString() {
        // Prints the same label as DeployableRef and LinkedItem, so text output does not tell them
        // apart.
        return "WMLinkedItem(type=" + this.type + ", id=" + this.id + ", orderIndex=" + this.orderIndex + ')';
    }
}
