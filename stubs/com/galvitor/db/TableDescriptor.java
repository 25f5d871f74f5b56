// Stand-in for the platform's table description: only named in signatures, so it is empty.
package com.galvitor.db;

public interface TableDescriptor {
}
