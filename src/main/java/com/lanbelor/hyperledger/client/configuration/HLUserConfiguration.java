/*
 * Builds a Fabric SDK User from an HLUserCfg. Both PEM files are read in the constructor, so a
 * missing or unreadable file fails construction with an IOException rather than failing a later
 * call.
 */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.config.interfaces.blockchain.HLUserCfg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * The Fabric user that HLConsumerConfiguration hands to the client: name and MSP id from the
 * configuration, and an enrollment read from the certificate PEM and PKCS#8 private-key PEM files.
 */
public class HLUserConfiguration implements User {
    //==================== Attributes ================================================================
    private String name;
    private String mspId;
    private Enrollment enrollment;

    //==================== Constructors ==============================================================
    public HLUserConfiguration(HLUserCfg hlUserCfg) throws IOException {
        this.name = hlUserCfg.getName();
        this.mspId = hlUserCfg.getMspId();
        // The certificate is kept as the file's full PEM text, decoded as UTF-8 and not parsed. It
        // is read before the key, so a missing certificate fails before the key file is opened.
        final String cert = new String(Files.readAllBytes(Paths.get(hlUserCfg.getCertificatePemFilePath())), StandardCharsets.UTF_8);
        final PrivateKey key;
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(Paths.get(hlUserCfg.getPrivateKeyPemFilePath())))) {
            // The cast accepts only what PEMParser returns as PrivateKeyInfo, an unencrypted
            // PKCS#8 key; other contents, such as a key-pair block, fail with ClassCastException.
            // try-with-resources closes the reader either way.
            key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        // The enrollment captures the final locals, so it always returns the key and certificate
        // read here.
        this.enrollment = new Enrollment() {
            public PrivateKey getKey() { return key; }

            public String getCert() { return cert; }
        };
    }

    //==================== Getters and Setters =======================================================
    @Override
    public String getName() { return name; }

    /**
     * The user has no roles, account or affiliation: getRoles gives an empty set and the other two
     * give null.
     */
    @Override
    public Set<String> getRoles() { return Collections.emptySet(); }

    @Override
    public String getAccount() { return null; }

    @Override
    public String getAffiliation() { return null; }

    @Override
    public Enrollment getEnrollment() { return enrollment; }

    @Override
    public String getMspId() { return mspId; }

}
