// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/** What the runtime loads by class name: initialize, then createContext, dispose at the end. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
