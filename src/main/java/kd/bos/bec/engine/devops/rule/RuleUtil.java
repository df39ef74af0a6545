/*
 * Builds the localized explain text of a run rule from its parameter map and deal option. The
 * template is loaded by resource key and filled positionally with the count, the duration and the
 * rate as a percentage, and the action text from dealText comes last.
 */
package kd.bos.bec.engine.devops.rule;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 事件中心执行规则工具类：由规则参数集生成规则说明
 */
public class RuleUtil {

    private static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";

    /** 处理方式：暂停订阅 */
    public static final String DEALOPTION_SUSPENDSUB = "suspendSub";

    private RuleUtil() {
    }

    /**
     * @Description 失败率过高规则的说明，参数集含baseCount、failureRate（小数，如0.35即35%）
     */
    public static LocaleString getExplainForFailureRate(Map<String, Object> params, String dealOption) {
        // Missing map entries print as "null" through String.format, but a missing failureRate
        // fails inside percent.
        return new LocaleString(String.format(
                ResManager.loadKDString("订阅执行次数达到%1$s次且失败率达到%2$s时，%3$s。", "RuleUtil_1", BOS_BEC_FORMPLUGIN),
                params.get("baseCount"), percent(params.get("failureRate")), dealText(dealOption)));
    }

    /**
     * @Description 执行超时规则的说明，参数集含baseCount、overtimeDuration、overtimeRate（小数）
     */
    public static LocaleString getExplainForOvertime(Map<String, Object> params, String dealOption) {
        return new LocaleString(String.format(
                ResManager.loadKDString("订阅执行次数达到%1$s次且耗时超过%2$s毫秒的执行占比达到%3$s时，%4$s。", "RuleUtil_2",
                        BOS_BEC_FORMPLUGIN),
                params.get("baseCount"), params.get("overtimeDuration"), percent(params.get("overtimeRate")),
                dealText(dealOption)));
    }

    /** 0.35 gives "35%". */
    private static String percent(Object rate) {
        // Parsing the value's text keeps the decimal as written. toPlainString is needed because
        // stripping 100 leaves 1E+2, so a rate of 1 gives "100%" and 0.355 gives "35.5%".
        return new BigDecimal(rate.toString()).multiply(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString()
                + "%";
    }

    private static String dealText(String dealOption) {
        // Only "suspendSub" adds the pause to the text; any other option, including null, gets the
        // record-only wording.
        if (DEALOPTION_SUSPENDSUB.equals(dealOption)) {
            return ResManager.loadKDString("将订阅记录到异常订阅列表并暂停订阅", "RuleUtil_3", BOS_BEC_FORMPLUGIN);
        }
        return ResManager.loadKDString("将订阅记录到异常订阅列表", "RuleUtil_4", BOS_BEC_FORMPLUGIN);
    }
}
