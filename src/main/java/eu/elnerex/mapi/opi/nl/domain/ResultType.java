/*
 * Names two result kinds, one for payments and one for administration.
 */
package eu.elnerex.mapi.opi.nl.domain;

public enum ResultType {
    PAYMENT,
    ADMINISTRATION
}
