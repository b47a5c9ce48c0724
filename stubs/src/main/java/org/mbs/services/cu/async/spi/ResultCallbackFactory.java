/* Replacement of an outside API, written from its callers in this project (called members only). */
package org.mbs.services.cu.async.spi;

import org.mbs.services.cu.async.ResultCallback;

public interface ResultCallbackFactory {
  ResultCallback getResultCallback(String id);
}
