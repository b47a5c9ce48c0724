/*
 * Holds the managed control units of one type, keyed by unit id, each stored as a CUData with the
 * unit and its parent type and id. ManagedCUTracker adds, re-parents and removes units, while the
 * CUProvider query methods list ids, parents and parent types and route state queries and action
 * calls to the unit with the given id. Iterations over the table lock the table, because a removal
 * may run on another thread. Creating, destroying and finding units, and the synchronous
 * invokeAction, are not supported, and the getControlUnit methods throw as well.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.async.ControlUnitASync;
import org.mbs.services.cu.async.ResultCallback;
import org.mbs.services.cu.async.spi.ManagedControlUnitASync;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;

/**
 * A type specific container to hold information of
 * managed Control Units of same type.
 *
 */
class ManagedCUProvider implements CUProvider {

    /**
     * Debug category used for this class's error messages.
     */
    public static final String CAT = "CUADMIN";

    /**
     * The version given by the unit that created this provider; later units are compared with it.
     */
    private final String typeVersion;

    private final Debug debug;
    /**
     * The container with all managed CU-s of the given type, keyed by CU id.
     * Iterations over it are synchronized on the table itself.
     */
    private final Dictionary unitsTable;

    ManagedCUProvider(String typeVersion, Debug debugger) {
        this.typeVersion = typeVersion;
        this.debug = debugger;
        // A Hashtable rejects null keys and values, so adding a unit with a null id throws
        // NullPointerException.
        this.unitsTable = new Hashtable(5);
    }

    /**
     * Note, that we get the control units' data from the hashtable's elements
     * so we should synchronize our access on the data hashtable.
     */
    public final boolean hasParentOfType(String parentType) {
        /** Synchronize, since some one else is removing CUs. */
        synchronized (this.unitsTable) {
            Enumeration thisProviderCUs = this.unitsTable.elements();
            CUData cuData = null;
            while (thisProviderCUs.hasMoreElements()) {
                cuData = (CUData) thisProviderCUs.nextElement();
                // Compared as parentType.equals(...), so parentType must not be null; units
                // without a parent type never match.
                if (parentType.equals(cuData.getParentType())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Goes through all the CU-s of this provider and collects all the parent types.
     */
    public final String[] getParentTypes() {
        // The size is read outside the lock and only sets the starting capacity.
        List parentTypes = new ArrayList(this.unitsTable.size());
        /** Synchronize, since some one else is removing CUs. */
        synchronized (unitsTable) {
            Enumeration thisProviderCUs = this.unitsTable.elements();
            while (thisProviderCUs.hasMoreElements()) {
                CUData cuData = (CUData) thisProviderCUs.nextElement();
                String parentType = cuData.getParentType();
                // Null parent types are skipped and repeats are dropped, so two units with parent
                // type "P" yield one "P".
                if (parentType != null && !parentTypes.contains(parentType)) {
                    parentTypes.add(parentType);
                }
            }
        }
        // An empty result comes back as null, not as an empty array.
        return toStringArray(parentTypes);
    }

    public final String getTypeVersion() {
        return this.typeVersion;
    }

    public final void setControlUnitCallback(CUAdminCallback CAdminCallback) {
        /** Synchronize, since some one else is removing CUs. */
        synchronized (unitsTable) {
            Enumeration thisProviderCUs = this.unitsTable.elements();
            Object cu = null;
            while (thisProviderCUs.hasMoreElements()) {
                // Each CU found is given the callback; one that is not a ManagedControlUnit is
                // handled as a ManagedControlUnitASync.
                cu = retrieveControlUnit(thisProviderCUs.nextElement());
                try {
                    if (cu instanceof ManagedControlUnit) {
                        ((ManagedControlUnit) cu).setControlUnitCallback(CAdminCallback);
                    } else {
                        ((ManagedControlUnitASync) cu).setControlUnitCallback(CAdminCallback);
                    }
                } catch (Throwable ex) {
                    // A failure on one unit is logged and the remaining units still get the
                    // callback.
                    debug.error(CAT, "Error setting CU Admin callback to Managed CU "
                                     + cu, ex);
                }
            }
        }
    }

    public final ControlUnit getControlUnit(String cuId) {
        // Units of this provider are reached only through the methods that take a unit id.
        throw new UnsupportedOperationException();
    }

    public final ControlUnitASync getControlUnitASync(String cuId) {
        throw new UnsupportedOperationException();
    }


    public final String[] getControlUnits(String parentType, String parentID) {
        List idList = new ArrayList(this.unitsTable.size());
        /** Synchronize, since some one else is removing CUs. */
        synchronized (unitsTable) {
            Enumeration thisProviderCUs = this.unitsTable.elements();
            CUData cuData = null;
            while (thisProviderCUs.hasMoreElements()) {
                cuData = (CUData) thisProviderCUs.nextElement();
                // The parent match is decided by CUData.hasParent with the given type and id.
                if (cuData.hasParent(parentType, parentID)) {
                    try {
                        // A unit whose getId throws is logged and left out of the result.
                        idList.add(cuData.getCU().getId());
                    } catch (Throwable ex) {
                        debug.error(CAT,
                                    "Error listing children of control unit with type '"
                                    + parentType + "' and ID '{" + parentID + "'", ex);
                    }
                }
            }
        }

        return toStringArray(idList);
    }

    public final String[] getParents(String childID, String parentType) {
        // The parentType argument is not used; an unknown child id throws
        // IllegalArgumentException, and a unit without a parent id yields null.
        CUData cuData = cuData(childID);
        return cuData.getParentId() == null
               ? null
               : new String[]{ cuData.getParentId() };
    }


    public final String[] listControlUnits() {
        List idList = new ArrayList(this.unitsTable.size());
        /** Synchronize, since some one else is removing CUs. */
        synchronized (unitsTable) {
            Enumeration thisProviderCUs = this.unitsTable.elements();
            ControlUnit cu = null;
            while (thisProviderCUs.hasMoreElements()) {
                // A unit whose getId throws is logged and left out, so the result may list fewer
                // ids than the table holds.
                cu = retrieveControlUnit(thisProviderCUs.nextElement());
                try {
                    idList.add(cu.getId());
                } catch (Throwable ex) {
                    debug.error(CAT, "Error listing control units exported " +
                                     "by the factory", ex);
                }
            }
        }

        return toStringArray(idList);
    }


    public final Object queryStateVariable(String cuID, String varID) {
        // An unknown id throws IllegalArgumentException through cu().
        return cu(cuID).queryStateVariable(varID);
    }

    public final void invokeAction(String cuId, String actionId, Object arguments,
                                   ResultCallback resultCallback)
    throws Exception {
        // An unknown id throws IllegalArgumentException to the caller before the callback is used.
        ControlUnit cu = cu(cuId);

        // An async unit gets the callback itself; for a sync unit the result, or any Exception it
        // throws, is passed to the callback instead of being thrown.
        if (cu instanceof ControlUnitASync) {
            ((ControlUnitASync) cu).invokeAction(actionId, arguments, resultCallback);
        } else {
            try {
                resultCallback.setResult(cu.invokeAction(actionId, arguments));
            } catch (Exception ex) {
                resultCallback.setError(ex);
            }
        }
    }

    public final void createControlUnit(String constructorID, Object arguments,
                                        ResultCallback callback)
    throws Exception {
        // These three factory operations always throw, since this provider only wraps units
        // registered as services.
        throw new IllegalArgumentException(
                "No factory for this control unit type found!");
    }

    public final void destroyControlUnit(String controlUnitID, ResultCallback callback)
    throws Exception {
        throw new IllegalArgumentException(
                "No factory for this control unit type found!");
    }

    public final String[] findControlUnits(String finderID, Object constraints)
    throws Exception {
        throw new IllegalArgumentException(
                "No factory for this control unit type found!");
    }

    public Object invokeAction(String controlUnitID, String actionID,
                               Object arguments)
    throws Exception {
        // These three synchronous variants always throw.
        throw new UnsupportedOperationException();
    }

    public String createControlUnit(String constructorID, Object arguments)
    throws Exception {
        throw new UnsupportedOperationException();
    }

    public void destroyControlUnit(String controlUnitID)
    throws Exception {
        throw new UnsupportedOperationException();
    }

    // --------------------------------- IMPLEMENTATION MANAGED CUs METHODS ---------------------------------

    protected boolean hasUnits() {
        // Used by the tracker to tell when a type gets its first unit or loses its last one.
        return !unitsTable.isEmpty();
    }


    protected void addManagedControlUnit(String cuId, ControlUnit cu,
                                         String parentType, String parentID,
                                         String cuTypeVersion) {
        // A second unit with the same id replaces the earlier entry.
        unitsTable.put(cuId, new CUData(cu, parentType, parentID));

        // A version mismatch is only logged; the unit is still stored.
        if (!areVersionsEqual(this.typeVersion, cuTypeVersion)) {
            debug.error(CAT, "Different versions type '" +
                        this.typeVersion + "' != '" +
                        cuTypeVersion + "'. Offending unit='" + cuId + "'");
        }
    }

    protected final CUData getControlUnitData(String cuID) {
        // Returns null for an unknown id.
        return (CUData) this.unitsTable.get(cuID);
    }

    protected final ControlUnit removeManagedControlUnit(String cuID) {
        // The id must be present, since the stored CUData is used directly. The unit is either a
        // ManagedControlUnit or a ManagedControlUnitASync.
        return ((CUData) unitsTable.remove(cuID)).getCU();
    }

    protected final void changeParent(String cuID, String newParentType, String newParentID) {
        // The id must be present; the new parent values replace the old ones in the stored CUData.
        getControlUnitData(cuID).setParent(newParentType, newParentID);
    }

    // ------------------------------------- AUXILIARY METHODS ---------------------------------------------

    private static String[] toStringArray(List strings) {
        // Null or empty lists become null, so callers see null when nothing matches.
        return strings == null || strings.size() <= 0
               ? null
               : (String[]) strings.toArray(new String[strings.size()]);
    }

    /**
     * Returns the control unit with the given id or generates an
     * illegal argument exception if not found.
     *
     * @param cuId
     */
    private final ControlUnit cu(String cuId) {
        // A missing id gives a null element, which retrieveControlUnit turns into null and this
        // method into IllegalArgumentException.
        ControlUnit cu = retrieveControlUnit(this.unitsTable.get(cuId));
        if (cu == null) {
            throw new IllegalArgumentException("ControlUnit with id '" +
                                               cuId +
                                               "' not found!");
        }
        return cu;
    }

    private final CUData cuData(String childId) {
        CUData cuData = (CUData) this.unitsTable.get(childId);
        if (cuData == null) {
            throw new IllegalArgumentException("ControlUnit with id '" +
                                               childId +
                                               "' not found!");
        }
        return cuData;
    }

    private final ControlUnit retrieveControlUnit(Object element) {
        // Null-tolerant so callers can pass a Hashtable lookup result directly.
        return element != null ? ((CUData) element).getCU() : null;
    }

    private final boolean areVersionsEqual(String sourceVersion, String targetVersion) {
        // Two nulls count as equal; for example "1.0" against "1.0" is equal, while "1.0" against
        // null is not.
        return sourceVersion != null
               ? sourceVersion.equals(targetVersion)
               : targetVersion == null;
    }

}
