/*
 * Drives a modal form for editing a token-request authentication config that the parent view
 * passes in as JSON. afterCreateNewData fills the header fields and the extparams entry grid from
 * that JSON, and propertyChanged keeps the cipher tip and each row's test value in step with later
 * edits. Clicking a value cell opens an expression editor, whose result comes back through
 * closedCallBack to the same field and row. The OK button checks the fields, encodes secrets and
 * returns a map to the parent. The connect button posts the current settings to the token URL and
 * follows the token path through the JSON reply to show the token.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.HttpClientUtil;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 
 * 自定义请求认证配置页面插件
 * 
 * 
 * 传递参数参考（自定义参数 authcconfig）：
 * 
 * String json = "{tokenurl:'http://localhost/token.jsp',
 * clientid:'abc',clientsecret:'123',tokenpath:'data.access_token',certification:'cipher',extparams:[{key:'a',
 * value:'1',testvalue:'2'},{key:'b',value:'1',testvalue:'2'}]}";
 * 
 */
public class EvtAuthConfigPlugin extends AbstractFormPlugin
{

    /**
     * Field keys, used alike for model fields, keys of the incoming JSON and keys of the map
     * returned to the parent, so the saved config can be read back by afterCreateNewData
     * unchanged.
     */
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CIPHER = "cipher";
    public static final String EXTPARAMS = "extparams";
    public static final String TOKENPATH = "tokenpath";
    public static final String BTNOK = "btnok";
    public static final String BTNCONNECT = "connect";
    public static final String CIPHERTIP = "ciphertip";
    /**
     * Prefix of close-callback ids built for the value editor; closedCallBack uses it to tell
     * these callbacks from any other.
     */
    public static final String VALUESTRATKEY = "CCB_";

    public static final String VALUE = "value";
    public static final String TESTVALUE = "testvalue";

    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public void registerListener( EventObject e )
    {
        super.registerListener( e );
        // Registering VALUE as a click target makes a click on a value cell in the entry open the
        // expression editor.
        this.addClickListeners( new String[] { BTNOK, VALUE, BTNCONNECT } );
    }

    @Override
    public void afterCreateNewData( EventObject e )
    {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // With no or blank authcconfig parameter, only the cipher tip text is set and every field
        // starts empty.
        String dataJson = (String) formShowParameter.getCustomParam( "authcconfig" );
        String pastip = ResManager.loadKDString( "请在附加参数中定义用户名密码。",
                "EvtAuthConfigPlugin_0", "bos-bec-formplugin", new Object[] {} );
        // The tip text, which asks for the user name and password to be defined in the extra
        // parameters, is always set; its visibility is chosen only when config JSON is present.
        this.getModel().setValue( CIPHERTIP, pastip );
        if ( dataJson != null && !"".equals( dataJson.trim() ) )
        {
            JSONObject data = JSON.parseObject( dataJson );
            if ( data != null && !data.isEmpty() )
            {
                String certification = (String) data.get( CERTIFICATION );
                if ( CERTIFICATION_CIPHER.equals( certification ) )
                {
                    getView().setVisible( true, new String[] { CIPHERTIP } );
                }
                else
                {
                    getView().setVisible( false, new String[] { CIPHERTIP } );
                }
                // Values are copied as stored, so a client secret that already carries the encoded
                // prefix keeps it, and OK later passes it through without encoding it a second
                // time.
                this.getModel().setValue( CERTIFICATION, certification );
                this.getModel().setValue( TOKENURL, data.get( TOKENURL ) );
                this.getModel().setValue( CLIENTID, data.get( CLIENTID ) );
                this.getModel().setValue( CLIENTSECRET, data.get( CLIENTSECRET ) );
                this.getModel().setValue( TOKENPATH, data.get( TOKENPATH ) );
                // Entry rows are created only for a non-empty extparams array, mirroring the OK
                // branch, which omits the key when there are no rows.
                JSONArray extParams = data.getJSONArray( EXTPARAMS );
                if ( extParams != null && !extParams.isEmpty() )
                {
                    setEntryValue( extParams, EXTPARAMS, "key", VALUE, TESTVALUE );
                }
            }
        }

        // The record key is read two views up; when it is 0 the preinstalled-data check is skipped
        // and the OK button keeps its default visibility.
        Long pkValue = (Long) getView().getParentView().getParentView().getModel().getDataEntity().getPkValue();
        if ( 0 != pkValue )
        {
            // OK is hidden when PluginUtil.judgePreinsData reports true for this key in
            // evt_subscription.
            this.getView().setVisible( !PluginUtil.judgePreinsData( "evt_subscription", pkValue ), BTNOK );
        }

    }

    @Override
    public void click( EventObject evt )
    {

        // The clicked control's key picks one of three branches: OK, a value cell, or the connect
        // button.
        String key = ( (Control) evt.getSource() ).getKey();

        if ( BTNOK.equals( key ) )
        {
            String certification = (String) this.getModel().getValue( CERTIFICATION );
            Map<String, Object> returnData = new HashMap<String, Object>();
            String url = (String) this.getModel().getValue( TOKENURL );
            String cilentId = (String) this.getModel().getValue( CLIENTID );
            String cilentSecret = (String) this.getModel().getValue( CLIENTSECRET );

            // Checks run in order; the first blank field shows a three-second tip and returns, so
            // the form stays open and nothing is returned.
            if ( StringUtils.isBlank( url ) || StringUtils.isBlank( cilentId ) || StringUtils.isBlank( cilentSecret ) )
            {
                getView().showTipNotification(
                        ResManager.loadKDString( "令牌URL或客户端ID或客户端Secret为空，请填写。", "EvtAuthConfigPlugin_1",
                                "bos-bec-formplugin", new Object[] {} ),
                        3000 );
                return;
            }

            String tokenPath = (String) this.getModel().getValue( TOKENPATH );
            if ( StringUtils.isBlank( tokenPath ) )
            {
                getView().showTipNotification(
                        ResManager.loadKDString( "请按要求填写“令牌路径”。", "EvtAuthConfigPlugin_2", "bos-bec-formplugin",
                                new Object[] {} ),
                        3000 );
                return;
            }
            returnData.put( TOKENURL, this.getModel().getValue( TOKENURL ) );
            returnData.put( CLIENTID, this.getModel().getValue( CLIENTID ) );

            // A secret already starting with the prefix is kept as is, and any other is encoded,
            // so saving a reopened config twice does not encode it twice.
            String cilentSecretEncode = cilentSecret.startsWith( "d@f*g:" ) ? cilentSecret
                    : Encrypters.encode( cilentSecret );
            returnData.put( CLIENTSECRET, cilentSecretEncode );

            returnData.put( TOKENPATH, this.getModel().getValue( TOKENPATH ) );
            returnData.put( CERTIFICATION, certification );

            // getEntryData has already dropped rows with a blank key or null value and encoded the
            // values, so this loop sees only kept rows.
            List<Map<String, Object>> extParams = getEntryData( EXTPARAMS, "key", VALUE, TESTVALUE );
            for ( Map<String, Object> map : extParams )
            {
                // A test value equal to the value is the same secret, so it is saved encoded as the
                // value is, not in plain text; the connection tests decode it before sending.
                Object testValue = map.get( TESTVALUE );
                if ( testValue != null && Encrypters.encode( (String) testValue ).equals( map.get( VALUE ) ) )
                {
                    map.put( TESTVALUE, map.get( VALUE ) );
                }
            }
            if ( !extParams.isEmpty() )
            {
                returnData.put( EXTPARAMS, extParams );
            }

            // The map goes to the parent before the view closes; the parent receives it through
            // its own close callback.
            this.getView().returnDataToParent( returnData );
            this.getView().close();
        }
        else if ( VALUE.equals( key ) )
        {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> content = new HashMap<String, Object>();
            // The entity number is passed on only when non-blank, so the editor gets no
            // entityNumber entry otherwise.
            String entityNumber = (String) showParameter.getCustomParam( "entityNumber" );
            String event = (String) showParameter.getCustomParam( "eventnumber" );

            content.put( "eventnumber", event );
            // 设置规则
            content.put( "ruleType", "EventConfig" );
            // 单据内容信息
            if ( entityNumber != null && !"".equals( entityNumber.trim() ) )
            {
                content.put( "entityNumber", entityNumber );
            }

            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            AbstractGrid grid = (AbstractGrid) this.getControl( entryKey );
            // 选中的行列表
            int[] selectRow = grid.getEntryState().getSelectedRows();
            String fieldKey = source.getFieldKey();
            // For the value field on row 0 this gives "CCB_.value.0", which closedCallBack splits
            // on dots into prefix, field and row.
            String closedCallBackKey = String.format( "%s.%s.%s", VALUESTRATKEY, fieldKey, selectRow[0] );
            String value = (String) this.getModel().getValue( fieldKey, selectRow[0] );
            String expression = "";
            // Only a value wrapped in ${ and } is kept as an expression: "${a.b}" becomes "a.b"
            // after the substring below, while plain text such as "abc" opens the editor with an
            // empty expression.
            value = value != null && value.startsWith( "${" ) && value.endsWith( "}" ) ? value : null;
            if ( value != null )
            {
                expression = String.valueOf( value );
            }
            if ( expression.startsWith( "${" ) && expression.endsWith( "}" ) )
            {
                expression = expression.substring( 2, expression.length() - 1 );
            }
            content.put( "expression", expression );
            parameter.setCustomParams( content );
            parameter.setCloseCallBack( new CloseCallBack( this, closedCallBackKey ) );
            parameter.setFormId( "wf_valueexpression" );
            parameter.getOpenStyle().setShowType( ShowType.Modal );
            parameter.setHasRight( true );
            // The editor is modal and its result is handled only in closedCallBack.
            this.getView().showForm( parameter );
        }
        else if ( BTNCONNECT.equals( key ) )
        {
            // The whole test is in one try, so a failed post, a parse error, a missing path step
            // or a wrong type along the path all end as one error notification.
            try
            {
                String tokenUrl = (String) this.getModel().getValue( TOKENURL );
                if ( StringUtils.isBlank( tokenUrl ) )
                {
                    getView().showTipNotification(
                            ResManager.loadKDString( "请按要求填写“令牌URL”。", "EvtAuthConfigPlugin_3", "bos-bec-formplugin",
                                    new Object[] {} ),
                            3000 );
                    return;
                }

                // Token URL, client ID, secret and certification are checked in that order; each
                // blank one stops the test with its own tip.
                JSONObject params = new JSONObject();
                String clientid = (String) this.getModel().getValue( CLIENTID );
                if ( StringUtils.isBlank( clientid ) )
                {
                    getView().showTipNotification( ResManager.loadKDString( "请按照要求填写“客户端ID”。",
                            "EvtAuthConfigPlugin_4", "bos-bec-formplugin", new Object[] {} ), 3000 );
                    return;
                }

                String clientsecret = (String) this.getModel().getValue( CLIENTSECRET );
                if ( StringUtils.isBlank( clientsecret ) )
                {
                    getView().showTipNotification(
                            ResManager.loadKDString( "请按要求填写“客户端Secret”。", "EvtAuthConfigPlugin_5", "bos-bec-formplugin",
                                    new Object[] {} ),
                            3000 );
                    return;
                }

                String certification = (String) this.getModel().getValue( CERTIFICATION );
                if ( StringUtils.isBlank( certification ) )
                {
                    getView().showTipNotification( ResManager.loadKDString( "请选择“认证方式”。",
                            "EvtAuthConfigPlugin_6", "bos-bec-formplugin", new Object[] {} ), 3000 );
                    return;
                }
                // grant_type carries the chosen certification; in cipher mode the client secret is
                // not sent, and the credentials are expected among the extra parameters.
                params.put( "grant_type", certification );
                params.put( "client_id", clientid );
                if ( !CERTIFICATION_CIPHER.equals( certification ) )
                {
                    params.put( "client_secret", clientsecret );
                }

                // Each kept row sends its key with the decoded test value, not the value; a row
                // whose test value is null is skipped.
                List<Map<String, Object>> extParams = getEntryData( EXTPARAMS, "key", VALUE, TESTVALUE );
                for ( Map<String, Object> map : extParams )
                {
                    String jkey = (String) map.get( "key" );
                    Object value = map.get( VALUE );
                    Object testValue = map.get( TESTVALUE );
                    if ( StringUtils.isBlank( jkey ) || value == null || testValue == null )
                    {
                        continue;
                    }
                    else
                    {
                        params.put( jkey, Encrypters.decode( (String) testValue ) );
                    }
                }

                Map<String, String> tokenHeader = new HashMap<String, String>();
                tokenHeader.put( "Content-Type", "application/json" );
                String bodyJson = SerializationUtils.toJsonString( params );
                // The parameters are posted as a JSON body with a JSON content type; a blank reply
                // shows the empty-token tip instead of parsing.
                String tokenJson = HttpClientUtil.postjson( tokenUrl, tokenHeader, bodyJson );
                String tokenPath = (String) this.getModel().getValue( TOKENPATH );
                if ( !StringUtils.isBlank( tokenJson ) )
                {
                    // The token path is split on dots: with "data.access_token" the loop reads
                    // rsJson.get("data"), then get("access_token") on that result.
                    String[] path = tokenPath.split( "\\." );
                    JSONObject rsJson = JSON.parseObject( tokenJson );
                    Object tmp = rsJson;
                    String token = "";
                    for ( int i = 0; i < path.length; i++ )
                    {
                        // Each step casts to JSONObject, so a path passing through a non-object
                        // value throws ClassCastException, which the catch below reports; a
                        // missing step throws with the raw reply in the message.
                        tmp = ( (JSONObject) tmp ).get( path[i] );
                        if ( tmp == null )
                        {
                            throw new RuntimeException( String.format( ResManager.loadKDString(
                                    "按照令牌路径获取不到令牌，请检查授权配置，返回结果：“%s”。",
                                    "EvtAuthConfigPlugin_8", "bos-bec-formplugin", new Object[] {} ), tokenJson ) );
                        }
                    }
                    // The last value must be a string; any other type throws ClassCastException
                    // and is reported the same way.
                    token = (String) tmp;
                    if ( StringUtils.isBlank( token ) )
                    {
                        getView().showTipNotification( ResManager.loadKDString( "获取token失败：返回空。",
                                "EvtAuthConfigPlugin_7", "bos-bec-formplugin", new Object[] {} ), 3000 );
                        return;
                    }
                    getView().showSuccessNotification( String
                            .format( ResManager.loadKDString( "测试成功，获取token：“%s”。", "EvtAuthConfigPlugin_9",
                                    "bos-bec-formplugin", new Object[] {} ), token ) );
                }
                else
                {
                    getView().showTipNotification( ResManager.loadKDString( "获取token失败：返回空。",
                            "EvtAuthConfigPlugin_7", "bos-bec-formplugin", new Object[] {} ), 3000 );
                    return;
                }

            }
            catch ( RuntimeException | IOException e )
            {
                // The user sees only the exception message, while the log gets the full stack
                // trace.
                getView().showErrorNotification( String.format( ResManager.loadKDString( "获取token失败，出现异常：“%s”。",
                        "EvtAuthConfigPlugin_10", "bos-bec-formplugin", new Object[] {} ), e.getMessage() ) );
                log.warn( String.format( "CustomTokenPlugin error: %s", WfUtils.getExceptionStacktrace( e ) ) );
                return;
            }
        }
    }

    @Override
    public void propertyChanged( PropertyChangedArgs e )
    {
        String propertyName = e.getProperty().getName();
        if ( CERTIFICATION.equals( propertyName ) )
        {
            // Same visibility rule as in afterCreateNewData: the tip shows only for the cipher
            // certification.
            String certification = (String) this.getModel().getValue( CERTIFICATION );
            if ( CERTIFICATION_CIPHER.equals( certification ) )
            {
                getView().setVisible( true, new String[] { CIPHERTIP } );
            }
            else
            {
                getView().setVisible( false, new String[] { CIPHERTIP } );
            }
        }
        else if ( VALUE.equals( propertyName ) )
        {
            // Only the first change in the set is handled, so its row index decides which row's
            // test value is updated.
            int row = e.getChangeSet()[0].getRowIndex();
            String value = (String) this.getModel().getValue( VALUE, row );
            if ( value == null || "".equals( value.trim() ) )
            {
                // Clearing the value also clears the test value of its row so the two stay paired.
                this.getModel().setValue( TESTVALUE, "", row );
            }
            else
            {
                // A plain value such as "abc" is copied into the test value, while an expression
                // such as "${x}" leaves the test value as it was, since an expression has no
                // literal value to test with.
                if ( !value.startsWith( "${" ) )
                {
                    this.getModel().setValue( TESTVALUE, value, row );
                }
            }

        }
    }

    /**
     * Creates all rows in one batch, then fills row i from array element i, so row order follows
     * the array; a key missing from an element sets that field to null.
     */
    private void setEntryValue( JSONArray data, String entryName, String keyName, String valueName,
            String testValueName )
    {
        if ( data != null && !data.isEmpty() )
        {
            IDataModel model = this.getModel();
            model.batchCreateNewEntryRow( entryName, data.size() );
            for ( int i = 0; i < data.size(); i++ )
            {
                model.setValue( keyName, data.getJSONObject( i ).get( keyName ), i );
                model.setValue( valueName, data.getJSONObject( i ).get( valueName ), i );
                model.setValue( testValueName, data.getJSONObject( i ).get( testValueName ), i );
            }
        }
    }

    private List<Map<String, Object>> getEntryData( String entryName, String keyName, String valueName,
            String testValueName )
    {
        // Reads the rows from the grid's own model, so it returns what the user currently sees in
        // the entry.
        AbstractGrid grid = (AbstractGrid) this.getControl( entryName );
        DynamicObjectCollection col = grid.getModel().getEntryEntity( entryName );
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>( col.size() );
        for ( DynamicObject entry : col )
        {
            String keyResult = entry.getString( keyName );
            String valueResult = entry.getString( valueName );
            // An empty value is not encoded and its row is still kept when it has a key; only a
            // null value or a null or empty key drops the row.
            if ( !WfUtils.isEmpty( valueResult ) )
            {
                // Same prefix rule as the client secret: values are encoded once, so entries
                // loaded from a saved config pass through unchanged. Test values are not encoded
                // here; on save, one equal to its value is stored encoded.
                valueResult = valueResult.startsWith( "d@f*g:" ) ? valueResult : Encrypters.encode( valueResult );
            }
            // The test value is returned exactly as stored, not encoded.
            String testValue = entry.getString( testValueName );
            if ( keyResult == null || "".equals( keyResult ) || valueResult == null )
            {
                continue;
            }
            else
            {
                // Each kept row becomes a map with the same three keys the JSON config uses, so it
                // can be returned to the parent or read back by setEntryValue.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put( keyName, keyResult );
                map.put( valueName, valueResult );
                map.put( testValueName, testValue );
                result.add( map );
            }
        }
        return result;
    }

    @Override
    public void closedCallBack( ClosedCallBackEvent evt )
    {
        String key = evt.getActionId();

        // Only callbacks whose id carries the value-editor prefix are handled; any other callback
        // is ignored.
        if ( key.startsWith( VALUESTRATKEY ) )
        {
            @SuppressWarnings( "unchecked" )
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            // With null return data the cell is left unchanged.
            if ( returnData != null )
            {
                // The id was built as prefix, field key and row joined by dots, so "CCB_.value.0"
                // yields field "value" and row 0.
                String[] cbkeys = key.split( "\\." );
                // field
                String fieldKey = cbkeys[1];
                // row
                int row = Integer.parseInt( cbkeys[2] );
                // The expression is wrapped back, so "a.b" is stored as "${a.b}", a form that
                // propertyChanged does not copy into the test value.
                String value = String.format( "${%s}", returnData.get( "expression" ) );
                this.getModel().setValue( fieldKey, value, row );
            }
        }

    }

}
