/*
 * Stand-in for a Hyperledger Fabric 1.x network, which cannot run here: one gRPC server on a
 * localhost port plays the orderer (AtomicBroadcast), the peer (Endorser, Deliver) and its event
 * hub (Events) for one channel, with system chaincodes cscc GetConfigBlock, qscc GetChainInfo and
 * GetBlockByNumber, and the provenance chaincode (addProvenance, getProvenance, getProvenanceChain)
 * under whatever name the client calls it. It keeps its ledger in memory, endorses with its own
 * CA-signed peer identity and commits every transaction it is sent as valid.
 */
package fabric.standin;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.protobuf.ByteString;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockData;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.BlockMetadata;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.common.Ledger.BlockchainInfo;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.NsReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.TxReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVRWSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVWrite;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;
import org.hyperledger.fabric.protos.msp.MspConfig.FabricMSPConfig;
import org.hyperledger.fabric.protos.msp.MspConfig.MSPConfig;
import org.hyperledger.fabric.protos.orderer.Ab.BroadcastResponse;
import org.hyperledger.fabric.protos.orderer.Ab.SeekInfo;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeSpec;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.EventsGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.FabricProposal.ChaincodeProposalPayload;
import org.hyperledger.fabric.protos.peer.FabricProposal.Proposal;
import org.hyperledger.fabric.protos.peer.FabricProposal.SignedProposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Endorsement;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Response;
import org.hyperledger.fabric.protos.peer.FabricTransaction.ChaincodeActionPayload;
import org.hyperledger.fabric.protos.peer.FabricTransaction.Transaction;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TransactionAction;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TxValidationCode;
import org.hyperledger.fabric.protos.peer.PeerEvents.DeliverResponse;
import org.hyperledger.fabric.protos.peer.PeerEvents.Event;
import org.hyperledger.fabric.protos.peer.PeerEvents.SignedEvent;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

public class FabricNetworkStandIn {

    public static final String CHANNEL = "mychannel";
    public static final String MSP_ID = "Org1MSP";
    public static final String USER_CERT_FILE = "user-cert.pem";
    public static final String USER_KEY_FILE = "user-key.pem";

    private final Server server;
    private final PrivateKey peerKey;
    private final ByteString peerIdentity;
    /** Gives SDKUtils.calculateBlockHash the SDK's crypto suite. */
    private final HFClient hasher = HFClient.createNewInstance();
    private final List<Block> blocks = new ArrayList<>();
    /** Every committed value of each key, oldest first. */
    private final Map<String, List<ByteString>> history = new HashMap<>();
    private final List<Consumer<Block>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Makes the CA, the peer and user identities and block 0, writes the user's PEMs into folder
     * and serves on localhost:port (0 picks a free port).
     */
    public FabricNetworkStandIn(int port, File folder) throws Exception {
        hasher.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ca = gen.generateKeyPair();
        KeyPair peer = gen.generateKeyPair();
        KeyPair user = gen.generateKeyPair();
        String caPem = pem("CERTIFICATE", certificate("ca", ca.getPublic(), ca.getPrivate(), true).getEncoded());
        peerKey = peer.getPrivate();
        peerIdentity = SerializedIdentity.newBuilder().setMspid(MSP_ID).setIdBytes(ByteString.copyFromUtf8(
                pem("CERTIFICATE", certificate("peer0", peer.getPublic(), ca.getPrivate(), false).getEncoded()))).build().toByteString();
        folder.mkdirs();
        Files.write(new File(folder, USER_CERT_FILE).toPath(), pem("CERTIFICATE",
                certificate("user1", user.getPublic(), ca.getPrivate(), false).getEncoded()).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, USER_KEY_FILE).toPath(), pem("PRIVATE KEY", user.getPrivate().getEncoded()).getBytes(StandardCharsets.UTF_8));

        FabricMSPConfig msp = FabricMSPConfig.newBuilder().setName(MSP_ID).addRootCerts(ByteString.copyFromUtf8(caPem)).build();
        ConfigGroup org = ConfigGroup.newBuilder().putValues("MSP", ConfigValue.newBuilder()
                .setValue(MSPConfig.newBuilder().setType(0).setConfig(msp.toByteString()).build().toByteString()).build()).build();
        Config config = Config.newBuilder().setChannelGroup(ConfigGroup.newBuilder()
                .putGroups("Application", ConfigGroup.newBuilder().putGroups(MSP_ID, org).build())).build();
        Payload payload = Payload.newBuilder().setHeader(Header.newBuilder().setChannelHeader(ChannelHeader.newBuilder()
                .setType(HeaderType.CONFIG_VALUE).setChannelId(CHANNEL).build().toByteString()))
                .setData(ConfigEnvelope.newBuilder().setConfig(config).build().toByteString()).build();
        // Block 0 carries only an Application group with one MSP and no policies or orderer group,
        // whereas a real Fabric channel configuration block holds both.
        append(Envelope.newBuilder().setPayload(payload.toByteString()).build());

        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new Endorser()).addService(new Orderer()).addService(new PeerDeliver()).addService(new EventHub())
                .build().start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    /** Usage: FabricNetworkStandIn PORT FOLDER */
    public static void main(String[] args) throws Exception {
        FabricNetworkStandIn standIn = new FabricNetworkStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Fabric network stand-in for channel " + CHANNEL + " on grpc://localhost:" + standIn.getPort()
                + ", user PEMs in " + new File(args[1]).getAbsolutePath());
        standIn.server.awaitTermination();
    }

    private static X509Certificate certificate(String cn, PublicKey key, PrivateKey caKey, boolean isCa) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=ca,O=" + MSP_ID),
                new BigInteger(64, new SecureRandom()), new Date(now - 3600000L), new Date(now + 365 * 86400000L),
                new X500Name("CN=" + cn + ",O=" + MSP_ID), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private byte[] blockHash(BlockHeader header) throws Exception {
        return SDKUtils.calculateBlockHash(hasher, header.getNumber(), header.getPreviousHash().toByteArray(), header.getDataHash().toByteArray());
    }

    /** Makes the envelope the next block, marked valid, and sends it to every event listener. */
    private synchronized void append(Envelope envelope) throws Exception {
        Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
        // Each block holds exactly one envelope and leaves the SIGNATURES and ORDERER metadata
        // empty, while a Fabric orderer cuts blocks of many envelopes by batch size and timeout
        // and signs each one.
        Block block = Block.newBuilder()
                .setHeader(BlockHeader.newBuilder().setNumber(blocks.size())
                        .setPreviousHash(last == null ? ByteString.EMPTY : ByteString.copyFrom(blockHash(last.getHeader())))
                        .setDataHash(ByteString.copyFrom(sha256(envelope.toByteArray()))))
                .setData(BlockData.newBuilder().addData(envelope.toByteString()))
                // SIGNATURES, LAST_CONFIG, TRANSACTIONS_FILTER (one code a transaction), ORDERER
                .setMetadata(BlockMetadata.newBuilder().addMetadata(ByteString.EMPTY).addMetadata(ByteString.EMPTY)
                        .addMetadata(ByteString.copyFrom(new byte[]{TxValidationCode.VALID_VALUE})).addMetadata(ByteString.EMPTY))
                .build();
        blocks.add(block);
        listeners.forEach(l -> l.accept(block));
    }

    /** Applies the writes of an endorsed transaction and appends it to the ledger. */
    private synchronized void commit(Envelope envelope) throws Exception {
        Map<String, List<ByteString>> writes = new HashMap<>();
        Transaction tx = Transaction.parseFrom(Payload.parseFrom(envelope.getPayload()).getData());
        for (TransactionAction action : tx.getActionsList()) {
            ProposalResponsePayload prp = ProposalResponsePayload.parseFrom(
                    ChaincodeActionPayload.parseFrom(action.getPayload()).getAction().getProposalResponsePayload());
            TxReadWriteSet rwSet = TxReadWriteSet.parseFrom(ChaincodeAction.parseFrom(prp.getExtension()).getResults());
            for (NsReadWriteSet ns : rwSet.getNsRwsetList()) {
                for (KVWrite write : KVRWSet.parseFrom(ns.getRwset()).getWritesList()) {
                    writes.computeIfAbsent(write.getKey(), k -> new ArrayList<>()).add(write.getValue());
                }
            }
        }
        // Writes are applied with no check of the endorsement signatures, the endorsement policy
        // or the read versions, so no transaction is ever marked invalid here, while a Fabric
        // committing peer checks all three.
        writes.forEach((key, values) -> history.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
        append(envelope);
    }

    private static Response ok(ByteString payload) {
        return Response.newBuilder().setStatus(200).setPayload(payload).build();
    }

    private static Response error(String message) {
        return Response.newBuilder().setStatus(500).setMessage(message).build();
    }

    /** Runs the invoked chaincode function; a write goes into rwSet and is applied at commit. */
    private synchronized Response invoke(String chaincode, List<ByteString> args, KVRWSet.Builder rwSet) throws Exception {
        String function = chaincode + "." + args.get(0).toStringUtf8();
        if (function.equals("cscc.GetConfigBlock")) {
            return ok(blocks.get(0).toByteString());
        } else if (function.equals("qscc.GetChainInfo")) {
            Block last = blocks.get(blocks.size() - 1);
            return ok(BlockchainInfo.newBuilder().setHeight(blocks.size()).setCurrentBlockHash(ByteString.copyFrom(blockHash(last.getHeader())))
                    .setPreviousBlockHash(last.getHeader().getPreviousHash()).build().toByteString());
        } else if (function.equals("qscc.GetBlockByNumber")) {
            long number = Long.parseLong(args.get(2).toStringUtf8());
            return number < blocks.size() ? ok(blocks.get((int) number).toByteString()) : error("Block " + number + " not found");
        } else if (chaincode.equals("cscc") || chaincode.equals("qscc")) {
            return error("Unknown function " + function);
        }
        String key = args.get(1).toStringUtf8();
        List<ByteString> values = history.getOrDefault(key, new ArrayList<>());
        switch (args.get(0).toStringUtf8()) {
            case "addProvenance":
                rwSet.addWrites(KVWrite.newBuilder().setKey(key).setValue(args.get(2)));
                return ok(ByteString.EMPTY);
            case "getProvenance":
                return values.isEmpty() ? error("No provenance for " + key) : ok(values.get(values.size() - 1));
            case "getProvenanceChain":
                StringBuilder chain = new StringBuilder("<provenanceChain>");
                values.forEach(v -> chain.append(v.toStringUtf8().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")));
                return ok(ByteString.copyFromUtf8(chain.append("</provenanceChain>").toString()));
            default:
                return error("Unknown function " + function);
        }
    }

    /** The peer's endorser: answers each proposal with a response signed by the peer identity. */
    private class Endorser extends EndorserGrpc.EndorserImplBase {
        @Override
        public void processProposal(SignedProposal request, StreamObserver<ProposalResponse> out) {
            ProposalResponse.Builder answer = ProposalResponse.newBuilder().setVersion(1);
            try {
                // Neither the proposal's signature nor its creator is checked against the MSP,
                // unlike a Fabric peer, which rejects a proposal that fails either check.
                Proposal proposal = Proposal.parseFrom(request.getProposalBytes());
                ChaincodeProposalPayload input = ChaincodeProposalPayload.parseFrom(proposal.getPayload());
                ChaincodeSpec spec = ChaincodeInvocationSpec.parseFrom(input.getInput()).getChaincodeSpec();
                KVRWSet.Builder rwSet = KVRWSet.newBuilder();
                Response response = invoke(spec.getChaincodeId().getName(), spec.getInput().getArgsList(), rwSet);
                answer.setResponse(response);
                if (response.getStatus() == 200) {
                    TxReadWriteSet results = TxReadWriteSet.newBuilder().setDataModel(TxReadWriteSet.DataModel.KV)
                            .addNsRwset(NsReadWriteSet.newBuilder().setNamespace(spec.getChaincodeId().getName()).setRwset(rwSet.build().toByteString())).build();
                    ByteString payload = ProposalResponsePayload.newBuilder()
                            .setProposalHash(ByteString.copyFrom(sha256(proposal.getHeader().concat(input.toBuilder().clearTransientMap().build().toByteString()).toByteArray())))
                            .setExtension(ChaincodeAction.newBuilder().setResults(results.toByteString()).setResponse(response)
                                    .setChaincodeId(spec.getChaincodeId()).build().toByteString()).build().toByteString();
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(peerKey);
                    signature.update(payload.concat(peerIdentity).toByteArray());
                    answer.setPayload(payload).setEndorsement(Endorsement.newBuilder().setEndorser(peerIdentity)
                            .setSignature(ByteString.copyFrom(signature.sign())));
                }
            } catch (Exception e) {
                answer.setResponse(error(e.toString()));
            }
            out.onNext(answer.build());
            out.onCompleted();
        }
    }

    /** The orderer: each envelope it is sent becomes the next block. */
    private class Orderer extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {
        @Override
        public StreamObserver<Envelope> broadcast(StreamObserver<BroadcastResponse> out) {
            return new Requests<Envelope>() {
                @Override
                public void onNext(Envelope envelope) {
                    Status status = Status.SUCCESS;
                    try {
                        // The envelope is committed without checking its signature or the channel
                        // writers policy, which a Fabric orderer does before ordering; only a
                        // parse failure gives BAD_REQUEST.
                        commit(envelope);
                    } catch (Exception e) {
                        status = Status.BAD_REQUEST;
                    }
                    out.onNext(BroadcastResponse.newBuilder().setStatus(status).build());
                }

                @Override
                public void onCompleted() {
                    out.onCompleted();
                }
            };
        }
    }

    /** The peer's deliver service: from the block asked for, or the newest, every block. */
    private class PeerDeliver extends DeliverGrpc.DeliverImplBase {
        @Override
        public StreamObserver<Envelope> deliver(StreamObserver<DeliverResponse> out) {
            Consumer<Block> listener = listener(out, b -> DeliverResponse.newBuilder().setBlock(b).build());
            return new Requests<Envelope>() {
                @Override
                public void onNext(Envelope envelope) {
                    try {
                        SeekInfo seek = SeekInfo.parseFrom(Payload.parseFrom(envelope.getPayload()).getData());
                        synchronized (FabricNetworkStandIn.this) {
                            // A start that is not Specified, Oldest included, begins at the newest
                            // block, where Fabric's Oldest begins at block 0; the stop position
                            // and behavior are ignored, so the stream never finishes with a status
                            // as Fabric's does at the stop block.
                            long from = seek.getStart().hasSpecified() ? seek.getStart().getSpecified().getNumber() : blocks.size() - 1;
                            for (long i = from; i < blocks.size(); i++) {
                                listener.accept(blocks.get((int) i));
                            }
                            listeners.add(listener);
                        }
                    } catch (Exception e) {
                        out.onNext(DeliverResponse.newBuilder().setStatus(Status.BAD_REQUEST).build());
                    }
                }
            };
        }
    }

    /** The event hub: answers the registration, then sends every new block. */
    private class EventHub extends EventsGrpc.EventsImplBase {
        @Override
        public StreamObserver<SignedEvent> chat(StreamObserver<Event> out) {
            Consumer<Block> listener = listener(out, b -> Event.newBuilder().setBlock(b).build());
            return new Requests<SignedEvent>() {
                @Override
                public void onNext(SignedEvent signedEvent) {
                    try {
                        Event event = Event.parseFrom(signedEvent.getEventBytes());
                        // The registration is acknowledged without checking its signature or its
                        // event types, and every block is then sent, where a Fabric 1.x event hub
                        // verifies the signed registration and sends only the types asked for.
                        if (event.hasRegister()) {
                            synchronized (FabricNetworkStandIn.this) {
                                out.onNext(Event.newBuilder().setRegister(event.getRegister()).build());
                                listeners.add(listener);
                            }
                        }
                    } catch (Exception e) {
                        out.onError(e);
                    }
                }
            };
        }
    }

    /** A block listener that writes to out until the client goes away. */
    private <T> Consumer<Block> listener(StreamObserver<T> out, Function<Block, T> message) {
        Consumer<Block> listener = new Consumer<Block>() {
            @Override
            public void accept(Block block) {
                synchronized (out) {
                    try {
                        out.onNext(message.apply(block));
                    } catch (RuntimeException e) {
                        listeners.remove(this);
                    }
                }
            }
        };
        ((ServerCallStreamObserver<T>) out).setOnCancelHandler(() -> listeners.remove(listener));
        return listener;
    }

    /** The request side of a stream: the answers go on after the client has sent its last. */
    private abstract static class Requests<T> implements StreamObserver<T> {
        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onCompleted() {
        }
    }
}
