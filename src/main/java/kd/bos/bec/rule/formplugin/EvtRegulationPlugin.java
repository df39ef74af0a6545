/*
 * Form plugin for editing an execution rule. Before a save, beforeDoOperation checks the required
 * fields and refuses records with no primary key. It then calls setExplain, which validates the
 * JSON parameter set for the failure-rate or overtime scene and writes a generated explanation.
 * After that it stamps the modify date and rejects shield-subscription rows that are empty or
 * repeated. Clicking the param field opens the evt_ruleparam dialog with the current parameters
 * and the scene, and closedCallBack stores the dialog's returned map back as JSON.
 */
package kd.bos.bec.rule.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.RuleUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class EvtRegulationPlugin extends AbstractFormPlugin {
	
	private static Log log = LogFactory.getLog(EvtRegulationPlugin.class);
	
	private static final String CONTROL_NUMBER = "number";
	private static final String CONTROL_NAME = "name";
	private static final String CONTROL_TRIGGERTIME = "triggertime";
	private static final String CONTROL_SCENE = "scene";
	private static final String CONTROL_ERRORLEVEL = "errorlevel";
	private static final String CONTROL_DEALOPTION = "dealoption";
	private static final String CONTROL_MODIFYDATE = "modifyDate";
	private static final String CONTROL_EXPLAIN = "explain";
	private static final String CONTROL_PARAM = "param";
	

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Save operations are checked, and setCancel(true) stops the save.
		if (args.getSource() instanceof Save) {
			
			String number = (String)this.getModel().getValue(CONTROL_NUMBER);
			Object name = this.getModel().getValue(CONTROL_NAME);
			String triggerTime = (String)this.getModel().getValue(CONTROL_TRIGGERTIME);
			String scene = (String)this.getModel().getValue(CONTROL_SCENE);
			String level = (String)this.getModel().getValue(CONTROL_ERRORLEVEL);
			String dealOption = (String)this.getModel().getValue(CONTROL_DEALOPTION);
			// The name is read as an Object, so it is tested through toString after a null check.
			if(
					WfUtils.isEmpty(number)
					|| WfUtils.isEmpty(triggerTime)
					|| WfUtils.isEmpty(scene)
					|| WfUtils.isEmpty(level)
					|| WfUtils.isEmpty(dealOption)
					|| name == null || WfUtils.isEmpty(name.toString())
			) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationPlugin_1", "bos-bec-formplugin",  new Object[0]), 3000);
				args.setCancel(true);
				return;
			}
			
			Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
			// A missing primary key marks a record that has never been saved, and such records are
			// refused.
			if (WfUtils.isEmpty(pkValue)) {
				this.getView().showTipNotification(ResManager.loadKDString("事件中心执行规则仅支持修改。", "EvtRegulationPlugin_2", "bos-bec-formplugin", new Object[0]), 3000);
				args.setCancel(true);
			}
			// setExplain shows its own tip when it fails, so only the cancel is set here.
			if(!setExplain(scene, dealOption)) {
				args.setCancel(true);
			}
			DynamicObjectCollection dyns = this.getModel().getEntryEntity("shieldsubs");
			// The modify date is set before the subscription rows are checked. An empty shield
			// list needs no further checks.
			this.getModel().setValue(CONTROL_MODIFYDATE, WfUtils.now());
			if(WfUtils.isEmptyForCollection(dyns)) {
				return;
			}
			//数据过滤重复的规则
			Set<Long> ruleShieldSubs = new HashSet<Long>(dyns.size());
			for(DynamicObject dyn : dyns) {
				// A row without a subscription refuses the save with the required-field tip.
				DynamicObject subscription = dyn.getDynamicObject("subscriptionid");
				if (subscription == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationPlugin_1", "bos-bec-formplugin",  new Object[0]), 3000);
					args.setCancel(true);
					return;
				}
				ruleShieldSubs.add(subscription.getLong("id"));
			}
			// Duplicates collapse in the set. For example, rows with ids 7, 9 and 7 give a set of
			// 2 against 3 rows, so the save is cancelled.
			if(ruleShieldSubs.size() < dyns.size()) {
				this.getView().showTipNotification(ResManager.loadKDString("屏蔽规则的订阅列表有重复数据，请重新选择或删除重复数据。", "EvtRegulationPlugin_3", "bos-bec-formplugin",  new Object[0]), 3000);
				args.setCancel(true);
			}

		}
	}

	/**
	 * Validates the param JSON for the given scene and, when it is valid, writes the explanation
	 * built by RuleUtil into the explain field. It returns false after showing a tip on any
	 * failure. Scenes other than failureRate and overtime pass with no checks and leave the
	 * explain field unchanged.
	 */
	private boolean setExplain(String scene, String dealOption) {
		
		String paramJson = (String)this.getModel().getValue(CONTROL_PARAM);
		Map<String, Object> paramMap = null;
		
		if("failureRate".equals(scene)) {
			
			if(WfUtils.isEmpty(paramJson)) {
				this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集不能为空。", "EvtRegulationPlugin_4", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			
			try {
				// A parse failure is reported to the user as a format problem and logged, not
				// thrown.
				paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			} catch(Exception ex) {
				this.getView().showTipNotification(ResManager.loadKDString("无法解析参数集，参数集必须为JSON格式。", "EvtRegulationPlugin_11", "bos-bec-formplugin",  new Object[0]), 3000);
				log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :" + WfUtils.getExceptionStacktrace(ex));
				return false;
			}
			
			if(paramMap == null || paramMap.get("failureRate") == null || paramMap.get("baseCount") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集中failureRate、baseCount不能为空。", "EvtRegulationPlugin_5", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			// The -1 sentinels stay in place when a value fails to parse in the try below. The
			// range checks that follow then reject it with a tip.
			double failureRate = -1;
			String failureRateStr = "";
			int baseCount = -1;
			
			try {
				failureRateStr = paramMap.get("failureRate").toString();
				failureRate = Double.parseDouble(failureRateStr);
				baseCount = Integer.parseInt(paramMap.get("baseCount").toString());
			} catch(Exception ex) {
				log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :" + WfUtils.getExceptionStacktrace(ex));
			}
			// The rate must lie in (0, 1] with at most two decimals. The substring starting at the
			// dot may be at most three characters long, so 0.25 gives .25 and passes, while 0.255
			// gives .255 and fails. The value 1 has no dot and passes.
			if(failureRate <= 0 || failureRate > 1 || failureRateStr.contains(".") && failureRateStr.substring(failureRateStr.indexOf(".")).length()>3) {
				this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集中failureRate必须为0-1之间小数点后不超过两位的小数。", "EvtRegulationPlugin_6", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			if(baseCount <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("参数集中的baseCount必须为大于0的正整数。", "EvtRegulationPlugin_12", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			// Reached only after every check has passed, so the explain text is built from
			// validated parameters.
			this.getModel().setValue(CONTROL_EXPLAIN, RuleUtil.getExplainForFailureRate(paramMap, dealOption));
		} else if("overtime".equals(scene)) {
			if(WfUtils.isEmpty(paramJson)) {
				this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集不能为空。", "EvtRegulationPlugin_7", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			try {
				paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			} catch(Exception ex) {
				this.getView().showTipNotification(ResManager.loadKDString("无法解析参数集，参数集必须为JSON格式。", "EvtRegulationPlugin_11", "bos-bec-formplugin",  new Object[0]), 3000);
				log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :" + WfUtils.getExceptionStacktrace(ex));
				return false;
			}
			if(paramMap == null || paramMap.get("overtimeDuration") == null || paramMap.get("overtimeRate") == null || paramMap.get("baseCount") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeDuration、overtimeRate和baseCount不能为空。", "EvtRegulationPlugin_8", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			long overtimeDuration = -1;
			double overtimeRate = -1;
			String overtimeRateStr = "";
			int baseCount = -1;
			// Values are parsed in order. If overtimeDuration fails to parse, the later values
			// also keep -1, and the duration check reports first.
			try {
				overtimeDuration = Long.parseLong(paramMap.get("overtimeDuration").toString());
				overtimeRateStr = paramMap.get("overtimeRate").toString();
				overtimeRate = Double.parseDouble(overtimeRateStr);
				baseCount = Integer.parseInt(paramMap.get("baseCount").toString());
			} catch(Exception ex) {
				log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :" + WfUtils.getExceptionStacktrace(ex));
			}
			if(overtimeDuration <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeDuration必须为大于0的正整数。", "EvtRegulationPlugin_10", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			// Applies the same two-decimal rule in (0, 1] as the failure-rate scene.
			if(overtimeRate <= 0 || overtimeRate > 1 || overtimeRateStr.contains(".") && overtimeRateStr.substring(overtimeRateStr.indexOf(".")).length()>3) {
				this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeRate必须为0-1之间小数点后不超过两位的小数。", "EvtRegulationPlugin_9", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			if(baseCount <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("参数集中的baseCount必须为大于0的正整数。", "EvtRegulationPlugin_12", "bos-bec-formplugin",  new Object[0]), 3000);
				return false;
			}
			this.getModel().setValue(CONTROL_EXPLAIN, RuleUtil.getExplainForOvertime(paramMap, dealOption));
		}
		return true;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Cached rule overtime data is dropped after a successful save so that the next read
			// picks up the new parameters.
			EvtCacheHelper.removeRuleOvertimes();
			// The form closes only after a successful save, so a failed save leaves it open.
			this.getView().close();
		}
	}
	
	@Override
	public void registerListener(EventObject eventObject) {
		// Registers the param field so that clicking it reaches click.
		this.addClickListeners(new String[] { CONTROL_PARAM });
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if(CONTROL_PARAM.equals(key)) {
			String paramJson = (String)this.getModel().getValue(CONTROL_PARAM);
			// An empty param field starts with an empty map; otherwise the stored JSON is parsed.
			// The scene is then added so the dialog knows which fields to show and check.
			Map<String, Object> paramMap = new HashMap<String, Object>(4);
			if(WfUtils.isNotEmpty(paramJson)) {
				paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
			}
			String scene = (String)this.getModel().getValue(CONTROL_SCENE);
			paramMap.put(CONTROL_SCENE, scene);
			
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("evt_ruleparam");	
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParams(paramMap);
			// The action id param routes the dialog's result to closedCallBack.
			showParameter.setCloseCallBack(new CloseCallBack(this, CONTROL_PARAM));	
			this.getView().showForm(showParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// A blank or missing return leaves the stored parameters unchanged.
		if (StringUtils.isBlank(returnData)) {
			return;
		}
		if (CONTROL_PARAM.equalsIgnoreCase(actionId)) {
			// The returned map replaces the stored JSON whole. For example, after switching from
			// overtime to failure rate, overtimeRate and overtimeDuration are no longer stored.
			this.getModel().setValue(CONTROL_PARAM, SerializationUtils.toJsonString(returnData));
		}
		super.closedCallBack(closedCallBackEvent);
	}
}
