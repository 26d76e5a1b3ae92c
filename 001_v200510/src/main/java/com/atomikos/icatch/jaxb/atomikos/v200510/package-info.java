/**
 * Sets the default XML namespace JAXB uses for this package's schema.
 */
@XmlSchema(namespace = "http://www.atomikos.com/schemas/2005/10/transactions")
package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.xml.bind.annotation.XmlSchema;
