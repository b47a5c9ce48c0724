/*
 * Base of the trackers that turn provider services (factories, managed units) into CU providers.
 * init hands over the admin callback and opens the tracker; events are reported only while
 * active, which starts after the services already registered have been added.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import org.mbs.services.cu.spi.CUAdminCallback;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

abstract class ManagedObjectsTracker extends ServiceTracker {

  protected final BundleContext bc;
  protected final Debug debug;
  protected volatile CUAdminCallback cuAdminCallback;
  protected volatile boolean active;

  ManagedObjectsTracker(BundleContext bc, Debug debug, Class serviceClass) {
    super(bc, serviceClass.getName(), null);
    this.bc = bc;
    this.debug = debug;
  }

  void init(CUAdminCallback cuAdminCallback) {
    this.cuAdminCallback = cuAdminCallback;
    open();
    active = true;
  }

  public void close() {
    active = false;
    super.close();
  }

  protected String getType(ServiceReference reference) {
    return getProperty(reference, "mbs.control.type", true);
  }

  protected String getVersion(ServiceReference reference) {
    return getProperty(reference, "mbs.control.version", false);
  }

  /** The property as a string; a missing mandatory one is logged and gives null. */
  protected String getProperty(ServiceReference reference, String key, boolean mandatory) {
    Object value = reference.getProperty(key);
    if (value == null && mandatory) {
      debug.error("CUADMIN", "Missing service property '" + key + "' of " + reference);
    }
    return value == null ? null : value.toString();
  }
}
