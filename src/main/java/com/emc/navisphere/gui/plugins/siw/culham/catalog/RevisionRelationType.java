package com.emc.navisphere.gui.plugins.siw.culham.catalog;

/**
 * How a revision stands to another.
 */
public enum RevisionRelationType
{
    /**
     * The first revision is lower than the second.
     */
    LESS_THAN,
    /**
     * Every field is equal, counting missing fields as 0.
     */
    EQUAL_TO,
    /**
     * The first revision is higher than the second.
     */
    GREATER_THAN
}
