package com.lanbelor.hyperledger.xml.digest;

import java.security.GeneralSecurityException;

/**
 * Generates Hash Values for objects of the given type.
 */
public interface HashFunction<T> {

    /**
     * Returns a Base64 encoded hash value for the provided object.
     * 
     * @param obj
     *            object to be used.
     * @return Base64 encoded bytes.
     */
    String getHash(final T obj) throws GeneralSecurityException;

}
