/*
 * Hands out EventData objects from an ObjectPool of EventData, calling the initEventData overload
 * that fits each getEventData signature. releaseEventData clears an event with deinitEventData
 * before returning it, so a pooled object holds no references to listener data, and clear shrinks
 * the pool.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;

final class EventDataPool
{
	private static final int	POOL_SIZE 		= 10;
	private static final int	POOL_FACTOR 	= POOL_SIZE;

	private final ObjectPool	pool;
	
	EventDataPool()
	{
		// POOL_FACTOR equals POOL_SIZE, so both arguments are 10.
		pool = new ObjectPool( EventData.class, POOL_SIZE, POOL_FACTOR, 0 );
	}
	
	EventData getEventData( String cuType, String cuID, String varID, Object value, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( cuType, cuID, varID, value, timestamp );
		return result;
	}

	EventData getEventData( String cuType, String cuID, Dictionary values, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( cuType, cuID, values, timestamp );
		return result;
	}

	EventData getEventData( String cuType, String cuId, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( cuType, cuId, timestamp );
		return result;
	}
	
	EventData getEventData( String cuType, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( cuType, timestamp );
		return result;
	}
	
	EventData getEventData( int eventType, String cuType, String cuID, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( eventType, cuType, cuID, timestamp );
		return result;
	}
	
	EventData getEventData( int eventType, String cuType, String cuID, String parentType,
		String parentID, long timestamp )
	{
		final EventData	result = ( EventData )pool.getObject();

		result.initEventData( eventType, cuType, cuID, parentType, parentID, timestamp  );
		return result;
	}
	
	void clear()
	{
		pool.shrink();
	}
	
	void releaseEventData( final EventData eventData )
	{
		// Clearing first ensures the next getEventData caller starts with null slots, values and
		// value.
		eventData.deinitEventData();
		pool.releaseObject( eventData );
	}

}
