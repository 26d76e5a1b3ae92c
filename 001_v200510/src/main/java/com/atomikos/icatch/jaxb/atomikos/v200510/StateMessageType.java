package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StateMessageType")
public class StateMessageType
    extends TransactionMessageType
{

    /**
     * The attribute is named committed. As a Boolean, absence reads as null rather than false.
     */
    @XmlAttribute
    protected Boolean committed;

    /**
     * Gets the value of the committed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isCommitted() {
        // May return null, so unboxing into a boolean throws NullPointerException.
        return committed;
    }

    /**
     * Sets the value of the committed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCommitted(Boolean value) {
        this.committed = value;
    }

}
