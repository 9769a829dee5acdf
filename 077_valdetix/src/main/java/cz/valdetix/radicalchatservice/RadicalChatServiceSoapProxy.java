/*
 * Wraps a RadicalChatServiceSoap stub obtained from RadicalChatServiceLocator behind the same
 * interface, so callers can choose the endpoint address as a plain string. Setup asks the locator
 * for the plain-SOAP port stub. It then either pushes a given endpoint into the stub's endpoint
 * property or reads the stub's default address back into _endpoint. Every operation repeats that
 * setup while no stub exists, then forwards its arguments and result unchanged.
 */
package cz.valdetix.radicalchatservice;

public class RadicalChatServiceSoapProxy implements RadicalChatServiceSoap {
  /**
   * This is null until a caller supplies it or setup reads it back from the stub, and setEndpoint
   * keeps it in step with the stub.
   */
  private String _endpoint = null;
  /**
   * This stays null if the locator returns null or throws, and every call then tries setup again.
   */
  private RadicalChatServiceSoap radicalChatServiceSoap = null;
  
  public RadicalChatServiceSoapProxy() {
    _initRadicalChatServiceSoapProxy();
  }
  
  public RadicalChatServiceSoapProxy(String endpoint) {
    _endpoint = endpoint;
    _initRadicalChatServiceSoapProxy();
  }
  
  private void _initRadicalChatServiceSoapProxy() {
    // A ServiceException from a malformed stored address is swallowed here, leaving the stub null.
    try {
      // This uses the plain-SOAP port and never the SOAP 1.2 one.
      radicalChatServiceSoap = (new RadicalChatServiceLocator()).getRadicalChatServiceSoap();
      if (radicalChatServiceSoap != null) {
        // A caller-given endpoint wins; otherwise the stub's endpoint property, which is the
        // locator's stored address, is copied into _endpoint so getEndpoint reports it.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)radicalChatServiceSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)radicalChatServiceSoap)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * When no stub exists yet, only the field changes; a later setup applies it because a non-null
   * _endpoint is pushed into the new stub.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (radicalChatServiceSoap != null)
      ((javax.xml.rpc.Stub)radicalChatServiceSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  /**
   * This triggers setup if needed, but it can still return null.
   */
  public RadicalChatServiceSoap getRadicalChatServiceSoap() {
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap;
  }
  
  /**
   * If setup still yields no stub, the forwarded call dereferences null and throws
   * NullPointerException rather than RemoteException.
   */
  public String getAPICode() throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    // A RemoteException raised by the stub propagates to the caller unchanged.
    return radicalChatServiceSoap.getAPICode();
  }
  
  public String getImplementedFunctions() throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.getImplementedFunctions();
  }
  
  public void onApplicationStarted() throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onApplicationStarted();
  }
  
  public void onApplicationStopped() throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onApplicationStopped();
  }
  
  /**
   * The client object returned by the service is handed back as it is, with no merging into the
   * argument.
   */
  public Client onClientWantsToConnect(Client client) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientWantsToConnect(client);
  }
  
  public Client onClientConnectionWasAccepted(Client client) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientConnectionWasAccepted(client);
  }
  
  public void onClientConnectionWasRejected(Client client) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onClientConnectionWasRejected(client);
  }
  
  public ChatRoom onClientDisconnected(Client client, ChatRoom chatRoom) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientDisconnected(client, chatRoom);
  }
  
  public Client onClientWantsToStartStreaming(Client client, Stream streamInfo) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientWantsToStartStreaming(client, streamInfo);
  }
  
  public void onClientStoppedStreaming(Client client, Stream streamInfo) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onClientStoppedStreaming(client, streamInfo);
  }
  
  public Client onClientWantsToPlayStream(Client client, Stream streamInfo) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientWantsToPlayStream(client, streamInfo);
  }
  
  public void onClientStoppedPlayingStream(Client client, Stream streamInfo) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onClientStoppedPlayingStream(client, streamInfo);
  }
  
  /**
   * The array goes to the service as given, and the service's returned array is returned directly.
   */
  public Client[] onCheckClients(Client[] client) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onCheckClients(client);
  }
  
  public Client onClientSendMessage(Client clientFrom, String toUID, String color, String message) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onClientSendMessage(clientFrom, toUID, color, message);
  }
  
  /**
   * The four arguments are forwarded in the same order, with no checks here.
   */
  public Client[] onUniversalCall(Client[] clients, String senderName, String eventName, String value) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onUniversalCall(clients, senderName, eventName, value);
  }
  
  public ChatRoom onChatRoomCreated(ChatRoom chatRoom) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onChatRoomCreated(chatRoom);
  }
  
  public ChatRoom[] onCheckChatRooms(ChatRoom[] chatRooms) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    return radicalChatServiceSoap.onCheckChatRooms(chatRooms);
  }
  
  /**
   * Like the other void hooks, this only forwards the call, and any failure arrives as an
   * exception.
   */
  public void onChatRoomClosed(ChatRoom chatRoom) throws java.rmi.RemoteException{
    if (radicalChatServiceSoap == null)
      _initRadicalChatServiceSoapProxy();
    radicalChatServiceSoap.onChatRoomClosed(chatRoom);
  }
  
  
}
