package com.obsavan.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

/**
 * Orders versions by release date, earliest first, those without one last; casts Object arguments
 * to Version.
 */
public class VersionDateComparator implements Comparator {
    public int compare(Version v1, Version v2) {
        if (v1.getReleaseDate() == null || v2.getReleaseDate() == null) {
            return (v1.getReleaseDate() == null ? 1 : 0) - (v2.getReleaseDate() == null ? 1 : 0);
        }
        return v1.getReleaseDate().compareTo(v2.getReleaseDate());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compare((Version) o1, (Version) o2);
    }
}
