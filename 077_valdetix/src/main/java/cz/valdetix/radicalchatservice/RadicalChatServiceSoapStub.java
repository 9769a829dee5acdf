/*
 * Builds the client side of a SOAP service whose eighteen operations are described once, in a
 * static table, and invoked by index. The static initializer fills _operations through operation()
 * and param(). The constructor queues bean and array serializer factories in four parallel
 * vectors, which createCall() registers in the service's type mapping on the first call only. Each
 * public method packs its arguments into an array and passes them to invoke() with its fixed
 * index. invoke() needs an endpoint set beforehand, configures a Call from the table entry, sends
 * it and converts the answer to the return class, with getSOAPVersion() as the hook that picks the
 * message version.
 */
package cz.valdetix.radicalchatservice;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis 1.4 JAX-RPC stub of the chat service's SOAP 1.1 port. Every operation is a document/literal
 * wrapped call: the request element carries the operation's name in the service namespace, the
 * answer comes back in "&lt;operation&gt;Result". Client, ChatRoom and Stream travel as beans,
 * their arrays as ArrayOfClient and ArrayOfChatRoom with one element per item.
 */
public class RadicalChatServiceSoapStub extends org.apache.axis.client.Stub implements RadicalChatServiceSoap {

    /**
     * NS is the namespace of every type, parameter and result element, and the prefix of every
     * SOAPAction, so getAPICode is sent with the action NS followed by "getAPICode".
     */
    static final String NS = "http://radicalchatservice.valdetix.cz/";
    static final QName XSD_STRING = new QName("http://www.w3.org/2001/XMLSchema", "string");
    static final QName CLIENT = new QName(NS, "Client");
    static final QName CHATROOM = new QName(NS, "ChatRoom");
    static final QName STREAM = new QName(NS, "Stream");
    static final QName ARRAY_OF_CLIENT = new QName(NS, "ArrayOfClient");
    static final QName ARRAY_OF_CHATROOM = new QName(NS, "ArrayOfChatRoom");

    /**
     * The four vectors are parallel: index i of each describes one XML type, and addBeanType and
     * addArrayType always append to all four together so that createCall can read them back by the
     * same index.
     */
    private Vector cachedSerClasses = new Vector();
    private Vector cachedSerQNames = new Vector();
    private Vector cachedSerFactories = new Vector();
    private Vector cachedDeserFactories = new Vector();

    /**
     * Indexed by the fixed numbers the public methods pass to invoke; the size 18 must stay one
     * above the highest index, or the static initializer fails with
     * ArrayIndexOutOfBoundsException.
     */
    static OperationDesc[] _operations;

    static {
        _operations = new OperationDesc[18];
        _initOperationsDesc();
    }

    /**
     * One parameter of an operation: { name, xml type, java class, item name of an array or null }.
     */
    private static Object[] param(String name, QName type, Class cls, String itemName) {
        // operation() reads this row back by position with casts, so the order name, type, class,
        // item name must not change.
        return new Object[] { name, type, cls, itemName };
    }

    /**
     * A null returnType marks a void operation; otherwise the answer is read from name + "Result",
     * so onCheckClients expects onCheckClientsResult, whose items are named Client because
     * returnItem is set.
     */
    private static OperationDesc operation(String name, QName returnType, Class returnClass, String returnItem, Object[][] params) {
        OperationDesc oper = new OperationDesc();
        oper.setName(name);
        for (int i = 0; i < params.length; i++) {
            // Each parameter is an IN parameter named in NS; the two false flags keep it out of
            // the SOAP headers, so it travels in the body.
            ParameterDesc param = new ParameterDesc(new QName(NS, (String) params[i][0]), ParameterDesc.IN, (QName) params[i][1], (Class) params[i][2], false, false);
            if (params[i][3] != null)
                param.setItemQName(new QName(NS, (String) params[i][3]));
            // Strings may be left out of the request, beans and arrays too (minOccurs 0).
            param.setOmittable(true);
            oper.addParameter(param);
        }
        // returnClass is ignored here, so a void operation has a null return class and invoke
        // hands back its answer unconverted.
        if (returnType == null) {
            oper.setReturnType(XMLType.AXIS_VOID);
        }
        else {
            oper.setReturnType(returnType);
            oper.setReturnClass(returnClass);
            oper.setReturnQName(new QName(NS, name + "Result"));
            if (returnItem != null)
                oper.getReturnParamDesc().setItemQName(new QName(NS, returnItem));
        }
        // Wrapped literal: the arguments become child elements of one element named after the
        // operation, with no encoding attributes.
        oper.setStyle(Style.WRAPPED);
        oper.setUse(Use.LITERAL);
        return oper;
    }

    private static void _initOperationsDesc() {
        // These rows are only read by operation(), so reusing one row in several operations
        // changes nothing between them.
        Object[] client = param("client", CLIENT, Client.class, null);
        Object[] chatRoom = param("chatRoom", CHATROOM, ChatRoom.class, null);
        Object[] streamInfo = param("streamInfo", STREAM, Stream.class, null);
        // An empty table makes operation()'s parameter loop run zero times.
        Object[][] none = new Object[0][];

        _operations[0] = operation("getAPICode", XSD_STRING, String.class, null, none);
        _operations[1] = operation("getImplementedFunctions", XSD_STRING, String.class, null, none);
        _operations[2] = operation("onApplicationStarted", null, null, null, none);
        _operations[3] = operation("onApplicationStopped", null, null, null, none);
        _operations[4] = operation("onClientWantsToConnect", CLIENT, Client.class, null, new Object[][] { client });
        _operations[5] = operation("onClientConnectionWasAccepted", CLIENT, Client.class, null, new Object[][] { client });
        _operations[6] = operation("onClientConnectionWasRejected", null, null, null, new Object[][] { client });
        _operations[7] = operation("onClientDisconnected", CHATROOM, ChatRoom.class, null, new Object[][] { client, chatRoom });
        _operations[8] = operation("onClientWantsToStartStreaming", CLIENT, Client.class, null, new Object[][] { client, streamInfo });
        _operations[9] = operation("onClientStoppedStreaming", null, null, null, new Object[][] { client, streamInfo });
        _operations[10] = operation("onClientWantsToPlayStream", CLIENT, Client.class, null, new Object[][] { client, streamInfo });
        _operations[11] = operation("onClientStoppedPlayingStream", null, null, null, new Object[][] { client, streamInfo });
        // For array operations the parameter and the result both use ArrayOfClient with items
        // named Client, matching the array factory the constructor queues for that type.
        _operations[12] = operation("onCheckClients", ARRAY_OF_CLIENT, Client[].class, "Client", new Object[][] {
                param("client", ARRAY_OF_CLIENT, Client[].class, "Client") });
        // The four rows must be in the order onClientSendMessage puts its arguments into the array
        // it passes to invoke.
        _operations[13] = operation("onClientSendMessage", CLIENT, Client.class, null, new Object[][] {
                param("clientFrom", CLIENT, Client.class, null),
                param("toUID", XSD_STRING, String.class, null),
                param("color", XSD_STRING, String.class, null),
                param("message", XSD_STRING, String.class, null) });
        _operations[14] = operation("onUniversalCall", ARRAY_OF_CLIENT, Client[].class, "Client", new Object[][] {
                param("clients", ARRAY_OF_CLIENT, Client[].class, "Client"),
                param("senderName", XSD_STRING, String.class, null),
                param("eventName", XSD_STRING, String.class, null),
                param("value", XSD_STRING, String.class, null) });
        _operations[15] = operation("onChatRoomCreated", CHATROOM, ChatRoom.class, null, new Object[][] { chatRoom });
        _operations[16] = operation("onCheckChatRooms", ARRAY_OF_CHATROOM, ChatRoom[].class, "ChatRoom", new Object[][] {
                param("chatRooms", ARRAY_OF_CHATROOM, ChatRoom[].class, "ChatRoom") });
        _operations[17] = operation("onChatRoomClosed", null, null, null, new Object[][] { chatRoom });
    }

    /**
     * Passing null makes the next constructor create a fresh axis Service.
     */
    public RadicalChatServiceSoapStub() throws AxisFault {
         this(null);
    }

    public RadicalChatServiceSoapStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
         this(service);
         // The endpoint can only be stored after this(service), since the chained call must come
         // first; without an endpoint every invoke throws NoEndPointException.
         super.cachedEndpoint = endpointURL;
    }

    public RadicalChatServiceSoapStub(javax.xml.rpc.Service service) throws AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");

        // These only queue the mappings; createCall registers them on the first call.
        addBeanType(CLIENT, Client.class);
        addBeanType(CHATROOM, ChatRoom.class);
        addBeanType(STREAM, Stream.class);
        addArrayType(ARRAY_OF_CLIENT, Client[].class, CLIENT, new QName(NS, "Client"));
        addArrayType(ARRAY_OF_CHATROOM, ChatRoom[].class, CHATROOM, new QName(NS, "ChatRoom"));
    }

    /**
     * Bean types store factory classes, array types store factory instances; createCall tells the
     * two apart with instanceof.
     */
    private void addBeanType(QName qName, Class cls) {
        cachedSerQNames.add(qName);
        cachedSerClasses.add(cls);
        cachedSerFactories.add(BeanSerializerFactory.class);
        cachedDeserFactories.add(BeanDeserializerFactory.class);
    }

    private void addArrayType(QName qName, Class cls, QName componentType, QName itemName) {
        cachedSerQNames.add(qName);
        cachedSerClasses.add(cls);
        // For ArrayOfClient the serializer writes each element as an item named Client of type
        // Client.
        cachedSerFactories.add(new ArraySerializerFactory(componentType, itemName));
        cachedDeserFactories.add(new ArrayDeserializerFactory());
    }

    /**
     * The SOAP version of this port's messages.
     */
    protected SOAPConstants getSOAPVersion() {
        // RadicalChatServiceSoap12Stub overrides this to send SOAP 1.2 messages over the same
        // operations.
        return SOAPConstants.SOAP11_CONSTANTS;
    }

    /**
     * Copies the settings cached on the stub onto a new Call; each one is applied only when it was
     * set, otherwise the Call keeps its default.
     */
    protected Call createCall() throws RemoteException {
        try {
            Call _call = super._createCall();
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // The cached properties are copied on every call; invoke sets its own properties
            // afterwards, which override any cached value under the same key.
            Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            // All the type mapping information is registered
            // when the first call is made.
            // The type mapping information is actually registered in
            // the TypeMappingRegistry of the service, which
            // is the reason why registration is only needed for the first call.
            synchronized (this) {
                // The lock on the stub keeps two threads making their first calls at once from
                // both registering the mappings.
                if (firstCall()) {
                    // must set encoding style before registering serializers
                    _call.setEncodingStyle(null);
                    for (int i = 0; i < cachedSerFactories.size(); ++i) {
                        Class cls = (Class) cachedSerClasses.get(i);
                        QName qName = (QName) cachedSerQNames.get(i);
                        Object x = cachedSerFactories.get(i);
                        // Class entries come from addBeanType, factory instances from
                        // addArrayType; an entry of neither kind is skipped.
                        if (x instanceof Class) {
                            Class sf = (Class) cachedSerFactories.get(i);
                            Class df = (Class) cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                        else if (x instanceof javax.xml.rpc.encoding.SerializerFactory) {
                            org.apache.axis.encoding.SerializerFactory sf = (org.apache.axis.encoding.SerializerFactory) cachedSerFactories.get(i);
                            org.apache.axis.encoding.DeserializerFactory df = (org.apache.axis.encoding.DeserializerFactory) cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                    }
                }
            }
            return _call;
        }
        catch (Throwable _t) {
            // Any failure, including a cast of a vector entry, reaches the caller as an AxisFault,
            // which is a RemoteException.
            throw new AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Sends operation number index with the given arguments and returns its answer converted to
     * the operation's return class (null for a void operation).
     */
    private Object invoke(int index, Object[] args) throws RemoteException {
        // The endpoint check comes before createCall, so no Call is built when no endpoint was
        // given.
        if (super.cachedEndpoint == null) {
            throw new NoEndPointException();
        }
        OperationDesc oper = _operations[index];
        Call _call = createCall();
        _call.setOperation(oper);
        _call.setUseSOAPAction(true);
        // The SOAPAction is NS joined directly to the operation name, with no separator.
        _call.setSOAPActionURI(NS + oper.getName());
        _call.setEncodingStyle(null);
        // No xsi:type attributes and no multi-ref elements are written, as literal messages need.
        _call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        // The version comes from the overridable method, so the same invoke serves both the 1.1
        // and the 1.2 port.
        _call.setSOAPVersion(getSOAPVersion());
        _call.setOperationName(new QName(NS, oper.getName()));

        setRequestHeaders(_call);
        setAttachments(_call);
        // args must be in the order of the operation's parameters, since axis maps them to the
        // parameter descriptions by position.
        Object _resp = _call.invoke(args);

        // A RemoteException returned as the answer is thrown here instead of being passed back.
        if (_resp instanceof RemoteException) {
            throw (RemoteException) _resp;
        }
        extractAttachments(_call);
        Class returnClass = oper.getReturnClass();
        // The answer is converted only when it is neither null nor already of the return class,
        // for example an array of another element type turned into Client[].
        if (_resp == null || returnClass == null || returnClass.isInstance(_resp)) {
            return _resp;
        }
        return JavaUtils.convert(_resp, returnClass);
    }

    public String getAPICode() throws RemoteException {
        // Each index must point at the operation of the same name in _operations, or the request
        // goes out as another operation.
        return (String) invoke(0, new Object[] {});
    }

    public String getImplementedFunctions() throws RemoteException {
        return (String) invoke(1, new Object[] {});
    }

    public void onApplicationStarted() throws RemoteException {
        // Void operations discard invoke's answer, which for them is passed back unconverted.
        invoke(2, new Object[] {});
    }

    public void onApplicationStopped() throws RemoteException {
        invoke(3, new Object[] {});
    }

    public Client onClientWantsToConnect(Client client) throws RemoteException {
        return (Client) invoke(4, new Object[] { client });
    }

    public Client onClientConnectionWasAccepted(Client client) throws RemoteException {
        return (Client) invoke(5, new Object[] { client });
    }

    public void onClientConnectionWasRejected(Client client) throws RemoteException {
        invoke(6, new Object[] { client });
    }

    public ChatRoom onClientDisconnected(Client client, ChatRoom chatRoom) throws RemoteException {
        return (ChatRoom) invoke(7, new Object[] { client, chatRoom });
    }

    public Client onClientWantsToStartStreaming(Client client, Stream streamInfo) throws RemoteException {
        return (Client) invoke(8, new Object[] { client, streamInfo });
    }

    public void onClientStoppedStreaming(Client client, Stream streamInfo) throws RemoteException {
        invoke(9, new Object[] { client, streamInfo });
    }

    public Client onClientWantsToPlayStream(Client client, Stream streamInfo) throws RemoteException {
        return (Client) invoke(10, new Object[] { client, streamInfo });
    }

    public void onClientStoppedPlayingStream(Client client, Stream streamInfo) throws RemoteException {
        invoke(11, new Object[] { client, streamInfo });
    }

    public Client[] onCheckClients(Client[] client) throws RemoteException {
        // The cast holds because invoke converts the answer to Client[], the return class of
        // operation 12.
        return (Client[]) invoke(12, new Object[] { client });
    }

    public Client onClientSendMessage(Client clientFrom, String toUID, String color, String message) throws RemoteException {
        return (Client) invoke(13, new Object[] { clientFrom, toUID, color, message });
    }

    public Client[] onUniversalCall(Client[] clients, String senderName, String eventName, String value) throws RemoteException {
        // The four arguments are placed in the order of operation 14's parameter rows.
        return (Client[]) invoke(14, new Object[] { clients, senderName, eventName, value });
    }

    public ChatRoom onChatRoomCreated(ChatRoom chatRoom) throws RemoteException {
        return (ChatRoom) invoke(15, new Object[] { chatRoom });
    }

    public ChatRoom[] onCheckChatRooms(ChatRoom[] chatRooms) throws RemoteException {
        // Operation 16 reads its result items as ChatRoom elements, matching the ArrayOfChatRoom
        // mapping.
        return (ChatRoom[]) invoke(16, new Object[] { chatRooms });
    }

    public void onChatRoomClosed(ChatRoom chatRoom) throws RemoteException {
        // Operation 17 is void, so only a fault or a missing endpoint can reach the caller.
        invoke(17, new Object[] { chatRoom });
    }
}
