/*
 * Drives LoginActivity against the stub with the app already started. It covers the posted form,
 * empty-field toasts, storing a shop login and handing it to the main web view, the token-host
 * login, and the flags left for the opening screen. It also covers auto login, custom buttons
 * parsed from returnUrl, the keyboard and close buttons, extra login parameters and the token
 * answer's code range. The static handoff fields are reset in setUp because they outlive each
 * activity.
 */
package com.Lantara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appstub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ApiStub stub;
    private MainActivity main;

    @Before
    public void setUp() {
        stub = AppTestSupport.startStub(true);
        main = AppTestSupport.startApp().get();
        LoginActivity.returnUrl = "";
        WebviewActivity.pendingUrl = SettingsActivity.pendingUrl = "";
        SettingsActivity.loginChanged = RouletteActivity.loginSuccess = false;
    }

    private LoginActivity open(String... flags) {
        Intent intent = new Intent(main, LoginActivity.class);
        // Each named flag becomes a boolean extra set to true, marking which screen opened the
        // login.
        for (String flag : flags)
            intent.putExtra(flag, true);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void send(LoginActivity login, String id, String pw) {
        ((EditText) login.findViewById(R.id.user_id)).setText(id);
        ((EditText) login.findViewById(R.id.user_pwd)).setText(pw);
        login.findViewById(R.id.sendBtn).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loginAs(LoginActivity login) {
        loginAs(login, "kim", "pass1234");
    }

    private void loginAs(LoginActivity login, String id, String pw) {
        send(login, id, pw);
        // A successful login ends with the activity finishing, which is the only sign waited for.
        AppTestSupport.waitFor(login::isFinishing);
    }

    private void waitToast(String text) {
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<Map<String, String>> sent(String path) {
        // _path is the request path, so matching its end finds a page whatever the stub's url is.
        return stub.requests().stream().filter(r -> r.get("_path").endsWith(path)).toList();
    }

    private String pref(String key) {
        return PrefsStore.getString(main, key, "");
    }

    private WebView mainWeb() {
        return ((WebPagerAdapter) main.viewPager.getAdapter()).getMainFragment().webView;
    }

    // What MainActivity.postLoginRequest runs in the main web view after its 1 s delay.
    private String fetchScript() {
        // MainActivity runs the login script one second after the login, so one second of looper
        // time is advanced first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(mainWeb()).getLastEvaluatedJavascript();
    }

    // The body of the form that script posts, decoded as a form.
    private Map<String, String> postedForm() {
        String js = fetchScript();
        Map<String, String> form = new HashMap<>();
        // The body is the text between body:' and the next '}, split on & and =, with each value
        // URL-decoded, so a value holding an encoded & or = stays whole.
        for (String pair : js.substring(js.indexOf("body:'") + 6, js.indexOf("'}")).split("&"))
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
        return form;
    }

    @Test
    public void loginFormCarriesIdAndPasswordAsTyped() {
        // A password with &, a space and + checks that values are encoded in the posted body and
        // come back unchanged.
        loginAs(open(), "choi", "sun&moon +7");
        Map<String, String> form = postedForm();
        assertEquals("choi|sun&moon +7|login", form.get("member_id") + "|" + form.get("member_passwd") + "|" + form.get("mode"));
        // Evaluating an empty script replaces the last evaluated one, so the second postedForm
        // reads what autoLoginIfNeeded sent, which must be the same form.
        mainWeb().evaluateJavascript("", null);
        main.autoLoginIfNeeded();
        assertEquals(form, postedForm());
    }

    @Test
    public void emptyFieldsToastAndSendNothing() {
        LoginActivity login = open();
        send(login, "", "pass1234");
        // Each empty field has its own toast, and neither one sends a request to login_cert.php.
        assertEquals(login.getString(R.string.toast_msg_id), ShadowToast.getTextOfLatestToast());
        send(login, "kim", "");
        assertEquals(login.getString(R.string.toast_msg_pw), ShadowToast.getTextOfLatestToast());
        assertTrue(sent("login_cert.php").isEmpty());
    }

    @Test
    public void shopLoginIsStoredAndHandedToMain() throws Exception {
        LoginActivity login = open();
        // A wrong password leaves the activity open and shows the login error toast.
        send(login, "kim", "wrong");
        waitToast(login.getString(R.string.toast_msg_login_error));
        assertFalse(login.isFinishing());

        loginAs(login);
        assertEquals("Welcome, Kim Minji", ShadowToast.getTextOfLatestToast());
        assertEquals(1500, PrefsStore.getInt(main, "apppoint", 0));
        assertEquals("kim", pref("byappsID"));
        String key = stub.settings().getJSONObject("login").getString("login_key");
        // The password is stored encrypted under the login key from the init answer. Decrypting
        // with another key must not give it back, whether it throws or returns other text.
        assertEquals("pass1234", AppUtils.decrypt(pref("shop_key"), key));
        String back = null;
        try {
            back = AppUtils.decrypt(pref("shop_key"), "wrong" + key);
        } catch (Exception expected) {}
        assertNotEquals("pass1234", back);
        assertEquals("", pref("shop_host"));
        assertEquals(stub.url() + "/shop/login.php", pref("shop_login_exe"));
        // The login parameters are kept as |-separated names, with fixed name=value pairs such as
        // mode=login.
        assertEquals("member_id|member_passwd|mode=login", pref("shop_login_param"));
        // JSON-escaped slashes are undone before the script is compared with the stub's login url.
        String js = fetchScript().replace("\\/", "/");
        assertTrue(js, js.startsWith("fetch('" + stub.url() + "/shop/login.php'"));
        assertTrue(js, js.contains("body:'member_id=kim&member_passwd=pass1234&mode=login'"));
    }

    @Test
    public void tokenHostLogin() throws Exception {
        // A login_host value switches the app to token login, where mem_type is sent as shop_no.
        stub.settings().put("login_host", "cafe24");
        PrefsStore.putString(main, "mem_type", "3");
        LoginActivity login = open();
        send(login, "lee", "wrong");
        waitToast("Invalid ID or password");
        assertFalse(login.isFinishing());

        send(login, "lee", "secret99");
        AppTestSupport.waitFor(login::isFinishing);
        // The second token_login request is the successful one, since the first came from the
        // wrong password.
        Map<String, String> form = sent("token_login.php").get(1);
        assertEquals("3", form.get("shop_no"));
        assertEquals(pref("shop_token"), form.get("encrypted_str"));
        assertEquals("cafe24", pref("shop_host"));
        // For token login the password is encrypted with the stored shop_login_key.
        assertEquals("secret99", AppUtils.decrypt(pref("shop_key"), pref("shop_login_key")));
        assertTrue(fetchScript().contains("body:'shop_no=3&encrypted_str=" + AppUtils.urlEncode(pref("shop_token")) + "&client_id=stubClient7Hq2"));
    }

    @Test
    public void callerFlagsAfterLogin() {
        // With fromPopview, a returnUrl is handed to WebviewActivity and cleared; without a
        // returnUrl, WebviewActivity is told to reload.
        LoginActivity.returnUrl = "https://shop.example/cart";
        loginAs(open("fromPopview"));
        assertEquals("https://shop.example/cart", WebviewActivity.pendingUrl);
        assertEquals("", LoginActivity.returnUrl);

        loginAs(open("fromPopview"));
        assertEquals("reload", WebviewActivity.pendingUrl);

        loginAs(open("fromSettings"));
        assertTrue(SettingsActivity.loginChanged);

        // A returnUrl of roulette marks the roulette screen's login as done.
        LoginActivity.returnUrl = "roulette";
        loginAs(open());
        assertTrue(RouletteActivity.loginSuccess);
    }

    @Test
    public void autoLoginOnOpen() throws Exception {
        // Auto login is already on after startApp, so a stored id and encrypted password make
        // opening the login screen post them at once.
        assertTrue(AppUtils.isAutoLogin(main));
        String key = stub.settings().getJSONObject("login").getString("login_key");
        PrefsStore.putString(main, "shop_login_key", key);
        PrefsStore.putString(main, "byappsID", "park");
        PrefsStore.putString(main, "shop_key", AppUtils.encrypt("p@ss w0rd", key));

        LoginActivity login = open();
        AppTestSupport.waitFor(login::isFinishing);
        Map<String, String> form = sent("/shop/login.php").get(0);
        assertEquals("park", form.get("member_id"));
        assertEquals("p@ss w0rd", form.get("member_passwd"));
        assertEquals(320, PrefsStore.getInt(main, "apppoint", 0));
    }

    @Test
    public void customButtonsGoToOpener() {
        // The byappsBtn and byappsLink pairs are cut from returnUrl and become button texts and
        // targets. self sends the first button to the part that is left over.
        LoginActivity.returnUrl = "/page?a=1&byappsBtn=Register&byappsLink=self&byappsBtn2=Help&byappsLink2=%2Fhelp";
        LoginActivity login = open();
        assertEquals("/page?a=1", LoginActivity.returnUrl);
        assertEquals("Help", ((Button) login.findViewById(R.id.customBtn2)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_split).getVisibility());
        Button register = login.findViewById(R.id.customBtn);
        assertEquals("Register", register.getText().toString());
        register.performClick();
        idle();
        // self loads the trimmed returnUrl in the main web view and then clears it.
        assertEquals("/page?a=1", shadowOf(mainWeb()).getLastLoadedUrl());
        assertTrue(login.isFinishing());
        assertEquals("", LoginActivity.returnUrl);

        LoginActivity.returnUrl = "/page?byappsBtn=Register&byappsLink=self";
        open();
        assertEquals("/page", LoginActivity.returnUrl);

        // No buttons in returnUrl: the init answer's lc_title1/lc_url1 ("Join").
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(main, WebviewActivity.class).putExtra("url", "https://shop.example/")).setup().get();
        // With fromPopview, the init answer's button loads lc_url1 in the open WebviewActivity.
        LoginActivity.returnUrl = "";
        login = open("fromPopview");
        login.findViewById(R.id.customBtn).performClick();
        idle();
        assertEquals(pref("lc_url1"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        open("fromSettings").findViewById(R.id.customBtn).performClick();
        // Opened from settings, the button leaves its target in SettingsActivity.pendingUrl
        // instead.
        assertEquals("https://shop.example/member/join.html", SettingsActivity.pendingUrl);
    }

    @Test
    public void keyboardToggleAndClose() {
        LoginActivity login = open();
        View keyboard = login.findViewById(R.id.keyboard), button = login.findViewById(R.id.keyboardBtn);
        // The keyboard button toggles the keyboard view between visible and gone.
        button.performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        button.performClick();
        assertEquals(View.GONE, keyboard.getVisibility());

        login.findViewById(R.id.closeBtn).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginParamExtrasReachShopLogin() throws Exception {
        // Extra name=value entries in login_param are posted both to the stub and in the script
        // body.
        stub.settings().getJSONObject("login").put("login_param", "uid|upw|mode=login|site=shop1");
        loginAs(open());
        Map<String, String> form = sent("/shop/login.php").get(0);
        assertEquals("login|shop1", form.get("mode") + "|" + form.get("site"));
        assertTrue(fetchScript().contains("body:'uid=kim&upw=pass1234&mode=login&site=shop1'"));
    }

    @Test
    public void tokenRtnCodeRange() throws Exception {
        stub.settings().put("login_host", "cafe24");
        LoginActivity login = open();
        // Codes just outside 1100 to 1120 answer with a toast naming the code, while both ends of
        // the range log in.
        for (String code : new String[]{"1099", "1121"}) {
            stub.settings().put("login_rtn_code", code);
            send(login, "kim", "pass1234");
            waitToast("Login answered " + code);
            assertFalse(login.isFinishing());
        }
        for (String code : new String[]{"1100", "1120"}) {
            stub.settings().put("login_rtn_code", code);
            // After 1100 succeeds the first activity is finishing, so 1120 needs a new one.
            loginAs(code.equals("1100") ? login : open());
        }
    }
}
