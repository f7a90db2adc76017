/*
 * Looks up ledger provenance for a byte payload and returns it as a DOM document. Input that
 * parses as XML is hashed with the XML hash function, and any other input is hashed with the
 * generic hash; the hash is then used to query the provenance store. A document whose root local
 * name is ClinicalDocument takes the CDA path instead. That path attaches provenance for the whole
 * document, and for each section element, to a fresh parse of the input. The key, certificate and
 * consumer configuration given at construction are shared by every lookup, and each lookup builds
 * its own hash function and ProvenanceHLConsumer objects.
 */
package com.lanbelor.hyperledger.client;

import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.hyperledger.xml.digest.CDAHashFunction;
import com.lanbelor.hyperledger.xml.digest.GenericHashFunction;
import com.lanbelor.hyperledger.xml.digest.XMLHashFunction;
import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProvenanceSupplier {
    /**
     * Compared against the local name of the parsed root element, so it matches with or without a
     * namespace prefix.
     */
    private static final String CDA_DOC_ROOT_ELT_NAME = "ClinicalDocument";
    /**
     * The key and certificate are handed to the XML and CDA hash functions; the generic hash over
     * raw bytes uses neither.
     */
    private PrivateKey privateKey = null;
    private X509Certificate cert = null;
    private HLConsumerConfiguration hlConsumerConfiguration = null;

    public ProvenanceSupplier(PrivateKey privateKey, X509Certificate cert, HLConsumerConfiguration hlConsumerConfiguration) {
        this.privateKey = privateKey;
        this.cert = cert;
        this.hlConsumerConfiguration = hlConsumerConfiguration;
    }

    public ProvenanceSupplier(KeyStore keyStore, String ksPwd, String ksAlias, HLConsumerConfiguration hlConsumerConfiguration) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        // The same ksPwd string protects the entry lookup. If the alias names an entry that is not
        // a private key entry, the cast throws ClassCastException.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ksAlias, new KeyStore.PasswordProtection(ksPwd.toCharArray()));
        this.privateKey = keyEntry.getPrivateKey();
        this.cert = (X509Certificate) keyEntry.getCertificate();
        this.hlConsumerConfiguration = hlConsumerConfiguration;
    }

    /**
     * Detects the input type by parsing. A parse failure leaves both flags false, a successful
     * parse sets isXML, and a root local name of ClinicalDocument also sets isCDA. For example,
     * plain text bytes go to the generic hash, while an XHTML page goes to the XML hash. Null
     * bytes return null without any query.
     */
    public Document getProvenance(byte[] bytes, STL stl) throws HLException {
        Document ret = null;
        if( bytes != null ) {
            boolean isXML = false;
            boolean isCDA = false;
            Document doc;
            try {
                doc = readDocument(bytes);
                isXML = true;
                if(CDA_DOC_ROOT_ELT_NAME.equals(doc.getDocumentElement().getLocalName())) {
                    isCDA = true;
                }
            } catch (Exception e) {
                // not parseable as XML: handled as generic bytes
            }
            // Only the two flags are passed on; the overload parses the bytes again itself.
            ret = getProvenance(bytes, isXML, isCDA, stl);
        }
        return ret;
    }

    /**
     * Lets callers that already know the type skip detection. isCDA takes precedence over isXML,
     * so passing both as true follows the CDA path. Any failure is wrapped in HLException,
     * including a parse error when a flag is set on non-XML bytes.
     */
    public Document getProvenance(byte[] bytes, boolean isXML, boolean isCDA, STL stl) throws HLException {
        Document ret = null;
        if( bytes != null ) {
            try {
                Document doc = null;
                if( isCDA || isXML ) {
                    doc = readDocument(bytes);
                }

                if(isCDA) {
                    ret = getCDAEnrichedDocumentInParallel(bytes, this.hlConsumerConfiguration, this.privateKey, this.cert, stl);
                }else{
                    // The XML hash works on the parsed tree, while the generic hash works on the
                    // raw bytes.
                    String hash = isXML ? new XMLHashFunction(this.privateKey, this.cert).getHash(doc) : new GenericHashFunction().getHash(bytes);
                    ret = new ProvenanceHLConsumer(this.hlConsumerConfiguration, stl).queryProvenanceDocumentByHash(hash);
                }
            } catch (Exception e) {
                throw new HLException("Unable to retrieve Provenance", e);
            }
        }
        return ret;
    }

    /**
     * Sequential form of the CDA enrichment. It hashes the whole document with the CDA hash to
     * fetch its provenance document, then hashes each section on its own to fetch that section's
     * provenance chain.
     */
    private static Document getCDAEnrichedDocument(final byte[] bytes, final HLConsumerConfiguration hlConsumerConfiguration,final PrivateKey privateKey, final X509Certificate cert, final STL log) throws Exception {
        Document ret = null;
        if( bytes != null && hlConsumerConfiguration != null && privateKey != null && cert != null ) {
            String hash = (new CDAHashFunction(privateKey, cert)).getHash(readDocument(bytes));
            if(hash == null){
                throw new Exception("Not Able to Hash the provided Document");
            }
            ret = new ProvenanceHLConsumer(hlConsumerConfiguration, log).queryProvenanceDocumentByHash(hash);
            // A second, independent parse becomes the returned document, so the tree that was
            // hashed is left unchanged.
            Document workingDocument = readDocument(bytes);
            Element root = workingDocument.getDocumentElement();
            // Matches elements by tag name at any depth, so nested sections are visited as well as
            // top-level ones.
            NodeList list = root.getElementsByTagName("section");
            if(list != null && list.getLength() > 0 ) {
                for(int i=0; i<list.getLength(); i++) {
                    Node node = list.item(i);
                    if(node instanceof Element) {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        dbf.setNamespaceAware(true);
                        // Each section is copied into a standalone namespace-aware document, so
                        // its hash covers that section alone.
                        Document doc = dbf.newDocumentBuilder().newDocument();
                        doc.appendChild(doc.importNode(node, true));
                        hash = (new XMLHashFunction(privateKey, cert)).getHash(doc);
                        if(hash == null){
                            throw new Exception("Not Able to Hash the provided Document");
                        }
                        List<Document> sectionProv = new ProvenanceHLConsumer(hlConsumerConfiguration, log).queryProvenanceDocumentChainByHash(hash);
                        if (sectionProv != null && sectionProv.size() > 0) {
                            for (Document d : sectionProv) {
                                Element provElement = (Element)workingDocument.importNode(d.getDocumentElement(), true);
                                // Each chain entry goes in before the current first child, which
                                // reverses the chain: entries A, B, C end up as C, B, A ahead of
                                // the section's original content.
                                node.insertBefore(provElement, node.getFirstChild());
                            }
                        }
                    }
                }
            }
            // The document-level provenance becomes the root's first child, while section
            // provenance sits inside the section elements.
            root.insertBefore(workingDocument.importNode(ret.getDocumentElement(), true), root.getFirstChild());
            ret = workingDocument;
        }
        return ret;
    }

    /**
     * Gives the same result as the sequential form, but each section's hash and chain query run as
     * a task in a MultiRunnableContainer. The document-level query still runs first, on the
     * calling thread.
     */
    private static Document getCDAEnrichedDocumentInParallel(final byte[] bytes, final HLConsumerConfiguration hlConsumerConfiguration,final PrivateKey privateKey, final X509Certificate cert, final STL log) throws Exception {
        Document ret = null;
        if( bytes != null && hlConsumerConfiguration != null && privateKey != null && cert != null ) {
            String hash = (new CDAHashFunction(privateKey, cert)).getHash(readDocument(bytes));
            if(hash == null){
                throw new Exception("Not Able to Hash the provided Document");
            }
            ret = new ProvenanceHLConsumer(hlConsumerConfiguration, log).queryProvenanceDocumentByHash(hash);
            Document workingDocument = readDocument(bytes);
            Element root = workingDocument.getDocumentElement();
            NodeList list = root.getElementsByTagName("section");
            MultiRunnableContainer<Object, Object> threadContainer = new MultiRunnableContainer(10, log);
            // A DOM tree is not safe across threads: the loop reads the sections while holding the
            // tree's lock, and the tasks take it to insert, so no insertion starts before every
            // section is copied.
            synchronized (workingDocument) {
                if(list != null && list.getLength() > 0 ) {
                    for(int i=0; i<list.getLength(); i++) {
                        Node node = list.item(i);
                        if(node instanceof Element) {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setNamespaceAware(true);
                            Document doc = dbf.newDocumentBuilder().newDocument();
                            doc.appendChild(doc.importNode(node, true));
                            // Each task gets a random UUID as its name. It captures the node and the
                            // copy of its own loop iteration.
                            BaseMultiRunnable<Object, Object> thread = new BaseMultiRunnable<Object, Object>(UUID.randomUUID().toString(), null, log) {
                                public Object exec(Object query) throws Throwable {
                                    // doc and node are effectively final per iteration, so each
                                    // task hashes only its own section copy and inserts only into
                                    // its own section.
                                    String hash = (new XMLHashFunction(privateKey, cert)).getHash(doc);
                                    if(hash == null){
                                        throw new Exception("Not Able to Hash the provided Document");
                                    }
                                    List<Document> sectionProv = new ProvenanceHLConsumer(hlConsumerConfiguration, log).queryProvenanceDocumentChainByHash(hash);
                                    if (sectionProv != null && sectionProv.size() > 0) {
                                        // Tasks write to different section elements but share one
                                        // DOM tree, so each insertion block holds the document
                                        // lock. Within a task the chain is still reversed, as in
                                        // the sequential form.
                                        synchronized (workingDocument) {
                                            for (Document d : sectionProv) {
                                                Element provElement = (Element)workingDocument.importNode(d.getDocumentElement(), true);
                                                node.insertBefore(provElement, node.getFirstChild());
                                            }
                                        }
                                    }
                                    return null;
                                }
                            };
                            threadContainer.add(thread);
                        }
                    }
                }
            }
            threadContainer.waitForAll();
            root.insertBefore(workingDocument.importNode(ret.getDocumentElement(), true), root.getFirstChild());
            ret = workingDocument;
        }
        return ret;
    }

    /**
     * Parses with namespace awareness, so getLocalName returns the unprefixed name that the CDA
     * check relies on. Callers pass non-null bytes, and the stream is closed by try-with-resources
     * even when parsing throws.
     */
    static Document readDocument(byte[] bytes) throws SAXException, IOException, ParserConfigurationException {
        Document ret = null;
        try( ByteArrayInputStream bais = new ByteArrayInputStream(bytes) ) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            ret = dbf.newDocumentBuilder().parse(bais);
        }
        return ret;
    }
}
