/*
 * Backs a modal dialog that edits a rule's threshold parameters. afterCreateNewData copies the
 * values passed in the custom show parameters into the fields, scaling fractional rates by 100
 * into whole percentages, and shows only the fields that belong to the passed scene. On the OK
 * click, click validates those same fields, turns percentages back into fractions and hands a map
 * to the parent form before closing. Both methods read the scene from the custom parameters with
 * the same test, so the fields that are checked match the fields that are shown.
 */
package kd.bos.bec.rule.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EvtRegulationParamPlugin extends AbstractFormPlugin {
	
	private static final String BTN_OK = "btnok";
	private static final String CONTROL_BASE_COUNT = "basecount";
	private static final String CONTROL_FAILURE_RATE = "failurerate";
	private static final String CONTROL_OVERTIME_RATE = "overtimerate";
	private static final String CONTROL_OVERTIME_DURATION = "overtimeduration";
	private static final String BASE_COUNT = "baseCount";
	private static final String FAILURE_RATE = "failureRate";
	private static final String OVERTIME_RATE = "overtimeRate";
	private static final String OVERTIME_DURATION = "overtimeDuration";
	private static final String SCENE = "scene";

	@Override
	public void registerListener(EventObject e) {
		// Registers the OK button so that pressing it reaches click.
		this.addClickListeners(new String[] { BTN_OK });
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
		FormShowParameter param = this.getView().getFormShowParameter();
		Map<String, Object> initParam = param.getCustomParams();
		String scene = (String)initParam.get(SCENE);
		// Each value is copied only when present, so a new rule opens with empty fields and the
		// dialog still works.
		if(initParam.get(BASE_COUNT) != null) {
			this.getModel().setValue(CONTROL_BASE_COUNT, initParam.get(BASE_COUNT));
		}
		if(initParam.get(FAILURE_RATE) != null) {
			// Rates arrive as fractions and are shown as percentages: 0.25 times 100 gives 25. The
			// cast expects the caller to pass BigDecimal values here.
			this.getModel().setValue(CONTROL_FAILURE_RATE, ((BigDecimal)initParam.get(FAILURE_RATE)).multiply(new BigDecimal(100)));
		}
		if(initParam.get(OVERTIME_RATE) != null) {
			this.getModel().setValue(CONTROL_OVERTIME_RATE, ((BigDecimal)initParam.get(OVERTIME_RATE)).multiply(new BigDecimal(100)));
		}
		if(initParam.get(OVERTIME_DURATION) != null) {
			this.getModel().setValue(CONTROL_OVERTIME_DURATION, initParam.get(OVERTIME_DURATION));
		}
		// Any scene other than overtime, including a missing one, is treated as the failure-rate
		// scene.
		if("overtime".equals(scene)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_OVERTIME_RATE,CONTROL_OVERTIME_DURATION});
			this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_FAILURE_RATE});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_FAILURE_RATE});
			this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_OVERTIME_RATE,CONTROL_OVERTIME_DURATION});
		}		
		this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_BASE_COUNT});
	}

	@Override
	public void click(EventObject evt) {
		FormShowParameter param = this.getView().getFormShowParameter();
		Map<String, Object> initParam = param.getCustomParams();
		String scene = (String)initParam.get(SCENE);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if(BTN_OK.equals(key)) {
			
			Object baseCountObj = this.getModel().getValue(CONTROL_BASE_COUNT);
			Object failureRateObj = this.getModel().getValue(CONTROL_FAILURE_RATE);
			Object overtimeRateObj = this.getModel().getValue(CONTROL_OVERTIME_RATE);
			Object overtimeDurationObj = this.getModel().getValue(CONTROL_OVERTIME_DURATION);
			
			// The result holds baseCount plus either failureRate, or overtimeRate and
			// overtimeDuration. The scene itself is not returned.
			Map<String, Object> result = new HashMap<String, Object>(3);
			
			// Each failed check shows a three-second tip and returns before returnDataToParent and
			// close, so the dialog stays open for correction.
			if(baseCountObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationParamPlugin_1", "bos-bec-formplugin",  new Object[0]), 3000);
				return;
			}
			
			// The field value is cast to Integer, so the comparisons below work on whole numbers.
			Integer baseCount = (Integer)baseCountObj;
			
			if(baseCount <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("数量阈值必须为大于0的正整数。", "EvtRegulationParamPlugin_2", "bos-bec-formplugin", new Object[0]), 3000);
				return;
			}
			
			result.put(BASE_COUNT, baseCountObj);
			
			if("overtime".equals(scene)) {
				if(overtimeRateObj == null || overtimeDurationObj == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationParamPlugin_1", "bos-bec-formplugin",  new Object[0]), 3000);
					return;
				}
				
				Integer overtimeRate = (Integer)overtimeRateObj;
				
				// The percentage must lie in 1..100 inclusive. This range lets the division below
				// give a fraction in (0, 1].
				if(overtimeRate <= 0 || overtimeRate > 100) {
					this.getView().showTipNotification(ResManager.loadKDString("超时率阈值必须为大于0并且小于等于100的正整数。", "EvtRegulationParamPlugin_3", "bos-bec-formplugin",  new Object[0]), 3000);
					return;
				}
				// Dividing a whole percentage by 100 gives a terminating decimal, so the exact
				// BigDecimal divide has a result. For example, 25 becomes 0.25.
				Double realOvertimeRate = new BigDecimal(overtimeRate).divide(new BigDecimal(100)).doubleValue();
				
				Integer overtimeDuration = (Integer)overtimeDurationObj;
				if(overtimeDuration <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("耗时时长阈值必须为大于0的正整数。", "EvtRegulationParamPlugin_4", "bos-bec-formplugin",  new Object[0]), 3000);
					return;
				}
				result.put(OVERTIME_RATE, realOvertimeRate);
				result.put(OVERTIME_DURATION, overtimeDuration);
			} else {
				if(failureRateObj == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationParamPlugin_1", "bos-bec-formplugin",  new Object[0]), 3000);
					return;
				}

				Integer failureRate = (Integer)failureRateObj;
				
				if(failureRate <= 0 || failureRate > 100) {
					this.getView().showTipNotification(ResManager.loadKDString("失败率阈值必须为大于0并且小于等于100的正整数。", "EvtRegulationParamPlugin_5", "bos-bec-formplugin",  new Object[0]), 3000);
					return;
				}
				Double realFailureRate = new BigDecimal(failureRate).divide(new BigDecimal(100)).doubleValue();
				result.put(FAILURE_RATE, realFailureRate);
			}
			// The map becomes the return data seen by the caller's close callback.
			this.getView().returnDataToParent(result);
		}
	
		// Runs after a successful OK, because every failed validation returns before this point.
		this.getView().close();
		
		super.click(evt); 
		
	}

}
