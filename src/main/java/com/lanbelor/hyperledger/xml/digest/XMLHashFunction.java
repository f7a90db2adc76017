/*
 * Computes a document hash by signing the document with an enveloped XML Signature and reading
 * back the Reference digest. getHash builds a Reference to the whole document with the
 * enveloped-signature transform and a SHA-256 digest, wraps it in a SignedInfo plus a KeyInfo
 * carrying the certificate, and signs with the held private key, which appends a Signature element
 * to the root of the passed document. It then walks Signature, SignedInfo, Reference and
 * DigestValue to return the Base64 digest text. The key and certificate are given directly or read
 * from a keystore entry, and are kept for every later call.
 */
package com.lanbelor.hyperledger.xml.digest;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Utility class that generates Hash Values for XML Document using XMLSignature.<br>
 * The enveloped signature is added to the provided XML document.
 */
public class XMLHashFunction implements HashFunction<Document> {

    private static final String XML_DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * One DOM signature factory, and the key-info factory taken from it below, is shared by all
     * instances.
     */
    private static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM");
    private static final KeyInfoFactory KIF = FAC.getKeyInfoFactory();

    private PrivateKey privateKey;
    private X509Certificate cert;

    /**
     * Constructor with KeyStore, Password and Alias provided from outside.
     */
    public XMLHashFunction(final KeyStore keystore, final String keystorePwd, final String keyStoreAlias)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        // The keystore password is also used as the entry's protection password, and the cast
        // requires the alias to name a private-key entry.
        final KeyStore.PrivateKeyEntry keyEntry =
                (KeyStore.PrivateKeyEntry) keystore.getEntry(keyStoreAlias,
                        new KeyStore.PasswordProtection(keystorePwd.toCharArray()));

        this.privateKey = keyEntry.getPrivateKey();
        this.cert = (X509Certificate) keyEntry.getCertificate();
    }

    /**
     * Constructor with PrivateKey and Certificate.
     */
    public XMLHashFunction(final PrivateKey privateKey, final X509Certificate cert) {
        this.privateKey = privateKey;
        this.cert = cert;
    }


    @Override
    public String getHash(final Document node) throws GeneralSecurityException {
        String ret = null;

        // The empty URI refers to the whole document that holds the signature, and the enveloped
        // transform drops that Signature element before digesting, so the digest covers the
        // document content apart from the signature being made.
        try {
            // Create a Reference element.
            final Reference ref = FAC.newReference("", FAC.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),
                    Collections.singletonList(FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null,
                    null);

            // Create the SignedInfo Node.
            final SignedInfo si = FAC.newSignedInfo(
                    FAC.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    FAC.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));

            // The X509Data gets both the subject's distinguished name as a String and the
            // certificate itself, so the KeyInfo carries both.
            final List keyValue = new ArrayList<>();
            keyValue.add(cert.getSubjectX500Principal().getName());
            keyValue.add(cert);

            final X509Data xd = KIF.newX509Data(keyValue);
            final KeyInfo ki = KIF.newKeyInfo(Collections.singletonList(xd));

            // Create a DOMSignContext and specify the Signing Private Key and location of the resulting XMLSignature's parent
            // element.
            final DOMSignContext dsc = new DOMSignContext(privateKey, node.getDocumentElement());

            // Create the XMLSignature (but don't sign it yet).
            final XMLSignature signature = FAC.newXMLSignature(si, ki);

            // Marshal, generate and sign the enveloped signature
            signature.sign(dsc);

            // Return the hash value -> the only thing we care about
            try {
                // Each step looks only among direct children, and the first step reads the first
                // ds:Signature child of the root, which is the one just added only when the root
                // had none before; if any step finds nothing, the next helper returns null and
                // getTextContent throws, and the catch turns that into a null result.
                ret = getFirstChildElement( //
                        getFirstChildElement( //
                                getFirstChildElement( //
                                        getFirstChildElement(node.getDocumentElement(), XML_DSIG_NS, "Signature"), //
                                        XML_DSIG_NS, //
                                        "SignedInfo" //
                                ), //
                                XML_DSIG_NS, //
                                "Reference" //
                        ), //
                        XML_DSIG_NS, //
                        "DigestValue" //
                ).getTextContent();
            } catch (final Exception x) {
                // leave ret as null.
            }
        } catch (MarshalException | XMLSignatureException e) {
            // Marshalling and signing failures are wrapped, so callers only have to handle
            // GeneralSecurityException.
            throw new GeneralSecurityException("Unable to generate Hash for the provided Document.", e);
        }

        return ret;
    }

    /**
     * Helper method to get the first Element with the provided namespace and localName.
     */
    private static Element getFirstChildElement(final Element elt, final String namespace, final String elementName) {
        // Namespace URI and local name are both compared ignoring case; a child without a
        // namespace never matches, since equalsIgnoreCase of null is false, and namespace itself
        // must not be null. A null element or name gives null.
        Element ret = null;

        if ((elt != null) && (elementName != null)) {
            final NodeList nodes = elt.getChildNodes();
            for (int k = 0; k < nodes.getLength(); k++) {
                if ((nodes.item(k) instanceof Element) && namespace.equalsIgnoreCase(nodes.item(k).getNamespaceURI())
                        && elementName.equalsIgnoreCase(nodes.item(k).getLocalName())) {
                    ret = (Element) nodes.item(k);
                    break;
                }
            }
        }
        return ret;
    }

}
