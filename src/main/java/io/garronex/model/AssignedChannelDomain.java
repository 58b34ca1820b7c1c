/*
 * Holds a channel key, a channel name and a Domain list. The list starts empty, has no setter and
 * is returned by reference, so callers add to it in place.
 */
package io.garronex.model;

import java.util.ArrayList;
import java.util.List;

public class AssignedChannelDomain {

    private String chKey;
    private String chName;
    private List<Domain> domainList = new ArrayList<>();

    public void setChKey(String chKey) {
        this.chKey = chKey;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public List<Domain> getDomainList() {
        return domainList;
    }

    // Identity is chKey alone; the callers' contains/indexOf/remove checks rely on it.
    @Override
    public int hashCode() {
        return chKey == null ? 0 : chKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // An object with a null chKey equals only itself, yet hashCode gives every such object 0.
        return o == this || o instanceof AssignedChannelDomain && chKey != null && chKey.equals(((AssignedChannelDomain) o).chKey);
    }
}
