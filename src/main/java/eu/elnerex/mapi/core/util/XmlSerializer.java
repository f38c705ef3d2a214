/*
 * One shared Persister serves every call. serialize writes into a StringWriter and wraps any
 * failure, while deserialize reads non-strictly and lets failures through as checked exceptions.
 * The matcher is asked about each class and hands enum types with a String value() method to a
 * reflective transform. For anything else it returns null, so the library's own conversion
 * applies.
 */
package eu.elnerex.mapi.core.util;

import hidden.org.simpleframework.xml.convert.AnnotationStrategy;
import hidden.org.simpleframework.xml.core.Persister;
import hidden.org.simpleframework.xml.stream.Format;
import hidden.org.simpleframework.xml.transform.Matcher;
import hidden.org.simpleframework.xml.transform.Transform;

import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Reads and writes the OPI DE messages. Enums that carry a wire value (a value() method, as
 * RequestType has) are written and read by that value; other enums by their name.
 */
public final class XmlSerializer {

    private static final XmlSerializer INSTANCE = new XmlSerializer();

    /**
     * The Format fixes the XML declaration written at the top of every serialized message.
     */
    private final Persister persister = new Persister(new AnnotationStrategy(), new WireValueMatcher(),
            new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));

    private XmlSerializer() {}

    public static XmlSerializer instance() {
        return INSTANCE;
    }

    /** Failures are rethrown unchecked. */
    public String serialize(Object object) {
        StringWriter writer = new StringWriter();
        try {
            persister.write(object, writer);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize " + object, e);
        }
        return writer.toString();
    }

    /** Elements and attributes the class does not map are ignored. */
    public <T> T deserialize(String xml, Class<T> type) throws Exception {
        // The false flag turns strict mode off, which is why unmapped elements and attributes are
        // skipped instead of failing the read.
        return persister.read(type, xml, false);
    }

    private static class WireValueMatcher implements Matcher {
        @Override
        public Transform<?> match(Class type) throws Exception {
            if (!type.isEnum()) {
                return null;
            }
            try {
                Method value = type.getMethod("value");
                // An enum whose value() returns anything but String gets no transform and is
                // handled by its name.
                return value.getReturnType() == String.class ? new WireValueTransform(type, value) : null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }

    private static class WireValueTransform implements Transform<Object> {
        private final Class<?> type;
        private final Method value;

        WireValueTransform(Class<?> type, Method value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public Object read(String text) throws Exception {
            for (Object constant : type.getEnumConstants()) {
                // The match is exact, so case matters: if a constant's value is "Card", the text
                // "card" finds no constant and the read throws.
                if (value.invoke(constant).equals(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("No " + type.getSimpleName() + " with value " + text);
        }

        @Override
        public String write(Object constant) throws Exception {
            // The cast holds because match builds this transform only when value() returns String.
            return (String) value.invoke(constant);
        }
    }
}
