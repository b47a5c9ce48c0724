/*
 * Adapts a ControlUnitFactory to the CUProvider interface, passing queries on control units,
 * parents, finders and state variables straight to the factory. The plain getControlUnit,
 * getControlUnitASync, invokeAction, createControlUnit and destroyControlUnit methods throw
 * UnsupportedOperationException. Their ResultCallback forms pass the callback to the factory when
 * it implements ControlUnitFactoryASync; otherwise they run the synchronous factory call at once
 * and report its result or exception through the callback.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.async.ControlUnitASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.async.spi.ControlUnitFactoryASync;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ControlUnitFactory;

class FactoryCUProvider implements CUProvider
{
	
	private final ControlUnitFactory		factory;
	/**
	 * Set once in the constructor and returned as the same array by getParentTypes.
	 */
	private final String[]					parentTypes;
	private final String					typeVersion;

	protected FactoryCUProvider( final ControlUnitFactory factory, final String[] parentTypes, final String typeVersion )
	{
		this.factory = factory;
		this.parentTypes = parentTypes;
		this.typeVersion = typeVersion;
	}
	
	public String[] getParentTypes()
	{
		return this.parentTypes;
	}
	
	public boolean hasParentOfType( final String parentType )
	{
		// A null parentTypes matches nothing; with a non-empty array, a null parentType throws
		// NullPointerException at the equals call.
		for ( int i = 0; ( null != parentTypes ) && ( i < parentTypes.length ); i++ )
		{
			if ( parentType.equals( parentTypes[ i ] ) )
			{
				return true;
			}
		}
		return false;
	}

	public String getTypeVersion()
	{
		return typeVersion;
	}

	public void setControlUnitCallback( CUAdminCallback adminCallback )
	{
		factory.setControlUnitCallback( adminCallback );
	}

	public ControlUnit getControlUnit( String cuId )
	{
		throw new UnsupportedOperationException();
	}

	public ControlUnitASync getControlUnitASync( String cuId )
	{
		throw new UnsupportedOperationException();
	}

	public String[] getControlUnits(final String parentType, final String parentId)
	{
		return factory.getControlUnits( parentType, parentId );
	}

	public String[] listControlUnits()
	{
		return factory.listControlUnits();
	}

	public String[] findControlUnits( final String finderID, final Object arguments ) throws Exception
	{
		return factory.findControlUnits( finderID, arguments );
	}

	public String[] getParents( final String childId, final String parentType )
	{
		return factory.getParents( childId, parentType );
	}

	public Object queryStateVariable( final String cuId, final String varId )
	{
		return factory.queryStateVariable( cuId, varId );
	}

	public Object invokeAction(final String controlUnitID, final String actionID, final Object arguments)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public String createControlUnit(final String constructorID, final Object arguments)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public void destroyControlUnit(final String controlUnitID) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public void invokeAction(final String cuId, final String actionId, final Object arguments,
		final ResultCallback resultCallback) throws Exception
	{
		// An asynchronous factory reports through resultCallback itself; the synchronous branch
		// calls it exactly once before returning.
		if ( factory instanceof ControlUnitFactoryASync )
		{
			( ( ControlUnitFactoryASync )factory ).invokeAction( cuId, actionId, arguments, resultCallback );
		}
		else
		{
			try
			{
				resultCallback.setResult( factory.invokeAction( cuId, actionId, arguments ) );
			}
			catch (Exception e)
			{
				// Exceptions from the factory call go to the callback rather than to the caller,
				// so this path returns normally.
				resultCallback.setError( e );
			}
		}
	}

	public void createControlUnit(final String constructorId, final Object arguments,
		final ResultCallback resultCallback) throws Exception
	{
		// Same pattern as invokeAction: pass to the async factory, or call the synchronous method
		// and report its result or error.
		if ( factory instanceof ControlUnitFactoryASync )
		{
			( ( ControlUnitFactoryASync )factory ).createControlUnit( constructorId, arguments, resultCallback );
		}
		else
		{
			try
			{
				resultCallback.setResult( factory.createControlUnit( constructorId, arguments ) );
			}
			catch (Exception e)
			{
				resultCallback.setError( e );
			}
		}
	}

	public void destroyControlUnit(final String cuId, final ResultCallback resultCallback) throws Exception
	{
		if ( factory instanceof ControlUnitFactoryASync )
		{
			( ( ControlUnitFactoryASync )factory ).destroyControlUnit( cuId, resultCallback );
		}
		else
		{
			try
			{
				factory.destroyControlUnit( cuId );
				// The synchronous destroy returns nothing, so success is reported as a null
				// result.
				resultCallback.setResult( null );
			}
			catch ( Exception e)
			{
				resultCallback.setError( e );
			}
		}
	}
		
}
