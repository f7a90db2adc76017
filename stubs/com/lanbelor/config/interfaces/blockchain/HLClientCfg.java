package com.lanbelor.config.interfaces.blockchain;

/**
 * Stand-in for com.lanbelor's configuration interface of a Fabric client: channel, chaincode,
 * transaction wait time (seconds), user and nodes. The library's caller implements it.
 */
public interface HLClientCfg {

    String getChannelName();

    String getChainCodeName();

    String getChainCodeVersion();

    String getChainCodePath();

    int getTransactionWaitTime();

    HLUserCfg getUser();

    HLNodeCfg getOrderer();

    HLNodeCfg getPeer();

    HLNodeCfg getEventHub();

}
