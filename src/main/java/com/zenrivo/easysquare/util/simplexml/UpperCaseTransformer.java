package com.zenrivo.easysquare.util.simplexml;

import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads an enum constant from its name in any case, e.g. "hidden" as HIDDEN, and writes it in
 * lowercase.
 */
public class UpperCaseTransformer<T extends Enum<T>> implements Transform<T> {

    private final Class<T> type;

    public UpperCaseTransformer(Class<T> type) {
        this.type = type;
    }

    @Override
    public T read(String value) {
        return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
    }

    @Override
    public String write(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
