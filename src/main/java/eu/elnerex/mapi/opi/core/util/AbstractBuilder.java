package eu.elnerex.mapi.opi.core.util;

/**
 * Base of the builders that fill an object in place: the object exists from the builder's
 * construction, the setters change it and build hands it out.
 */
public abstract class AbstractBuilder<T> {

    protected T construction;

    protected AbstractBuilder() {
        construction = createConstruction();
    }

    protected abstract T createConstruction();

    public T build() {
        return construction;
    }
}
