/*
 * Checks the custom token dialog through the shared Http helper, which builds dialogs and records
 * requests sent to its local URLs. Config is written as loose JSON with extra parameters whose
 * value may be a placeholder and whose test value is what a connection test sends. The tests cover
 * showing and returning stored config, how editing one row's value fills that row's test value,
 * and what the connect button reports for a token, an empty reply, a wrong path or no URL.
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

class CustomTokenPluginTest extends Http {
    /**
     * Loose JSON with single quotes and unquoted keys, which fastjson accepts; the first extra
     * parameter's value is a placeholder whose test value is x.
     */
    static String config(String path, String tokenPath) {
        return "{tokenurl:'" + Http.url(path) + "',tokenpath:'" + tokenPath
            + "',extparams:[{key:'appid',value:'${a}',testvalue:'x'},{key:'k',value:'v',testvalue:'v'}]}";
    }

    @Test
    void storedConfigIsShownAndOkReturnsIt() {
        FormView dialog = Http.dialog("custom", config("/token", "data.token"));
        // Row 1 is the k parameter, and row 0 shows the test value x rather than the placeholder.
        assertEquals(List.of(Http.url("/token"), "data.token", "k", "x"), List.of(dialog.getModel().getValue("tokenurl"),
            dialog.getModel().getValue("tokenpath"), dialog.getModel().getValue("key", 1), dialog.getModel().getValue("testvalue", 0)));
        dialog.click("btnok");
        assertEquals(JSON.parse(config("/token", "data.token")), dialog.returnedData());
        assertTrue(dialog.isClosed());

        // With no stored config, a URL without a token path is refused and the dialog stays open.
        FormView empty = Http.dialog("custom", "");
        empty.input("tokenurl", "http://t");
        empty.click("btnok");
        assertEquals(List.of("tip: 请按要求填写“令牌URL”或“令牌路径”。"), empty.notifications());
        assertFalse(empty.isClosed());
    }

    @Test
    void aValueSetOnAnotherRowThanTheFocusFillsItsOwnTestValue() {
        FormView dialog = Http.dialog("custom", config("/token", "data.token"));
        dialog.input("testvalue", "t", 1);
        // A value set on row 0 while row 1 was last edited fills row 0's test value, leaving row
        // 1's t in place.
        dialog.getModel().setValue("value", "w", 0);
        assertEquals(List.of("w", "t"), List.of(dialog.getModel().getValue("testvalue", 0), dialog.getModel().getValue("testvalue", 1)));
    }

    @Test
    void connectPostsTheTestValuesAndShowsTheTokenOrWhyNot() {
        FormView dialog = Http.dialog("custom", config("/token", "data.token"));
        dialog.click("connect");
        // The request body maps each key to its test value, so appid is sent as x, not the
        // placeholder.
        assertEquals(JSON.parse("{appid:'x',k:'v'}"), JSON.parse(Http.last().body()));
        assertEquals(List.of("success: 测试成功，获取token：T1。"), dialog.notifications());
        // The /empty reply gives the empty-return tip, and a path of data.x gives the wrong-path
        // tip quoting the whole reply.
        FormView empty = Http.dialog("custom", config("/empty", "data.token"));
        empty.click("connect");
        FormView nowhere = Http.dialog("custom", config("/token", "data.x"));
        nowhere.click("connect");
        // With no URL at all, connect asks for one before sending anything.
        FormView noUrl = Http.dialog("custom", "");
        noUrl.click("connect");
        assertEquals(List.of("tip: 获取token失败：返回空。", "tip: 按照令牌路径获取不到令牌，请检查授权配置，返回结果：“{\"data\":{\"token\":\"T1\"}}”。",
            "tip: 请填写令牌URL。"), Stream.of(empty, nowhere, noUrl).map(v -> v.notifications().get(0)).toList());
    }
}
