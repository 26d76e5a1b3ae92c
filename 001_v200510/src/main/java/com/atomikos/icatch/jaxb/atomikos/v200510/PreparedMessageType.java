/*
 * JAXB binding for the PreparedMessageType schema type; it carries only the sender, target and
 * properties it inherits.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * It is listed in the parent's XmlSeeAlso, so a context built for TransactionMessageType also
 * knows this type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PreparedMessageType")
public class PreparedMessageType
    extends TransactionMessageType
{

}
