/*
 * Checks the JAXB mapping of StateMessageType by marshalling a message to a string and reading it
 * back. The exact XML shows element order, where committed is written and that null fields leave
 * no element; the read copy shows the values survive. NS and address are also used by
 * CoordinatorPortTypeTest.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class StateMessageTypeTest {

    static final String NS = "http://www.atomikos.com/schemas/2005/10/transactions";

    /**
     * Wraps the message in a JAXBElement named State in NS to give it a root element. It reads
     * back by declared type, so the root name does not decide the class. The XML stays in the
     * caller's writer for inspection.
     */
    static StateMessageType roundTrip(StateMessageType message, StringWriter xml) throws Exception {
        JAXBContext context = JAXBContext.newInstance(StateMessageType.class);
        context.createMarshaller().marshal(new JAXBElement<>(new QName(NS, "State"), StateMessageType.class, message), xml);
        return context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), StateMessageType.class).getValue();
    }

    static AddressType address(String endPoint, String reference) {
        AddressType address = new AddressType();
        address.setEndPoint(endPoint);
        address.setReference(reference);
        return address;
    }

    @Test
    void messageReadsBackEqualWithPropertiesInOrder() throws Exception {
        StateMessageType message = new StateMessageType();
        message.setCommitted(true);
        message.setSender(address("http://127.0.0.1:8080/p", "p1"));
        message.setTarget(address(null, "c1"));
        message.setProperties(new PropertiesType());
        // Adds b before a, so the read-back order shows the list keeps insertion order and is not
        // sorted.
        for (String name : new String[] { "b", "a" }) {
            PropertyType property = new PropertyType();
            property.setName(name);
            property.setValue(name + "-value");
            message.getProperties().getProperty().add(property);
        }
        StringWriter xml = new StringWriter();
        StateMessageType read = roundTrip(message, xml);

        // Here committed is an attribute of State, the null target EndPoint produces no element,
        // and the child elements use the default namespace set on State.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<State committed=\"true\" xmlns=\"" + NS + "\">"
                + "<Sender><EndPoint>http://127.0.0.1:8080/p</EndPoint><Reference>p1</Reference></Sender>"
                + "<Target><Reference>c1</Reference></Target>"
                + "<Properties><Property><Name>b</Name><Value>b-value</Value></Property>"
                + "<Property><Name>a</Name><Value>a-value</Value></Property></Properties></State>", xml.toString());
        assertEquals(Boolean.TRUE, read.isCommitted());
        assertEquals("http://127.0.0.1:8080/p", read.getSender().getEndPoint());
        assertEquals("p1", read.getSender().getReference());
        assertNull(read.getTarget().getEndPoint());
        assertEquals("c1", read.getTarget().getReference());
        // Checks both positions: b first, and a with its value second.
        assertEquals("b", read.getProperties().getProperty().get(0).getName());
        assertEquals("a-value", read.getProperties().getProperty().get(1).getValue());
    }

    @Test
    void absentCommittedReadsAsNull() throws Exception {
        StateMessageType message = new StateMessageType();
        message.setSender(address(null, "p1"));
        message.setTarget(address(null, "c1"));
        StateMessageType read = roundTrip(message, new StringWriter());

        assertNull(read.isCommitted());
        // Properties were never set, so no Properties element exists and the field stays null.
        assertNull(read.getProperties());
    }
}
