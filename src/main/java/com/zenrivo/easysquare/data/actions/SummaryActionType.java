/*
 * Action type that shows a summary of the form, with an optional configuration read from an XML
 * attribute. Construction stamps the type code through setDerivedType, and equality depends only
 * on the stored configuration.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * Shows a summary of the form.
 */
public class SummaryActionType extends ActionType {

    @Attribute(name = "configuration", required = false)
    private SummaryActionConfigurationOption configuration;

    public SummaryActionType() {
        setDerivedType();
    }

    /**
     * A missing attribute reads as SHORT.
     */
    public SummaryActionConfigurationOption getConfiguration() {
        return configuration == null ? SummaryActionConfigurationOption.SHORT : configuration;
    }

    @Override
    public void setDerivedType() {
        type = "suat";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SummaryActionType other = (SummaryActionType) o;
        // Compares the stored value, so an absent attribute and an explicit SHORT are unequal even
        // though getConfiguration returns SHORT for both.
        return Objects.equals(configuration, other.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configuration);
    }

    /**
     * Read and written in lowercase through UpperCaseTransformer.
     */
    public enum SummaryActionConfigurationOption {
        NONE, SHORT, LONG
    }
}
