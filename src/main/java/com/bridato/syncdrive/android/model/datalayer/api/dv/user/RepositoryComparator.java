/*
 * Orders repository items so that items whose name equals the preferred name exactly come first,
 * and the rest follow alphabetically, ignoring case.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;

import java.util.Comparator;

/**
 * Puts the preferred repository first, the others after it by name.
 */
public class RepositoryComparator implements Comparator<RepositoryItem> {

    private final String preferredName;

    public RepositoryComparator(String preferredName) {
        this.preferredName = preferredName;
    }

    @Override
    public int compare(RepositoryItem lhs, RepositoryItem rhs) {
        // A null preferred name matches no item, so all items then sort by name alone.
        boolean lhsPreferred = lhs.getName() != null && lhs.getName().equals(preferredName);
        boolean rhsPreferred = rhs.getName() != null && rhs.getName().equals(preferredName);
        if (lhsPreferred != rhsPreferred) {
            return lhsPreferred ? -1 : 1;
        }
        // Null names count as empty, so they sort before other non-preferred names: with preferred
        // "Home", the items "beta", null and "Archive" give Home, null, Archive, beta.
        String lhsName = lhs.getName() != null ? lhs.getName() : "";
        String rhsName = rhs.getName() != null ? rhs.getName() : "";
        return lhsName.compareToIgnoreCase(rhsName);
    }
}
