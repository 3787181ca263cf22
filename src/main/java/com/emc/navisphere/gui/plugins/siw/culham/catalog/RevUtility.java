package com.emc.navisphere.gui.plugins.siw.culham.catalog;

/**
 * Comparisons of software revisions.
 */
public class RevUtility
{
    /**
     * Compares two VNX File OE revisions (such as 7.1.76-4) field by field, as numbers; the
     * fields are separated by dots or dashes and a missing field counts as 0.
     * @return how the first revision stands to the second
     * @throws NumberFormatException if a field is not a number
     */
    public static RevisionRelationType compareFileOERevision(String rev1, String rev2)
    {
        // Dots and dashes are equal separators: 7.1.76-4 splits into 7, 1, 76, 4.
        String[] fields1 = rev1.trim().split("[.-]");
        String[] fields2 = rev2.trim().split("[.-]");
        for (int i = 0; i < Math.max(fields1.length, fields2.length); i++) {
            // A missing field is 0, so 7.1 equals 7.1.0; an empty field, as in 7..1, throws
            // NumberFormatException.
            long f1 = (i < fields1.length) ? Long.parseLong(fields1[i].trim()) : 0;
            long f2 = (i < fields2.length) ? Long.parseLong(fields2[i].trim()) : 0;
            if (f1 != f2) {
                // The first differing field decides: 7.1.76-4 against 7.1.80 is LESS_THAN, since
                // 76 < 80.
                return (f1 < f2) ? RevisionRelationType.LESS_THAN : RevisionRelationType.GREATER_THAN;
            }
        }
        return RevisionRelationType.EQUAL_TO;
    }
}
