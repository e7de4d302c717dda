package com.ralderia.home.cloud;

/**
 * Looks up cloud providers by name and manages their connections.
 */
public interface CloudService {
   CloudProvider getProvider(String name);
   boolean connect(CloudProvider provider);
   boolean disconnect(CloudProvider provider);
   int findRegion(String connector, double tlx, double tly, double brx, double bry);
}
