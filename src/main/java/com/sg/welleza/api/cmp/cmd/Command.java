/*
 * Holds the listeners that each command notifies once its exchange succeeds; eventOnSuccess calls
 * them in the order they were registered.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;

import java.util.ArrayList;

abstract class Command
{
	private ArrayList listeners = new ArrayList();

	
	/**
	 * Adds rather than replaces, so a listener registered twice is notified twice.
	 */
	public void setListener(CMPEventListener l)
	{
		listeners.add(l);
	}
	
	public void eventOnSuccess(Object result) throws CMPException
	{
		for (int i = 0; i < listeners.size(); i++) 
		{
			CMPEventListener listener = (CMPEventListener) listeners.get(i);
			listener.onSuccess(result);
		}
	}
}
