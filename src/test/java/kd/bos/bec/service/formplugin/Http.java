package kd.bos.bec.service.formplugin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** A token and target server on the loopback, and the HTTP trigger page opened inside a subscription. */
final class Http {
    record Req(String method, String uri, Headers headers, String body) {
    }

    static HttpServer server;
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    static final List<Req> requests = new CopyOnWriteArrayList<>();

    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(new Req(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(),
                new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            byte[] out = replies.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Req last() {
        return requests.get(requests.size() - 1);
    }

    /** The trigger page as the subscription (new, or stored with this pk) shows it with the stored config. */
    static FormView page(String config, Object subscriptionPk) {
        BaseShowParameter sub = new BaseShowParameter();
        sub.setFormId("evt_subscription");
        sub.setPkId(subscriptionPk);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_triggerhttp");
        p.setCustomParam("eventnumber", "E1");
        p.setCustomParam("config", config);
        FormView subscription = FormView.open(sub);
        subscription.showForm(p);
        return (FormView) subscription.getView(p.getPageId());
    }

    static FormView page(String config) {
        return page(config, null);
    }

    /** The form the view showed last, or null when it has no metadata. */
    static FormView shown(FormView view) {
        return (FormView) view.getView(view.shownForms().get(view.shownForms().size() - 1).getPageId());
    }

    /** The auth dialog of the page's auth type, opened by clicking its auth config. */
    static FormView dialog(String authType, String authConfig) {
        FormView page = page("{authtype:'" + authType + "',authcconfig:\"" + authConfig + "\"}");
        page.click("authcconfig");
        return shown(page);
    }
}
