/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

/** The platform's database service: hands out named databases. */
public interface DBManager {
  DB getCustomDB(String name) throws IOException;
}
