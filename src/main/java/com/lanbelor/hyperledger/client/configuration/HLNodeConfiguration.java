/*
 * Copies one HLNodeCfg's name, endpoint and PEM path into fields that have getters only.
 */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.config.interfaces.blockchain.HLNodeCfg;

/**
 * Holds the name, the gRPC endpoint and the optional TLS PEM file of one orderer, peer or event
 * hub.
 */
public class HLNodeConfiguration {
    //==================== Attributes ================================================================
    private String name;
    private String endpoint;
    private String pemFilePath;

    //==================== Constructors ==============================================================
    public HLNodeConfiguration(HLNodeCfg hlNodeCfg) {
        // Values are read once here, so later changes behind the HLNodeCfg are not seen.
        // pemFilePath may be null, as it is for the example's nodes.
        this.name = hlNodeCfg.getName();
        this.endpoint = hlNodeCfg.getEndpoint();
        this.pemFilePath = hlNodeCfg.getPemFilePath();
    }

    //==================== Getters and Setters =======================================================
    public String getName() { return name; }

    public String getEndpoint() { return endpoint; }

    public String getPemFilePath() { return pemFilePath; }

}
