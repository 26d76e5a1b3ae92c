package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds the fields directly, so getters and setters are not used during marshalling.
 * propOrder writes EndPoint before Reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressType", propOrder = {
    "endPoint",
    "reference"
})
public class AddressType {

    // EndPoint is optional and stays null when absent.
    @XmlElement(name = "EndPoint", namespace = "http://www.atomikos.com/schemas/2005/10/transactions")
    protected String endPoint;
    // required only marks the element in the generated schema. Without schema validation, a
    // missing Reference still unmarshals as null.
    @XmlElement(name = "Reference", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected String reference;

    /**
     * Gets the value of the endPoint property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Sets the value of the endPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEndPoint(String value) {
        this.endPoint = value;
    }

    /**
     * Gets the value of the reference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReference() {
        return reference;
    }

    /**
     * Sets the value of the reference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReference(String value) {
        this.reference = value;
    }

}
