/*
 * Reads provenance back from the chaincode through HLConsumer.query and turns each reply payload
 * into DOM documents with ProvenanceSupplier.readDocument. Parse failures are rethrown as
 * HLException naming the hash.
 */
package com.lanbelor.hyperledger.client;

import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the provenance documents that the chaincode keeps for a hash. They are stored with
 * callFunction("addProvenance", new String[]{hash, xml}).
 */
public class ProvenanceHLConsumer extends HLConsumer {

    public ProvenanceHLConsumer(HLConsumerConfiguration _configuration, STL _log) throws HLException {
        super(_configuration, _log);
    }

    /**
     * Returns the latest provenance document stored for the hash; a hash without one gives
     * HLException.
     */
    public Document queryProvenanceDocumentByHash(String hash) throws HLException {
        try {
            // The reply payload is parsed whole, as one XML document.
            return ProvenanceSupplier.readDocument(query("getProvenance", new String[]{hash}).getPayload().toByteArray());
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new HLException("Unable to read the Provenance of " + hash + ".", e);
        }
    }

    /**
     * Returns every provenance document stored for the hash, oldest first; empty when there is
     * none. The chaincode answers them as the children of one provenanceChain element.
     */
    public List<Document> queryProvenanceDocumentChainByHash(String hash) throws HLException {
        List<Document> ret = new ArrayList<>();
        try {
            Document chain = ProvenanceSupplier.readDocument(query("getProvenanceChain", new String[]{hash}).getPayload().toByteArray());
            // One namespace-aware factory serves every element, and each element gets a new empty
            // Document from a fresh builder.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Only element children are kept, so whitespace text or comments between the stored
            // documents are skipped. The result keeps the chain element's child order, and a chain
            // element with no element children gives an empty list.
            for (Node n = chain.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Document doc = dbf.newDocumentBuilder().newDocument();
                    // importNode with deep set to true copies the element and its whole subtree,
                    // so each returned Document is independent of the chain document and of the
                    // others.
                    doc.appendChild(doc.importNode(n, true));
                    ret.add(doc);
                }
            }
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new HLException("Unable to read the Provenance chain of " + hash + ".", e);
        }
        return ret;
    }

}
