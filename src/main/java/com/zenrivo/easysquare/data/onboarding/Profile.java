/*
 * Holds the profile values read from the profile XML element and lets callers edit some of them.
 * Every field stays null when its element is missing, since none is required and none has a
 * default. The salutation is kept as the raw string that arrived and becomes a Gender only when
 * read, so a value the enum does not know still survives a copy unchanged. The name, address and
 * birth date fields and the salutation have setters; user name, phone, e-mail and mail
 * notification can only be read once parsed.
 */
package com.zenrivo.easysquare.data.onboarding;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The user's profile as /getprofile answers it. Every element is optional.
 */
@Root(name = "profile", strict = false)
public class Profile {

    /**
     * The salutation; the first three are sent by name, the fourth stands for none chosen.
     */
    public enum Gender {
        Herr,
        Frau,
        NA,
        UNKNOWN
    }

    @Element(name = "USER", required = false)
    private String username;

    /**
     * Kept as a String rather than a Gender so that any value the server sends parses without
     * error; getTitle maps it.
     */
    @Element(name = "TITLETX", required = false)
    private String title;

    @Element(name = "FIRSTNAME", required = false)
    private String firstName;

    @Element(name = "LASTNAME", required = false)
    private String lastName;

    @Element(name = "STREET", required = false)
    private String street;

    @Element(name = "HOUSE_NUM", required = false)
    private String houseNumber;

    @Element(name = "POST_CODE", required = false)
    private String zipCode;

    @Element(name = "CITY", required = false)
    private String city;

    @Element(name = "TEL", required = false)
    private String phoneNumber;

    @Element(name = "EMAIL", required = false)
    private String email;

    @Element(name = "BIRTHDT", required = false)
    private String birthDate;

    @Element(name = "MAIL_NOTIF", required = false)
    private String mailNotification;

    public Profile() {
    }

    /**
     * Copies field by field. The Strings are immutable and the setters only reassign fields, so
     * later setter calls on either object never affect the other.
     */
    public Profile(Profile other) {
        username = other.username;
        title = other.title;
        firstName = other.firstName;
        lastName = other.lastName;
        street = other.street;
        houseNumber = other.houseNumber;
        zipCode = other.zipCode;
        city = other.city;
        phoneNumber = other.phoneNumber;
        email = other.email;
        birthDate = other.birthDate;
        mailNotification = other.mailNotification;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The salutation; an empty or unknown one gives the fourth constant.
     */
    public Gender getTitle() {
        // Compares the exact, case-sensitive name: "Frau" gives Frau, while "frau", an empty
        // string or a null title matches nothing and falls through to the fourth constant.
        for (Gender gender : Gender.values()) {
            if (gender.name().equals(title)) {
                return gender;
            }
        }
        return Gender.values()[3];
    }

    public void setTitle(Gender title) {
        // A null Gender clears the value and any other Gender is stored by name. So
        // setTitle(UNKNOWN) stores "UNKNOWN", and getTitle reads it back as UNKNOWN.
        this.title = title == null ? null : title.name();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The birth date in the server's form.
     */
    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getMailNotification() {
        return mailNotification;
    }
}
