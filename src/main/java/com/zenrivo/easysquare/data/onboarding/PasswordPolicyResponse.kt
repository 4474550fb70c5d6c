/*
 * Holds a password policy that Simple XML parses from a response element; each rule is an optional
 * child element, and strict = false makes the parser ignore unknown elements. The OrFalse and
 * OrZero getters treat a missing rule as not required, or as a minimum length of 0, so callers
 * need no null checks.
 */
package com.zenrivo.easysquare.data.onboarding

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "response",strict = false)
class PasswordPolicyResponse {

    @Element(name = "TEXT", required = false)
    var text: String? = null

    @Element(name = "NUMBER", required = false)
    var number: Boolean? = null

    @Element(name = "UPPERCASE", required = false)
    var upperCase: Boolean? = null

    @Element(name = "LOWERCASE", required = false)
    var lowerCase: Boolean? = null

    @Element(name = "SPECIALCHARACTER", required = false)
    var specialCharacter: Boolean? = null

    @Element(name = "MINLENGTH", required = false)
    var minLength: Int? = null

    @Element(name = "ALLOWEDCHARACTERS", required = false)
    var allowedCharacters: String? = null

    fun numberOrFalse(): Boolean = number ?: false

    fun upperCaseOrFalse(): Boolean = upperCase ?: false

    fun lowerCaseOrFalse(): Boolean = lowerCase ?: false

    fun specialCharacterOrFalse(): Boolean = specialCharacter ?: false

    fun minLengthOrZero(): Int = minLength ?: 0

}
