package eu.elnerex.mapi.opi.nl.property_resolver;

import java.util.Optional;

public final class PropertyResolver {

    private PropertyResolver() {
    }

    /** The expression's value, or empty when it is null or a link of the chain was missing. */
    public static <T> Optional<T> resolve(PropertyExpression<T> expression) {
        try {
            return Optional.ofNullable(expression.execute());
        } catch (NullPointerException e) {
            return Optional.empty();
        }
    }
}
