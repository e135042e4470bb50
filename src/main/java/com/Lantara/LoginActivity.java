/*
 * Runs the shop login screen, shown as a dimmed window over the previous one: it checks the id and
 * password, then chains Volley POSTs whose success callbacks each start the next step.
 * requestLoginCert fetches the shop's login settings and key. For the host handled by loginCafe24,
 * the credentials are first exchanged for an encrypted token; for other hosts they are mapped onto
 * the shop's form fields. Either way, requestShopLogin posts them to the shop's login endpoint. On
 * success, onLoginSuccess saves the credentials and settings in PrefsStore, gives a form body to
 * MainActivity.postLoginRequest and calls requestCertLogin, whose reply closes the screen and
 * flags whichever screen opened it. The static appContext and returnUrl are shared with other
 * activities, and a cookie saved by one certification request is sent back on the next.
 */
package com.Lantara;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Spinner created in onCreate and shown by attemptLogin and again by onLoginSuccess; the
     * response and error callbacks of the certification requests dismiss it, as does onPause.
     */
    private Dialog progressDialog;
    /**
     * Kept so showLoginMessage can tell whether a popup is already up; while one is showing,
     * further messages fall back to a toast.
     */
    private ConfirmDialog messageDialog;
    private EditText userIdField, passwordField;
    /**
     * Copied from the launching intent in onCreate; they decide which screen receives a follow-up
     * URL after login or after a custom button tap, with fromPopview checked first.
     */
    private boolean fromSettings = false, fromPopview = false;

    /**
     * Set to this activity in onCreate and used as the context for every toast, preference and
     * request queue call here.
     */
    public static Context appContext;
    /**
     * Read in onCreate to pull out custom button settings and after login to pick the reload
     * target; closeLogin clears it so the next launch starts empty.
     */
    public static String returnUrl = "";

    /**
     * Checks only for empty text, so an id made only of spaces passes here and has its spaces
     * stripped later in onLoginSuccess.
     */
    private boolean validateInputs() {
        if (userIdField.getText().toString().equals("")) {
            Toast.makeText(appContext, getString(R.string.toast_msg_id), Toast.LENGTH_LONG).show();
            return false;
        } else if (passwordField.getText().toString().equals("")) {
            Toast.makeText(appContext, getString(R.string.toast_msg_pw), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Every exit path goes through here, so the spinner is never left attached to a finished
     * activity and returnUrl never leaks into the next login.
     */
    private void closeLogin() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        returnUrl = "";
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    /**
     * The keyboard image and the button drawable are switched together: when the image is shown
     * the button offers "off", and when it is hidden the button offers "on".
     */
    private void toggleKeyboard(View view) {
        final ImageView keyboard = findViewById(R.id.keyboard);
        int bt_drawable;
        if (keyboard.getVisibility() == View.GONE) {
            keyboard.setVisibility(View.VISIBLE);
            bt_drawable = R.drawable.btn_keyboard_off;
        } else {
            keyboard.setVisibility(View.GONE);
            bt_drawable = R.drawable.btn_keyboard_on;
        }
        view.setBackgroundResource(bt_drawable);
    }

    /**
     * First step for the host handled by loginCafe24: the id and password are posted to an
     * encryption service, and its reply is used in place of the plain credentials.
     */
    private void loginCafe24(final String host, final String clientId, final String loginExe, final String logoutUrl, final String loginParam, final String loginCookie) {
        // userAgent is the runtime's http.agent system property; it is sent as the User-Agent
        // header and reused with a fixed suffix in the shop login parameters.
        String userId = userIdField.getText().toString(), plainPwd = passwordField.getText().toString(), userAgent = System.getProperty("http.agent");

        // JSONObject.quote escapes quotes and backslashes, so an id of a"b becomes "a\"b" inside
        // the JSON text.
        final String authString = "{\"adminLoginForm::member_id\":" + JSONObject.quote(userId) + ",\"adminLoginForm::member_passwd\":" + JSONObject.quote(plainPwd) + ",\"adminLoginForm::check_save_id\":\"\"}";

        StringRequest request = new StringRequest(Request.Method.POST, "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any non-empty body counts as the encrypted token. It is stored as shop_token
                // because onLoginSuccess later reads it back to build the form body for
                // MainActivity.
                if (!response.equals("")) {
                    // mem_type defaults to "1" and is sent as shop_no, in the same way
                    // onLoginSuccess and requestCertLogin read it.
                    String shopNo = PrefsStore.getString(appContext, "mem_type", "1");
                    PrefsStore.putString(appContext, "shop_token", response);

                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("shop_no", shopNo);
                    requestParams.put("encrypted_str", response);
                    requestParams.put("client_id", clientId);
                    // The suffix is appended directly with no separating space, and onLoginSuccess
                    // builds the same string for its form body.
                    requestParams.put("app_user_agent", userAgent + "from@APP_BYAPPS_ANDROID");

                    requestShopLogin(host, clientId, loginExe, logoutUrl, loginParam, loginCookie, requestParams);
                } else {
                    Toast.makeText(appContext, getString(R.string.toast_msg_login_error), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("auth_string", authString);
                params.put("auth_mode", "encrypt");
                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("User-Agent", userAgent);

                return params;
            }
        };
        // Queued asynchronously; the spinner from attemptLogin stays up through this and the
        // following shop request, since neither of their listeners dismisses it.
        RequestQueues.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Called only from requestShopLogin once the shop accepts the login; it persists what
     * auto-login and later shop calls need, then starts the final certification request.
     */
    private void onLoginSuccess(String loginHost, String clientId, String loginExe, String logoutUrl, String loginParam, String loginCookie) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The spinner is shown again so it covers the certification request; requestCertLogin's
        // response or error listener dismisses it.
        progressDialog.show();

        // Spaces are removed from the id here, so "kim lee" is saved, sent and certified as
        // "kimlee".
        String userId = userIdField.getText().toString().replaceAll(" ", "");
        String plainPwd = passwordField.getText().toString();

        String shopLoginKey = PrefsStore.getString(appContext, "shop_login_key", "");

        String storedPwd = "";
        // The password is stored encrypted with the key from requestLoginCert. If encryption
        // throws, shop_key is saved empty, and onCreate's auto-login then skips because the stored
        // password is empty.
        try {
            storedPwd = AppUtils.encrypt(plainPwd, shopLoginKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These keys are the ones onCreate reads back for auto-login (byappsID, shop_key) plus the
        // host settings, so they must be written before requestCertLogin can close the screen.
        PrefsStore.putString(appContext, "byappsID", userId);
        PrefsStore.putString(appContext, "shop_key", storedPwd);
        PrefsStore.putString(appContext, "shop_host", loginHost);
        PrefsStore.putString(appContext, "shop_client_id", clientId);
        PrefsStore.putString(appContext, "shop_login_exe", loginExe);
        PrefsStore.putString(appContext, "shop_logout_url", logoutUrl);
        PrefsStore.putString(appContext, "shop_login_param", loginParam);
        PrefsStore.putString(appContext, "shop_login_cookie", loginCookie);

        String loginData = "";
        // For this host the form body reuses the encrypted token instead of the password; only the
        // token is URL-encoded, while client_id and the user agent go in as they are.
        if (loginHost.equals("cafe24")) {
            String mem_type = PrefsStore.getString(appContext, "mem_type", "1");
            String shop_token = PrefsStore.getString(appContext, "shop_token", "");
            String userAgent = System.getProperty("http.agent");

            loginData += "shop_no=" + mem_type;
            loginData += "&encrypted_str=" + AppUtils.urlEncode(shop_token);
            loginData += "&client_id=" + clientId;
            loginData += "&app_user_agent=" + userAgent + "from@APP_BYAPPS_ANDROID";
        } else {
            // login_param is split on "|". The first two entries name the id and password fields,
            // and the rest are literal "key=value" pairs appended as they are; the id and password
            // are URL-encoded. Example: "mb_id|mb_pw|mode=login" with id "kim" and password "p&w 1"
            // gives "mb_id=kim&mb_pw=p%26w+1&mode=login". At least two entries are required.
            String[] paramArr = loginParam.split(Pattern.quote("|"));
            loginData += paramArr[0] + "=" + AppUtils.urlEncode(userId) + "&" + paramArr[1] + "=" + AppUtils.urlEncode(passwordField.getText().toString());

            if (paramArr.length > 2) {
                for (int i = 2; i < paramArr.length; i++) {
                    loginData += "&" + paramArr[i];
                }
            }
        }

        // "" and "roulette" both become "reload". Roulette is signalled separately through
        // RouletteActivity.loginSuccess in requestCertLogin.
        String reloadUrl = returnUrl;
        // With returnUrl "roulette", reloadUrl becomes "reload" while returnUrl itself stays
        // "roulette" for requestCertLogin to test.
        if (returnUrl.equals("") || returnUrl.equals("roulette")) {
            reloadUrl = "reload";
        }

        ((MainActivity) MainActivity.appContext).postLoginRequest(loginExe, loginData, reloadUrl, 1000);
        // The main screen's login post is handed off with the value 1000 before certification
        // starts; the two are not ordered against each other here.
        requestCertLogin(userId);
    }

    /**
     * Posts requestParams to the shop's login_exe URL. Success is judged per host: a JSON result
     * code for the host handled by loginCafe24, or the presence of a return page name in the body
     * for any other host.
     */
    private void requestShopLogin(final String loginHost, final String clientId, final String loginExe, final String logoutUrl, final String loginParam, final String loginCookie, final Map<String, String> requestParams) {
        StringRequest request = new StringRequest(Request.Method.POST, loginExe, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String errMsg = "";
                if (loginHost.equals("cafe24")) {
                    try {
                        JSONObject json = new JSONObject(response);

                        JSONObject meta = new JSONObject(json.getString("meta"));
                        // Only a meta code of "200" leads on to the nested response.result object;
                        // each level is a JSON string that is parsed again.
                        if (meta.getString("code").equals("200")) {
                            JSONObject responses = new JSONObject(json.getString("response"));

                            JSONObject result = new JSONObject(responses.getString("result"));

                            // rtn_code is parsed as an integer and accepted in the inclusive range
                            // 1100 to 1120, so "1105" succeeds while "1200" shows rtn_msg or the
                            // generic login error.
                            if (Integer.parseInt(result.getString("rtn_code")) >= 1100 && Integer.parseInt(result.getString("rtn_code")) <= 1120) {
                                onLoginSuccess(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                                return;
                            } else {
                                if (result.has("rtn_msg"))
                                    errMsg = result.getString("rtn_msg");
                                else
                                    errMsg = getString(R.string.toast_msg_login_error);
                            }
                        } else {
                            // A failing meta with errorType shows "code:errorDetail". Without
                            // errorType the listener returns with no message.
                            if (meta.has("errorType"))
                                errMsg = meta.getString("code") + ":" + meta.getString("errorDetail");
                            else
                                return;
                        }
                    } catch (JSONException je) {
                        // A body that is not the expected JSON, or that lacks a required key, is
                        // reported as a network error.
                        errMsg = getString(R.string.network_error);
                    }
                } else {
                    // For other hosts the body is scanned for the page name
                    // "return_byapps_api.html"; any other body counts as a failed login.
                    if (response.contains("return_byapps_api.html")) {
                        onLoginSuccess(loginHost, clientId, loginExe, logoutUrl, loginParam, loginCookie);
                        return;
                    }
                    errMsg = getString(R.string.toast_msg_login_error);
                }
                // Reached only on failure; the spinner is left showing because only the
                // certification requests dismiss it.
                Toast.makeText(appContext, errMsg, Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // The prepared map is posted as the form body; Volley URL-encodes its keys and
                // values itself.
                return requestParams;
            }
        };
        RequestQueues.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Last step: reports the login of userId to the app server together with the app's identity,
     * then closes the screen based on the reply.
     */
    private void requestCertLogin(String userId) {
        String uId = PrefsStore.getString(appContext, "app_uid", "");

        final String mem_id = userId;
        final String mem_type = PrefsStore.getString(appContext, "mem_type", "1");
        final String lang = AppUtils.getLanguage(appContext);

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.appmaker.example/API5.5/login_cert_self.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing so the spinner goes away even when the reply is
                // malformed.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("result");
                    JSONObject responses = jsonArray.getJSONObject(0);

                    // The app_point field is parsed and stored only when code is "1"; a
                    // non-numeric value throws NumberFormatException, which the JSONException
                    // catch does not handle.
                    if (responses.getString("code").equals("1")) {
                        int appPoint = Integer.parseInt(responses.getString("app_point"));
                        PrefsStore.putInt(appContext, "apppoint", appPoint);
                    }

                    // A non-empty msg is shown as a popup when msg_pop is "1" and as a toast
                    // otherwise.
                    if (!responses.getString("msg").equals("")) {
                        boolean showMsgPop = false;
                        if (responses.has("msg_pop") && responses.getString("msg_pop").equals("1"))
                            showMsgPop = true;
                        showLoginMessage(responses.getString("msg"), showMsgPop);
                    }

                    // A popup caller always gets a pending URL: the saved returnUrl, or "reload"
                    // when it is empty.
                    if (fromPopview) {
                        if (returnUrl.equals(""))
                            returnUrl = "reload";
                        WebviewActivity.pendingUrl = returnUrl;
                    }
                    if (fromSettings)
                        SettingsActivity.loginChanged = true;

                    // Must run before closeLogin, which clears returnUrl.
                    if (returnUrl.equals("roulette")) {
                        RouletteActivity.loginSuccess = true;
                    }
                    closeLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed certification only hides the spinner; no message is shown and the
                // screen stays open.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs when Volley parses the response; the Set-Cookie value is stored under
                // "cookie" so later certification requests can send it back.
                String cookieString = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookieString);

                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The Cookie header is added only when a non-empty cookie has been stored.
                if (!AppUtils.getCookie(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_op", "login");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uId);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppUtils.getAppVersion(appContext));
                params.put("mem_id", mem_id);
                params.put("mem_type", mem_type);

                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(strReq);
    }

    /**
     * First network step, started by attemptLogin. Only the app's identity is sent; the reply
     * carries the login host, key, endpoint and field mapping that the remaining steps need.
     */
    private void requestLoginCert() {
        String uId = PrefsStore.getString(appContext, "app_uid", "");
        final String lang = AppUtils.getLanguage(appContext);

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.appmaker.example/API5.5/login_cert.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    final JSONArray jsonArray = json.getJSONArray("result");
                    JSONObject responses = jsonArray.getJSONObject(0);
                    // Only code "1" continues the login; any other code just shows the server's
                    // msg, if there is one.
                    if (responses.getString("code").equals("1")) {
						final String loginHost = responses.getString("login_host");
                        final String loginKey = responses.getString("login_key");

						// The key is saved before branching because onLoginSuccess encrypts the
						// password with it and onCreate's auto-login decrypts with it.
						PrefsStore.putString(appContext, "shop_login_key", loginKey);
						if (loginHost.equals("cafe24")) {
							loginCafe24(loginHost, responses.getString("client_id"), responses.getString("login_exe"), responses.getString("logout_url"), responses.getString("login_param"), responses.getString("login_cookie"));
						} else {
							// Other hosts take field names from login_param: with
							// "mb_id|mb_pw|mode=login", the map gets mb_id to the id, mb_pw to the
							// password and mode to login.
							String[] paramArr = responses.getString("login_param").split(Pattern.quote("|"));

							final Map<String, String> params = new HashMap<>();
							params.put(paramArr[0], userIdField.getText().toString());
							params.put(paramArr[1], passwordField.getText().toString());

							if (paramArr.length > 2) {
								for (int i = 2; i < paramArr.length; i++) {
									// Each extra entry is split on "=" and only the first two
									// parts are used, so "a=b=c" maps a to b.
									String[] tempArr = paramArr[i].split(Pattern.quote("="));
									params.put(tempArr[0], tempArr[1]);
								}
							}

							requestShopLogin(loginHost, responses.getString("client_id"), responses.getString("login_exe"), responses.getString("logout_url"), responses.getString("login_param"), responses.getString("login_cookie"), params);
						}
                    } else if (!responses.get("msg").toString().equals("")) {
                        boolean showMsgPop = false;
                        if (responses.has("msg_pop") && responses.getString("msg_pop").equals("1"))
                            showMsgPop = true;
                        showLoginMessage(responses.getString("msg"), showMsgPop);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The spinner was already dismissed above, so a bad reply leaves the form
                    // ready for another try.
                    Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
        }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(appContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookieString = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookieString);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getCookie(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", uId);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppUtils.getAppVersion(appContext));

                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(strReq);
    }

    /**
     * The keyboard is hidden for both fields, since either one may hold focus when the send button
     * or Enter starts the login.
     */
    private void attemptLogin() {
        if (validateInputs()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(userIdField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

            // The spinner stays up until a certification callback dismisses it, which blocks a
            // second tap while requests are running.
            progressDialog.show();

            requestLoginCert();
        }
    }

    private void showLoginMessage(String msg, boolean msgPop) {
        // A popup is created only when one is asked for and none is already showing; otherwise the
        // message becomes a short toast.
        if (msgPop && (messageDialog == null || !messageDialog.isShowing())) {
            messageDialog = new ConfirmDialog(appContext, getString(R.string.app_name), msg, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes through closeLogin so back also gets the fade-out transition and clears returnUrl.
     */
    @Override
    public void onBackPressed() {
        closeLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set portrait orientation
        if (!AppConfig.allowRotation)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // set_lang is expected to look like "ko_KR", which gives Locale("ko", "KR"); the locale is
        // applied before setContentView so the layout uses the matching strings.
        String langSet = PrefsStore.getString(this, "set_lang", "");
        if (!langSet.equals("")) {
            String[] langs = langSet.split("_");
            Locale locale = new Locale(langs[0], langs[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // The bottom edge of the visible frame is used as the height, so the window reaches from
        // the top of the screen to the bottom of the visible area.
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        int height = displayRectangle.bottom;
        int width = displayRectangle.width();

        getWindow().setLayout(width, height);

        // Translucent window that dims what lies behind it
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

        // flags is replaced rather than combined, so dim-behind is the only flag this object sets;
        // the 0.5 dim amount only takes effect with that flag.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The soft keyboard starts hidden, and the window resizes when it appears so the fields
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.loginpage);
        appContext = this;

        progressDialog = new Dialog(this, R.style.NewDialog);
        LayoutInflater li = LayoutInflater.from(this);
        final View progressCircle = li.inflate(R.layout.progress_circle, null);
        progressDialog.setContentView(progressCircle);

        // The intent extras are read before the custom buttons are set up, since their click
        // handlers choose a target from these flags.
        Intent intent = getIntent();
        fromSettings = intent.getBooleanExtra("fromSettings", false);
        fromPopview = intent.getBooleanExtra("fromPopview", false);

        String themeColor = PrefsStore.getString(appContext, "navi_set", "");
        // When navi_set is empty, the color is the part of tabstyle before "|", so the default
        // "#ffffff|default_1" gives "#ffffff".
        if (themeColor.equals("")) {
            String tabStyle = PrefsStore.getString(appContext, "tabstyle", "#ffffff|default_1");
            String[] tabStyleArray = tabStyle.split(Pattern.quote("|"));

            themeColor = tabStyleArray[0];
        }

        userIdField = this.findViewById(R.id.user_id);
        passwordField = this.findViewById(R.id.user_pwd);

        String lcTitle1 = "", lcUrl1 = "", lcTitle2 = "", lcUrl2 = "";
        // returnUrl can carry up to two custom buttons as query parameters; they are read first
        // and then cut off. With "page.html?byappsBtn=Join&byappsLink=self", returnUrl becomes
        // "page.html".
        if (returnUrl.contains("byappsBtn")) {
            lcTitle1 = AppUtils.getQueryParam(returnUrl, "byappsBtn");
            lcUrl1 = AppUtils.getQueryParam(returnUrl, "byappsLink");
            if (returnUrl.contains("byappsBtn2")) {
                lcTitle2 = AppUtils.getQueryParam(returnUrl, "byappsBtn2");
                lcUrl2 = AppUtils.getQueryParam(returnUrl, "byappsLink2");
            }
            String returnPath = "&byappsBtn";
            // The cut starts at "?byappsBtn" when the button parameters begin the query and at
            // "&byappsBtn" otherwise, so any parameters before them are kept.
            if (returnUrl.contains("?byappsBtn"))
                returnPath = "?byappsBtn";

            returnUrl = returnUrl.substring(0, returnUrl.indexOf(returnPath));
            // A link of "self" points the button back at the trimmed return URL.
            if (lcUrl1.equals("self")) {
                lcUrl1 = returnUrl;
            }
        }

        // Stored buttons are used only when returnUrl supplied neither a title nor a link for the
        // first one, and the second stored button is read only on that path.
        if (lcTitle1.equals("") && lcUrl1.equals("")) {
            lcTitle1 = PrefsStore.getString(appContext, "lc_title1", "");
            lcUrl1 = PrefsStore.getString(appContext, "lc_url1", "");
            if (lcTitle2.equals("") && lcUrl2.equals("")) {
                lcTitle2 = PrefsStore.getString(appContext, "lc_title2", "");
                lcUrl2 = PrefsStore.getString(appContext, "lc_url2", "");
            }
        }

        ImageButton clsBtn = findViewById(R.id.closeBtn);
        clsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLogin();
            }
        });

        ImageButton kbBtn = findViewById(R.id.keyboardBtn);
        kbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard(v);
            }
        });

        final Button sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The second button and its divider can appear only if the first button has a title.
        if (!lcTitle1.equals("")) {
            Button lcBtn1 = findViewById(R.id.customBtn);
            lcBtn1.setVisibility(View.VISIBLE);
            lcBtn1.setText(lcTitle1);

            final String url1 = lcUrl1;
            lcBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty link just closes the screen. Otherwise the link goes to the opening
                    // screen: the popup web view, the settings screen or the main screen, in that
                    // order of precedence.
                    if (!url1.equals("")) {
                        if (fromPopview) {
                            WebviewActivity wvActivity = (WebviewActivity)WebviewActivity.appContext;
                            wvActivity.handleUrl(url1);
                        } else if (fromSettings) {
                            SettingsActivity settingsActivity = (SettingsActivity) SettingsActivity.appContext;
                            settingsActivity.pendingUrl = url1;
                        } else {
                            MainActivity mainActivity = (MainActivity) MainActivity.appContext;
                            mainActivity.handleByappsUrl(url1);
                        }
                    }
                    closeLogin();
                }
            });

            if (!lcTitle2.equals("")) {
                View split = findViewById(R.id.bt_split);
                split.setVisibility(View.VISIBLE);

                Button lcBtn2 = findViewById(R.id.customBtn2);
                lcBtn2.setVisibility(View.VISIBLE);
                lcBtn2.setText(lcTitle2);

                final String url2 = lcUrl2;
                lcBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!url2.equals("")) {
                            if (fromPopview) {
                                WebviewActivity wvActivity = (WebviewActivity)WebviewActivity.appContext;
                                wvActivity.handleUrl(url2);
                            } else if (fromSettings) {
                                SettingsActivity settingsActivity = (SettingsActivity) SettingsActivity.appContext;
                                settingsActivity.pendingUrl = url2;
                            } else {
                                MainActivity mainActivity = (MainActivity) MainActivity.appContext;
                                mainActivity.handleByappsUrl(url2);
                            }
                        }
                        closeLogin();
                    }
                });
            }
        }

        ImageView iconLogin = this.findViewById(R.id.icon);

        // A 30-pixel inset with 5-pixel inner and outer radii draws a rounded frame 30 pixels
        // thick around a hollow centre behind the icon.
        float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        RectF inset = new RectF(30, 30, 30, 30);

        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerR, inset, outerR));
        shape.getPaint().setColor(getResources().getColor(R.color.bg_white));
        shape.getPaint().setAntiAlias(true);

        iconLogin.setBackground(shape);

        // "default" is treated as white so it takes the white-theme branch below.
        if (themeColor.equals("default")) {
            themeColor = "#ffffff";
        }

        // Dark theme colors get the default button text color; the white branch below sets its own
        // text color.
        if (AppUtils.isDarkColor(themeColor)) {
            sendBtn.setTextColor(AppUtils.getColor(appContext, R.color.button_text_color_default));
        }
        // Any color other than white tints the send button's background; a value Color.parseColor
        // cannot read is ignored and the original background stays.
        if (!themeColor.equals("#ffffff")) {
            try {
                sendBtn.getBackground().setColorFilter(Color.parseColor(themeColor), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {}
        } else {
            sendBtn.setTextColor(AppUtils.getColor(appContext, R.color.button_text_color_white));
            try {
                sendBtn.getBackground().setColorFilter(AppUtils.getColor(appContext, R.color.bg_dark), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {}
        }

        // Enter triggers the login only on key release, and the key is consumed then; the press
        // half returns false and passes on.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        MainActivity mainActivity = (MainActivity) MainActivity.appContext;
        mainActivity.sendCafe24OrderCount();

        // Auto-login refills the form from saved credentials and runs the normal flow. A password
        // that fails to decrypt with the saved key is cleared, so no attempt is made.
        if(AppUtils.isAutoLogin(appContext)) {
            String byappsID = PrefsStore.getString(appContext, "byappsID", "");
            String byappsPW = PrefsStore.getString(appContext, "shop_key", "");
            String shopLoginKey = PrefsStore.getString(appContext, "shop_login_key", "");

            if (!byappsPW.equals("")) {
                try {
                    byappsPW = AppUtils.decrypt(byappsPW, shopLoginKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    byappsPW = "";
                }
            }
            if (!byappsID.equals("") && !byappsPW.equals("")) {
                userIdField.setText(byappsID);
                passwordField.setText(byappsPW);
                attemptLogin();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed while paused, but queued requests continue and their callbacks
        // may still run.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
