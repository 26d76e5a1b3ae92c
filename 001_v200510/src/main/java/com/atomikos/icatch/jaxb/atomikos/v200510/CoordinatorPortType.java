/*
 * Declares the coordinator's JAX-WS endpoint as four one-way SOAP operations, each taking one JAXB
 * message object from this package as its whole body. None return a value, so callers never get a
 * reply or fault back.
 */
package com.atomikos.icatch.jaxb.atomikos.v200510;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * With the bare style, each argument is sent as the body element named by its WebParam, in the
 * shared namespace, with no wrapper element named after the operation.
 */
@WebService(targetNamespace = "http://www.atomikos.com/schemas/2005/10/transactions", name = "CoordinatorPortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CoordinatorPortType {


    @WebMethod
    @Oneway
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public void participantErrorNotification(
        @WebParam(partName = "ErrorContent", name = "Error", targetNamespace = "http://www.atomikos.com/schemas/2005/10/transactions")
        ErrorMessageType errorContent);

    @WebMethod
    @Oneway
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public void replayCompletion(
        @WebParam(partName = "ReplayContent", name = "Replay", targetNamespace = "http://www.atomikos.com/schemas/2005/10/transactions")
        TransactionMessageType replayContent);

    /**
     * The body is a State element whose optional committed attribute can be null.
     */
    @WebMethod
    @Oneway
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public void participantStateNotification(
        @WebParam(partName = "StateContent", name = "State", targetNamespace = "http://www.atomikos.com/schemas/2005/10/transactions")
        StateMessageType stateContent);

    @WebMethod
    @Oneway
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public void prepared(
        @WebParam(partName = "PrepareResponseContent", name = "Prepared", targetNamespace = "http://www.atomikos.com/schemas/2005/10/transactions")
        PreparedMessageType prepareResponseContent);

}
