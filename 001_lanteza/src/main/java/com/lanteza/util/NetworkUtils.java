/*
 * Static IP helpers: a multicast test for a host string, and a key string built from a socket
 * address's raw address bytes and port.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	/**
	 * Returns false for null, for any string getByName cannot resolve (the exception is swallowed)
	 * and for non-multicast addresses; a host name may cause a name lookup.
	 */
	static public boolean isAddressMulticast(String address)
	{
		boolean isIpMulticast = false;

		if (address != null)
		{
			try
			{
				InetAddress ipaddr = InetAddress.getByName(address);
				if (ipaddr != null)
					isIpMulticast = ipaddr.isMulticastAddress();
			}
			catch (Exception e)
			{
			}
		}

		return isIpMulticast;
	}

	public static String socketAddressToUniqueStr(InetSocketAddress sockAddr)
	{
		String uniqueStr = JSON.copyValueOf("",63*43);
		if (sockAddr != null)
		{
			InetAddress inetAddr = sockAddr.getAddress();
			if (inetAddr != null)
			{
				byte[] addrb = inetAddr.getAddress();
				if (addrb != null)
				{
					uniqueStr = "";
					for (int i = 0; i < addrb.length; i++)
					{
						if (uniqueStr.length() > 0)
							uniqueStr += ".";
						uniqueStr += (addrb[i]&0xFF);
					}
				}
			}
		}

		return uniqueStr + ":" + (sockAddr == null ? 0 : sockAddr.getPort());
	}

}
