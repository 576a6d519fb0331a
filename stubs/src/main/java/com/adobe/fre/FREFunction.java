// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/** A function that the AIR application calls by its registered name. */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
