/*
 * Reads chain state, runs read-only chaincode queries and submits chaincode transactions, using
 * the channel, client, chaincode ID and wait time held by the configuration. Each public method
 * logs timestamped steps to the STL logger and wraps the SDK's checked failures in HLException.
 * Both query and callFunction pass the peers' responses through getPayload, which rejects the
 * whole set if any single peer failed, and otherwise returns the first peer's response. The
 * instance keeps no state beyond the two references set in the constructor.
 */
package com.lanbelor.hyperledger.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lanbelor.generalpurpose.utils.time.DateTimeUtils;
import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Hex;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockchainInfo;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;

/**
 * An helper class to interact with HL Fabric.
 */
public class HLConsumer {

	/** The NEW_LINE to use */
	private final static String NEW_LINE = System.getProperty("line.separator");
	/** The STL logger */
	protected STL log;
	/** The HL consumer configuration */
	private HLConsumerConfiguration configuration;

	/**
	 * Build an instance of HLConsumer.
	 * 
	 * @param _configuration The configuration
	 * @param _log The logger
	 * 
	 * @throws {@link HLException}
	 */
	public HLConsumer(HLConsumerConfiguration _configuration, STL _log) throws HLException {
		// Nothing is checked or contacted here, so a missing configuration or logger shows up only
		// when a method first uses it.
		super();
		this.configuration = _configuration;
		this.log = _log;
	}

	/**
	 * Gets the Blockchain info on the Main HLChannel.
	 * 
	 * @return the Blockchain Info
	 * 
	 * @throws HLException
	 */
	public String getBlockchainInfo() throws HLException {
		StringBuilder sb = new StringBuilder();

		try {
			log.info(DateTimeUtils.currentTime() + ":Query Channel info for : " + this.configuration.getChannel().getName());
		    // Asks the channel's peers for the ledger summary: height plus the current and
		    // previous block hashes.
		    BlockchainInfo channelInfo = this.configuration.getChannel().queryBlockchainInfo();
		    log.info(DateTimeUtils.currentTime() + ":Query Channel info for : " + this.configuration.getChannel().getName() + " performed Successfully");
	        sb.append("Channel height: " + channelInfo.getHeight());
	        sb.append(NEW_LINE);
	        sb.append("Chain current block hash: " + Hex.encodeHexString(channelInfo.getCurrentBlockHash()));
	        sb.append(NEW_LINE);
	        sb.append("Chainl previous block hash: " +  Hex.encodeHexString(channelInfo.getPreviousBlockHash()));
	        sb.append(NEW_LINE);
	        // Height counts blocks from zero, so the newest block's number is one less; a height
	        // of 5 gives block 4.
	        long blockNumber = channelInfo.getHeight() - 1;
	        log.info(DateTimeUtils.currentTime() + ":Query Channel for Block Number : " + blockNumber);
	        BlockInfo returnedBlock = this.configuration.getChannel().queryBlockByNumber(blockNumber);
	        log.info(DateTimeUtils.currentTime() + ":Query Channel for Block Number : " + blockNumber + " performed");
	        // This line appends the block's data hash, and the next line appends the
	        // previous-block hash stored in that block's header.
	        sb.append("Chain last block hash: " +  Hex.encodeHexString(returnedBlock.getDataHash()));
	        sb.append(NEW_LINE);
	        sb.append("Chainl before-last block hash: " +  Hex.encodeHexString(returnedBlock.getPreviousHash()));
	        sb.append(NEW_LINE);
	        log.info(DateTimeUtils.currentTime() + ": Blockchain Info Query Performed Successfully.");
		} catch (ProposalException | InvalidArgumentException e) {
			// Whatever was already appended to the builder is discarded; callers get either the
			// full text or an exception.
			throw new HLException("Unable to get BC Info.",e);
		}
		
		return sb.toString();
	}

	/*
	 * Query the HL Chain.
	 * 
	 * @param function The function to query
	 * 
	 * @param args The request arguments
	 * 
	 * @return the response
	 * 
	 * @throws HLException
	 */
	public FabricProposalResponse.Response query(String function, String[] args) throws HLException {
		FabricProposalResponse.Response ret = null;
		try {

			log.info(DateTimeUtils.currentTime() + String.format(": Query Blockchain with function %s and args %s",function,Arrays.asList(args).toString()));
			
			// The client builds the proposal, and the chaincode ID comes from the configuration,
			// so every query targets the same chaincode.
			QueryByChaincodeRequest queryByChaincodeRequest = this.configuration.getClient().newQueryProposalRequest();
			queryByChaincodeRequest.setArgs(args);
			queryByChaincodeRequest.setFcn(function);
			queryByChaincodeRequest.setChaincodeID(this.configuration.getChaincodeID());

			// Fabric passes transient entries to the chaincode with the proposal but does not
			// record them in the transaction.
			Map<String, byte[]> transientMap = new HashMap<>();
			transientMap.put("HyperLedgerFabric", "QueryByChaincodeRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
			transientMap.put("method", "QueryByChaincodeRequest".getBytes(StandardCharsets.UTF_8));
			queryByChaincodeRequest.setTransientMap(transientMap);

			// The proposal goes to every peer of the channel, and each peer returns its own
			// response.
			Collection<ProposalResponse> queryProposals = this.configuration.getChannel().queryByChaincode(queryByChaincodeRequest, this.configuration.getChannel().getPeers());
			
			// This throws if any peer's response is unverified or unsuccessful, so one bad peer
			// fails the whole query.
			ret = getPayload(queryProposals);
			
			// The payload is decoded as UTF-8 here only for the log line; the caller receives the
			// raw response.
			log.info(DateTimeUtils.currentTime() + String.format(": Query Blockchain performed Successfully. Response Received: %s",ret.getPayload().toStringUtf8()));
		} catch (InvalidArgumentException | ProposalException | InvalidProtocolBufferException e) {
			throw new HLException("Unable to query the BC.",e);
		}

		return ret;

	}

	/**
	 * Run a function on the Chaincode.
	 * 
	 * @param function The function to call
	 * @param args The function arguments
	 * 
	 * @return True if the committed transaction is valid, False otherwise
	 */
	public boolean callFunction(String function, String[] args) throws HLException {
		boolean ret = false;

		log.info(DateTimeUtils.currentTime() + String.format(": Calling Blockchain with function %s and args %s",function,Arrays.asList(args).toString()));
		
		TransactionProposalRequest transactionProposalRequest = this.configuration.getClient().newTransactionProposalRequest();

		// The configured wait time is in seconds, and the proposal wait is in milliseconds: 30
		// becomes 30000 ms. The same value is used again in seconds for the commit wait below.
		transactionProposalRequest.setProposalWaitTime(this.configuration.getTransactionWaitTime() * 1000);
		transactionProposalRequest.setUserContext(this.configuration.getClient().getUserContext());
		transactionProposalRequest.setChaincodeID(this.configuration.getChaincodeID());
		transactionProposalRequest.setFcn(function);
		transactionProposalRequest.setArgs(args);

		try {
			
			log.info(DateTimeUtils.currentTime() + ": Sending Transaction Proposal to LOCAL peers.");
			// This step only collects endorsements, with each peer simulating the call; the ledger
			// is not changed yet.
			Collection<ProposalResponse> invokePropResp = this.configuration.getChannel().sendTransactionProposal(transactionProposalRequest);
			
			// Any failed or unverified endorsement aborts the call here, before anything is sent
			// for ordering.
			FabricProposalResponse.Response response = getPayload(invokePropResp);
			
			log.info(DateTimeUtils.currentTime() + String.format(": Received Successfull Response from Local Peers: %s",response.getPayload().toStringUtf8()));
			
			// Responses are grouped by identical simulation results, and more than one group means
			// the peers disagreed. The ProposalException thrown here is caught below and wrapped
			// in HLException.
			Collection<Set<ProposalResponse>> proposalConsistencySets = SDKUtils.getProposalConsistencySets(invokePropResp);
			if (proposalConsistencySets.size() != 1) {
				throw new ProposalException(String.format("Expected only one set of consistent move proposal responses but got %d", proposalConsistencySets.size()));
			}

			log.info(DateTimeUtils.currentTime() + ": Committing the Transaction to the BlockChain Network.");
			
			// The endorsed responses are submitted for ordering, and the future completes when
			// this transaction's commit event arrives.
			CompletableFuture<BlockEvent.TransactionEvent> txEvent = this.configuration.getChannel().sendTransaction(invokePropResp,this.configuration.getClient().getUserContext());
			
			// This blocks for up to the wait time in seconds. If no event arrives,
			// TimeoutException is wrapped in HLException.
			BlockEvent.TransactionEvent transactionEvent = txEvent.get(this.configuration.getTransactionWaitTime(), TimeUnit.SECONDS);
			
			log.info(DateTimeUtils.currentTime() + String.format(": Finished instantiate transaction with transaction id %s", transactionEvent.getTransactionID()));
			
			// A committed but invalidated transaction returns false instead of throwing, so
			// callers must check the result.
			ret = transactionEvent.isValid(); 
			
		} catch (ProposalException | InvalidArgumentException | InvalidProtocolBufferException | InterruptedException | ExecutionException | TimeoutException e) {
			throw new HLException("Unable to call the HL Function " + function + ".",e);
		}

		return ret;

	}

	/* 
	 * Retrieve the payload from the proposal.
	 * 
	 * @param proposals The proposal
	 * 
	 * @return The Response Proposal
	 * 
	 * @throws ProposalException
	 * 
	 * @throws InvalidProtocolBufferException
	 */
	private FabricProposalResponse.Response getPayload(Collection<ProposalResponse> proposals) throws ProposalException, InvalidProtocolBufferException {
		FabricProposalResponse.Response ret = null;
		// A response counts as failed unless it is both verified and SUCCESS; findAny reports one
		// such peer, not all of them.
		Optional<ProposalResponse> failedProposalResponse = proposals.stream().filter(x -> !(x.isVerified() && x.getStatus() == ChaincodeResponse.Status.SUCCESS)).findAny();
		if (failedProposalResponse.isPresent()) {
			throw new ProposalException("Failed query proposal from peer " + failedProposalResponse.get().getPeer().getName() + " status: "
					+ failedProposalResponse.get().getStatus() + ". Messages: " + failedProposalResponse.get().getMessage()
					+ ". Was verified : " + failedProposalResponse.get().isVerified());
		}

		// All responses passed the check, so the first one stands for the set. On an empty
		// collection nothing is filtered out, and next() throws NoSuchElementException, which the
		// callers' catch clauses do not cover.
		ret = proposals.iterator().next().getProposalResponse().getResponse();
		return ret;
	}

}
