/*
 * Watches control unit factory services and keeps the shared cuProviders table, keyed by control
 * unit type, in step with them. When a factory arrives, it is wrapped in a FactoryCUProvider
 * together with the parent types and version read from its service properties, and stored under
 * its type. When it goes away, its entry is dropped. The table is locked while it is checked or
 * changed. While the tracker is active, each change sends a type-added or type-removed event
 * through cuAdminCallback.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.Hashtable;

import org.mbs.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Tracks {@link ControlUnitFactory} services and registers them as control unit providers.
 * The optional 'mbs.control.parent.type' property gives the supported parent types.
 */
class CUFactoryTracker extends ManagedObjectsTracker {
  public static final String CAT = "CUADMIN.CU_FACTORY_TRACKER";
  
  private final Hashtable cuProviders;
  
  CUFactoryTracker(Hashtable cuProviders, BundleContext bc, Debug debug) {
    super(bc, debug, ControlUnitFactory.class);
    this.cuProviders = cuProviders;
  }

  public Object addingService(ServiceReference reference) {
    String type = getType(reference);
    
    if (debug.isDebugOn(CAT, 4)) {
      debug.debug(CAT, "addingService: type: " + type);
    }
    
    ControlUnitFactory factory = (ControlUnitFactory) bc.getService(reference);
    if (factory == null) {
      if (debug.isDebugOn(CAT, 4)) {
        debug.debug(CAT, "addingService:   factory object is null!");
      }
      
      return null;
    }
    
    // The duplicate check and the put share one lock, so two factories of the same type cannot
    // both be stored.
    synchronized (cuProviders) {
      if (cuProviders.containsKey(type)) {
        if (debug.isDebugOn(CAT, 1)) {
          debug.error(CAT, "addingService:   Factory for type '"
              + type + "' registered, but there is already provider for this type of control units!");
        }
        
        // A second factory for a type already present is refused, and the first provider stays in
        // the table; the refused service is given back, since it is not tracked.
        bc.ungetService(reference);
        return null;
      }
      
      // The callback is given to the factory before its provider is published in the table.
      factory.setControlUnitCallback(cuAdminCallback);
      
      FactoryCUProvider provider = new FactoryCUProvider(factory, getParentTypes(reference), getVersion(reference));
      cuProviders.put(type, provider);
    }
    
    if (debug.isDebugOn(CAT, 4)) {
      debug.debug(CAT, "addingService:   active: " + active);
    }
    
    // While inactive, the table is still updated, but no type-added event is sent.
    if (active) {
      // 3: control unit type added
      cuAdminCallback.controlUnitEvent(3, type, null);
    }
    
    return factory;
  }

  public void modifiedService(ServiceReference reference, Object service) {}
  
  public void removedService(ServiceReference reference, Object service) {
    String type = getType(reference);
    
    if (debug.isDebugOn(CAT, 4)) {
      debug.debug(CAT, "removedService: type: " + type);
    }
    
    synchronized (cuProviders) {
      ControlUnitFactory factory = (ControlUnitFactory) cuProviders.get(type);
      
      factory.setControlUnitCallback(null);
      // Callback clearing, ungetting the service and removing the entry all happen under the same
      // lock that addingService uses.
      bc.ungetService(reference);
      
      cuProviders.remove(type);
    }
    
    if (debug.isDebugOn(CAT, 4)) {
      debug.debug(CAT, "removedService:   active: " + active);
    }
    
    if (active) {
      // 4: control unit type removed
      cuAdminCallback.controlUnitEvent(4, type, null);
    }
  }
  
  private String[] getParentTypes(ServiceReference reference) {
    Object parentTypeProperty = reference.getProperty("mbs.control.parent.type");
    // A missing property gives null, which means no parent types are known.
    if (parentTypeProperty == null) return null;
    
    if (parentTypeProperty instanceof String[]) {
      return (String[]) parentTypeProperty;
    }
    
    if (parentTypeProperty instanceof String) {
      // A single String becomes a one-element array, so "gw" gives {"gw"}. A String[] is returned
      // unchanged.
      return new String[] {(String) parentTypeProperty};
    }
    
    if (debug.isDebugOn(CAT, 4)) {
      debug.warn(CAT, "getParentTypes: CU Registration Property 'mbs.control.parent.type' is '"
          + parentTypeProperty.getClass().getName() + "' (unsupported type)");
    }
    
    // Any other property type is logged and treated like a missing property.
    return null;
  }
}
