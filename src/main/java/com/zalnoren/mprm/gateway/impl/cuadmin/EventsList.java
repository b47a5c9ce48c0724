/*
 * Keeps a FIFO queue of EventData linked through their own next fields, with head, tail and a
 * count.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

class EventsList
{
	private EventData					listHead;
	private EventData					listTail;
	private int							listSize;

	boolean isEmpty()
	{
		return 0 == listSize;
	}

	void addLast( final EventData eventData )
	{
		// A null tail means the list is empty, so the event becomes both head and tail.
		if ( null == listTail )
		{
			listTail = eventData;
			listHead = eventData;
			listSize = 1;
		}
		else
		{
			listTail.setNext( eventData );
			listTail = eventData;
			listSize++;
		}
	}
		
	EventData removeFirst()
	{
		final EventData	result = listHead;
		
		if ( null != listHead )
		{
			listHead = listHead.getNext();
			listSize--;
			// Removing the only element also clears the tail, so the next addLast starts a fresh
			// list.
			if ( listTail == result )
			{
				listTail = null;
			}
			// Unlinking the removed event lets it be requeued or pooled without dragging the rest
			// of the chain along.
			result.setNext( null );
		}
		return result;
	}
	
	int getSize()
	{
		return this.listSize;
	}
	
}
