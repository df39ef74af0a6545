/* Stand-in for the host platform class kd.bos.workflow.engine.WfConfigurationUtil: the workflow's settings. */
package kd.bos.workflow.engine;

public final class WfConfigurationUtil {
    private static volatile boolean enableShowMutiLangLog;

    private WfConfigurationUtil() {
    }

    /** Whether logs are shown in languages other than zh_CN; off unless set. */
    public static boolean isEnableShowMutiLangLog() {
        return enableShowMutiLangLog;
    }

    /** Host side: changes the setting. */
    public static void setEnableShowMutiLangLog(boolean enable) {
        enableShowMutiLangLog = enable;
    }
}
