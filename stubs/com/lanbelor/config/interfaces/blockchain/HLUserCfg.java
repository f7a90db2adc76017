package com.lanbelor.config.interfaces.blockchain;

/**
 * Stand-in for com.lanbelor's configuration interface of a Fabric user: name, MSP id and the
 * paths of its certificate PEM and PKCS#8 private-key PEM.
 */
public interface HLUserCfg {

    String getName();

    String getMspId();

    String getCertificatePemFilePath();

    String getPrivateKeyPemFilePath();

}
