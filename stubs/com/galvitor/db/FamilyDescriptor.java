// Stand-in for the platform's column family description: only named in signatures, so it is empty.
package com.galvitor.db;

public interface FamilyDescriptor {
}
