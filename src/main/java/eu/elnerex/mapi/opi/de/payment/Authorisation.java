package eu.elnerex.mapi.opi.de.payment;

/**
 * The authorisation of an OPI DE response; the same element as in OPI NL.
 */
public class Authorisation extends eu.elnerex.mapi.opi.core.Authorisation {
}
