/*
 * Listener told, with the shared object and the slot, when a slot is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);

	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
