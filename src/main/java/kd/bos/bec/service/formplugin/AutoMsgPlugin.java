/*
 * Backs a dialog for configuring an automatic message: notification channels, receivers, bill
 * link, content and the single-email flag. On creation it fills the channel combo from enabled
 * message channels and restores a prior setup passed as the JSON custom parameter "config". Clicks
 * open child forms for content, receivers and bill link, and closedCallBack writes their results
 * back into the model. Field "content" holds the stored JSON while "sv_content" holds the text
 * shown to the user, so the two are always written together. OK returns a JSON object of all
 * settings to the parent view and closes.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AutoMsgPlugin extends AbstractFormPlugin {
   /**
    * Model and control keys; the methods below use the string literals directly rather than these
    * constants, so renaming a key means changing both.
    */
   public static final String MESSAGE = "message";
   public static final String CONTENT = "content";
   public static final String TITLE = "title";
   public static final String NOTIFYTYPE = "notifytype";
   public static final String RECEIVER = "receiver";
   public static final String RECEIVERVALUE = "receivervalue";
   public static final String BTNOK = "btnok";
   public static final String MASTERID = "masterid";
   public static final String EVENTNUMBER = "eventnumber";
   public static final String ENTITYNUMBER = "entityNumber";
   public static final String TYPE = "type";
   public static final String ENTRYENTITY_ALL = "participant_entryentity";
   public static final String IMAGEURL = "participant_picture";
   public static final String SHOWVALUE = "participant_showvalue";
   public static final String VALUE_SHOWTEXTPRE = "participant_showvaluepre";
   public static final String LOGICOTHERCHOOSE = "logicOtherChoose";
   public static final String SYSNOTICE = "sysnotice";
   public static final String EMAILTITLE = "emailTitle";
   public static final String EMAILCONTENT = "emailContent";
   public static final String URL = "url";
   public static final String URLVALUE = "urlvalue";
   public static final String NOTIFY = "notify";
   public static final String BATCH = "batch";
   public static final String SIGNALEMAIL = "signalemail";
   public static final String SV_CONTENT = "sv_content";
   private static final String ISPRESET = "ispreset";

   /**
    * Each of these keys is dispatched in click by its control key.
    */
   public void registerListener(EventObject e) {
      this.addClickListeners(new String[]{"btnok", "sv_content", "title", "receiver", "notifytype", "url"});
   }

   public void afterCreateNewData(EventObject e) {
      // The raw JSON field stays hidden; the user sees and clicks "sv_content" instead.
      this.getView().setVisible(Boolean.FALSE, new String[]{"content"});
      // Built before the config is applied, so the notifytype values set below match existing
      // combo items.
      this.buildChannel();
      FormShowParameter parameter = this.getView().getFormShowParameter();
      if ("true".equals(parameter.getCustomParam("InContainer"))) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"operatepanel"});
      }

      // When opened with the "notifyCloseCallBack" action, the "flexpanelap" panel is hidden.
      if (parameter.getCloseCallBack().getActionId().equals("notifyCloseCallBack")) {
         this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
      }

      String config = (String)parameter.getCustomParam("config");
      if (StringUtils.isNotBlank(config)) {
         JSONObject obj = (JSONObject)JSONObject.parse(config);
         // Enabled channels in load order, name to number; their order, not the config's order,
         // fixes the order of the rebuilt selection.
         Map<String, Object> items = this.getEnableChannel();
         Iterator<Map.Entry<String, Object>> it = items.entrySet().iterator();
         StringBuilder notifyType = new StringBuilder();
         String[] configuredChannels = null;
         if (obj.get("notifytype") != null) {
            configuredChannels = obj.get("notifytype").toString().split(",");
         }

         // keep only configured channels that are still enabled
         while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // Matching is on channel number, so a configured channel that is now disabled or
            // absent drops out.
            if (obj.get("notifytype") != null && configuredChannels != null && Arrays.asList(configuredChannels).contains((String)entry.getValue())) {
               notifyType.append(",").append((String)entry.getValue());
            }
         }

         // The value gets commas on both ends, e.g. config "email,sms" with enabled order sms,
         // email gives ",sms,email,"; if nothing matches, notifytype is left unset.
         if (notifyType.length() != 0) {
            notifyType.append(",");
            this.getModel().setValue("notifytype", notifyType);
         }

         // Without a title, content is either a JSON object, used as is with display text from
         // PluginUtil.spliceData, or plain text.
         if (obj.get("title") == null) {
            Object msgContent = obj.get("content");
            if (null != msgContent) {
               if (PluginUtil.isJSONObject(msgContent)) {
                  this.getModel().setValue("content", msgContent);
                  this.getModel().setValue("sv_content", PluginUtil.spliceData(JSONObject.parseObject(msgContent.toString())));
               } else {
                  // Plain text is wrapped as a locale string under the current language, e.g. "Hi"
                  // becomes {"content":{<lang>:"Hi"}} in content and {"content":"Hi"} in
                  // sv_content.
                  ILocaleString content = new LocaleString();
                  content.setItem(Lang.get().toString(), (String)msgContent);
                  JSONObject conObj = new JSONObject();
                  conObj.put("content", content);
                  JSONObject svConObj = new JSONObject();
                  svConObj.put("content", msgContent);
                  this.getModel().setValue("content", conObj);
                  this.getModel().setValue("sv_content", svConObj);
               }
            } else {
               this.getModel().setValue("content", null);
               this.getModel().setValue("sv_content", null);
            }
         } else {
            // With a title, both fields get the same serialized {"title":…,"content":…} string.
            Map<String, Object> msgData = new HashMap(2);
            msgData.put("title", obj.get("title"));
            msgData.put("content", obj.get("content"));
            Object content = SerializationUtils.toJsonString(msgData);
            this.getModel().setValue("content", content);
            this.getModel().setValue("sv_content", content);
         }

         this.getModel().setValue("receiver", obj.get("receiver"));
         this.getModel().setValue("receivervalue", obj.get("receivervalue"));
         this.getModel().setValue("url", obj.get("url"));
         this.getModel().setValue("urlvalue", obj.get("urlvalue"));
         this.getModel().setValue("batch", obj.get("batch"));
         this.getModel().setValue("signalemail", obj.get("signalemail"));
         // Run after notifytype is restored, so the signalemail control's visibility follows the
         // restored channels.
         this.signalEmailButton();
      } else {
         this.signalEmailButton();
      }

      // Reads the primary key of the parent view's entity; for a nonzero key, the OK button is
      // shown only when PluginUtil.judgePreinsData returns false for "evt_subscription".
      Long pkValue = (Long)this.getView().getParentView().getModel().getDataEntity().getPkValue();
      if (0L != pkValue) {
         this.getView().setVisible(!PluginUtil.judgePreinsData("evt_subscription", pkValue), new String[]{"btnok"});
      }

   }

   public void propertyChanged(PropertyChangedArgs e) {
      String propertyName = e.getProperty().getName();
      if ("notifytype".equals(propertyName)) {
         // The change set's old value is the previous comma string, e.g. ",sms,email,"; split
         // keeps a leading empty element but drops the trailing one.
         String oldVal = (String)e.getChangeSet()[0].getOldValue();
         String[] channelArrayOld = new String[0];
         String[] channelArrayNew = this.getCurrentSelectionChannelArray();
         if (StringUtils.isNotBlank(oldVal)) {
            channelArrayOld = oldVal.split(",");
         }

         boolean containEmailChannelNew = false;
         boolean containEmailChannelOld = false;
         String[] channels = channelArrayNew;
         int length = channelArrayNew.length;

         boolean emailChannel;
         int i;
         String channel;
         for(i = 0; i < length; ++i) {
            channel = channels[i];
            emailChannel = PluginUtil.isEmailChannel(channel);
            if (emailChannel) {
               containEmailChannelNew = true;
               break;
            }
         }

         channels = channelArrayOld;
         length = channelArrayOld.length;

         for(i = 0; i < length; ++i) {
            channel = channels[i];
            emailChannel = PluginUtil.isEmailChannel(channel);
            if (emailChannel) {
               containEmailChannelOld = true;
               break;
            }
         }

         // Any selection change that adds or removes an email channel discards the composed
         // content and its display text.
         if (containEmailChannelNew || containEmailChannelOld) {
            this.getModel().setValue("content", null);
            this.getModel().setValue("sv_content", null);
         }

         // Shows signalemail only while an email channel is selected.
         if (containEmailChannelNew) {
            this.getView().setVisible(true, new String[]{"signalemail"});
         } else {
            this.getView().setVisible(false, new String[]{"signalemail"});
         }
      } else if ("url".equals(propertyName)) {
         this.getModel().setValue("urlvalue", null);
      } else if ("sv_content".equals(propertyName)) {
         // Clearing the display text also clears the stored JSON, keeping the pair consistent.
         String newVal = (String)e.getChangeSet()[0].getNewValue();
         if (StringUtils.isBlank(newVal)) {
            this.getModel().setValue("content", null);
         }
      }

   }

   /**
    * Sets signalemail visible exactly when the current notifytype selection contains an email
    * channel; unlike propertyChanged it does not stop at the first match, with the same result.
    */
   private void signalEmailButton() {
      String[] channelArray = this.getCurrentSelectionChannelArray();
      boolean containEmailChannel = false;
      String[] channels = channelArray;
      int length = channelArray.length;

      boolean emailChannel;
      for(int i = 0; i < length; ++i) {
         String channel = channels[i];
         emailChannel = PluginUtil.isEmailChannel(channel);
         if (emailChannel) {
            containEmailChannel = true;
         }
      }

      if (containEmailChannel) {
         this.getView().setVisible(true, new String[]{"signalemail"});
      } else {
         this.getView().setVisible(false, new String[]{"signalemail"});
      }

   }

   /**
    * Returns an empty array for a null or blank selection, so callers can loop without null
    * checks.
    */
   private String[] getCurrentSelectionChannelArray() {
      Object value = this.getModel().getValue("notifytype");
      String[] channelArray = new String[0];
      if (null != value && StringUtils.isNotBlank(value.toString())) {
         channelArray = value.toString().split(",");
      }

      return channelArray;
   }

   public void click(EventObject evt) {
      String key = ((Control)evt.getSource()).getKey();
      // An empty JSON object "{}" blocks every click handled here, including opening the receiver
      // and link dialogs.
      String content = (String)this.getModel().getValue("content");
      if ("{}".equals(content)) {
         this.getView().showTipNotification(ResManager.loadKDString("消息内容不能为空", "AutoMsgPlugin_0", "bos-bec-formplugin", new Object[0]), 3000);
      } else {
         if ("btnok".equals(key)) {
            // The return object is assembled in steps: signalemail is added before the bill-link
            // check, notifytype only after it passes.
            JSONObject obj = new JSONObject();
            obj.put("receiver", this.getModel().getValue("receiver"));
            obj.put("receivervalue", this.getModel().getValue("receivervalue"));
            obj.put("url", this.getModel().getValue("url"));
            obj.put("content", content);
            obj.put("urlvalue", this.getModel().getValue("urlvalue"));
            obj.put("batch", this.getModel().getValue("batch"));
            this.updateSignalEmailControl(obj);
            String url = (String)this.getModel().getValue("url");
            // Content that references {billformUrl} requires a configured link; otherwise a tip is
            // shown and the dialog stays open with nothing returned.
            if (content.contains("{billformUrl}") && StringUtils.isBlank(url)) {
               url = (String)this.getModel().getValue("url");
               this.getView().showTipNotification(ResManager.loadKDString("需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。", "AutoMsgPlugin_1", "bos-bec-formplugin", new Object[0]), 3000);
               return;
            }

            obj.put("notifytype", this.getModel().getValue("notifytype"));
            // Hands the settings to the parent view, which receives them in its own close
            // callback.
            this.getView().returnDataToParent(obj);
            this.getView().close();
         } else if ("sv_content".equals(key)) {
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            String entityNumber = (String)selfParameter.getCustomParam("entityNumber");
            String type = (String)selfParameter.getCustomParam("type");
            // For type "cosmic" an event entity must be chosen first; the tip appears on the
            // parent view, not this dialog.
            if (entityNumber == null && "cosmic".equals(type)) {
               this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选中事件实体。", "AutoMsgPlugin_2", "bos-bec-formplugin", new Object[0]), 3000);
               return;
            }

            FormShowParameter parameter = new FormShowParameter();
            String channel = (String)this.getModel().getValue("notifytype");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("entityNumber", entityNumber);
            parameter.setCustomParam("FROM", "MSG");
            parameter.setCustomParam("type", type);
            parameter.setCustomParam("showTitle", true);
            parameter.setCustomParam("value", content);
            parameter.setCustomParam("notify", selfParameter.getCustomParam("notify"));
            parameter.setCaption(ResManager.loadKDString("消息内容", "AutoMsgPlugin_3", "bos-bec-formplugin", new Object[0]));
            parameter.setCustomParam("eventnumber", selfParameter.getCustomParam("eventnumber"));
            // The action id becomes "sv_contentCloseCallBack", the value closedCallBack matches
            // on.
            parameter.setCloseCallBack(new CloseCallBack(this, key + "CloseCallBack"));
            parameter.setFormId("wf_msgcontent");
            // When email is the only channel, the email content form is opened instead of the
            // generic one.
            if (MessageChannelUtils.isOnlyEmailChannel(channel)) {
               parameter.setFormId("wf_emailcontent");
               Map<String, Object> email = null;
               if (StringUtils.isNotBlank(content)) {
                  email = SerializationUtils.fromJsonString(content, Map.class);
                  // Content saved in the generic title/content shape is mapped to the email
                  // fields, e.g. {"title":"T","content":"C"} passes emailTitle "T" and
                  // emailContent "C"; otherwise emailTitle and emailContent are passed as stored,
                  // possibly null.
                  if (email.get("emailTitle") == null && email.get("title") != null && email.get("emailContent") == null && email.get("content") != null) {
                     parameter.setCustomParam("emailTitle", email.get("title"));
                     parameter.setCustomParam("emailContent", email.get("content"));
                  } else {
                     parameter.setCustomParam("emailTitle", email.get("emailTitle"));
                     parameter.setCustomParam("emailContent", email.get("emailContent"));
                  }
               }
            }

            this.getView().showForm(parameter);
         } else if ("receiver".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_participantplugin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "participantCloseCallBack"));
            parameter.setCaption(ResManager.loadKDString("设置接收人", "AutoMsgPlugin_4", "bos-bec-formplugin", new Object[0]));
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            parameter.setCustomParam("eventnumber", selfParameter.getCustomParam("eventnumber"));
            parameter.setCustomParam("entityNumber", selfParameter.getCustomParam("entityNumber"));
            parameter.setCustomParam("type", selfParameter.getCustomParam("type"));
            // The stored receiver JSON goes to the child under the key "receiver" so it can show
            // the current choice.
            parameter.setCustomParam("receiver", this.getModel().getValue("receivervalue"));
            // The ISPRESET flag is forwarded only when this form received one.
            if (selfParameter.getCustomParam(ISPRESET) != null) {
               parameter.setCustomParam(ISPRESET, selfParameter.getCustomParam(ISPRESET));
            }

            this.getView().showForm(parameter);
         } else if ("url".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_billlink_config");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "billLinkCloseCallBack"));
            parameter.setCaption(ResManager.loadKDString("单据链接配置", "AutoMsgPlugin_5", "bos-bec-formplugin", new Object[0]));
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            // The current link configuration is passed as "data" so the child can edit it.
            parameter.setCustomParam("data", this.getModel().getValue("urlvalue"));
            parameter.setCustomParam("eventnumber", selfParameter.getCustomParam("eventnumber"));
            parameter.setCustomParam("entityNumber", selfParameter.getCustomParam("entityNumber"));
            this.getView().showForm(parameter);
         }

      }
   }

   /**
    * Without an email channel, signalemail is forced to false so a flag left checked from an
    * earlier selection is not returned; with one, the model's value is copied.
    */
   private void updateSignalEmailControl(JSONObject obj) {
      boolean containEmailChannel = false;
      String[] currentSelectionChannelArray = this.getCurrentSelectionChannelArray();
      int length = currentSelectionChannelArray.length;

      for(int i = 0; i < length; ++i) {
         String currentSelectionChannel = currentSelectionChannelArray[i];
         if (PluginUtil.isEmailChannel(currentSelectionChannel)) {
            containEmailChannel = true;
            break;
         }
      }

      if (!containEmailChannel) {
         obj.put("signalemail", false);
      } else {
         obj.put("signalemail", this.getModel().getValue("signalemail"));
      }

   }

   public void closedCallBack(ClosedCallBackEvent event) {
      String actionId = event.getActionId();
      // A null return leaves both content fields unchanged; otherwise the full returned map is
      // stored as JSON and its display form is rebuilt with PluginUtil.spliceData.
      if ("sv_contentCloseCallBack".equals(actionId)) {
         Map<String, Object> map = (Map)event.getReturnData();
         if (map != null) {
            Object content = SerializationUtils.toJsonString(event.getReturnData());
            JSONObject obj = JSONObject.parseObject(SerializationUtils.toJsonString(event.getReturnData()));
            this.getModel().setValue("content", obj.toString());
            this.getModel().setValue("sv_content", PluginUtil.spliceData(JSONObject.parseObject((String)content)));
         }
      } else if ("participantCloseCallBack".equals(actionId)) {
         // Receiver and its stored value are updated together from the participant form's result.
         JSONObject returnData = (JSONObject)event.getReturnData();
         if (returnData != null) {
            this.getModel().setValue("receiver", returnData.get("receiver"));
            this.getModel().setValue("receivervalue", returnData.get("receivervalue"));
         }
      } else if ("billLinkCloseCallBack".equals(actionId) && event.getReturnData() != null) {
         JSONObject returnData = (JSONObject)event.getReturnData();
         // With a "json" entry, url gets the "link" text and urlvalue the serialized "json";
         // without it, both fields get the whole result serialized.
         if (returnData.get("json") != null) {
            this.getModel().setValue("url", returnData.get("link"));
            this.getModel().setValue("urlvalue", SerializationUtils.toJsonString(returnData.get("json")));
         } else {
            this.getModel().setValue("url", SerializationUtils.toJsonString(returnData));
            this.getModel().setValue("urlvalue", SerializationUtils.toJsonString(returnData));
         }
      }

   }

   /**
    * Each enabled channel becomes a combo item with its name as caption and its number as value,
    * in load order.
    */
   private void buildChannel() {
      Map<String, Object> items = this.getEnableChannel();
      ComboItem comboItem = null;
      LocaleString localeString = null;
      Set<Map.Entry<String, Object>> entrySet = items.entrySet();
      List<ComboItem> comboItems = new ArrayList(entrySet.size());
      Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();

      while(iterator.hasNext()) {
         Map.Entry<String, Object> entry = iterator.next();
         comboItem = new ComboItem();
         localeString = new LocaleString();
         // The name is set as the locale value of the caption.
         localeString.setLocaleValue(entry.getKey());
         comboItem.setCaption(localeString);
         comboItem.setValue(entry.getValue().toString());
         comboItems.add(comboItem);
      }

      ((ComboEdit)this.getControl("notifytype")).setComboItems(comboItems);
   }

   // enabled message channels, name -> number, without the system notice channel
   private Map<String, Object> getEnableChannel() {
      // Loads only number and name of channels whose enable flag is '1'.
      DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "number,name", new QFilter[]{new QFilter("enable", "=", '1')});
      Map<String, Object> items = new LinkedHashMap();
      if (channelObjects != null && channelObjects.length > 0) {
         DynamicObject[] channels = channelObjects;
         int length = channelObjects.length;

         for(int i = 0; i < length; ++i) {
            DynamicObject channelObject = channels[i];
            Object number = channelObject.get("number");
            String name = channelObject.get("name").toString();
            // The "sysnotice" channel is skipped, so it never appears in the combo or in a
            // restored selection.
            if (!"sysnotice".equals(number.toString())) {
               // Keyed by name, so a second channel with the same name replaces the first; the
               // LinkedHashMap keeps first-insertion order.
               items.put(name, number);
            }
         }
      }

      return items;
   }
}
