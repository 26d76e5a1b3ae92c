/*
 * Publishes a real JAX-WS endpoint for CoordinatorPortType on a free local port. It builds a
 * client proxy from the WSDL that endpoint serves, sends one state message through it, and checks
 * that the copy the service queued matches field for field, including a null endpoint and a
 * one-entry property list.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.junit.jupiter.api.Test;

class CoordinatorPortTypeTest {

    /** Stand-in for the coordinator, a host: keeps the state messages that arrive. */
    @WebService(endpointInterface = "com.atomikos.icatch.jaxb.atomikos.v200510.CoordinatorPortType",
            targetNamespace = StateMessageTypeTest.NS, serviceName = "CoordinatorService", portName = "CoordinatorPort")
    public static class Coordinator implements CoordinatorPortType {
        /**
         * A blocking queue hands the message from the endpoint's request handling to the test
         * thread, which waits on poll.
         */
        final BlockingQueue<StateMessageType> states = new LinkedBlockingQueue<>();
        /**
         * The other operations do nothing; only state notifications are recorded.
         */
        public void participantErrorNotification(ErrorMessageType errorContent) {}
        public void replayCompletion(TransactionMessageType replayContent) {}
        public void participantStateNotification(StateMessageType stateContent) { states.add(stateContent); }
        public void prepared(PreparedMessageType prepareResponseContent) {}
    }

    @Test
    void stateNotificationArrivesWhole() throws Exception {
        int port;
        // Port 0 makes the OS choose a free port; the socket is closed at once so the endpoint can
        // bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/coordinator";
        Coordinator coordinator = new Coordinator();
        Endpoint endpoint = Endpoint.publish(address, coordinator);
        try {
            // The service and port QNames must match the serviceName and portName declared on
            // Coordinator, or getPort cannot find the port in the WSDL.
            CoordinatorPortType client = Service.create(new URL(address + "?wsdl"), new QName(StateMessageTypeTest.NS, "CoordinatorService"))
                    .getPort(new QName(StateMessageTypeTest.NS, "CoordinatorPort"), CoordinatorPortType.class);
            StateMessageType sent = new StateMessageType();
            sent.setCommitted(false);
            sent.setSender(StateMessageTypeTest.address("http://127.0.0.1/p", "p1"));
            // The target endpoint is left null to check that an absent optional element still
            // reads as null on the server side.
            sent.setTarget(StateMessageTypeTest.address(null, "c1"));
            sent.setProperties(new PropertiesType());
            PropertyType property = new PropertyType();
            property.setName("a");
            property.setValue("1");
            sent.getProperties().getProperty().add(property);
            client.participantStateNotification(sent);

            // Waits up to 20 seconds; if nothing arrives, poll returns null and the next line
            // fails with a NullPointerException instead of an assertion message.
            StateMessageType received = coordinator.states.poll(20, TimeUnit.SECONDS);
            assertEquals(Boolean.FALSE, received.isCommitted());
            assertEquals("http://127.0.0.1/p", received.getSender().getEndPoint());
            assertEquals("p1", received.getSender().getReference());
            assertNull(received.getTarget().getEndPoint());
            assertEquals("c1", received.getTarget().getReference());
            assertEquals(1, received.getProperties().getProperty().size());
            assertEquals("a", received.getProperties().getProperty().get(0).getName());
            assertEquals("1", received.getProperties().getProperty().get(0).getValue());
        } finally {
            // Runs even when an assertion fails, so the endpoint and its port are released.
            endpoint.stop();
        }
    }
}
