/*
 * Registers prov:document with JAXB and gives agents by a plain constructor call.
 */
package org.w3.ns.prov_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Stand-in for the xjc-generated ObjectFactory of PROV-XML: prov:document maps to Document.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName DOCUMENT = new QName("http://www.w3.org/ns/prov#", "document");

    public Agent createAgent() {
        return new Agent();
    }

    @XmlElementDecl(namespace = "http://www.w3.org/ns/prov#", name = "document")
    public JAXBElement<Document> createDocument(Document value) {
        return new JAXBElement<>(DOCUMENT, Document.class, null, value);
    }

}
