package cz.valdetix.radicalchatservice;

import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.soap.SOAPConstants;

/**
 * Axis 1.4 JAX-RPC stub of the chat service's SOAP 1.2 port: the same operations, types and
 * addresses as the SOAP 1.1 port, sent as SOAP 1.2 messages.
 */
public class RadicalChatServiceSoap12Stub extends RadicalChatServiceSoapStub {

    public RadicalChatServiceSoap12Stub() throws AxisFault {
         this(null);
    }

    public RadicalChatServiceSoap12Stub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
         this(service);
         // Set after the constructor chain has run. invoke refuses to send, with
         // NoEndPointException, while this is still null.
         super.cachedEndpoint = endpointURL;
    }

    public RadicalChatServiceSoap12Stub(javax.xml.rpc.Service service) throws AxisFault {
        super(service);
    }

    /**
     * Overrides the SOAP 1.1 choice of the parent. invoke sets this version on every call, so the
     * message version is the only thing this port changes.
     */
    protected SOAPConstants getSOAPVersion() {
        return SOAPConstants.SOAP12_CONSTANTS;
    }
}
