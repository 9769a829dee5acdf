/*
 * Declares the JAX-RPC service that hands out RadicalChatServiceSoap endpoints through two ports,
 * a SOAP 1.2 one and a plain SOAP one. Each port can be reached at its configured address or at a
 * given URL.
 */
package cz.valdetix.radicalchatservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface RadicalChatService extends Service {

    public String getRadicalChatServiceSoap12Address();

    public RadicalChatServiceSoap getRadicalChatServiceSoap12() throws ServiceException;

    public RadicalChatServiceSoap getRadicalChatServiceSoap12(URL portAddress) throws ServiceException;

    public String getRadicalChatServiceSoapAddress();

    public RadicalChatServiceSoap getRadicalChatServiceSoap() throws ServiceException;

    public RadicalChatServiceSoap getRadicalChatServiceSoap(URL portAddress) throws ServiceException;
}
