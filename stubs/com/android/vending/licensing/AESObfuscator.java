/*
 * The salt and device id, from which the library derives its AES key, are ignored; no key is made.
 */
package com.android.vending.licensing;

/**
 * Stand-in for AESObfuscator of the old Android Market licensing library (LVL r1). The code
 * obfuscates nothing with it and decodes with it only its own hidden data (the operator codes of
 * the carrier build), which stays hidden: {@link #unobfuscate(String)} decodes nothing and
 * reports that the text cannot be read.
 */
public class AESObfuscator {

    private final String packageName;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.packageName = applicationId;
    }

    /**
     * @return the plain text of an obfuscated one: null for null, as in the library
     * @throws ValidationException for any text, which the stand-in does not decode
     */
    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        throw new ValidationException("Cannot unobfuscate text of " + packageName);
    }
}
