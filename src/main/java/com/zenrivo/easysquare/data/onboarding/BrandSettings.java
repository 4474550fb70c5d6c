/*
 * Brand configuration that Simple XML reads from the CONFIGURATION element and Room stores in
 * brandsettings_table. All four configuration elements are optional, and the accessors supply
 * defaults so that a missing element still yields a setting. Registration defaults to immediate,
 * and phone editing and account deletion both default to allowed.
 */
package com.zenrivo.easysquare.data.onboarding;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "asx:abap", strict = false)
@Entity(tableName = "brandsettings_table")
public class BrandSettings implements Serializable {

    public enum RegistrationMethods {
        onDemand,
        immediate
    }

    /**
     * The no-argument constructor always assigns the same key, so every instance built that way
     * maps to the same table row.
     */
    @PrimaryKey
    @NonNull
    public String key;

    public BrandSettings() {

        key = "v6.163-4-gaea9ac";
    }

     @Element(name = "REGISTRATIONMETHOD", required = false)
     @Path(value = "asx:values/CONFIGURATION")
    public String regMethod;

    @Element(name = "PROFILEPHONENUMBEREDITABLE", required = false)
    @Path(value = "asx:values/CONFIGURATION")
    public Boolean phoneNumberEditable;

    @Element(name = "ALLOWACCOUNTDELETION", required = false)
    @Path(value = "asx:values/CONFIGURATION")
    public Boolean allowAccountDeletion;

    @Element(name = "MSTENANTID", required = false)
    @Path(value = "asx:values/CONFIGURATION")
    public String msTenantId;

    public RegistrationMethods getRegMethod() {

        // Enum.valueOf needs an exact match of "onDemand" or "immediate", and any other non-null
        // text throws IllegalArgumentException.
        return regMethod != null ? RegistrationMethods.valueOf(regMethod) : RegistrationMethods.immediate;
    }

    public void setRegMethod(RegistrationMethods regMethod) {

        // Stores the enum name so getRegMethod can parse it back; passing null clears the value,
        // which then reads as immediate.
        this.regMethod = regMethod != null ? regMethod.toString() : null;
    }

    public Boolean isPhoneNumberEditable() {

        // Null means the element was absent, and an absent element is treated as editable.
        return phoneNumberEditable == null ? true : phoneNumberEditable;
    }

    public void setPhoneNumberEditable(boolean phoneNumberEditable) {

        this.phoneNumberEditable = phoneNumberEditable;
    }

    public boolean isAllowDeleteAccount() {

        return allowAccountDeletion == null ? true : allowAccountDeletion;
    }

    public void setAllowAccountDeletion(Boolean allowAccountDeletion) {

        this.allowAccountDeletion = allowAccountDeletion;
    }

    public String getKey() {

        return key;
    }

    /**
     * Unlike isAllowDeleteAccount, this returns the raw value, which may be null.
     */
    public Boolean getAllowAccountDeletion() {

        return allowAccountDeletion;
    }

    public String getMsTenantId() {

        return msTenantId;
    }

    public void setMsTenantId(String msTenantId) {

        this.msTenantId = msTenantId;
    }
}
