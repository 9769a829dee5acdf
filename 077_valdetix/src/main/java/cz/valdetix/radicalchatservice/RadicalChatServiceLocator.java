/*
 * Builds Apache Axis client stubs for the chat web service over two ports, named
 * RadicalChatServiceSoap12 and RadicalChatServiceSoap. Each port keeps its own endpoint address
 * and port name in mutable fields. The no-argument getters turn the stored address into a URL and
 * pass it to the URL-taking getters, which build the stub and tag it with the port name. The
 * generic getPort overloads and setEndpointAddress dispatch on the port name to the same per-port
 * members, and getPorts lists both port QNames.
 */
package cz.valdetix.radicalchatservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class RadicalChatServiceLocator extends Service implements RadicalChatService {

    /**
     * With no argument, the Axis engine configuration is left to the Service superclass defaults.
     */
    public RadicalChatServiceLocator() {
    }


    public RadicalChatServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public RadicalChatServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for RadicalChatServiceSoap12
    private String RadicalChatServiceSoap12_address = "http://chat-host.example/service.php";

    public String getRadicalChatServiceSoap12Address() {
        return RadicalChatServiceSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private String RadicalChatServiceSoap12WSDDServiceName = "RadicalChatServiceSoap12";

    public String getRadicalChatServiceSoap12WSDDServiceName() {
        return RadicalChatServiceSoap12WSDDServiceName;
    }

    public void setRadicalChatServiceSoap12WSDDServiceName(String name) {
        RadicalChatServiceSoap12WSDDServiceName = name;
    }

    /**
     * A malformed stored address surfaces here as a ServiceException wrapping
     * MalformedURLException, before any stub is built.
     */
    public RadicalChatServiceSoap getRadicalChatServiceSoap12() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(RadicalChatServiceSoap12_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getRadicalChatServiceSoap12(endpoint);
    }

    /**
     * An AxisFault during stub construction yields null rather than an exception, so callers must
     * check the result.
     */
    public RadicalChatServiceSoap getRadicalChatServiceSoap12(URL portAddress) throws ServiceException {
        try {
            RadicalChatServiceSoap12Stub _stub = new RadicalChatServiceSoap12Stub(portAddress, this);
            // The name is read from the field at creation time, so a later
            // setRadicalChatServiceSoap12WSDDServiceName call does not rename stubs that already
            // exist.
            _stub.setPortName(getRadicalChatServiceSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Only stubs created after this call use the new address, because existing stubs already hold
     * their own URL.
     */
    public void setRadicalChatServiceSoap12EndpointAddress(String address) {
        RadicalChatServiceSoap12_address = address;
    }

    // Use to get a proxy class for RadicalChatServiceSoap
    private String RadicalChatServiceSoap_address = "http://chat-host.example/service.php";

    public String getRadicalChatServiceSoapAddress() {
        return RadicalChatServiceSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String RadicalChatServiceSoapWSDDServiceName = "RadicalChatServiceSoap";

    public String getRadicalChatServiceSoapWSDDServiceName() {
        return RadicalChatServiceSoapWSDDServiceName;
    }

    public void setRadicalChatServiceSoapWSDDServiceName(String name) {
        RadicalChatServiceSoapWSDDServiceName = name;
    }

    /**
     * This mirrors the SOAP 1.2 getter but uses the plain-SOAP address field.
     */
    public RadicalChatServiceSoap getRadicalChatServiceSoap() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(RadicalChatServiceSoap_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getRadicalChatServiceSoap(endpoint);
    }

    /**
     * As with the SOAP 1.2 port, an AxisFault yields null rather than an exception.
     */
    public RadicalChatServiceSoap getRadicalChatServiceSoap(URL portAddress) throws ServiceException {
        try {
            RadicalChatServiceSoapStub _stub = new RadicalChatServiceSoapStub(portAddress, this);
            _stub.setPortName(getRadicalChatServiceSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Like the SOAP 1.2 setter, this affects only stubs created afterwards.
     */
    public void setRadicalChatServiceSoapEndpointAddress(String address) {
        RadicalChatServiceSoap_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Any interface that is RadicalChatServiceSoap or a subtype of it gets a SOAP 1.2 stub
            // from this branch.
            if (RadicalChatServiceSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                // Unlike getRadicalChatServiceSoap12, a malformed URL or an AxisFault here is
                // caught below and rethrown as a ServiceException instead of giving null.
                RadicalChatServiceSoap12Stub _stub = new RadicalChatServiceSoap12Stub(new URL(RadicalChatServiceSoap12_address), this);
                _stub.setPortName(getRadicalChatServiceSoap12WSDDServiceName());
                return _stub;
            }
            if (RadicalChatServiceSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                RadicalChatServiceSoapStub _stub = new RadicalChatServiceSoapStub(new URL(RadicalChatServiceSoap_address), this);
                _stub.setPortName(getRadicalChatServiceSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // This is reached when the interface is not RadicalChatServiceSoap or a subtype of it.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // Without a port name, the stub is chosen by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared and the namespace is ignored; for example, any QName
        // whose local part is "RadicalChatServiceSoap" gets the plain-SOAP stub.
        String inputPortName = portName.getLocalPart();
        if ("RadicalChatServiceSoap12".equals(inputPortName)) {
            return getRadicalChatServiceSoap12();
        }
        else if ("RadicalChatServiceSoap".equals(inputPortName)) {
            return getRadicalChatServiceSoap();
        }
        else  {
            // An unrecognised name gets the interface-based stub, which is then given the full
            // QName as its port name.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        // A new QName is built on each call from the fixed namespace and service name.
        return new QName("http://radicalchatservice.valdetix.cz/", "RadicalChatService");
    }

    /**
     * This is built lazily on the first getPorts call and reused afterwards.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://radicalchatservice.valdetix.cz/", "RadicalChatServiceSoap12"));
            ports.add(new QName("http://radicalchatservice.valdetix.cz/", "RadicalChatServiceSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        
// Port names must match exactly, including case, and any other name throws.
if ("RadicalChatServiceSoap12".equals(portName)) {
            setRadicalChatServiceSoap12EndpointAddress(address);
        }
        else 
if ("RadicalChatServiceSoap".equals(portName)) {
            setRadicalChatServiceSoapEndpointAddress(address);
        }
        else
{ 
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Only the local part is used, so the QName's namespace plays no role in the match.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
