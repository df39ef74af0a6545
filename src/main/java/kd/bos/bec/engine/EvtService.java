package kd.bos.bec.engine;

import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.dataentity.entity.LocaleString;

/**
 * @Description 事件中心服务
 */
public interface EvtService {

    /**
     * @Description 将订阅加入异常订阅列表，状态为"1"
     */
    void addOneAbnormalSub(Long subscriptionId, String dealOption, LocaleString explain);

    /**
     * @Description 恢复异常订阅：记录移出异常订阅列表，保留在异常订阅历史中
     */
    void relieveAbnormalSub(Long abnormalSubId);

    /**
     * @Description 按异常订阅id查询，selectFields为要读取的字段
     */
    List<EvtAbnormalSubEntity> findEvtAbnormalSubEntitysBySubId(List<Long> abnormalSubIds, String selectFields);
}
