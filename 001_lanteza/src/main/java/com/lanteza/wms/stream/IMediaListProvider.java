package com.lanteza.wms.stream;

/**
 * Supplies media lists to an application instance.
 */
public interface IMediaListProvider
{
}
