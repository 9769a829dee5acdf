/*
 * Declares an empty package-private class with no members.
 */
package com.lanteza.wms.stream.live;

class LiveReceiver$1 {
}
