/* Stand-in for the host platform class kd.bos.cache.DistributeCacheHAPolicy: the availability policy of a cache region (no effect in memory). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
