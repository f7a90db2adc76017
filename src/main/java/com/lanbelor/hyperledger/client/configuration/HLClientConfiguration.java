/*
 * Holds the settings for one ledger client connection: the channel, the chaincode name, version
 * and path, a transaction wait time, the user, and the orderer, peer and event hub nodes. Values
 * come either from an HLClientCfg through the copying constructor or from the setters after the
 * no-argument constructor. HLConsumerConfiguration reads them to build its client and channel.
 */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.config.interfaces.blockchain.HLClientCfg;

import java.io.IOException;

public class HLClientConfiguration {
    //==================== Attributes ================================================================
    private String channelName;
    private String chainCodeName;
    private String chainCodeVersion;
    private String chainCodePath;
    /**
     * Copied unchanged into HLConsumerConfiguration; this class does not fix its unit.
     */
    private int transactionWaitTime;
    /**
     * Passed to the Fabric client as its user context.
     */
    private HLUserConfiguration user;
    private HLNodeConfiguration orderer;
    private HLNodeConfiguration peer;
    /**
     * HLConsumerConfiguration treats this as optional. The copying constructor always sets it, so
     * it is null only after the no-argument constructor or setEventHub(null).
     */
    private HLNodeConfiguration eventHub;

    //==================== Constructors ==============================================================
    public HLClientConfiguration(){}

    /**
     * Copies the scalar values and wraps the user and each node section in its own configuration
     * object. An IOException from any of these calls passes straight to the caller, so no partly
     * filled object is returned.
     */
    public HLClientConfiguration(HLClientCfg hlClientCfg) throws IOException {
        this.channelName = hlClientCfg.getChannelName();
        this.chainCodeName = hlClientCfg.getChainCodeName();
        this.chainCodeVersion = hlClientCfg.getChainCodeVersion();
        this.chainCodePath = hlClientCfg.getChainCodePath();
        this.transactionWaitTime = hlClientCfg.getTransactionWaitTime();
        this.user = new HLUserConfiguration(hlClientCfg.getUser());
        this.orderer = new HLNodeConfiguration(hlClientCfg.getOrderer());
        this.peer = new HLNodeConfiguration(hlClientCfg.getPeer());
        this.eventHub = new HLNodeConfiguration(hlClientCfg.getEventHub());
    }

    //==================== Getters and Setters =======================================================
    public HLUserConfiguration getUser() {
        return user;
    }

    public void setUser(HLUserConfiguration user) {
        this.user = user;
    }

    public HLNodeConfiguration getOrderer() {
        return orderer;
    }

    public void setOrderer(HLNodeConfiguration orderer) {
        this.orderer = orderer;
    }

    public HLNodeConfiguration getPeer() {
        return peer;
    }

    public void setPeer(HLNodeConfiguration peer) {
        this.peer = peer;
    }

    public String getChannelName() { return channelName; }

    public void setChannelName(String channelName) { this.channelName = channelName; }

    public String getChainCodeName() { return chainCodeName; }

    public void setChainCodeName(String chainCodeName) { this.chainCodeName = chainCodeName; }

    public String getChainCodeVersion() { return chainCodeVersion; }

    public void setChainCodeVersion(String chainCodeVersion) { this.chainCodeVersion = chainCodeVersion; }

    public String getChainCodePath() { return chainCodePath; }

    public void setChainCodePath(String chainCodePath) { this.chainCodePath = chainCodePath; }

    public int getTransactionWaitTime() { return transactionWaitTime; }

    public void setTransactionWaitTime(int transactionWaitTime) { this.transactionWaitTime = transactionWaitTime; }

    public HLNodeConfiguration getEventHub() {
        return eventHub;
    }

    public void setEventHub(HLNodeConfiguration eventHub) {
        this.eventHub = eventHub;
    }

}
