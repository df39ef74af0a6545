/*
 * Drives a dialog that defines which entity an event acts on and which operation it runs there. On
 * creation it either replays a saved configuration passed as the "config" custom parameter, or
 * starts fresh from the "entity" parameter. Property changes then keep the target entity, relation
 * type, field combos, filter grid and relation description in step. For custom relation types,
 * chanageCustomRelationCfg fills the two field combos and writes their item lists, or an error
 * text, to the page cache, where setRelationDescription and getCloseData read them back. Operation
 * and operation parameters are picked in modal child forms handled by closedCallBack, and the OK
 * button returns getCloseData's JSON to the parent unless it carries an errorInfo message.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Form plugin for the relationship dialog; it registers itself as the F7 listener of the target
 * entity field so that beforeF7Select can narrow that lookup.
 */
public class EntityRelationshipPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	// 页面字段定义开始
	public static final String EVENTENTITY = "evententity";// 触发事件的实体
	public static final String TARGETENTITY = "targetentity";// 目标实体
	public static final String OPERATION = "operation";// 操作
	public static final String OPERATIONNAME = "operationname";// 操作名称
	public static final String ENTITYRANGE = "entityrange";// 实体范围
	/**
	 * Values of the entity range field: the current entity runs an operation on the event entity
	 * itself, while any entity needs a target entity and a relation type.
	 */
	public static final String ENTITYRANGE_CURRENTENTITY = "currententity";// 实体范围 当前实体
	public static final String ENTITYRANGE_ANYENTITY = "anyentity";// 实体范围 任意实体
	public static final String RELATIONTYPE = "relationtype";// 关系类型
	/**
	 * The stream types need only a target entity; the two custom types also need a field mapping
	 * chosen in the custom relation panel.
	 */
	public static final String RELATIONTYPE_UPSTREAM = "upStream";// 关系类型 上游
	public static final String RELATIONTYPE_DOWNSTREAM = "downStream";// 关系类型 下游
	public static final String RELATIONTYPE_CUSTOMUP = "customUp";// 关系类型 自定义上游
	public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";// 关系类型 自定义下游
	public static final String RELATIONDESC = "relationdesc";// 关系描述
	public static final String CUSTOMRELATIONPANEL = "customrelationpanel";// 自定义关系设置面板
	public static final String SRCFIELD = "srcfield";// 源单字段
	public static final String TARGETFIELD = "targetfield";// 实体字段
	public static final String FILTERGRIDAP = "filtergridap";// 实体过滤
	public static final String BTNOK = "btnok";
	/**
	 * Format for page cache keys that hold a combo's error text, e.g. String.format(ERROR_S,
	 * SRCFIELD) gives "Error_srcfield".
	 */
	public static final String ERROR_S = "Error_%s";
	public static final String NUMBER = "number";
	/**
	 * Key in the close data JSON; when it holds non-blank text the OK button shows it and keeps
	 * the dialog open.
	 */
	public static final String ERRORINFO = "errorInfo";
	public static final String ID = "id";
	public static final String OPERATEPARAMSCONF = "operateparamsconf";//	操作参数设置
	public static final String EVENTTYPE = "type";//事件类型
	/**
	 * Custom parameter of this form; when it is absent the operation parameter setting control is
	 * hidden.
	 */
	private static final String PASSOPERPARAM = "passoperparam";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these controls arrive in click(), which dispatches on the control key.
		this.addClickListeners(new String[] {
				TARGETENTITY, SRCFIELD, TARGETFIELD, BTNOK, OPERATIONNAME, OPERATEPARAMSCONF });
		BasedataEdit fieldEdit = this.getView().getControl(TARGETENTITY);
		// Lets beforeF7Select filter the list shown for the target entity field.
		fieldEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();

		// 根据输入重新播放页面之前的状态
		String config = (String) showParameter.getCustomParam("config");
		
		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
		if (this.isNotEmpty(config)) {
			Map<String, Object> data = SerializationUtils.fromJsonString(config, Map.class);

			String filterGridJson = (String) data.get(FILTERGRIDAP);
			// The filter condition is only cached here; afterBindData applies it once the grid has
			// its entity number and field keys from beforeBindData.
			if (isNotEmpty(filterGridJson))
				this.getPageCache().put(FILTERGRIDAP, filterGridJson);
			
			String eventEntity = (String) data.get(EVENTENTITY);
			this.getModel().setValue(EVENTENTITY, eventEntity);
			String entityRange = (String)data.get(ENTITYRANGE);			
			this.getModel().setValue(ENTITYRANGE, entityRange);

			this.getModel().setValue(OPERATION, data.get(OPERATION));
			this.getModel().setValue(OPERATIONNAME, data.get(OPERATIONNAME));
			
			String formKey = "";
			// Current entity range: target and relation controls are hidden, and the filter grid
			// and operation lookup both use the event entity.
			if ("currententity".equals(entityRange)) {
				this.getView().setVisible(false, TARGETENTITY, RELATIONTYPE, CUSTOMRELATIONPANEL);
				filterGrid.setEntityNumber(eventEntity);
				formKey = eventEntity;
			} else {
				// 获取目标对应实体
				String targetEntity = (String) data.get(TARGETENTITY);

				this.getModel().setValue(TARGETENTITY, targetEntity);

				String targetEntityNumber = targetEntity;
				filterGrid.setEntityNumber(targetEntityNumber);

				// 如果关系类型是自定义，则要恢复自定义关系配置
				Object relationType = data.get(RELATIONTYPE);
				this.getModel().setValue(RELATIONTYPE, relationType);

				// The event entity is the source side of the relation; the target entity is the
				// other side.
				String srcEntityNumber = eventEntity;// 源实体 即触发实体
				// Custom upstream: the event entity is the down side (its fields fill SRCFIELD)
				// and the target supplies id or bill number (TARGETFIELD). The combos are rebuilt
				// first because that call resets the up control to "id"; the saved values are set
				// afterwards so they win.
				if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
					this.chanageCustomRelationCfg(srcEntityNumber, targetEntityNumber,
							EntityRelationshipPlugin.SRCFIELD, EntityRelationshipPlugin.TARGETFIELD);
					this.getModel().setValue(SRCFIELD, data.get(SRCFIELD));
					this.getModel().setValue(TARGETFIELD, data.get(TARGETFIELD));
				} else if (RELATIONTYPE_CUSTOMDOWN.equals(relationType)) {
					this.chanageCustomRelationCfg(targetEntityNumber, srcEntityNumber,
							EntityRelationshipPlugin.TARGETFIELD, EntityRelationshipPlugin.SRCFIELD);
					this.getModel().setValue(SRCFIELD, data.get(SRCFIELD));
					this.getModel().setValue(TARGETFIELD, data.get(TARGETFIELD));
				} else {
					// 其他情况则为上下游，不显示自定义关系配置面板
					this.getView().setVisible(false, CUSTOMRELATIONPANEL);
				}
				this.getModel().setValue(RELATIONDESC, data.get(RELATIONDESC));
				this.getModel().setValue(OPERATION, data.get(OPERATION));

				formKey = targetEntity;
			}
			
			// Looks up the saved operation's display name on the entity the operation runs on: the
			// event entity for the current range, the target otherwise.
			putOperationName(formKey, (String) data.get(OPERATION));
			this.getModel().setValue(OPERATEPARAMSCONF, data.get(OPERATEPARAMSCONF));
		} else {
			// 新增初始化时，传入一个需要的参数
			String eventEntity = (String) showParameter.getCustomParam("entity");
			this.getView().setVisible(false, TARGETENTITY, RELATIONTYPE);
			this.getModel().setValue(EVENTENTITY, eventEntity);

			this.getView().setVisible(false, CUSTOMRELATIONPANEL);

			// 启用“实体过滤”
			this.getView().setEnable(true, FILTERGRIDAP);
			filterGrid.setEntityNumber(eventEntity);
		}
		// Rebuilt after every field has been restored, so the text matches the replayed state.
		this.setRelationDescription();
		
		// Only null is checked, so any value passed, even false, keeps the operation parameter
		// control visible.
		Boolean passoperparam = (Boolean) showParameter.getCustomParam(PASSOPERPARAM);
		if(passoperparam == null) {
			this.getView().setVisible(false, OPERATEPARAMSCONF);
		} 
		
	}	

	/**
	 * Finds the operation's display name by resolving the form number to its form metadata, then
	 * its entity's runtime metadata, and scanning the root entity's operations for a key equal to
	 * operationCode. The first match with a name sets OPERATIONNAME; an empty code or no match
	 * leaves the field unchanged.
	 */
	private void putOperationName(String formKey, String operationCode) {
		if (WfUtils.isEmpty(operationCode)) {
			return;
		}
		MetadataReader reader = new MetadataReader();
		String formId = reader.loadIdByNumber(formKey, MetaCategory.Form);
		FormMetadata formMetadata = MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		String entityId = formMetadata.getEntityId();

		EntityMetadata metadata = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		List<Operation> operations = metadata.getRootEntity().getOperations();
		// 有些单据可能没有操作
		if (operations == null) {
			return;
		}
		for (Operation operation : operations) {
			String key = operation.getKey();
			if (key != null && key.equals(operationCode) && operation.getName() != null) {
				this.getModel().setValue(EntityRelationshipPlugin.OPERATIONNAME, operation.getName().toString());
				return;
			}
		}
	}

	/**
	 * Narrows the filter grid's selectable fields to the keys
	 * TaskExtendFieldUtil.filterTaskBusinessField returns for the grid's entity; with no entity
	 * number set, the grid's field list is left as is.
	 */
	public void beforeBindData(EventObject e) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(EntityRelationshipPlugin.FILTERGRIDAP);

		if (WfUtils.isNotEmpty(filterGrid.getEntityNumber())) {
			Map<String, IDataEntityProperty> afterfilterFields = TaskExtendFieldUtil
					.filterTaskBusinessField(filterGrid.getEntityNumber());
			filterGrid.setFilterFieldKeys(new ArrayList<String>(afterfilterFields.keySet()));
		}
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 如果是已有的配置，需要回填实体过滤中的条件
		String filterGridJson = this.getPageCache().get(FILTERGRIDAP);
		if (isNotEmpty(filterGridJson)) {
			FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
			filterGrid.SetValue(SerializationUtils.fromJsonString(filterGridJson,
					FilterCondition.class));
			this.getPageCache().remove(FILTERGRIDAP);
		}
	}

	// 自定义关系，从一个实体开始，到其他实体结束即可；
	private void chanageCustomRelationCfg(String downEntity, String upEntity, String downControl, String upControl) {
		// 上游实体始终具备一个id列，还可能有单据编码列；需要保存这些值
		List<ComboItem> items = new ArrayList<>();
		// The up side always offers the primary key "id"; bill entities with a bill-number field
		// also offer that field as a second choice.
		ComboItem pkItem = new ComboItem(new LocaleString(ResManager.loadKDString("业务主键", "EntityRelationshipPlugin_0", "bos-bec-formplugin", new Object[0])),ID);
		ComboItem billNoItem = null;
		
		MainEntityType upentityType = EntityMetadataCache.getDataEntityType(upEntity);
		// Basedata entities get only the primary key item.
		if(upentityType instanceof BasedataEntityType) {
			items.add(pkItem);
		}else {
			String billNo = ((BillEntityType)upentityType).getBillNo();
			if(!PluginUtil.isEmpty(billNo)) {
				billNoItem = new ComboItem(new LocaleString(ResManager.loadKDString("单据编码", "EntityRelationshipPlugin_26", "bos-bec-formplugin", new Object[0])),billNo);
				items.add(pkItem);
				items.add(billNoItem);
			}else {
				items.add(pkItem);
			}
		}		
		// upControl is the combo that selects which value of upEntity is matched.
		ComboEdit combEdit = this.getControl(upControl);
		combEdit.setComboItems(items);
		// Defaults the up combo to "id", overwriting any previous choice; callers restoring a
		// saved value must set it after this call.
		this.getModel().setValue(upControl, ID);

		// The item list is cached as JSON under the control key so setRelationDescription can map
		// a chosen value back to its caption.
		this.getPageCache().put(upControl, SerializationUtils.toJsonString(items));
		combEdit.getView().updateView();

		// The down combo lists the fields of downEntity that can hold a reference to upEntity.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(downEntity);
		Collection<IDataEntityProperty> values = entityType.getAllFields().values();

		List<ComboItem> downItems = new ArrayList<>();
		for (IDataEntityProperty prop : values) {
			// Candidates are big-integer fields, primary keys and single-line text fields that are
			// neither multi-line nor multilingual.
			if (prop instanceof BigIntProp || prop instanceof PKFieldProp ||												// 取长整型及主键字段
					(prop instanceof TextProp && !(prop instanceof TextAreaProp) && !(prop instanceof MuliLangTextProp))	// 非多行文本、多语言文本的字符型字段
					) {
				// The item value is the field name prefixed by its entry path: a field on a
				// subentry "sub" of entry "ent" becomes "ent.sub.field", an entry field
				// "ent.field", and a header field just "field".
				Object parent = prop.getParent();
				StringBuilder perfix = new StringBuilder();
				if (parent instanceof SubEntryType) {
					SubEntryType set = (SubEntryType) parent;
					EntryType et = (EntryType) set.getParent();
					perfix.append(et.getName()).append('.').append(set.getName()).append('.');
				} else if (parent instanceof EntryType) {
					EntryType et = (EntryType) parent;
					perfix.append(et.getName()).append('.');
				}
				perfix.append(prop.getName());
				downItems.add(new ComboItem(prop.getDisplayName(), perfix.toString()));
				// Skips the basedata check below; a field matched above is added once.
				continue;
			}
			// Basedata fields qualify only when they point at upEntity itself, and get the same
			// path prefix as above.
			if (prop instanceof BasedataProp) {
				BasedataProp bp = (BasedataProp) prop;
				String entityNumber = bp.getBaseEntityId();
				if (upEntity.equals(entityNumber)) {
					Object parent = prop.getParent();
					StringBuilder perfix = new StringBuilder();
					if (parent instanceof SubEntryType) {
						SubEntryType set = (SubEntryType) parent;
						EntryType et = (EntryType) set.getParent();
						perfix.append(et.getName()).append('.').append(set.getName()).append('.');
					} else if (parent instanceof EntryType) {
						EntryType et = (EntryType) parent;
						perfix.append(et.getName()).append('.');
					}
					perfix.append(prop.getName());
					downItems.add(new ComboItem(prop.getDisplayName(), perfix.toString()));
				}
			}
		}

		ComboEdit combEditDown = this.getControl(downControl);
		combEditDown.setComboItems(downItems);

		// With no candidate, an error text naming both entities is cached under "Error_" plus the
		// control key and the item cache is removed; otherwise the reverse, so after each call
		// only one of the two keys exists for downControl.
		if (downItems.isEmpty()) {
			// 错误值存储
			String result = String.format(ResManager.loadKDString(
					"“%1$s”中没有“%2$s”类型的字段，不能定义该关系类型。", "EntityRelationshipPlugin_1", "bos-bec-formplugin", new Object[0])
					, entityType.getDisplayName(), EntityMetadataCache.getDataEntityType(upEntity).getDisplayName());
			// Read later by getCloseData and setRelationDescription to block saving and to explain
			// the problem.
			this.getPageCache().put(String.format(ERROR_S, downControl),result);
			this.getPageCache().remove(downControl);
		} else {
			this.getPageCache().put(downControl, SerializationUtils.toJsonString(downItems));
			this.getPageCache().remove(String.format(ERROR_S, downControl));
		}
		// Refreshes the view so the new combo items are shown.
		combEditDown.getView().updateView();
	}

	/**
	 * Reacts to field edits; the relation type and event entity number are read up front because
	 * several branches need them.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		String relationType = (String) this.getModel().getValue(RELATIONTYPE);

		DynamicObject srcEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
		String eventEntityNumber = srcEntity.getString(NUMBER);

		// A new target entity invalidates the chosen operation and its parameters, which belong to
		// the previous entity.
		if (TARGETENTITY.equals(propertyName)) {
			this.getModel().setValue(OPERATION, "");
			this.getModel().setValue(OPERATIONNAME, "");
			this.getModel().setValue(OPERATEPARAMSCONF, null);
			
			DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
			FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
			// 先清空过滤面板
			filterGrid.SetValue(new ArrayList());

			// With a target chosen, the filter grid is enabled and pointed at it, and the field
			// combos are rebuilt if a custom relation type is already selected.
			if (entity != null) {
				this.getView().setEnable(true, FILTERGRIDAP);
				String targetEntity = entity.getString(NUMBER);
				filterGrid.setEntityNumber(targetEntity);
				filterGrid.getView().updateView();

				if (RELATIONTYPE_CUSTOMDOWN.equals(relationType)) {
					this.getView().setVisible(true, CUSTOMRELATIONPANEL);
					this.chanageCustomRelationCfg(targetEntity, eventEntityNumber, TARGETFIELD, SRCFIELD);
				} else if (RELATIONTYPE_CUSTOMUP.equals(relationType)) {
					this.getView().setVisible(true, CUSTOMRELATIONPANEL);
					this.chanageCustomRelationCfg(eventEntityNumber, targetEntity, SRCFIELD, TARGETFIELD);
				}
			} else if (ENTITYRANGE_ANYENTITY.equals(this.getModel().getValue(ENTITYRANGE))) {
				filterGrid.setEntityNumber(eventEntityNumber);
				filterGrid.getView().updateView();
			}
			this.setRelationDescription();
		} else if (RELATIONTYPE.equals(propertyName)) {
			DynamicObject tarEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
			if (tarEntity == null) {
				return;
			}
			
			String targetEntity = tarEntity.getString(NUMBER);
		
			FieldEdit srcfield = this.getControl(SRCFIELD);// 源单字段
			// Both mapping fields become mandatory; they are only checked in getCloseData for the
			// custom types.
			srcfield.setMustInput(true);
			FieldEdit targetField = this.getControl(TARGETFIELD);// 实体字段
			targetField.setMustInput(true);
			
			// Old mappings are cleared so a mapping built for another relation type is not kept.
			this.getModel().setValue(SRCFIELD, "");
			this.getModel().setValue(TARGETFIELD, "");
			// 如果为自定义关系，需要设置
			switch (relationType) {
			// Stream types take their relation from BOTP, so no field mapping panel is needed.
			case RELATIONTYPE_UPSTREAM:
			case RELATIONTYPE_DOWNSTREAM:
				this.getView().setVisible(false, CUSTOMRELATIONPANEL);
				break;
			// Custom downstream: the target entity is the down side, listed in TARGETFIELD, and
			// SRCFIELD picks the event entity's id or bill number.
			case RELATIONTYPE_CUSTOMDOWN:// 自定义下游
				this.getView().setVisible(true, CUSTOMRELATIONPANEL);
				if (isNotEmpty(targetEntity))
					this.chanageCustomRelationCfg(targetEntity, eventEntityNumber, TARGETFIELD, SRCFIELD);
				break;
			// Custom upstream: the event entity is the down side, listed in SRCFIELD, and
			// TARGETFIELD picks the target's id or bill number.
			case RELATIONTYPE_CUSTOMUP:// 自定义上游
				this.getView().setVisible(true, CUSTOMRELATIONPANEL);
				if (isNotEmpty(targetEntity))
					this.chanageCustomRelationCfg(eventEntityNumber, targetEntity, SRCFIELD, TARGETFIELD);
				break;
			default:
				break;
			}
			// 更改关系描述，注意考虑没有选择的实体、更改时会有触发
			this.setRelationDescription();
		} else if (SRCFIELD.equals(propertyName) || TARGETFIELD.equals(propertyName)) {
			// The description names the chosen fields, so it is rebuilt when either mapping
			// changes.
			this.setRelationDescription();
		}else if(ENTITYRANGE.equals(propertyName)) {
			String entityRange = (String)this.getModel().getValue(ENTITYRANGE);
			this.getModel().setValue(OPERATION, "");
			this.getModel().setValue(OPERATIONNAME, "");
			// Current entity: every target-related value is cleared and hidden, and the filter
			// grid is reset onto the event entity.
			if(ENTITYRANGE_CURRENTENTITY.equals(entityRange)) {
				this.getView().setEnable(true, FILTERGRIDAP);
				this.getView().setVisible(false, CUSTOMRELATIONPANEL);
				this.getModel().setValue(TARGETENTITY, null);
				this.getModel().setValue(TARGETFIELD, "");
				this.getModel().setValue(SRCFIELD, "");
				this.getModel().setValue(RELATIONTYPE, "");
				
				this.getView().setVisible(false, TARGETENTITY, RELATIONTYPE);
				FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
				filterGrid.SetValue(Collections.emptyList());
				filterGrid.setEntityNumber(eventEntityNumber);
				filterGrid.getView().updateView();
			}else {
				// Any entity: the filter grid stays disabled and empty until a target is chosen,
				// which enables it in the TARGETENTITY branch.
				this.getView().setEnable(false, FILTERGRIDAP);
				this.getView().setVisible(true, TARGETENTITY, RELATIONTYPE);
				FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
				filterGrid.SetValue(Collections.emptyList());
			}
			this.setRelationDescription();
		}else if(OPERATIONNAME.equals(propertyName)) {
			// Parameters belong to one operation, so they are dropped when the operation name
			// changes.
			this.getModel().setValue(OPERATEPARAMSCONF, null);
		}
	}

	/**
	 * Limits the target entity lookup to entries whose modeltype is BaseFormModel or
	 * BillFormModel; lookups on other fields are not changed.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		if (TARGETENTITY.equals(fieldKey)) {
			QFilter qFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel"));
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();		
		// OK builds the close data first; a non-blank errorInfo is shown for 3000 ms and the
		// dialog stays open, otherwise the JSON goes back to the parent.
		if (BTNOK.equals(key)) {
			JSONObject json = this.getCloseData();
			String errorInfo = json.getString(ERRORINFO);
			if (isNotEmpty(errorInfo)) {
				this.getView().showTipNotification(errorInfo, 3000);
				return;
			}
			this.getView().returnDataToParent(json);
			this.getView().close();
		}else if(OPERATIONNAME.equals(key)) {
			// The operation picker needs the entity it runs on: the target under the any-entity
			// range, which must be chosen first, and the event entity otherwise.
			String entityRange = (String)this.getModel().getValue(ENTITYRANGE);
			
			String formKey = "";
			if(ENTITYRANGE_ANYENTITY.equals(entityRange)) {
				DynamicObject entity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
				if(entity == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择“目标实体”。", "EntityRelationshipPlugin_2", "bos-bec-formplugin", new Object[0]), 3000);
					return;
				}
				formKey = entity.getString(NUMBER);
			}else {
				DynamicObject entity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
				formKey = entity.getString(NUMBER);
			}
			
			FormShowParameter parameter = new FormShowParameter();
			// The action id OPERATION routes the picked operation into closedCallBack.
			parameter.setCloseCallBack(new CloseCallBack(this, OPERATION));
			parameter.setFormId("wf_formoperation");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);		
			parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
			
			Map<String, Object> context = new HashMap<>();
			Map<String, Object> nodeProperties = new HashMap<>();
			// The picker reads the entity number from context.nodeProperties.formKey.
			nodeProperties.put("formKey", formKey);
			context.put("nodeProperties", nodeProperties);
			parameter.setCustomParam("context", context);
			
			this.getView().showForm(parameter);
		}else if(OPERATEPARAMSCONF.equals(key)) {
			String operationName = (String)this.getModel().getValue(OPERATIONNAME);
			// Parameters can only be set once an operation is chosen.
			if(WfUtils.isEmpty(operationName)){
				this.getView().showTipNotification(ResManager.loadKDString("请选择“操作”。", "EntityRelationshipPlugin_28", "bos-bec-formplugin", new Object[0]), 3000);
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, OPERATEPARAMSCONF));
			parameter.setFormId("evt_operateparamsconfig");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);	
			
			// Passes the current parameter string so the child form can edit it, and forwards this
			// form's own event type parameter unchanged.
			parameter.setCustomParam(OPERATEPARAMSCONF, (String)this.getModel().getValue(OPERATEPARAMSCONF));
			
			parameter.setCustomParam(EVENTTYPE, this.getView().getFormShowParameter().getCustomParam(EVENTTYPE));
			
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Builds the result JSON and validates in order: target entity, relation type, both mapping
	 * fields for custom types, a cached combo error, and finally the operation. The first failure
	 * returns the JSON built so far plus errorInfo.
	 */
	public JSONObject getCloseData() {
		String errorInfo = "";
		JSONObject json = new JSONObject();
		String entityRange = (String)this.getModel().getValue(ENTITYRANGE);
		json.put(ENTITYRANGE, entityRange);
		
		// Target, relation and mapping data are only written under the any-entity range.
		if(ENTITYRANGE_ANYENTITY.equals(entityRange)) {
			DynamicObject targetEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
			if (targetEntity == null) {
				json.put(ERRORINFO, ResManager.loadKDString("请选择“目标实体”。", "EntityRelationshipPlugin_2", "bos-bec-formplugin", new Object[0]));
				return json;
			}
			
			String relationType = (String) this.getModel().getValue(RELATIONTYPE);
			if (StringUtils.isEmpty(relationType)) {
				json.put(ERRORINFO, ResManager.loadKDString("请选择“关系类型”。", "EntityRelationshipPlugin_4", "bos-bec-formplugin", new Object[0]));
				return json;
			}
			json.put(RELATIONTYPE, relationType);
	
			// Custom upstream keeps its down-side error under Error_srcfield and custom downstream
			// under Error_targetfield, matching the control that chanageCustomRelationCfg filled
			// from the down entity.
			if (RELATIONTYPE_CUSTOMDOWN.equals(relationType) || RELATIONTYPE_CUSTOMUP.equals(relationType)) {
				// 读取错误值
				if (RELATIONTYPE_CUSTOMUP.equals(relationType))
					errorInfo = this.getPageCache().get(String.format(ERROR_S, SRCFIELD));
				else
					errorInfo = this.getPageCache().get(String.format(ERROR_S, TARGETFIELD));
				// The error is read first but reported only after both fields pass, so blank
				// fields are reported before it.
				String srcField = (String) this.getModel().getValue(SRCFIELD);
				String targetField = (String) this.getModel().getValue(TARGETFIELD);
				
				if (StringUtils.isBlank(srcField)) {
					json.put(ERRORINFO, ResManager.loadKDString("请选择“当前实体属性”。", "EntityRelationshipPlugin_5", "bos-bec-formplugin", new Object[0]));
					return json;
				}
				if (StringUtils.isBlank(targetField)) {
					json.put(ERRORINFO, ResManager.loadKDString("请选择“实体字段”。", "EntityRelationshipPlugin_6", "bos-bec-formplugin", new Object[0]));
					return json;
				}
	
				json.put(SRCFIELD, srcField);
				json.put(TARGETFIELD, targetField);
			}
	
			if (isNotEmpty(errorInfo)) {
				// 错误值存储
				json.put(ERRORINFO,String.format(ResManager.loadKDString("%s，请重新定义。", "EntityRelationshipPlugin_7", "bos-bec-formplugin", new Object[0]), errorInfo));
				return json;
			}
			// The target entity is stored by primary key value.
			json.put(TARGETENTITY, targetEntity.getPkValue());
		}
				
		// Operation parameters are included under either range when set.
		String operateParamsConf = (String) this.getModel().getValue(OPERATEPARAMSCONF);
		if (operateParamsConf != null) {
			json.put(OPERATEPARAMSCONF, operateParamsConf);
		}

		DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
		String operation = (String) this.getModel().getValue(OPERATION);
		// Without an operation no close data is valid; when it is set, the event entity key,
		// operation, name, description and filter condition JSON are added.
		if (isNotEmpty(operation)) {
			json.put(EVENTENTITY, eventEntity.getPkValue());
			json.put(OPERATION, operation);
			json.put(OPERATIONNAME, this.getModel().getValue(OPERATIONNAME));
			json.put(RELATIONDESC, this.getModel().getValue(RELATIONDESC));
			
			// 保存实体过滤
			FilterGrid filterGrid = (FilterGrid) this.getControl(EntityRelationshipPlugin.FILTERGRIDAP);
			// The filter condition is serialized to a JSON string, the form afterCreateNewData
			// caches and afterBindData restores.
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			json.put(EntityRelationshipPlugin.FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
			return json;
		}
		// Shows a tip directly and also sets errorInfo, so the OK handler keeps the dialog open.
		this.getView().showTipNotification(ResManager.loadKDString("请选择“执行操作”。", "EntityRelationshipPlugin_8", "bos-bec-formplugin", new Object[0]));
		json.put(ERRORINFO,ResManager.loadKDString("请选择“执行操作”。", "EntityRelationshipPlugin_8", "bos-bec-formplugin", new Object[0]));
		return json;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The action id tells which child form closed; a null return means it was cancelled and
		// nothing changes.
		String callBackID = event.getActionId();
		if(OPERATION.equals(callBackID)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) returnData;
				// The operation picker returns a map whose "name" fills the display field and
				// whose "number" fills the operation code.
				this.getModel().setValue(OPERATIONNAME, data.get("name"));
				this.getModel().setValue(OPERATION, data.get("number"));
			}
		}
		if(OPERATEPARAMSCONF.equals(callBackID)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				String returnDataStr = returnData.toString();
				// The parameter form returns the literal "empty" to mean keep the current value.
				if("empty".equals(returnDataStr)) {
					return;
				}
				this.getModel().setValue(OPERATEPARAMSCONF, returnDataStr);
			}
		}
	}

	/**
	 * Whitespace-only counts as empty: "  " gives false, " a " gives true.
	 */
	public boolean isNotEmpty(String str) {
		return str != null && !"".equals(str.trim());
	}
	
	

	/**
	 * Current range gets one fixed sentence. Otherwise a fixed lead is followed by a relation
	 * clause only when both the target's display name and the relation type are non-empty.
	 */
	public void setRelationDescription() {
		String entityRange = (String)this.getModel().getValue(ENTITYRANGE);
		if(ENTITYRANGE_CURRENTENTITY.equals(entityRange)) {
			this.getModel().setValue(RELATIONDESC, ResManager.loadKDString("执行当前实体的操作。", "EntityRelationshipPlugin_9", "bos-bec-formplugin", new Object[0]));
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("执行目标实体操作。", "EntityRelationshipPlugin_10", "bos-bec-formplugin", new Object[0]));
		
		DynamicObject eventEntity = (DynamicObject) this.getModel().getValue(EVENTENTITY);
		// The display names come from entity metadata in the current locale; the event entity is
		// expected to be set.
		String srcEntityName = EntityMetadataCache.getDataEntityType(eventEntity.getString(NUMBER)).getDisplayName().getLocaleValue();
		DynamicObject targetEntity = (DynamicObject) this.getModel().getValue(TARGETENTITY);
		String targetEntityName = "";
		if(targetEntity != null)
			targetEntityName = EntityMetadataCache.getDataEntityType(targetEntity.getString(NUMBER)).getDisplayName().getLocaleValue();
		
		String relationType = (String) this.getModel().getValue(RELATIONTYPE);
		if (isNotEmpty(targetEntityName) && isNotEmpty(relationType)) {
			String srcField = (String) this.getModel().getValue(SRCFIELD);
			String targetField = (String) this.getModel().getValue(TARGETFIELD);

			// Clause pattern: target name, "is", source name, "of", then the relation type label.
			sb.append(ResManager.loadKDString("关系描述：", "EntityRelationshipPlugin_11", "bos-bec-formplugin", new Object[0])).append(targetEntityName).append(ResManager.loadKDString("是", "EntityRelationshipPlugin_12", "bos-bec-formplugin", new Object[0])).append(srcEntityName).append(ResManager.loadKDString("的", "EntityRelationshipPlugin_13", "bos-bec-formplugin", new Object[0]));
			switch (relationType) {
			case RELATIONTYPE_UPSTREAM:
				sb.append(ResManager.loadKDString("BOTP上游实体", "EntityRelationshipPlugin_14", "bos-bec-formplugin", new Object[0]));
				break;
			case RELATIONTYPE_DOWNSTREAM:
				sb.append(ResManager.loadKDString("BOTP下游实体", "EntityRelationshipPlugin_15", "bos-bec-formplugin", new Object[0]));
				break;
			case RELATIONTYPE_CUSTOMDOWN:
				sb.append(ResManager.loadKDString("自定义下游实体", "EntityRelationshipPlugin_16", "bos-bec-formplugin", new Object[0]));
				// A cached error replaces the field clause, so the user sees why no mapping can be
				// defined.
				String errorInfo = this.getPageCache().get(String.format(EntityRelationshipPlugin.ERROR_S, TARGETFIELD));
				if (isNotEmpty(errorInfo)) {
					sb.append(String.format(ResManager.loadKDString("；但是%s", "EntityRelationshipPlugin_17", "bos-bec-formplugin", new Object[0]), errorInfo));
					break;
				}
				// The caption of the chosen target field comes from the item list cached by
				// chanageCustomRelationCfg under TARGETFIELD. When srcField is "id" and a caption
				// is found, the ID phrasing is used; otherwise the bill-number phrasing.
				if (isNotEmpty(srcField) && isNotEmpty(targetField)) {
					String itemStr = this.getPageCache().get(TARGETFIELD);
					List<ComboItem> items = SerializationUtils.fromJsonStringToList(itemStr, ComboItem.class);
					String targetFieldName = "";
					for (ComboItem item : items) {
						if (targetField.equals(item.getValue())) {
							targetFieldName = item.getCaption().getLocaleValue();
							break;
						}
					}
					if (isNotEmpty(targetFieldName) && ID.equals(srcField)) {
						sb.append(String.format(ResManager.loadKDString("；%1$s的%2$s等于%3$s的ID", "EntityRelationshipPlugin_18", "bos-bec-formplugin", new Object[0]), targetEntityName, targetFieldName, srcEntityName));
					} else {
						sb.append(String.format(ResManager.loadKDString("；%1$s的%2$s等于%3$s的单据编码", "EntityRelationshipPlugin_19", "bos-bec-formplugin", new Object[0]), targetEntityName, targetFieldName, srcEntityName));
					}
				}
				break;
			case RELATIONTYPE_CUSTOMUP:
				sb.append(ResManager.loadKDString("自定义上游实体", "EntityRelationshipPlugin_21", "bos-bec-formplugin", new Object[0]));
				// Mirror of custom downstream with the sides swapped: error and items are under
				// SRCFIELD, and the ID phrasing depends on targetField being "id".
				errorInfo = this.getPageCache().get(String.format(EntityRelationshipPlugin.ERROR_S, SRCFIELD));
				if (isNotEmpty(errorInfo)) {
					sb.append(String.format(ResManager.loadKDString("；但是%s", "EntityRelationshipPlugin_17", "bos-bec-formplugin", new Object[0]), errorInfo));
					break;
				}
				if (isNotEmpty(srcField) && isNotEmpty(targetField)) {
					String itemStr = this.getPageCache().get(SRCFIELD);
					List<ComboItem> items = SerializationUtils.fromJsonStringToList(itemStr, ComboItem.class);
					String fieldName = "";
					for (ComboItem item : items) {
						if (srcField.equals(item.getValue())) {
							fieldName = item.getCaption().getLocaleValue();
							break;
						}
					}
					if (isNotEmpty(fieldName) && ID.equals(targetField)) {
						sb.append(String.format(ResManager.loadKDString("；%1$s的%2$s等于%3$s的ID", "EntityRelationshipPlugin_23", "bos-bec-formplugin", new Object[0]), srcEntityName, fieldName, targetEntityName));
					} else {
						sb.append(String.format(ResManager.loadKDString("；%1$s的%2$s等于%3$s的单据编码", "EntityRelationshipPlugin_24", "bos-bec-formplugin", new Object[0]), srcEntityName, fieldName, targetEntityName));
					}
				}
				break;
			default:
				break;
			}
		}
		// Written even when only the lead sentence was built, replacing any older description.
		this.getModel().setValue(RELATIONDESC, sb.toString());

	}
}
