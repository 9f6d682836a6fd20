/*
 * Password rules from the policy response: a minimum length, which character classes are required,
 * a duration value, and whether the user may edit the password. Jackson fills the fields and
 * ignores unknown keys. The getters are read-only, and toString logs every field.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PasswordPolicy {

    private int minLength;
    /**
     * Each required-class flag is read from an "is"-prefixed key. A missing key leaves the flag
     * false, so that class is not required.
     */
    @JsonProperty("isNumberRequired")
    private boolean numberRequired;
    @JsonProperty("isSymbolRequired")
    private boolean symbolRequired;
    @JsonProperty("isAlphabetRequired")
    private boolean alphabetRequired;
    @JsonProperty("isCaseSensitivityRequired")
    private boolean caseSensitivityRequired;
    /**
     * The duration is a plain integer with no unit given in this class, and it is 0 when the key
     * is absent.
     */
    private int duration;
    /**
     * Bound to isEditable, the same key name that ProfilePolicy uses for its own flag.
     */
    @JsonProperty("isEditable")
    private boolean editable;

    public int getDuration() {
        return duration;
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isAlphabetRequired() {
        return alphabetRequired;
    }

    public boolean isCaseSensitivityRequired() {
        return caseSensitivityRequired;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isNumberRequired() {
        return numberRequired;
    }

    public boolean isSymbolRequired() {
        return symbolRequired;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(PasswordPolicy.class.getSimpleName());
        builder.appendField("isEditable", editable);
        builder.appendField("minLength", minLength);
        builder.appendField("isNumberRequired", numberRequired);
        builder.appendField("isSymbolRequired", symbolRequired);
        builder.appendField("isAlphabetRequired", alphabetRequired);
        builder.appendField("isCaseSensitivityRequired", caseSensitivityRequired);
        builder.appendField("duration", duration);
        return builder.build();
    }
}
