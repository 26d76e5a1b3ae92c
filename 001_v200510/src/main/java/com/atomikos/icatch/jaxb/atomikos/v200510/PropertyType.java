/*
 * JAXB binding for one name and value pair in a message's property list. Field access lets JAXB
 * read and write the two fields directly, and propOrder makes Name always come before Value in the
 * XML.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType", propOrder = {
    "name",
    "value"
})
public class PropertyType {

    // Both elements are marked required for the schema, but the setters store whatever they get,
    // null included.
    @XmlElement(name = "Name", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected String name;
    @XmlElement(name = "Value", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
