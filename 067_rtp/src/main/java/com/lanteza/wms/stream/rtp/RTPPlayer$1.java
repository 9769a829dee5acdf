/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanteza.wms.stream.rtp;

class RTPPlayer$1
{
}
