/*
 * Exercises HLConsumer, ProvenanceSupplier and the configuration classes against one in-process
 * FabricNetworkStandIn that serves every test in the class. start brings it up on the temporary
 * folder and builds one shared HLConsumerConfiguration; stop closes that channel, then the
 * network. Tests write under keys derived from random UUIDs, so entries from other tests on the
 * shared ledger cannot match.
 */
package com.lanbelor.hyperledger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.hyperledger.client.configuration.HLClientConfiguration;
import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.hyperledger.example.ProvenanceExample;
import com.lanbelor.hyperledger.xml.XmlJobsTest;
import com.lanbelor.hyperledger.xml.digest.CDAHashFunction;
import com.lanbelor.hyperledger.xml.digest.GenericHashFunction;
import com.lanbelor.hyperledger.xml.digest.XMLHashFunction;
import com.lanbelor.translog.log.msg.STL;

import fabric.standin.FabricNetworkStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** The ledger jobs, against the Fabric network stand-in started in-process. */
public class LedgerJobsTest {

    /**
     * The root folder is handed to FabricNetworkStandIn, and ProvenanceExample.config looks there
     * for the user's PEM files. ClassRule keeps the folder for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static FabricNetworkStandIn standIn;
    private static HLConsumerConfiguration configuration;
    private static final STL LOG = new STL();

    @BeforeClass
    public static void start() throws Exception {
        // The port is passed as 0, and the one actually used is read back with getPort.
        standIn = new FabricNetworkStandIn(0, folder.getRoot());
        configuration = new HLConsumerConfiguration(new HLClientConfiguration(ProvenanceExample.config(standIn.getPort(), folder.getRoot())), LOG);
    }

    @AfterClass
    public static void stop() {
        configuration.getChannel().shutdown(true);
        standIn.stop();
    }

    private static String prov(String id) {
        return "<prov:document xmlns:prov=\"http://www.w3.org/ns/prov#\"><prov:entity prov:id=\"" + id + "\"/></prov:document>";
    }

    private static void store(String hash, String id) throws HLException {
        // Each store asserts that callFunction reported success, so a failed write stops the test
        // here instead of at a later read.
        assertTrue(new HLConsumer(configuration, LOG).callFunction("addProvenance", new String[]{hash, prov(id)}));
    }

    private static String id(Element provDocument) {
        // Takes the prov:id of the first PROV entity below the given element. getAttribute matches
        // the qualified name, so it depends on the prov prefix that prov() writes.
        return ((Element) provDocument.getElementsByTagNameNS("http://www.w3.org/ns/prov#", "entity").item(0)).getAttribute("prov:id");
    }

    private static ProvenanceSupplier supplier() {
        return new ProvenanceSupplier(XmlJobsTest.RSA.getPrivate(), XmlJobsTest.CERT, configuration);
    }

    @Test
    public void connects() throws Exception {
        // Builds its own configuration so the shared one is untouched, and shuts that channel
        // afterwards.
        HLConsumerConfiguration connected = new HLConsumerConfiguration(new HLClientConfiguration(ProvenanceExample.config(standIn.getPort(), folder.getRoot())), LOG);
        assertTrue(connected.getChannel().isInitialized());
        connected.getChannel().shutdown(true);
    }

    @Test
    public void callFunctionCommitsWhatQueryReads() throws Exception {
        String hash = UUID.randomUUID().toString();
        store(hash, "ex:written");
        // The stored string must come back byte for byte as the query payload.
        assertEquals(prov("ex:written"), new HLConsumer(configuration, LOG).query("getProvenance", new String[]{hash}).getPayload().toStringUtf8());
    }

    @Test
    public void blockchainInfoReportsTheLedgerHeight() throws Exception {
        HLConsumer consumer = new HLConsumer(configuration, LOG);
        // Reads N from a first line of the form "Channel height: N", splitting on any line break.
        // One addProvenance must raise it by exactly one; for example, 7 becomes 8.
        long before = Long.parseLong(consumer.getBlockchainInfo().split("\\R")[0].replace("Channel height: ", ""));
        store(UUID.randomUUID().toString(), "ex:block");
        assertTrue(consumer.getBlockchainInfo().startsWith("Channel height: " + (before + 1)));
    }

    @Test
    public void provenanceOfBytesAndXml() throws Exception {
        // Random UUID text is not XML, so the supplier takes the generic hash. The note document
        // below is XML without a ClinicalDocument root, so it takes the XML hash.
        byte[] text = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        store(new GenericHashFunction().getHash(text), "ex:text");
        assertEquals("ex:text", id(supplier().getProvenance(text, LOG).getDocumentElement()));

        String xml = "<note>" + UUID.randomUUID() + "</note>";
        store(new XMLHashFunction(XmlJobsTest.RSA.getPrivate(), XmlJobsTest.CERT).getHash(XmlJobsTest.parse(xml)), "ex:xml");
        assertEquals("ex:xml", id(supplier().getProvenance(xml.getBytes(StandardCharsets.UTF_8), LOG).getDocumentElement()));
    }

    @Test
    public void provenanceOfCdaEnrichesTheDocumentAndItsNestedSections() throws Exception {
        String cda = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><id>" + UUID.randomUUID() + "</id>"
                + "<section><title>A</title><section><title>B</title></section></section></ClinicalDocument>";
        CDAHashFunction function = new CDAHashFunction(XmlJobsTest.RSA.getPrivate(), XmlJobsTest.CERT);
        store(function.getHash(XmlJobsTest.parse(cda)), "ex:cda");
        // A fresh parse is used for the section hashes. Two entries go under the first section's
        // hash so that their order can be checked.
        List<String> sections = function.getSectionHash(XmlJobsTest.parse(cda).getDocumentElement());
        store(sections.get(0), "ex:first");
        store(sections.get(0), "ex:second");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory PKCS12 store, which is then filled with the
        // test key under alias key and password pwd.
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", XmlJobsTest.RSA.getPrivate(), "pwd".toCharArray(), new Certificate[]{XmlJobsTest.CERT});
        Element root = new ProvenanceSupplier(keyStore, "pwd", "key", configuration)
                .getProvenance(cda.getBytes(StandardCharsets.UTF_8), LOG).getDocumentElement();

        // The document's provenance is expected in front of the root's children. In the first
        // section, which getSectionHash is expected to list first, the newer entry ex:second comes
        // before ex:first and both come before the original title. The nested section, which has
        // nothing stored, keeps title as its first child.
        assertEquals("ex:cda", id((Element) root.getFirstChild()));
        Element first = (Element) root.getElementsByTagName("section").item(0);
        assertEquals("ex:second", id((Element) first.getFirstChild()));
        assertEquals("ex:first", id((Element) first.getFirstChild().getNextSibling()));
        assertEquals("title", first.getFirstChild().getNextSibling().getNextSibling().getLocalName());
        assertEquals("title", root.getElementsByTagName("section").item(1).getFirstChild().getLocalName());
    }

    @Test(expected = HLException.class)
    public void hashWithoutProvenanceFails() throws Exception {
        // These random bytes were never stored, so the lookup must end in HLException.
        supplier().getProvenance(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8), LOG);
    }

    @Test
    public void nothingListeningFails() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a port with no listener. The try
        // below covers both building the configuration and the query, so the HLException may come
        // from either.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            new HLConsumer(new HLConsumerConfiguration(new HLClientConfiguration(ProvenanceExample.config(port, folder.getRoot())), LOG), LOG).getBlockchainInfo();
            fail("nothing listens at " + port);
        } catch (HLException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void missingUserCertificateFails() throws Exception {
        // A new empty folder has no user PEM files, and their absence must surface as IOException
        // from the HLClientConfiguration constructor.
        new HLClientConfiguration(ProvenanceExample.config(standIn.getPort(), folder.newFolder()));
    }

}
