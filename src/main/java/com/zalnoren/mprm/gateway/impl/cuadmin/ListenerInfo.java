/*
 * Pairs a listener object with its ServiceReference and an optional OSGi Filter, and tests event
 * dictionaries such as EventData against that filter.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

class ListenerInfo
{
	private final Object				listener;
	private final ServiceReference		reference;
	private final Filter				filter;

	ListenerInfo( Object listener, ServiceReference reference, Filter filter )
	{
		this.listener = listener;
		this.reference = reference;
		this.filter = filter;
	}
	
	Object getListener()
	{
		return listener;
	}
	
	ServiceReference getReference()
	{
		return reference;
	}
	
	Filter getFilter()
	{
		return filter;
	}
	
	boolean isMatching( final Dictionary table )
	{
		// A null filter accepts every event; otherwise the Filter matches against the dictionary's
		// properties.
		return ( null == filter ) || filter.match( table );
	}
	
}
