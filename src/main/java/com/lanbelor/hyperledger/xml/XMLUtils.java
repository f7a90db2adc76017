/*
 * Turns a DOM node into an indented UTF-8 XML string with the DOM Level 3 Load and Save
 * serializer, which is looked up through the DOMImplementationRegistry; a null node gives a null
 * result.
 */
package com.lanbelor.hyperledger.xml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * A Utility class that collects generic XML methods.
 */
public class XMLUtils {

    public static String serialize(final Node node) throws Exception {
        String ret = null;

        if (node != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
            final DOMImplementationLS impl = (DOMImplementationLS) reg.getDOMImplementation("LS");

            final LSSerializer lsSerializer = impl.createLSSerializer();
            final LSOutput output = impl.createLSOutput();
            output.setByteStream(baos);
            // Setting UTF-8 here keeps the written bytes and their XML declaration in the same
            // charset that decodes them into a String below.
            output.setEncoding("UTF-8");
            // Pretty-printing adds indentation and line breaks, so the text can differ from the
            // node's own whitespace.
            lsSerializer.getDomConfig().setParameter("format-pretty-print", true);
            lsSerializer.write(node, output);

            ret = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        return ret;
    }

}
