// Stand-in for the SpaceSDK host, which is not available: a host service.
package space.sdk.core.service;

public interface Service<T> {
    void init();

    String getName();

    void register(T obj);

    LogServiceOld getLogger();
}
