/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package com.lanteza.wms.timedtext.model;

public interface ITimedTextPrivateConstants
{
}
