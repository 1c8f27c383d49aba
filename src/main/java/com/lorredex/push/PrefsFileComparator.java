package com.lorredex.push;

import java.io.File;
import java.util.Comparator;

/**
 * Orders preference files newest first (by last-modified time), so the most recently written file
 * holding the SDK's keys wins.
 */
class PrefsFileComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        // Long.compare avoids overflow from subtracting. Taking b before a puts the newer file
        // first.
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
