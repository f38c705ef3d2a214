package eu.elnerex.mapi.opi.nl.property_resolver;

/**
 * A chain of getters whose links may be missing; see PropertyResolver.
 */
public interface PropertyExpression<T> {
    T execute();
}
