/*
 * Orders versions by ascending sequence number; the Object overload casts both arguments to
 * Version and delegates.
 */
package com.obsavan.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

public class VersionSeqComparator implements Comparator {
    public int compare(Version v1, Version v2) {
        return v1.getSequence().compareTo(v2.getSequence());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compare((Version) o1, (Version) o2);
    }
}
