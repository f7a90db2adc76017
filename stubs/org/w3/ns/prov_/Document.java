/*
 * JAXB fills the one lax wildcard list in document order, and the getter makes it on first use.
 */
package org.w3.ns.prov_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the xjc-generated PROV-XML Document: its statements in order; prov:agent comes
 * back as {@link Agent}, other statements as DOM Elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document")
public class Document {

    @XmlAnyElement(lax = true)
    protected List<Object> entityOrActivityOrWasGeneratedBy;

    public List<Object> getEntityOrActivityOrWasGeneratedBy() {
        if (entityOrActivityOrWasGeneratedBy == null) {
            entityOrActivityOrWasGeneratedBy = new ArrayList<>();
        }
        return entityOrActivityOrWasGeneratedBy;
    }

}
