package com.selnovik.app;

import com.selnovik.stubs.AndroidKeyStoreProvider;
import com.selnovik.stubs.SelnovikServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: installs the keystore stand-in and runs the stand-in SELNOVIK server on 127.0.0.1
 * (selnovik.example) and 127.0.0.2 (the direct address) with a data folder and one served folder
 * per server, made by the test.
 */
final class Live extends TemporaryFolder {
    SelnovikServer server;
    File data, a, b;

    @Override protected void before() throws Throwable {
        super.before();
        AndroidKeyStoreProvider.install();
        data = newFolder("data"); a = newFolder("vps-a"); b = newFolder("vps-b");
        server = new SelnovikServer(data, new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"));
        server.serve("a", a).serve("b", b);
        server.listen("127.0.0.1");
        server.listen("127.0.0.2");
        state(0, "ok", "ok");
    }

    @Override protected void after() { server.stop(); super.after(); }

    void write(String name, Object json) throws Exception {
        Files.write(new File(data, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A state file: cpu percent of VPS A and each server's status. */
    void state(int cpu, String statusA, String statusB) throws Exception {
        write("state.json", new JSONObject("{observed_at:'2026-12-16T10:00:00Z',observed_label:'Pomiar 10:00',stale:false,"
            + "servers:[{id:a,name:'VPS A',status:" + statusA + ",hostname:'alpha.example',online:true,cpu_percent:" + cpu + ",memory_percent:41,disk_percent:57,"
            + "metrics:{cpu:'" + cpu + "% · 4 rdzenie',memory:'3.2 / 8 GB',disk:'57 / 100 GB',disk_free:'43 GB',uptime:'12 dni',cores:'4',load:'0.1 0.2 0.3'}},"
            + "{id:b,name:'VPS B',status:" + statusB + ",hostname:'beta.example',online:true,cpu_percent:9,memory_percent:63,disk_percent:88,"
            + "metrics:{cpu:'9%',memory:'5.0 / 8 GB',disk:'88 / 100 GB',disk_free:'12 GB',uptime:'3 dni',cores:'2',load:'1.5 1.2 1.0'}}],"
            + "alerts:[],guardians:{report_date:'2026-12-16',servers:[]}}"));
    }

    /** Pairs the phone through the app's own Api and Vault, the owner approving the code. */
    void pair() throws Exception {
        Vault vault = new Vault(RuntimeEnvironment.getApplication());
        server.approve(new Api(vault).request("/v1/enroll", new JSONObject().put("name", "test")).getString("code"));
        vault.paired(true);
    }

    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idle();
        return activity;
    }

    /** Paired start, once the first live state has arrived. */
    MainActivity paired() throws Exception {
        pair();
        MainActivity activity = start();
        Screen.await(() -> activity.snapshot.has("observed_at"), "the first live state");
        return activity;
    }
}
