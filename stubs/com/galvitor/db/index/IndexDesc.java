// Stand-in for the platform's index description: only named in signatures, so it is empty.
package com.galvitor.db.index;

public interface IndexDesc {
}
