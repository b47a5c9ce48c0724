/*
 * Tracks ManagedControlUnit services and sorts each one into a per-type ManagedCUProvider held in
 * a Hashtable it shares with its creator. On add it gets the service, reads the unit id, sets the
 * CU Admin callback, files the unit under its type and, when active, reports either a new type or
 * a new unit. On modify it compares the parent properties with the stored ones and reports the
 * unit leaving its old parent and joining its new one. On removal it drops the unit, clears its
 * callback, drops the provider once it is empty and, when active, reports either the unit or the
 * whole type as gone. Each change to the providers table happens while holding a lock on that
 * table.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.async.spi.ManagedControlUnitASync;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Tracks services by class name and expects them to
 * implement the {@link ManagedControlUnit} interface.
 *
 */
class ManagedCUTracker extends ManagedObjectsTracker {

    /** The CU providers by type; access is synchronized on this table. */
    private final Hashtable cuProviders;

    ManagedCUTracker(Hashtable cusTable, BundleContext bc, Debug debug) {
        // The superclass is given the ManagedControlUnit class as the service type to track.
        super(bc, debug, ManagedControlUnit.class);
        this.cuProviders = cusTable;
    }


    public Object addingService(ServiceReference reference) {
        String type = getType(reference);
        if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
            debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "addingService: type: " + type);
        }
        // A null service or a missing id makes this method return null and leaves the providers
        // unchanged.
        ManagedControlUnit cu = (ManagedControlUnit) bc.getService(reference);

        boolean isFirstUnit = false;
        if (cu == null) {
            if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
                debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "  addingService: cu object is null!");
            }
            return null;
        }
        String cuId = getProperty(reference, "mbs.control.id", true);
        if (cuId == null) {
            if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
                debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "  addingService: cu id is null!");
            }
            // not tracked, so removedService will not give the service back
            bc.ungetService(reference);
            return null;
        }

        /**
         * Register the callback and store the unit atomically
         * with respect to the other tracker callbacks.
         */
        synchronized (this.cuProviders) {
            if (cu instanceof ManagedControlUnit) {
                // The callback is set inside the lock so it is in place before the unit can be
                // seen through its provider.
                cu.setControlUnitCallback(this.cuAdminCallback);
            } else {
                ((ManagedControlUnitASync) cu).setControlUnitCallback(this.cuAdminCallback);
            }

            String typeVersion = getVersion(reference);
            Object curProvider = null;
            curProvider = cuProviders.get(type);

            ManagedCUProvider cuProvider = (ManagedCUProvider) curProvider;
            // The first unit of a type creates its provider, and that unit's version becomes the
            // provider's version.
            if (cuProvider == null) {
                cuProvider = new ManagedCUProvider(typeVersion, debug);
                this.cuProviders.put(type, cuProvider);
            }

            // Read before the add: true means this unit is the first of its type.
            isFirstUnit = !cuProvider.hasUnits();

            cuProvider.addManagedControlUnit(cuId,
                                             cu,
                                             getProperty(reference, "mbs.control.parent.type", false),
                                             getProperty(reference, "mbs.control.parent.id", false),
                                             typeVersion);
        }


        if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
            debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "addingService:   isFirst: " + isFirstUnit
                             + ", active: " + active);
        }
        // Events are sent outside the lock and only while active; a type's first unit sends 3 with
        // no id, and each later unit sends 1 with its id.
        if (active) {
            // 3 - a new type appeared, 1 - a unit was added to a known type
            if (isFirstUnit) {
                this.cuAdminCallback.controlUnitEvent(3, type, null);
            } else {
                this.cuAdminCallback.controlUnitEvent(1, type, cuId);
            }
        }

        return cu;
    }


    public void modifiedService(ServiceReference reference, Object service) {
        String type = getType(reference);
        if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
            debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "modifiedService: type: " + type);
        }

        synchronized (this.cuProviders) {
            // A provider for the type is expected here, since the unit was filed under it when it
            // was added.
            Object curProvider = cuProviders.get(type);
            ManagedCUProvider managedCUProvider = (ManagedCUProvider) curProvider;

            String cuID = getProperty(reference, "mbs.control.id", true);
            CUData cuData = managedCUProvider.getControlUnitData(cuID);
            if (cuData == null) {
                debug.error("CUADMIN.MANAGED_OBJECT_TRACKER", "modifiedService: ManagedCU '" + cuID +
                                 "' of type '" + type +
                                 "' properties changed, but the unit was not found!");
                return;
            }

            String oldParentType, oldParentID, newParentType, newParentID;
            newParentType = getProperty(reference, "mbs.control.parent.type", false);
            newParentID = getProperty(reference, "mbs.control.parent.id", false);

            // Unchanged parent properties send nothing. Moving from parent (A, x) to (B, y) sends
            // 1 for (A, x) and then 2 for (B, y); losing the parent sends only the 1, and gaining
            // one sends only the 2.
            if (!cuData.hasParent(newParentType, newParentID)) {
                oldParentType = cuData.getParentType();
                oldParentID = cuData.getParentId();

                managedCUProvider.changeParent(cuID, newParentType, newParentID);
                // If there was another parent casu, then the hierarchy was
                // really changed (1 - unit removed from the old parent).
                if (oldParentType != null && oldParentID != null) {
                    cuAdminCallback.hierarchyChanged(
                            1,
                            type, cuID,
                            oldParentType, oldParentID);
                }
                // if there is now a parent, it was really changed
                // (2 - unit added to the new parent).
                if (newParentType != null && newParentID != null) {
                    cuAdminCallback.hierarchyChanged(
                            2,
                            type, cuID,
                            newParentType, newParentID);
                }
            } // else - only properties were changed.
        }
    }


    public void removedService(ServiceReference reference, Object service) {
        String type = getType(reference);
        if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
            debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "removedService: type: " + type);
        }
        boolean isLastUnit;
        String cuId;

        // -------------------------------------------------------------
        // Synchronize to do an atomic remove after which no callbacks
        // of the tracker may be invoked on this ManagedCUProvider object.
        // -------------------------------------------------------------
        synchronized (cuProviders) {
            Object curProvider = this.cuProviders.get(type);
            ManagedCUProvider managedCUProvider = (ManagedCUProvider) curProvider;

            // The service is released before the lookup, so it is released even when no provider
            // is found.
            this.bc.ungetService(reference);

            cuId = getProperty(reference, "mbs.control.id", true);
            if (managedCUProvider == null) {
                if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 2)) {
                    debug.warn("CUADMIN.MANAGED_OBJECT_TRACKER", "  removedService: type: " + type + ":" + cuId + ": no tracked privider found!" +
                               " Check if do not register 2 ManagedCUProvider-s with same type and id!");
                }
                // Without a provider for the type there is nothing to remove and no event is sent.
                return;
            }


            ControlUnit cu = managedCUProvider.removeManagedControlUnit(cuId);

            if (cu instanceof ManagedControlUnit) {
                // Clearing the callback stops the removed unit from reporting to the CU Admin.
                ((ManagedControlUnit) cu).setControlUnitCallback(null);
            } else {
                ((ManagedControlUnitASync)cu).setControlUnitCallback(null);
            }

            isLastUnit = !managedCUProvider.hasUnits();
            // The empty provider is dropped, so a later unit of this type creates a new provider
            // with its own version.
            if (isLastUnit) {
                this.cuProviders.remove(type);
            }
        }


        if (debug.isDebugOn("CUADMIN.MANAGED_OBJECT_TRACKER", 4)) {
            debug.debug("CUADMIN.MANAGED_OBJECT_TRACKER", "removedService:   isLastUnit: " + isLastUnit
                             + ", active: " + active);
        }
        // Sent outside the lock and only while active: 4 with no id when the type's last unit is
        // gone, otherwise 2 with the unit's id.
        if (active) {
            // 4 - the type disappeared, 2 - a unit was removed from the type
            if (isLastUnit) {
                this.cuAdminCallback.controlUnitEvent(4, type, null);
            } else {
                this.cuAdminCallback.controlUnitEvent(2, type, cuId);
            }
        }
    }

}
