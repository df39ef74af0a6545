/*
 * Drives the connect button of the HTTP trigger page against the loopback server and checks both
 * the requests it sends and the notification it shows for each kind of reply. Each test seeds the
 * server's replies, opens the page from a config string, clicks connect and reads the recorded
 * requests from the end. The token request comes second to last and the call to the target comes
 * last. The notifications of a page build up across clicks, so later assertions count or list all
 * of them in order.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;

class EvtHttpPluginTest extends Http {
    /**
     * Runs before every test, so each test starts from a token reply holding T1 at data.token and
     * a target reply whose data.code is 0. Tests that need other replies overwrite these entries
     * afterwards.
     */
    @BeforeEach
    void replies() {
        Http.replies.put("/token", "{\"data\":{\"token\":\"T1\"}}");
        Http.replies.put("/target", "{\"data\":{\"code\":0}}");
    }

    /** A page for the target with one head, body and url row; the token comes from a custom config without extparams. */
    static FormView page(String type, String position, String statePath) {
        // Uses auth type custom with the caller's tokenposition. authcconfig is itself a JSON
        // string nested in the config, which is why its inner quotes differ from the outer ones.
        return Http.page("{requesttype:'" + type + "',url:'" + Http.url("/target") + "',authtype:'custom',tokenkey:'tk',tokenposition:'"
            + position + "',authcconfig:\"{tokenurl:'" + Http.url("/token") + "',tokenpath:'data.token'}\",statepath:'" + statePath
            + "',successcode:'0',head:[{headkey:'h',headvalue:'${a}',headtestvalue:'hv'}],body:[{bodykey:'b',bodyvalue:'2',bodytestvalue:'2'}],"
            + "urlentry:[{urlkey:'q',urlvalue:'1',urltestvalue:'1'}]}");
    }

    @Test
    void connectSendsTheRequestWithTheTokenAndComparesTheState() {
        // Uses auth type auth with client credentials and sends the token in the X-Token header;
        // this config has no body rows.
        FormView get = Http.page("{requesttype:'GET',url:'" + Http.url("/target") + "',authtype:'auth',tokenkey:'X-Token',tokenposition:'head',"
            + "authcconfig:\"{tokenurl:'" + Http.url("/token") + "',clientid:'id',clientsecret:'sec',certification:'client_credentials',"
            + "tokenpath:'data.token',extparams:[{key:'scope',value:'d@f*g:dA==',testvalue:'d@f*g:dA=='}]}\",statepath:'data.code',successcode:'0',"
            + "head:[{headkey:'h',headvalue:'${a}',headtestvalue:'hv'}],urlentry:[{urlkey:'q',urlvalue:'1',urltestvalue:'1'}]}");
        get.click("connect");
        assertEquals(List.of("success: 测试成功，返回结果为“{\"data\":{\"code\":0}}”。"), get.notifications());
        // The token is fetched before the target is called, so the token request sits just before
        // the last one.
        Http.Req token = Http.requests.get(Http.requests.size() - 2);
        assertEquals(JSON.parse("{grant_type:'client_credentials',client_id:'id',client_secret:'sec',scope:'t'}"), JSON.parse(token.body()));
        // The url row becomes the query string, and the header carries the row's test value hv,
        // not its expression ${a}.
        assertEquals(List.of("GET", "/target?q=1", "hv", "T1"), List.of(Http.last().method(), Http.last().uri(),
            Http.last().headers().getFirst("h"), Http.last().headers().getFirst("X-Token")));

        FormView post = page("POST", "body", "data.code");
        post.click("connect");
        assertEquals(List.of("POST", "/target?q=1", "hv"), List.of(Http.last().method(), Http.last().uri(), Http.last().headers().getFirst("h")));
        // With tokenposition body, the token is merged into the JSON body under tokenkey tk, next
        // to the body row.
        assertEquals(JSON.parse("{b:'2',tk:'T1'}"), JSON.parse(Http.last().body()));
        // A custom token config without extparams posts an empty JSON object to the token url.
        assertEquals("{}", Http.requests.get(Http.requests.size() - 2).body());
        post.input("tokenposition", "url");
        post.click("connect");
        // Switching tokenposition to url moves the token into the query, after the url row.
        assertEquals("/target?q=1&tk=T1", Http.last().uri());
        assertEquals(2, post.notifications().stream().filter(n -> n.startsWith("success: 测试成功")).count());
    }

    @Test
    void repliesThatDoNotMatchGiveTheirTips() {
        FormView other = page("POST", "head", "data.code");
        // A reply code of 0 against a required success code of 200 gives the status error tip that
        // quotes the reply.
        other.getModel().setValue("successcode", "200");
        other.click("connect");
        FormView missing = page("POST", "head", "code.x");
        missing.click("connect");
        FormView noPath = page("POST", "head", "");
        noPath.click("connect");
        // This is changed only after the first three pages have clicked, so only the empty page
        // sees an empty target reply.
        Http.replies.put("/target", "");
        FormView empty = page("POST", "head", "data.code");
        empty.click("connect");
        assertEquals(List.of("error: 调用http失败，返回状态错误，返回结果为“{\"data\":{\"code\":0}}”。"), other.notifications());
        assertEquals(List.of("tip: 没有定义结果描述，返回结果：{\"data\":{\"code\":0}}。"), noPath.notifications());
        assertEquals(List.of("error: 调用http后返回结果为空，不能拿到状态路径。"), empty.notifications());
        // A state path that the reply does not contain reads as an empty result and is reported as
        // a status error.
        assertEquals(List.of("error: 调用http失败，返回状态错误，返回结果为空。"), missing.notifications());
    }

    @Test
    void aTokenThatCannotBeReadGivesItsTip() {
        // A token reply without data.token fails with the reply quoted. An empty token reply then
        // fails with its own tip on the same page.
        Http.replies.put("/token", "{\"x\":1}");
        FormView page = page("POST", "head", "data.code");
        page.click("connect");
        Http.replies.put("/token", "");
        page.click("connect");
        assertEquals(List.of("error: 测试失败，错误信息：“按照令牌路径获取不到令牌，请检查授权配置，返回结果：“{\"x\":1}”。”。",
            "error: 令牌获取失败，返回结果为空，请检查授权配置。"), page.notifications());
    }
}
