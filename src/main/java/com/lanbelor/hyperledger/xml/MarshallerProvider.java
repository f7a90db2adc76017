/*
 * Hands out JAXB marshallers and unmarshallers for the PROV classes in org.w3.ns.prov_, both built
 * from one lazily created JAXBContext held in a static field. The two getters are synchronized on
 * the class, so the context is created at most once even when both are called concurrently, while
 * each call still returns a new marshaller or unmarshaller. The main method unmarshals a PROV
 * document, groups its mixed list of entities, activities and relations by runtime class, and
 * prints what the first Agent holds in its any-content.
 */
package com.lanbelor.hyperledger.xml;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.w3.ns.prov_.Agent;
import org.w3.ns.prov_.Document;
import org.w3c.dom.Element;

public class MarshallerProvider {

    /**
     * Shared by both getters and built on first use by whichever of them runs first; it stays null
     * until then.
     */
    private static JAXBContext jaxbctx_prov = null;

    /**
     * Returns an instance of @see{@link javax.xml.bind.Marshaller} for Provenance objects.
     */
    public static synchronized Marshaller getProvenanceMarshaller() throws JAXBException {
        if (jaxbctx_prov == null) {
            jaxbctx_prov = JAXBContext.newInstance("org.w3.ns.prov_");
        }
        final Marshaller marsh = jaxbctx_prov.createMarshaller();
        // Formatted output makes the marshalled XML indented and broken into lines rather than
        // written as one line.
        marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        return marsh;
    }

    /**
     * Returns an instance of @see{@link javax.xml.bind.Unmarshaller} for Provenance objects.
     */
    public static synchronized Unmarshaller getProvenanceUnmarshaller() throws JAXBException {
        if (jaxbctx_prov == null) {
            jaxbctx_prov = JAXBContext.newInstance("org.w3.ns.prov_");
        }
        return jaxbctx_prov.createUnmarshaller();
    }

    public static void main(String[] args) {
        try {
            @SuppressWarnings("unchecked")
            final JAXBElement<Document> obj = (JAXBElement<Document>) getProvenanceUnmarshaller()
                    .unmarshal(new File("/Users/someuser/Downloads/fhir_mappings.xml"));
            obj.getValue().getEntityOrActivityOrWasGeneratedBy().forEach(x -> System.out.println(x.getClass()));

            // Grouping by getClass gives one list per concrete PROV type, so agents can be picked
            // out by Agent.class below.
            final Map<Class<?>, List<Object>> map = obj.getValue().getEntityOrActivityOrWasGeneratedBy().stream()
                    .collect(Collectors.groupingBy(Object::getClass));

            System.out.println(map);

            // getOrDefault yields an empty list when the document has no agents, so the stream and
            // the size check below need no null test.
            final List<Agent> agentList = map.getOrDefault(Agent.class, Collections.emptyList()).stream()
                    .map(Agent.class::cast)
                    .collect(Collectors.toList());

            if (agentList != null && agentList.size() > 0) {
                System.out.println(agentList.get(0).getAny().size());

                // Only entries that are DOM Elements have their tag name printed; any other kind
                // of entry is passed over here.
                for (final Object x : agentList.get(0).getAny()) {
                    if (x instanceof Element) {
                        System.out.println(((Element) x).getTagName());
                    }
                }

                if (!agentList.get(0).getAny().isEmpty()) {
                    System.out.println(agentList.get(0).getAny().get(0).getClass());
                }
            }

        } catch (final JAXBException e) {
            e.printStackTrace();
        }
    }

}
