/**
 * Stand-in for the JAXB classes that xjc generates from the W3C PROV-XML schema
 * (http://www.w3.org/ns/prov#), written by hand with only what this library uses.
 */
@XmlSchema(namespace = "http://www.w3.org/ns/prov#", elementFormDefault = XmlNsForm.QUALIFIED,
        xmlns = @XmlNs(prefix = "prov", namespaceURI = "http://www.w3.org/ns/prov#"))
package org.w3.ns.prov_;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
