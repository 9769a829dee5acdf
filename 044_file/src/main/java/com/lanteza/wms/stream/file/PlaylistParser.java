package com.lanteza.wms.stream.file;

/**
 * A playlist parser, loaded by class name through PlaylistParserFactory.
 */
public interface PlaylistParser
{
}
