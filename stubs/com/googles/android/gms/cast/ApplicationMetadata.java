// Stand-in for Play services' Cast ApplicationMetadata (com.google.android.gms.cast): the receiver app a device runs; nothing is read from it.
package com.googles.android.gms.cast;

public class ApplicationMetadata {
}
