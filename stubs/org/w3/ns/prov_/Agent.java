/*
 * JAXB fills both wildcard fields directly; getAny makes the list on first use, and
 * otherAttributes has no getter here.
 */
package org.w3.ns.prov_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Stand-in for the xjc-generated PROV-XML Agent: its attributes (prov:id among them) and its child
 * elements as DOM Elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Agent")
@XmlRootElement(name = "agent")
public class Agent {

    @XmlAnyElement
    protected List<Element> any;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    public List<Element> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }

}
