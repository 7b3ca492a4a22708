package org.melsatia;

/**
 * The result that a Callback2 receives in onResult. Nothing in the project reads a member of it.
 */
public interface PinnedMessageMigration {
}
