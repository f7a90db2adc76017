/*
 * Runs the client end to end from the command line. It builds a client configuration whose
 * orderer, peer and event hub all share one local endpoint, then prints the chain info. It loads a
 * signing key and certificate from a key store. For each file argument it picks a hash function by
 * the file's content, stores one small PROV document per hash with addProvenance, and prints what
 * ProvenanceSupplier.getProvenance returns for the same bytes. The consumer and the supplier share
 * one HLConsumerConfiguration, whose channel is shut down only after the last file.
 */
package com.lanbelor.hyperledger.example;

import com.lanbelor.config.interfaces.blockchain.HLClientCfg;
import com.lanbelor.config.interfaces.blockchain.HLNodeCfg;
import com.lanbelor.config.interfaces.blockchain.HLUserCfg;
import com.lanbelor.hyperledger.client.HLConsumer;
import com.lanbelor.hyperledger.client.ProvenanceSupplier;
import com.lanbelor.hyperledger.client.configuration.HLClientConfiguration;
import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.hyperledger.xml.XMLUtils;
import com.lanbelor.hyperledger.xml.digest.CDAHashFunction;
import com.lanbelor.hyperledger.xml.digest.GenericHashFunction;
import com.lanbelor.hyperledger.xml.digest.XMLHashFunction;
import com.lanbelor.translog.log.msg.STL;

import fabric.standin.FabricNetworkStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The library's example: connects to the network at grpc://localhost:PORT (the Fabric network
 * stand-in of stubs/), prints the chain info, then for each file stores a provenance document
 * under the hash that ProvenanceSupplier computes and prints what ProvenanceSupplier returns.
 * <p>
 * Usage: ProvenanceExample PORT STANDIN_FOLDER KEYSTORE STOREPASS ALIAS FILE...
 */
public class ProvenanceExample {

    /** The configuration of a client of the stand-in at grpc://localhost:port, with the user's PEMs from folder. */
    public static HLClientCfg config(int port, File folder) {
        // The three nodes differ only by name: each gets this endpoint and a null PEM path. The
        // user's PEM paths are built from folder on every call, so the files only have to exist
        // when a configuration object reads them, as HLUserConfiguration does in its constructor.
        final String endpoint = "grpc://localhost:" + port;
        return new HLClientCfg() {
            public String getChannelName() { return FabricNetworkStandIn.CHANNEL; }
            public String getChainCodeName() { return "provenance"; }
            public String getChainCodeVersion() { return "1.0"; }
            public String getChainCodePath() { return "provenance"; }
            public int getTransactionWaitTime() { return 30; }
            public HLUserCfg getUser() {
                return new HLUserCfg() {
                    public String getName() { return "user1"; }
                    public String getMspId() { return FabricNetworkStandIn.MSP_ID; }
                    public String getCertificatePemFilePath() { return new File(folder, FabricNetworkStandIn.USER_CERT_FILE).getPath(); }
                    public String getPrivateKeyPemFilePath() { return new File(folder, FabricNetworkStandIn.USER_KEY_FILE).getPath(); }
                };
            }
            public HLNodeCfg getOrderer() { return node("orderer0"); }
            public HLNodeCfg getPeer() { return node("peer0"); }
            public HLNodeCfg getEventHub() { return node("eventhub0"); }
            private HLNodeCfg node(String name) {
                return new HLNodeCfg() {
                    public String getName() { return name; }
                    public String getEndpoint() { return endpoint; }
                    public String getPemFilePath() { return null; }
                };
            }
        };
    }

    public static void main(String[] args) throws Exception {
        HLClientCfg cfg = config(Integer.parseInt(args[0]), new File(args[1]));
        STL log = new STL();
        HLConsumerConfiguration configuration = new HLConsumerConfiguration(new HLClientConfiguration(cfg), log);
        HLConsumer consumer = new HLConsumer(configuration, log);
        System.out.println(consumer.getBlockchainInfo());

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, args[3].toCharArray());
        }
        // The store password also unlocks the key entry. An unknown alias makes getEntry return
        // null, so the next line fails with a NullPointerException; an alias that holds no private
        // key fails the cast.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(args[4], new KeyStore.PasswordProtection(args[3].toCharArray()));
        PrivateKey key = entry.getPrivateKey();
        X509Certificate cert = (X509Certificate) entry.getCertificate();
        ProvenanceSupplier supplier = new ProvenanceSupplier(keyStore, args[3], args[4], configuration);

        for (int i = 5; i < args.length; i++) {
            byte[] bytes = Files.readAllBytes(Paths.get(args[i]));
            List<String> hashes = new ArrayList<>();
            // The hash is chosen by content. Bytes that do not parse as XML take
            // GenericHashFunction. A root whose local name is ClinicalDocument, in any namespace
            // or none, takes CDAHashFunction plus one hash per section. Any other XML takes
            // XMLHashFunction.
            Document doc = parse(bytes);
            if (doc == null) {
                hashes.add(new GenericHashFunction().getHash(bytes));
            } else if ("ClinicalDocument".equals(doc.getDocumentElement().getLocalName())) {
                CDAHashFunction cdaHash = new CDAHashFunction(key, cert);
                hashes.add(cdaHash.getHash(doc));
                // getHash left a Signature in doc, so the sections are hashed from a fresh parse.
                hashes.addAll(cdaHash.getSectionHash(parse(bytes).getDocumentElement()));
            } else {
                hashes.add(new XMLHashFunction(key, cert).getHash(doc));
            }
            // Index 0 is the whole file and gets the bare file name as its entity id; later
            // indexes are sections. For report.xml with two sections the ids are report.xml,
            // report.xml-section1 and report.xml-section2.
            for (int h = 0; h < hashes.size(); h++) {
                String prov = "<prov:document xmlns:prov=\"http://www.w3.org/ns/prov#\"><prov:entity prov:id=\"" + new File(args[i]).getName()
                        + (h == 0 ? "" : "-section" + h) + "\"/><prov:agent prov:id=\"user1\"/></prov:document>";
                consumer.callFunction("addProvenance", new String[]{hashes.get(h), prov});
            }
            System.out.println("Provenance of " + args[i] + ":");
            // The supplier receives the raw bytes, not the hashes above, so it finds the stored
            // entries only because the same hash functions are applied to the same content.
            System.out.println(XMLUtils.serialize(supplier.getProvenance(bytes, log)));
        }
        configuration.getChannel().shutdown(true);
    }

    /** Parses the bytes as ProvenanceSupplier does; null when they are not XML. */
    private static Document parse(byte[] bytes) {
        // Any failure, including empty or non-XML input, yields null, which sends the caller to
        // GenericHashFunction.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName: without it the parsed elements
            // report a null local name, and the ClinicalDocument test in main would never match.
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

}
