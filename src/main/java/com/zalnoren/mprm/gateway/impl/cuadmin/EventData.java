/*
 * Carries one listener notification as a read-only Dictionary, so that a ListenerInfo filter can
 * match the event's string properties, and then calls the listener interface that fits the event
 * kind. Each initEventData overload fills a contiguous slice of the elements array, and two shared
 * enumerations expose only that slice as keys and values. A batch of state variables is matched
 * one variable at a time by rewriting the var id slot. Instances are reused: EventDataPool calls
 * deinitEventData before pooling them, and the next field chains them in an EventsList queue.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.mbs.services.cu.ControlUnitListener;
import org.mbs.services.cu.ControlUnitListenerTS;
import org.mbs.services.cu.HierarchyListener;
import org.mbs.services.cu.HierarchyListenerTS;
import org.mbs.services.cu.StateVariableBatchListener;
import org.mbs.services.cu.StateVariableBatchListenerTS;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.StateVariableListenerTS;

/**
 * A dictionary that represents an event for notifying listeners.
 */
public class EventData extends Dictionary
{
	static final int		SV_EVENT 		= 0;
	static final int		CU_EVENT 		= 1;
	static final int		HIERARCHY_EVENT = 2;

	private static final int	INDEX_PARENT_TYPE = 0;
	private static final int	INDEX_PARENT_ID = 1;
	private static final int	INDEX_EVENT_TYPE	= 2;
	private static final int	INDEX_CU_TYPE	= 3;
	private static final int	INDEX_CU_ID		= 4;
	private static final int	INDEX_VAR_ID	= 5;
	
	/**
	 * The order of KEYS matches the INDEX_ constants, so each event kind's keys form one
	 * contiguous run that the enumerations walk by start and count.
	 */
	private static final String[]	KEYS			= new String []
	{
		"mbs.control.parent.type",
		"mbs.control.parent.id",
		"mbs.control.event.type",
		"mbs.control.type",
		"mbs.control.id",
		"mbs.control.var.id"
	};

	/**
	 * Parallel to KEYS; get reads any slot, but size, keys and elements only cover the slice set
	 * by the last initEventData call.
	 */
	private final String[]						elements 			= new String[ KEYS.length ];
	private final StringArrayEnumeration		elementsEnumeration	= new StringArrayEnumeration();
	private final StringArrayEnumeration		keysEnumeration		= new StringArrayEnumeration();
	/**
	 * Non-null only for a batch state-variable event, and then notifyListener takes the
	 * per-variable batch path.
	 */
	private Dictionary							values;
	private Object								value;
	private int									type;
	private int									eventType;
	private long 						timestamp;
	/**
	 * Link used by EventsList to queue events with no separate node objects.
	 */
	private EventData 							next;
	
	void initEventData( int eventType, String cuType, String cuID, long timestamp )
	{
		this.eventType = eventType;
		setType( CU_EVENT );
		elements[ INDEX_EVENT_TYPE ] = Integer.toString( eventType );
		elements[ INDEX_CU_TYPE ] = cuType;
		elements[ INDEX_CU_ID ] = cuID;
		// Without a control unit id the CU slice is event type and cu type only, from index 2 with
		// count 2; with an id it is indexes 2 to 4.
		final int	count = ( null == cuID ) ? 2 : 3;
		elementsEnumeration.init( elements, INDEX_EVENT_TYPE, count );
		keysEnumeration.init( KEYS, INDEX_EVENT_TYPE, count );
		this.timestamp = timestamp;
	}
	
	void initEventData( String cuType, String cuId, long timestamp )
	{
		elements[ INDEX_CU_TYPE ] = cuType;
		elements[ INDEX_CU_ID ] = cuId;
		elementsEnumeration.init( elements, INDEX_CU_TYPE, 2 );
		keysEnumeration.init( KEYS, INDEX_CU_TYPE, 2 );
		this.timestamp = timestamp;
	}
	
	void initEventData( String cuType, long timestamp )
	{
		elements[ INDEX_CU_TYPE ] = cuType;
		elementsEnumeration.init( elements, INDEX_CU_TYPE, 1 );
		keysEnumeration.init( KEYS, INDEX_CU_TYPE, 1 );
		this.timestamp = timestamp;
	}

	void initEventData( int eventType, String cuType, String cuID, String parentType, String parentId, long timestamp )
	{
		this.eventType = eventType;
		setType( HIERARCHY_EVENT );
		elements[ INDEX_EVENT_TYPE ] = Integer.toString( eventType );
		elements[ INDEX_CU_TYPE ] = cuType;
		elements[ INDEX_CU_ID ] = cuID;
		elements[ INDEX_PARENT_TYPE ] = parentType;
		elements[ INDEX_PARENT_ID ] = parentId;
		// Indexes 0 to 4 cover parent type, parent id, event type, cu type and cu id; the var id
		// slot is left out.
		elementsEnumeration.init( elements, INDEX_PARENT_TYPE, 5 );
		keysEnumeration.init( KEYS, INDEX_PARENT_TYPE, 5 );
		this.timestamp = timestamp;
	}
	
	void initEventData( String cuType, String cuId, String varId, Object value, long timestamp )
	{
		setType( SV_EVENT );
		this.value = value;
		elements[ INDEX_CU_TYPE ] = cuType;
		elements[ INDEX_CU_ID ] = cuId;
		elements[ INDEX_VAR_ID ] = varId;
		// Indexes 3 to 5 are cu type, cu id and var id, so a filter can test a single variable.
		elementsEnumeration.init( elements, INDEX_CU_TYPE, 3 );
		keysEnumeration.init( KEYS, INDEX_CU_TYPE, 3 );
		this.timestamp = timestamp;
	}
	
	void initEventData( String cuType, String cuID, Dictionary values, long timestamp )
	{
		// Sets up a state-variable event with no var id or value; notifySVListenerBatch fills the
		// var id slot for each key of values.
		initEventData( cuType, cuID, ( String )null, null, timestamp );
		this.values = values;
	}
	
	void deinitEventData()
	{
		// Clearing every slot makes get return null for keys outside the next event's slice, since
		// get does not check the slice.
		for ( int	i = 0; i < elements.length; )
		{
			elements[ i++ ] = null;
		}
		values = null;
		value = null;
		timestamp = 0;
	}
	
	void notifyListener( final ListenerInfo data )
	{
		// A batch event is matched per variable inside notifySVListenerBatch, not once against the
		// whole event here.
		if ( ( null != values ) && ( SV_EVENT == getType() ) )
		{
			notifySVListenerBatch( data );
		}
		else
		{
			if ( data.isMatching( this ) )
			{
				notifyListener( data.getListener() );
			}
		}
	}
	
	private void notifyListener( final Object listener )
	{
		// A listener that is neither the TS nor the plain interface of the event kind fails the
		// cast with ClassCastException.
		switch ( getType() )
		{
		case SV_EVENT:
			if ( listener instanceof StateVariableListenerTS )
			{
				( ( StateVariableListenerTS )listener ).stateVariableChanged( elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], elements[ INDEX_VAR_ID ], value, timestamp );
			}
			else
			{
				( ( StateVariableListener )listener ).stateVariableChanged( elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], elements[ INDEX_VAR_ID ], value );
			}
			break;
		case CU_EVENT:
			if ( listener instanceof ControlUnitListenerTS )
			{
				( ( ControlUnitListenerTS )listener ).controlUnitEvent( eventType, elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], timestamp );
			}
			else
			{
				( ( ControlUnitListener )listener ).controlUnitEvent( eventType, elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ] );
			}
			break;
		case HIERARCHY_EVENT:
			if ( listener instanceof HierarchyListenerTS )
			{
				( ( HierarchyListenerTS )listener ).hierarchyChanged( eventType, elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], elements[ INDEX_PARENT_TYPE ], elements[ INDEX_PARENT_ID ], timestamp );
			}
			else
			{
				( ( HierarchyListener )listener ).hierarchyChanged( eventType, elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], elements[ INDEX_PARENT_TYPE ], elements[ INDEX_PARENT_ID ] );
			}
			break;
		}
	}
	
	private void notifySVListenerBatch( final ListenerInfo data )
	{
		final Object			listener = data.getListener();
		// Batch listeners get one Hashtable of the matching variables; other listeners get one
		// call per matching variable.
		final Dictionary		valuesBatch = ( ( listener instanceof StateVariableBatchListener ) ||
			( listener instanceof StateVariableBatchListenerTS ) ) ? new Hashtable( values.size() ) : null;
		
		for ( final Enumeration	svIDs = values.keys(); svIDs.hasMoreElements(); )
		{
			final String		svID = ( String )svIDs.nextElement();
			// The filter sees this dictionary, so each key is placed in the var id slot before
			// matching; the last key stays there after the loop.
			elements[ INDEX_VAR_ID ] = svID;
			if ( data.isMatching( this ) )
			{
				if ( null != valuesBatch )
				{
					// Example: values {a=1, b=2} with a filter on var id a gives a batch listener
					// {a=1} in a single call.
					valuesBatch.put( svID, values.get( svID ) );
				}
				else
				{
					if ( listener instanceof StateVariableListenerTS )
					{
						( ( StateVariableListenerTS )listener ).stateVariableChanged( elements[ INDEX_CU_TYPE ],
							elements[ INDEX_CU_ID ], svID, values.get( svID ), timestamp );
					}
					else
					{
						( ( StateVariableListener )listener ).stateVariableChanged( elements[ INDEX_CU_TYPE ],
							elements[ INDEX_CU_ID ], svID, values.get( svID ) );
					}
				}
			}
		}
		// No call is made when no variable matched the filter.
		if ( ( null != valuesBatch ) && ( !valuesBatch.isEmpty() ) )
		{
			if ( listener instanceof StateVariableBatchListenerTS )
			{
				( ( StateVariableBatchListenerTS )listener ).stateVariablesChanged( elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], valuesBatch, timestamp );
			}
			else
			{
				( ( StateVariableBatchListener )listener ).stateVariablesChanged( elements[ INDEX_CU_TYPE ],
					elements[ INDEX_CU_ID ], valuesBatch );
			}
		}
	}
	
	/**
	 * Looks up the six known keys whether or not they are in the active slice; any other key gives
	 * null.
	 */
	public Object get( Object key )
	{
		if ( "mbs.control.type".equals( key ) )
		{
			return elements[ INDEX_CU_TYPE ];
		}
		else if ( "mbs.control.id".equals( key ) )
		{
			return elements[ INDEX_CU_ID ];
		}
		else if ( "mbs.control.var.id".equals( key ) )
		{
			return elements[ INDEX_VAR_ID ];
		}
		else if ( "mbs.control.event.type".equals( key ) )
		{
			return elements[ INDEX_EVENT_TYPE ];
		}
		else if ( "mbs.control.parent.type".equals( key ) )
		{
			return elements[ INDEX_PARENT_TYPE ];
		}
		else if ( "mbs.control.parent.id".equals( key ) )
		{
			return elements[ INDEX_PARENT_ID ];
		}
		return null;
	}

	public boolean isEmpty()
	{
		// Stays false even when the slice count is 0.
		return false;
	}

	public final int size()
	{
		return elementsEnumeration.getSize();
	}

	public final Enumeration elements()
	{
		// Each call resets and returns the same enumeration, so calling it again restarts an
		// enumeration already handed out.
		return elementsEnumeration.reset();
	}

	public final Enumeration keys()
	{
		return keysEnumeration.reset();
	}

	public Object put( Object key, Object value )
	{
		// The event is read-only to listeners and filters; put and remove always throw.
		throw new RuntimeException( "Cannot modify this dictionary" );
	}

	public final Object remove(Object key)
	{
		throw new RuntimeException( "Cannot modify this dictionary" );
	}

	void setType( final int  type )
	{
		this.type = type;
	}
	
	int getType()
	{
		return type;
	}

	long getTimestamp() {
		return timestamp;
	}

	void setNext( EventData next )
	{
		this.next = next;
	}
	
	EventData getNext()
	{
		return next;
	}
	
	private static class StringArrayEnumeration implements Enumeration
	{
		private String[]	array;
		private int			startElement;
		private int			elementsCount;
		private int			currentIndex;
		
		void init( String[] array, int startElement, int elementsCount )
		{
			this.array = array;
			this.startElement = startElement;
			this.elementsCount = elementsCount;
			reset();
		}
		
		Enumeration reset()
		{
			this.currentIndex = this.startElement;
			return this;
		}
		
		int getSize()
		{
			return this.elementsCount;
		}
		
		public boolean hasMoreElements()
		{
			// False before init, when array is null; otherwise true while fewer than elementsCount
			// items have been returned from startElement.
			return ( null != this.array ) && ( this.currentIndex - this.startElement < this.elementsCount );
		}

		public Object nextElement()
		{
			if ( !hasMoreElements() )
			{
				throw new NoSuchElementException();
			}
			return this.array[ this.currentIndex++ ];
		}
		
	}

}
