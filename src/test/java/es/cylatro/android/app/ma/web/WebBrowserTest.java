package es.cylatro.android.app.ma.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;

/** The web browser, its address dialog and favourites, and the page reader. */
@RunWith(RobolectricTestRunner.class)
// Plain HTTP only: Conscrypt, once installed in the JVM, would stay for the suite's TLS servers
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = WebShadows.FocusableWebView.class)
public class WebBrowserTest {
    private Application app;
    private WebScreens screens;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screens = new WebScreens();
        // The browser reads these common preferences, so tests write their keys before calling
        // start.
        prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(app);
    }

    @After
    public void tearDown() {
        screens.close();
    }

    private WebBrowserActivity start(Intent intent) throws Exception {
        return screens.start(WebBrowserActivity.class, intent, R.id.web_webview);
    }

    private static AccessibleWebView webView(WebBrowserActivity browser) {
        return (AccessibleWebView) browser.findViewById(R.id.web_webview);
    }

    private static List<String> favorites(WebAddressDialog dialog) {
        // Names are the adapter items' text: two commands first, then one entry per favourite.
        ListAdapter items = ((AccessibleListView) dialog.findViewById(R.id.web_favorites_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            names.add(items.getItem(i).toString());
        return names;
    }

    private WebAddressDialog addressDialog(WebBrowserActivity browser) {
        // The address bar command shows the address dialog, taken as the latest dialog shown.
        WebScreens.menu(browser, app.getString(R.string.web_quickmenu_command_addressbar));
        return (WebAddressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensHomeThenTypedAddressAndFavourites() throws Exception {
        prefs.edit().putString("access_webbrowserprefs_homepage", "localhost:8080/home.html").commit();
        WebBrowserActivity browser = start(null);
        ShadowWebView page = shadowOf(webView(browser));
        assertEquals("http://localhost:8080/home.html", page.getLastLoadedUrl());
        assertTrue(screens.spoken().contains(app.getString(R.string.web_activity_name)));

        // From now on each load runs the page callbacks a real WebView would
        page.performSuccessfulPageLoadClientCallbacks();
        WebAddressDialog dialog = addressDialog(browser);
        AccessibleEditView address = (AccessibleEditView) dialog.findViewById(R.id.web_address_field);
        address.setText("localhost:8080/a.html");
        // The Go action of the keyboard submits the address as typed.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebScreens.idle();
        assertEquals("http://localhost:8080/a.html", page.getLastLoadedUrl());
        // The loaded page got the reader script, and reading started from the current position
        assertEquals("maReadFrom(false)", page.getLastEvaluatedJavascript());
        assertTrue(screens.spoken().contains(app.getString(R.string.access_web_downloadingpage)));
        // The last address is kept in full, scheme included, for the next start.
        assertEquals("http://localhost:8080/a.html", prefs.getString("access_webbrowserprefs_lastaddress", null));

        dialog = addressDialog(browser);
        assertEquals(Arrays.asList(app.getString(R.string.web_address_addtofavorites), app.getString(R.string.web_address_clearfavorites),
                "Wikipedia"), favorites(dialog));
        AccessibleListView list = (AccessibleListView) dialog.findViewById(R.id.web_favorites_list);
        // Item 0 adds the current page, a.html, to the favourites; going home afterwards makes the
        // next load of a.html show it came from the favourite.
        list.performItemClick(null, 0, 0);
        WebScreens.menu(browser, app.getString(R.string.web_quickmenu_command_browsermenu), app.getString(R.string.web_quickmenu_command_gohome));
        assertEquals("http://localhost:8080/home.html", page.getLastLoadedUrl());

        dialog = addressDialog(browser);
        // The added favourite comes after Wikipedia, at index 3, shown by its URL.
        assertEquals("http://localhost:8080/a.html", favorites(dialog).get(3));
        list = (AccessibleListView) dialog.findViewById(R.id.web_favorites_list);
        list.performItemClick(null, 3, 3);
        WebScreens.idle();
        assertEquals("http://localhost:8080/a.html", page.getLastLoadedUrl());

        // Clearing asks first; yes empties the favourites
        dialog = addressDialog(browser);
        list = (AccessibleListView) dialog.findViewById(R.id.web_favorites_list);
        // Item 1 asks before clearing, and the positive button confirms.
        list.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Three items remain: the two commands and one entry, the list as it was before a.html was
        // added.
        assertEquals(3, favorites(addressDialog(browser)).size());
    }

    @Test
    public void startsAtTheLastOrTheGivenAddressWithTheSettings() throws Exception {
        prefs.edit().putString("access_webbrowserprefs_lastaddress", "localhost:8080/last.html").commit();
        AccessibleWebView web = webView(start(null));
        assertEquals("http://localhost:8080/last.html", shadowOf(web).getLastLoadedUrl());
        // The browser sets the text zoom to 125 on its web view.
        assertEquals(125, web.getSettings().getTextZoom());
        // A VIEW intent's address is loaded instead of the stored last address.
        Intent view = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("http://localhost:8080/given.html"));
        assertEquals("http://localhost:8080/given.html", shadowOf(webView(start(view))).getLastLoadedUrl());
    }

    @Test
    public void readingCommandsAndKeysReachThePageScript() throws Exception {
        WebBrowserActivity browser = start(null);
        AccessibleWebView web = webView(browser);
        ShadowWebView page = shadowOf(web);

        WebScreens.menu(browser, app.getString(R.string.access_quickmenu_web_readpagename), app.getString(R.string.access_quickmenu_web_readsummary));
        assertEquals("maSummary()", page.getLastEvaluatedJavascript());
        WebScreens.key(browser, KeyEvent.KEYCODE_DPAD_DOWN);
        // The second argument follows the navigation mode: 50 before the toggle below and 51 in
        // links mode after it.
        assertEquals("maMove(1,50)", page.getLastEvaluatedJavascript());
        screens.spoken();
        // Two fingers to the right: the window's input simulator toggles the focused view's mode
        browser.getAccessibilityInputManager().getInputSimulatorDefault().toggleNavigationMode();
        assertEquals(app.getString(R.string.access_webview_navitoggle_links), screens.spoken().get(0));
        WebScreens.key(browser, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("maMove(-1,51)", page.getLastEvaluatedJavascript());
        WebScreens.key(browser, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("maActivate()", page.getLastEvaluatedJavascript());
        String browserMenu = app.getString(R.string.web_quickmenu_command_browsermenu);
        WebScreens.menu(browser, browserMenu, app.getString(R.string.web_quickmenu_command_reload));
        assertEquals(1, page.getReloadInvocations());
        // The shadow reports no history by default, so it is set before the Back command.
        page.setCanGoBack(true);
        WebScreens.menu(browser, browserMenu, app.getString(R.string.web_quickmenu_command_back));
        assertEquals(1, page.getGoBackInvocations());

        // Find: the prompt's text goes to the script, quoted
        WebScreens.menu(browser, browserMenu, app.getString(R.string.web_quickmenu_command_search));
        AccessibleEditView text = (AccessibleEditView) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        text.setText("say \"hi\"");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Quotes in the typed text are escaped, so say "hi" reaches the script as one string
        // argument.
        assertEquals("maSearch(\"say \\\"hi\\\"\")", page.getLastEvaluatedJavascript());

        // The script's words are translated, and what it says reaches the screen's speech
        String script = AccessibleWebView.TranslateJavaScriptFile(app, false);
        assertTrue(script.contains("link: \"" + app.getString(R.string.access_webview_link) + "\""));
        assertFalse(script.contains("@string/"));
        screens.spoken();
        // The object registered under MAJS is called by reflection, as the page script would call
        // it, with setAccessible allowing the call.
        Object reader = page.getJavascriptInterface("MAJS");
        Method speak = reader.getClass().getMethod("speak", String.class, boolean.class);
        speak.setAccessible(true);
        speak.invoke(reader, "heading 1 Welcome", true);
        assertEquals(Arrays.asList("heading 1 Welcome"), screens.spoken());

        // A password field of the page asks through prompt(): the accessible prompt answers the script
        Method promptType = reader.getClass().getMethod("setPromptType", int.class);
        promptType.setAccessible(true);
        // Type 1 makes the next prompt a password field, as a page password field asks for.
        promptType.invoke(reader, 1);
        final String[] answer = new String[1];
        // The callback keeps the string the prompt confirms, so the answer can be checked.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        // True means the app answers the prompt with its own dialog instead of the web view's.
        assertTrue(page.getWebChromeClient().onJsPrompt(web, "http://localhost:8080/", "Enter the text for PIN", "", result));
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText field = (EditText) prompt.findViewById(R.id.webviewprompt_textfield);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setText("1234");
        prompt.findViewById(R.id.webviewprompt_positivebutton).performClick();
        assertEquals("1234", answer[0]);
    }

    @Test
    public void backKeyReturnsThroughTheVisitedAddressesWhenSet() throws Exception {
        // With this preference Back loads the previous address instead of leaving.
        prefs.edit().putBoolean("access_webbrowserprefs_usebackbutton", true).commit();
        WebBrowserActivity browser = start(null);
        ShadowWebView page = shadowOf(webView(browser));
        String home = page.getLastLoadedUrl();
        browser.gotoURL("http://localhost:8080/b.html");
        WebScreens.key(browser, KeyEvent.KEYCODE_BACK);
        // Back returned to the first page loaded and the browser stays open.
        assertEquals(home, page.getLastLoadedUrl());
        assertFalse(browser.isFinishing());
        // With no address left Back leaves the browser
        WebScreens.key(browser, KeyEvent.KEYCODE_BACK);
        assertTrue(browser.isFinishing());
    }
}
