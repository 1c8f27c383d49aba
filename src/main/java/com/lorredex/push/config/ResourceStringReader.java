package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

final class ResourceStringReader {

    /**
     * Takes a {@link Context} and the name of a String resource as input and
     * returns the String value associated with the provided resource name, or
     * an empty String when the name is empty or a single digit.
     */
    static String getResourceString(Context context, String resourceName) {

        /**
         * A "String" resource ID.
         */
        int resourceId = 0;

        /**
         * Check if the provided String is empty.
         */
        if (resourceName.isEmpty()) {
            // The empty check runs before trim, so a name of only spaces passes here and is
            // trimmed to empty below.
            return "";
        }

        // Removing possible white spaces from either side of the string
        resourceName = resourceName.trim();

       /*
        * A null name or one made of a single digit can't be used as a
        * resource name.
        */
        if (resourceName == null || resourceName.matches("^[0-9]")) {
            return "";
        }

        Resources resources = context.getResources();

        if (resources != null) {
            String packageName = context.getPackageName();

            if (packageName != null) {
                // getIdentifier returns 0 when no such string exists, and getString(0) then throws
                // Resources.NotFoundException rather than returning an empty String.
                resourceId = resources.getIdentifier(resourceName, "string", packageName);
            }
        }

        // The id stays 0 when resources or the package name are null, which ends in the same
        // exception.
        return (context.getResources().getString(resourceId));
    }
}
