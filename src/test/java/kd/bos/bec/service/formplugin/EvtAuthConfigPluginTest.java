/*
 * Checks the authorization config dialog through the shared Http helper, for both the cipher and
 * the client-credentials methods. Stored config fills the client fields and the extra-parameter
 * rows; OK returns the config with secrets and parameter values in encoded form and writes it to
 * the parent's authcconfig field. Connect sends plain values to the token URL, reads the token by
 * its path and reports the outcome. Missing fields are named one at a time, in a fixed order, for
 * OK and for connect.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;

class EvtAuthConfigPluginTest extends Http {
    /**
     * Loose JSON config; the pwd row's value is already in encoded form while its test value is
     * plain.
     */
    static String config(String certification) {
        return "{tokenurl:'" + Http.url("/token") + "',clientid:'id',clientsecret:'sec',tokenpath:'data.token',certification:'" + certification
            + "',extparams:[{key:'user',value:'u',testvalue:'u1'},{key:'pwd',value:'d@f*g:cA==',testvalue:'p'}]}";
    }

    @Test
    void storedConfigIsShownAndOkReturnsItEncoded() {
        FormView dialog = Http.dialog("auth", config("cipher"));
        assertEquals(List.of("id", "sec", "data.token", "cipher", "请在附加参数中定义用户名密码。"),
            Stream.of("clientid", "clientsecret", "tokenpath", "certification", "ciphertip").map(dialog.getModel()::getValue).toList());
        assertEquals(List.of("pwd", "p"), List.of(dialog.getModel().getValue("key", 1), dialog.getModel().getValue("testvalue", 1)));
        // The cipher method shows the tip asking for user name and password as extra parameters.
        assertTrue(dialog.isVisible("ciphertip"));

        dialog.click("btnok");
        // OK encodes the client secret, the user row's value and the pwd row's test value; the pwd
        // value already in encoded form is kept as it was.
        Object expected = JSON.parse(config("cipher").replace("'sec'", "'d@f*g:c2Vj'").replace("value:'u'", "value:'d@f*g:dQ=='")
            .replace("testvalue:'p'", "testvalue:'d@f*g:cA=='"));
        assertEquals(expected, dialog.returnedData());
        assertTrue(dialog.isClosed());
        // The same encoded config is written to the parent's authcconfig field.
        assertEquals(expected, JSON.parse((String) dialog.getParentView().getModel().getValue("authcconfig")));
    }

    @Test
    void aCredentialCopiedToItsOwnTestValueIsTestedPlainButSavedEncoded() {
        FormView dialog = Http.dialog("auth", config("client_credentials"));
        dialog.input("testvalue", "t", 1);
        // Setting row 0's value copies it into row 0's test value, next to row 1's edited test
        // value t.
        dialog.getModel().setValue("value", "w", 0);
        dialog.click("connect");
        // Connect sends the plain values, w and t, together with the client id and secret.
        assertEquals(JSON.parse("{grant_type:'client_credentials',client_id:'id',client_secret:'sec',user:'w',pwd:'t'}"), JSON.parse(Http.last().body()));
        dialog.click("btnok");
        String saved = JSON.toJSONString(dialog.returnedData());
        // Once saved, the copied value and its test value are both encoded.
        assertEquals(JSON.parse("{key:'user',value:'d@f*g:dw==',testvalue:'d@f*g:dw=='}"), JSON.parseObject(saved).getJSONArray("extparams").get(0));
        // Reopening the saved config, with quotes swapped to the loose form, and connecting sends
        // w plain again.
        Http.dialog("auth", saved.replace('"', '\'')).click("connect");
        assertEquals("w", JSON.parseObject(Http.last().body()).get("user"));
    }

    @Test
    void okNamesTheMissingFields() {
        FormView dialog = Http.dialog("auth", "");
        dialog.input("certification", "cipher");
        dialog.input("certification", "client_credentials");
        // Switching from cipher to client credentials hides the cipher tip.
        assertFalse(dialog.isVisible("ciphertip"));
        dialog.input("tokenurl", "http://t");
        dialog.input("clientid", "id");
        dialog.click("btnok");
        dialog.input("clientsecret", "s");
        dialog.click("btnok");
        // OK first asks for URL, client id and secret together, then for the token path.
        assertEquals(List.of("tip: 令牌URL或客户端ID或客户端Secret为空，请填写。", "tip: 请按要求填写“令牌路径”。"), dialog.notifications());
        assertFalse(dialog.isClosed());
    }

    @Test
    void connectPostsTheCredentialsAndShowsTheToken() {
        Http.dialog("auth", config("client_credentials")).click("connect");
        assertEquals(JSON.parse("{grant_type:'client_credentials',client_id:'id',client_secret:'sec',user:'u1',pwd:'p'}"),
            JSON.parse(Http.last().body()));
        FormView cipher = Http.dialog("auth", config("cipher"));
        cipher.click("connect");
        // The cipher method sends no client secret.
        assertEquals(JSON.parse("{grant_type:'cipher',client_id:'id',user:'u1',pwd:'p'}"), JSON.parse(Http.last().body()));
        assertEquals(List.of("success: 测试成功，获取token：“T1”。"), cipher.notifications());
    }

    @Test
    void connectNamesWhatIsMissingOrWrong() {
        // Each connect names the first missing field in order: URL, client id, secret, then
        // method.
        FormView dialog = Http.dialog("auth", "");
        dialog.click("connect");
        dialog.input("tokenurl", Http.url("/empty"));
        dialog.click("connect");
        dialog.input("clientid", "id");
        dialog.click("connect");
        dialog.input("clientsecret", "s");
        dialog.click("connect");
        dialog.input("certification", "client_credentials");
        dialog.input("tokenpath", "data.token");
        // With every field set, the /empty URL gives the empty-return tip.
        dialog.click("connect");
        dialog.input("tokenurl", Http.url("/token"));
        dialog.input("tokenpath", "data.x");
        // A path of data.x against a real token reply is reported as an error quoting the reply.
        dialog.click("connect");
        assertEquals(List.of("tip: 请按要求填写“令牌URL”。", "tip: 请按照要求填写“客户端ID”。", "tip: 请按要求填写“客户端Secret”。",
            "tip: 请选择“认证方式”。", "tip: 获取token失败：返回空。",
            "error: 获取token失败，出现异常：“按照令牌路径获取不到令牌，请检查授权配置，返回结果：“{\"data\":{\"token\":\"T1\"}}”。”。"),
            dialog.notifications());
    }
}
