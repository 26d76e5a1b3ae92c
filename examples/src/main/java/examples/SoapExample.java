/*
 * Publishes a JAX-WS endpoint backed by RecordingCoordinator on a free local port and builds a
 * client proxy from that endpoint's WSDL. It sends one message of each of the four kinds, each
 * with sender p1 and target c1. The endpoint's request handling appends one line per message to a
 * shared blocking queue, which main drains with four timed polls. Last, it prints the state
 * message marshalled as XML.
 */
package examples;

import com.atomikos.icatch.jaxb.atomikos.v200510.AddressType;
import com.atomikos.icatch.jaxb.atomikos.v200510.CoordinatorPortType;
import com.atomikos.icatch.jaxb.atomikos.v200510.ErrorMessageType;
import com.atomikos.icatch.jaxb.atomikos.v200510.PreparedMessageType;
import com.atomikos.icatch.jaxb.atomikos.v200510.PropertiesType;
import com.atomikos.icatch.jaxb.atomikos.v200510.PropertyType;
import com.atomikos.icatch.jaxb.atomikos.v200510.StateMessageType;
import com.atomikos.icatch.jaxb.atomikos.v200510.TransactionMessageType;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

/**
 * 001: a participant sends the four one-way messages of CoordinatorPortType over SOAP to a
 * coordinator published on this machine, and prints what the coordinator received.
 */
public class SoapExample {

    static final String NS = "http://www.atomikos.com/schemas/2005/10/transactions";

    /**
     * Stand-in for the coordinator, which the transaction manager core (a host) implements: it
     * only records each message that arrives.
     */
    @WebService(endpointInterface = "com.atomikos.icatch.jaxb.atomikos.v200510.CoordinatorPortType",
            targetNamespace = NS, serviceName = "CoordinatorService", portName = "CoordinatorPort")
    public static class RecordingCoordinator implements CoordinatorPortType {

        /**
         * Written by the threads that serve requests and read by main, which waits here because
         * the calls return no result.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        /**
         * Gives lines such as "participantStateNotification sender=p1 target=c1 committed=true
         * properties=a=1 b=2"; trim drops the space after the last property. Sender and target
         * must be set, as message() does.
         */
        private void record(String operation, TransactionMessageType message, Boolean committed) {
            StringBuilder line = new StringBuilder(operation)
                    .append(" sender=").append(message.getSender().getReference())
                    .append(" target=").append(message.getTarget().getReference())
                    .append(" committed=").append(committed).append(" properties=");
            // Only the state message sets properties, so the others end with "properties=".
            if (message.getProperties() != null) {
                for (PropertyType property : message.getProperties().getProperty()) {
                    line.append(property.getName()).append('=').append(property.getValue()).append(' ');
                }
            }
            received.add(line.toString().trim());
        }

        public void participantErrorNotification(ErrorMessageType errorContent) {
            record("participantErrorNotification", errorContent, null);
        }

        public void replayCompletion(TransactionMessageType replayContent) {
            record("replayCompletion", replayContent, null);
        }

        public void participantStateNotification(StateMessageType stateContent) {
            // Only the state message carries a committed flag; the other operations record null.
            record("participantStateNotification", stateContent, stateContent.isCommitted());
        }

        public void prepared(PreparedMessageType prepareResponseContent) {
            record("prepared", prepareResponseContent, null);
        }
    }

    /**
     * Generic so the caller keeps the subtype and can still set its own fields, as with
     * setCommitted on the state message.
     */
    static <T extends TransactionMessageType> T message(T message) {
        message.setSender(new AddressType());
        message.getSender().setReference("p1");
        message.setTarget(new AddressType());
        message.getTarget().setReference("c1");
        return message;
    }

    public static void main(String[] args) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before publishing so the
        // endpoint can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/coordinator";
        RecordingCoordinator coordinator = new RecordingCoordinator();
        Endpoint endpoint = Endpoint.publish(address, coordinator);
        try {
            // The client reads the WSDL at "?wsdl" from the endpoint just published and picks the
            // service and port by the names in the annotation.
            CoordinatorPortType coordinatorPort = Service.create(new URL(address + "?wsdl"), new QName(NS, "CoordinatorService"))
                    .getPort(new QName(NS, "CoordinatorPort"), CoordinatorPortType.class);

            StateMessageType state = message(new StateMessageType());
            state.setCommitted(true);
            state.setProperties(new PropertiesType());
            for (String[] pair : new String[][] { { "a", "1" }, { "b", "2" } }) {
                PropertyType property = new PropertyType();
                property.setName(pair[0]);
                property.setValue(pair[1]);
                state.getProperties().getProperty().add(property);
            }
            coordinatorPort.participantStateNotification(state);
            coordinatorPort.prepared(message(new PreparedMessageType()));
            coordinatorPort.replayCompletion(message(new TransactionMessageType()));
            coordinatorPort.participantErrorNotification(message(new ErrorMessageType()));

            // One poll per message sent; a poll that waits 10 seconds without a message prints
            // null.
            for (int i = 0; i < 4; i++) {
                System.out.println("coordinator received: " + coordinator.received.poll(10, TimeUnit.SECONDS));
            }
            StringWriter xml = new StringWriter();
            // Wrapping the message in a JAXBElement named State in NS lets it marshal as a root
            // element.
            JAXB.marshal(new JAXBElement<>(new QName(NS, "State"), StateMessageType.class, state), xml);
            System.out.println(xml);
        } finally {
            // Runs in finally so the HTTP endpoint stops even when a call fails.
            endpoint.stop();
        }
    }
}
