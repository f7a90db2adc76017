/*
 * Builds a ready-to-use Fabric SDK client, channel and chaincode identity from an
 * HLClientConfiguration. The constructor creates the client with the default crypto suite and the
 * configured user and opens the named channel. It adds one orderer, one peer and, if configured,
 * an event hub, each with TLS properties only when a PEM file path is given. It then initializes
 * the channel and builds the ChaincodeID. Because all of this happens in the constructor, a
 * returned instance holds an initialized channel; on failure the channel is shut down and an
 * HLException is thrown. The getters expose these objects unchanged.
 */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.generalpurpose.utils.time.DateTimeUtils;
import com.lanbelor.hyperledger.client.HLException;
import com.lanbelor.translog.log.msg.STL;

import java.util.Properties;

import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

public class HLConsumerConfiguration {
    //==================== Attributes ================================================================
    private HFClient client;
    private Channel channel;
    private ChaincodeID chaincodeID;
    private int transactionWaitTime;

    //==================== Constructors ==============================================================
    public HLConsumerConfiguration(HLClientConfiguration configuration, STL log) throws HLException {
        try {
            // A null log fails here, inside the try, and so also surfaces as HLException.
            log.info(DateTimeUtils.currentTime() + ": Creating HyperLedger Client");
            this.client = HFClient.createNewInstance();

            this.client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            log.info(DateTimeUtils.currentTime() + ": Setting the User Credentials");
            // HLUserConfiguration is passed as the SDK User, so it supplies the identity for this
            // client's requests.
            this.client.setUserContext(configuration.getUser());

            this.channel = this.client.newChannel(configuration.getChannelName());

            log.info(DateTimeUtils.currentTime() + ": Setting the Order Properties");
            Properties ordererProps = new Properties();
            // Only a non-null PEM path adds the TLS properties; with a null path the orderer gets
            // an empty Properties object. The orderer and peer sections are dereferenced without a
            // null check, so a missing one throws inside the try and is wrapped.
            if(configuration.getOrderer().getPemFilePath() != null) {
                ordererProps.put("sslProvider", "openSSL");
                ordererProps.put("negotiationType", "TLS");
                ordererProps.put("pemFile", configuration.getOrderer().getPemFilePath());
            }

            Orderer orderer = this.client.newOrderer(configuration.getOrderer().getName(), configuration.getOrderer().getEndpoint(), ordererProps);
            log.info(DateTimeUtils.currentTime() + ": Order Created, Adding Order to the Channel.");
            this.channel.addOrderer(orderer);

            log.info(DateTimeUtils.currentTime() + ": Setting the Peer Properties");
            Properties peerProps = new Properties();
            if(configuration.getPeer().getPemFilePath() != null) {
                peerProps.put("sslProvider", "openSSL");
                peerProps.put("negotiationType", "TLS");
                peerProps.put("pemFile", configuration.getPeer().getPemFilePath());
            }

            log.info(DateTimeUtils.currentTime() + ": Peer Created, Adding Peer to the Channel.");
            this.channel.addPeer(this.client.newPeer(configuration.getPeer().getName(), configuration.getPeer().getEndpoint(), peerProps));

            // Unlike the orderer and peer, the event hub is optional and is skipped when null.
            if(configuration.getEventHub() != null) {
                log.info(DateTimeUtils.currentTime() + ": Setting the EventHub Properties");
                Properties eventHubProperties = new Properties();
                if(configuration.getEventHub() .getPemFilePath() != null) {
                    eventHubProperties.put("sslProvider", "openSSL");
                    eventHubProperties.put("negotiationType", "TLS");
                    eventHubProperties.put("pemFile", configuration.getEventHub().getPemFilePath());
                }

                EventHub eventHub = this.client.newEventHub(configuration.getEventHub().getName(), configuration.getEventHub().getEndpoint(), eventHubProperties);

                log.info(DateTimeUtils.currentTime() + ": EventHub Created, Adding EventHub to the Channel.");
                this.channel.addEventHub(eventHub);
            }

            log.info(DateTimeUtils.currentTime() + ": Initializing the Channel.");
            // Runs after all nodes are added, so the channel starts with its full node list. A
            // failure here reaches the catch, which shuts the channel down.
            this.channel.initialize();
            log.info(DateTimeUtils.currentTime() + ": Channel Initialized.");

            log.info(DateTimeUtils.currentTime() + ": Initializing the ChainCode.");
            // Name, version and path are copied as given, and the builder only assembles the
            // identifier.
            this.chaincodeID = ChaincodeID.newBuilder().setName(configuration.getChainCodeName())
                    .setVersion(configuration.getChainCodeVersion())
                    .setPath(configuration.getChainCodePath()).build();
            this.transactionWaitTime = configuration.getTransactionWaitTime();
            log.info(DateTimeUtils.currentTime() + ": ChainCode Initialized.");

            log.info(DateTimeUtils.currentTime() + ": Client Successfully Initialized.");
        }catch (Exception e){
            // The caller gets no reference to the channel, so its node connections are closed here.
            if(this.channel != null) {
                // channel is non-null only once newChannel has succeeded, so a failure before
                // that, such as in setUserContext, leaves nothing to shut down. shutdown(true)
                // forces the close.
                this.channel.shutdown(true);
            }
            throw new HLException("Unable to create a BC Client.", e);
        }
    }

    //==================== Getters and Setters =======================================================
    public HFClient getClient() {
        return client;
    }

    public Channel getChannel() {
        return channel;
    }

    public ChaincodeID getChaincodeID() {
        return chaincodeID;
    }

    public int getTransactionWaitTime() {
        return transactionWaitTime;
    }

}
