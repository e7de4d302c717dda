/*
 * Declares lookup of providers by name, connecting and disconnecting them, and per-task transfer
 * progress reporting.
 */
package com.ralderia.home.cloud;

public interface CloudService {
   CloudProvider getProvider(String name);
   boolean connect(CloudProvider provider);
   boolean disconnect(CloudProvider provider);
   int updateProgress(String taskId, double total, double offset, double chunkSize, double transferred);
}
