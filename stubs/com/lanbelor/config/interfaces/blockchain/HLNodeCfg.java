package com.lanbelor.config.interfaces.blockchain;

/**
 * Stand-in for com.lanbelor's configuration interface of a Fabric node (orderer, peer or event
 * hub): name, gRPC endpoint and the TLS PEM path, null without TLS.
 */
public interface HLNodeCfg {

    String getName();

    String getEndpoint();

    String getPemFilePath();

}
