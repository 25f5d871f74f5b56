// Stand-in for the platform's table handle, returned by createTable and ignored by the gateway.
package com.galvitor.db;

public interface Table {
}
