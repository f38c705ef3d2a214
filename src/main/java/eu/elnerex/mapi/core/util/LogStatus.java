/*
 * Marks whether a logged transaction or terminal action has started or finished.
 */
package eu.elnerex.mapi.core.util;

public enum LogStatus {
    INITIATED,
    COMPLETED
}
