/*
 * Holds the recipient attribute for the mail action. The constructor stamps the type code "mat"
 * through setDerivedType.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * Mails the form as XML.
 */
public class MailActionType extends ActionType {

    @Attribute(name = "recipient", required = false)
    private String recipient;

    public MailActionType() {
        setDerivedType();
    }

    public String getRecipient() {
        return recipient;
    }

    @Override
    public void setDerivedType() {
        type = "mat";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check already fixes the type code, so equality and hash use only the
        // recipient.
        if (o == null || getClass() != o.getClass()) return false;
        MailActionType other = (MailActionType) o;
        return Objects.equals(recipient, other.recipient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipient);
    }
}
