/*
 * Hands every caller the same EvtServiceImpl, created once when this class initialises.
 */
package kd.bos.bec.engine;

/**
 * @Description 事件中心工具类
 */
public class EvtUtils {

    private static final EvtService EVT_SERVICE = new EvtServiceImpl();

    private EvtUtils() {
    }

    public static EvtService getEvtService() {
        return EVT_SERVICE;
    }
}
