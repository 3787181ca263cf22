package com.emc.navisphere.gui.plugins.siw.RulesEngine;

/**
 * Checks a revision against a filter of the rules file.
 */
public class RevisionChecker
{
    /**
     * @param filter revisions and ranges separated by commas: "05.32" takes every revision that begins
     *        with those fields, "04.29-05.32" every revision between the two, bounds included
     * @return whether the revision passes one item of the filter
     */
    public static boolean isRevSupported(String rev, String filter)
    {
        if (rev == null || filter == null) {
            return false;
        }
        for (String item : filter.split(",")) {
            // Only the first hyphen splits an item; anything after it stays in the upper bound.
            String[] bounds = item.split("-", 2);
            // A single revision is both its own lower and upper bound.
            String max = (bounds.length == 2) ? bounds[1] : bounds[0];
            int cmpMin = RuleUtilities.compareRevisions(rev, bounds[0], false, true);
            int cmpMax = RuleUtilities.compareRevisions(rev, max, false, true);
            // 1 or 3 puts rev at or above the lower bound, 1 or 2 at or below the upper one.
            if ((cmpMin == 1 || cmpMin == 3) && (cmpMax == 1 || cmpMax == 2)) {
                return true;
            }
        }
        return false;
    }
}
