/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.lanteza.wms.stream.live;

class LivePlayer$1
{}
