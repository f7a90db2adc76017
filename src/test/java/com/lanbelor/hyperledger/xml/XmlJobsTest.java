/*
 * Tests the parts that need no network: the three hash functions, JAXB marshalling of PROV
 * documents, XMLUtils.serialize and the text output of AppReleaseInfo. It also owns the RSA key
 * pair, the self-signed certificate and the parse helper that LedgerJobsTest reuses. Expected
 * digests are computed independently with sha256.
 */
package com.lanbelor.hyperledger.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.hyperledger.xml.digest.CDAHashFunction;
import com.lanbelor.hyperledger.xml.digest.GenericHashFunction;
import com.lanbelor.hyperledger.xml.digest.XMLHashFunction;
import com.lanbelor.releaseinfo.hyperledgerclient.AppReleaseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.w3.ns.prov_.Agent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The jobs that need no ledger: hashing, PROV marshalling, serializing and the release info. */
public class XmlJobsTest {

    /**
     * RSA must be declared before CERT. Static initializers run in textual order, and selfSigned
     * reads RSA, which would still be null if the two were swapped. Both are created once per
     * class load.
     */
    public static final KeyPair RSA = rsa();
    public static final X509Certificate CERT = selfSigned();

    /**
     * Static field initializers cannot throw checked exceptions, so failures are rethrown as
     * IllegalStateException.
     */
    private static KeyPair rsa() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate selfSigned() {
        try {
            X500Name name = new X500Name("CN=test");
            // Issuer and subject are both CN=test, the serial is 1, validity runs from now for
            // 86,400,000 ms (24 hours), and the certificate is signed with SHA256withRSA by the
            // key it certifies.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 86400000L), name, RSA.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(RSA.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parser is namespace-aware, as in ProvenanceExample, so getLocalName and namespace
     * lookups work on the result.
     */
    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(String text) throws Exception {
        // Builds expected values as the standard Base64 of the SHA-256 digest of the UTF-8 text;
        // sha256("abc") is what GenericHashFunction must return for those three bytes.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void genericHashIsBase64Sha256OfTheBytes() throws Exception {
        assertEquals(sha256("abc"), new GenericHashFunction().getHash("abc".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void xmlHashIsTheDigestOfTheCanonicalDocumentAndLeavesTheSignature() throws Exception {
        Document doc = parse("<a><b>x</b></a>");
        // The literal has no whitespace, attributes or declaration, and its own text is the
        // expected digest input. After hashing, the document carries an XML-DSig Signature as the
        // root's last child.
        assertEquals(sha256("<a><b>x</b></a>"), new XMLHashFunction(RSA.getPrivate(), CERT).getHash(doc));
        Element signature = (Element) doc.getDocumentElement().getLastChild();
        assertEquals("http://www.w3.org/2000/09/xmldsig#", signature.getNamespaceURI());
        assertEquals("Signature", signature.getLocalName());
    }

    @Test
    public void cdaSectionHashesEachSectionAndRejectsOtherDocuments() throws Exception {
        String cda = "<ClinicalDocument><component><section><title>A</title></section></component>"
                + "<component><section><title>B</title></section></component></ClinicalDocument>";
        CDAHashFunction function = new CDAHashFunction(RSA.getPrivate(), CERT);
        // Each section inside its component is hashed as its own serialized text, in document
        // order. A root other than ClinicalDocument is rejected with GeneralSecurityException.
        assertEquals(Arrays.asList(sha256("<section><title>A</title></section>"), sha256("<section><title>B</title></section>")),
                function.getSectionHash(parse(cda).getDocumentElement()));
        try {
            function.getSectionHash(parse("<Other><section/></Other>").getDocumentElement());
            fail("not a CDA document");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void provDocumentUnmarshalsAgentsWithTheirElementsAndMarshalsBack() throws Exception {
        String prov = "<prov:document xmlns:prov=\"http://www.w3.org/ns/prov#\" xmlns:ex=\"http://example.org/\">"
                + "<prov:entity prov:id=\"ex:doc\"/><prov:agent prov:id=\"ex:alice\"><ex:name>Alice</ex:name><ex:role>author</ex:role></prov:agent>"
                + "</prov:document>";
        // unmarshal yields a JAXBElement wrapping the PROV Document. Its statement list keeps
        // document order, so index 0 is the entity and index 1 the agent.
        JAXBElement<org.w3.ns.prov_.Document> doc = (JAXBElement<org.w3.ns.prov_.Document>) MarshallerProvider.getProvenanceUnmarshaller()
                .unmarshal(new StringReader(prov));
        List<Object> statements = doc.getValue().getEntityOrActivityOrWasGeneratedBy();
        assertEquals(2, statements.size());
        // Elements of the ex namespace inside the agent land in getAny as DOM Elements that keep
        // their prefixed tag names.
        assertEquals("ex:name", ((Agent) statements.get(1)).getAny().get(0).getTagName());

        StringWriter out = new StringWriter();
        // Marshalling and reading back must keep those elements in order, so index 1 is still
        // ex:role with the text author, and the ex:alice id survives.
        MarshallerProvider.getProvenanceMarshaller().marshal(doc, out);
        JAXBElement<org.w3.ns.prov_.Document> again = (JAXBElement<org.w3.ns.prov_.Document>) MarshallerProvider.getProvenanceUnmarshaller()
                .unmarshal(new StringReader(out.toString()));
        Agent agent = (Agent) again.getValue().getEntityOrActivityOrWasGeneratedBy().get(1);
        assertEquals("author", agent.getAny().get(1).getTextContent());
        assertTrue(out.toString().contains("ex:alice"));
    }

    @Test
    public void serializeWritesUtf8() throws Exception {
        String xml = XMLUtils.serialize(parse("<a>caf\u00e9</a>"));
        // UTF-8 is declared, and é stays a literal character rather than a character reference.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(xml.contains("<a>caf\u00e9</a>"));
    }

    @Test
    public void releaseInfoPrintsTextWithT() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for an autoflushing UTF-8 buffer so the printed text can be read
        // back; finally restores it even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            AppReleaseInfo.main(new String[]{"-t"});
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString("UTF-8");
        // The captured text doubles as the failure message, so a mismatch shows what was printed.
        assertTrue(text, text.contains("HyperLedgerClient") && text.contains("6.1.0") && text.contains("730"));
    }

}
