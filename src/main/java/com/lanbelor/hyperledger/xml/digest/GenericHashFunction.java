/*
 * Hashes raw bytes with SHA-256 and returns the digest in Base64; the 32-byte digest encodes to 44
 * characters, the last being one '=' pad.
 */
package com.lanbelor.hyperledger.xml.digest;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;

/**
 * A generic {@link HashFunction} implementation for the provided raw bytes.
 */
public class GenericHashFunction implements HashFunction<byte[]> {

    @Override
    public String getHash(final byte[] obj) throws GeneralSecurityException {
        // A new MessageDigest is made for each call, so no digest state carries from one call to
        // the next.
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.encodeBase64String(md.digest(obj));
    }

}
