package com.lanteza.wms.client;

/**
 * Common base of the connection and license counters (ConnectionCounter, ConnectionCounterSimple,
 * LicenseCounter).
 */
public abstract class ConnectionCounterBase
{
}
