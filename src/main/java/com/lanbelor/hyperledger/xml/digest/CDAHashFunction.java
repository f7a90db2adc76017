/*
 * Hashes HL7 CDA documents section by section on top of the XML-signature digest of
 * XMLHashFunction. getSectionHash checks that the given element is a ClinicalDocument, copies each
 * section element into a new document of its own and passes that copy to the inherited getHash, so
 * the caller's tree gets no signature added. The main method loads a key and certificate from a
 * JKS keystore, prints the digest of a whole CDA file and then the list of its section digests.
 */
package com.lanbelor.hyperledger.xml.digest;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link HashFunction} implementation for the HL7 R2/CDA documents
 */
public class CDAHashFunction extends XMLHashFunction {

    public CDAHashFunction(final PrivateKey privateKey, final X509Certificate cert) {
        super(privateKey, cert);
    }

    /**
     * Returns the generated HASH digest for each of the CDA sections individually.
     * 
     * @param doc
     *            CDA XML Document Element
     * @return A {@link List} with the hash value for each section (in document order).
     */
    public List<String> getSectionHash(final Element doc) throws GeneralSecurityException {
        // getLocalName is null for nodes built without namespace support, so the element must come
        // from a namespace-aware parse or it is rejected here.
        final boolean isCDA = "ClinicalDocument".equals(doc.getLocalName());

        if (!isCDA) {
            throw new GeneralSecurityException("The provided Document is NOT a CDA document!");
        }

        // Stays null when the document has no section at all, so callers get null rather than an
        // empty list.
        List<String> ret = null;

        // getElementsByTagName matches the tag name "section" at any depth in document order, so a
        // nested section gets its own entry and is also part of its parent's digest; a prefixed
        // tag such as "cda:section" does not match.
        final NodeList list = doc.getElementsByTagName("section");
        if ((list != null) && (list.getLength() > 0)) {
            ret = new ArrayList<>();
            for (int i = 0; i < list.getLength(); i++) {
                final Node node = list.item(i);
                if (node instanceof Element) {
                    try {
                        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        dbf.setNamespaceAware(true);
                        final Document d = dbf.newDocumentBuilder().newDocument();
                        // Importing with deep set to true copies the section and all its
                        // descendants into the new document as its root, so getHash appends its
                        // signature to this copy and not to the original CDA tree.
                        d.appendChild(d.importNode(node, true));
                        ret.add(super.getHash(d));
                    } catch (final ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public static void main(String[] args) {
        try {

            final KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream ksIn = new FileInputStream("/usr/local/jboss9/standalone/configuration/keystore_EU2014.jks")) {
                ks.load(ksIn, "<keystore-password>".toCharArray());
            }
            final KeyStore.PrivateKeyEntry keyEntry =
                    (KeyStore.PrivateKeyEntry) ks.getEntry("server1", new KeyStore.PasswordProtection("<keystore-password>".toCharArray()));
            final X509Certificate cert = (X509Certificate) keyEntry.getCertificate();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Reject DOCTYPE declarations to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            final Document d;
            try (FileInputStream in = new FileInputStream("/Users/someuser/tmp/cda.xml")) {
                d = dbf.newDocumentBuilder().parse(in);
            }
            System.out.println(new XMLHashFunction(keyEntry.getPrivateKey(), cert).getHash(d));

            // The file is parsed again because getHash above appended a Signature element to the
            // root of d.
            final Document d2;
            try (FileInputStream in = new FileInputStream("/Users/someuser/tmp/cda.xml")) {
                d2 = dbf.newDocumentBuilder().parse(in);
            }
            // getSectionHash takes the root element rather than the Document, since it checks that
            // element's local name.
            System.out.println(new CDAHashFunction(keyEntry.getPrivateKey(), cert).getSectionHash(d2.getDocumentElement()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
