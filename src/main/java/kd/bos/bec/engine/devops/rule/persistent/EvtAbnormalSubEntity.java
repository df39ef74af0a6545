/*
 * Holds one abnormal subscription's id and state as read by EvtServiceImpl. Either value is null
 * when its field was not selected, and neither can change after construction.
 */
package kd.bos.bec.engine.devops.rule.persistent;

/**
 * @Description 异常订阅（evt_abnormalsubs）记录
 */
public class EvtAbnormalSubEntity {

    private final Long subscriptionId;

    private final String subState;

    public EvtAbnormalSubEntity(Long subscriptionId, String subState) {
        this.subscriptionId = subscriptionId;
        this.subState = subState;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public String getSubState() {
        return subState;
    }
}
