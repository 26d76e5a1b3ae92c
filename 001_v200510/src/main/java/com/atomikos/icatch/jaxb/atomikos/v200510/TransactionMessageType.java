/*
 * JAXB base type for the protocol messages, holding the sender address, the target address and an
 * optional property list. Field access binds the fields directly, and propOrder fixes the XML
 * sequence as Sender, Target, Properties. XmlSeeAlso adds the three listed subclasses to any
 * JAXBContext built from this class, so they can be bound through it.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every protocol message: the sender, the target and optional properties, in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionMessageType", propOrder = {
    "sender",
    "target",
    "properties"
})
@XmlSeeAlso({
    // StateMessageType is the subtype that the tests marshal through this base.
    StateMessageType.class,
    ErrorMessageType.class,
    PreparedMessageType.class
})
public class TransactionMessageType {

    // Required in the schema; a null sender or target is only caught by schema validation, not by
    // the setters.
    @XmlElement(name = "Sender", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected AddressType sender;
    @XmlElement(name = "Target", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected AddressType target;
    // Properties are optional and stay null when absent.
    @XmlElement(name = "Properties", namespace = "http://www.atomikos.com/schemas/2005/10/transactions")
    protected PropertiesType properties;

    public AddressType getSender() {
        return sender;
    }

    public void setSender(AddressType value) {
        this.sender = value;
    }

    public AddressType getTarget() {
        return target;
    }

    public void setTarget(AddressType value) {
        this.target = value;
    }

    public PropertiesType getProperties() {
        return properties;
    }

    public void setProperties(PropertiesType value) {
        this.properties = value;
    }

}
