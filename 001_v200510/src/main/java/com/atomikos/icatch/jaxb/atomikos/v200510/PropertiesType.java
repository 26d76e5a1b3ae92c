package com.atomikos.icatch.jaxb.atomikos.v200510;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesType", propOrder = { "property" })
public class PropertiesType {

    // The field starts null even though the element is required. Read it through getProperty so
    // callers never see null.
    @XmlElement(name = "Property", namespace = "http://www.atomikos.com/schemas/2005/10/transactions", required = true)
    protected List<PropertyType> property;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyType }
     * 
     * 
     */
    public List<PropertyType> getProperty() {
        // Lazy creation makes an absent element and an empty list look the same. The live list is
        // returned, so adding to it changes what gets marshalled.
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

}
