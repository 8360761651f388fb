/*
 * Shows a WebView whose page is picked from a user-managed list of URL entries, held in a spinner
 * inside a navigation drawer, along with a timeout choice and an automation server address.
 * onCreate restores the list from SharedPreferences on a fresh start, or from the instance Bundle
 * on recreation, then sorts it, binds both spinners and configures the WebView. Picking an entry
 * loads its URL and saves the choice. The add, remove and rename dialogs each change the
 * adapter-backed list, re-sort it, notify the adapter, reselect, save, and then refresh which
 * drawer items are enabled. The scan item can first load the automation server and poll for its
 * home page before starting a network scan.
 */
package com.alvetia.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Drawer whose menu holds the URL and timeout spinners as action views, looked up by item id
     * in onCreate and updateViewStates.
     */
    NavigationView navigationView;

    /**
     * Static, so a running scan outlives activity recreation; onCreate hands a surviving task the
     * new activity instance.
     */
    static NetworkScanTask networkScanTask;

    /**
     * The same list object backs urlsAdapter, so add or remove through the adapter changes this
     * list, and sortURLs reorders what the spinner shows.
     */
    ArrayList<URLEntry> urlArrayList = null;

    Spinner urlSpinner;
    ArrayAdapter<URLEntry> urlsAdapter;

    Spinner timeoutSpinner;
    List<String> timeoutArrayList = null;
    ArrayAdapter<String> timeoutAdapter;

    /**
     * Every preference key is built from PREF_NAME, so renaming any of them stops earlier stored
     * values from being read.
     */
    static String PREF_NAME = "com.alvetia.webview.settings";
    static String PREF_DEFAULT_SELECTION = PREF_NAME + ".defaultselection";
    static String PREF_URLS = PREF_NAME + ".urls";
    static String PREF_TIMEOUT = PREF_NAME + ".timeout";
    static String PREF_AUTOMATION_SERVER_URL = PREF_NAME + ".automationServerUrl";

    /**
     * Static, so a later scan from any activity instance can cancel the watcher started earlier.
     */
    static TimerTask urlWatcherTimerTask;

    DrawerLayout dLayout;

    /**
     * Set when the scan item sends the WebView to the automation server, and cleared by the timer
     * thread once the home page is seen.
     */
    boolean waitingForCASLogin = false;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigationView = findViewById(R.id.navigation);

        // Must run before the empty-list check below, because that check opens dLayout and dLayout
        // is assigned here.
        setNavigationDrawer();

        if(networkScanTask != null)
            networkScanTask.setContext(this);

        MenuItem spinnerUrlMenuItem = navigationView.getMenu().findItem(R.id.urlSpinnerItem);
        urlSpinner = (Spinner)spinnerUrlMenuItem.getActionView();

        // loadUrls replaces urlArrayList with its own new list, so the list created just above is
        // only a placeholder on this path.
        if(savedInstanceState == null)
        {
            urlArrayList = new ArrayList<>();
            loadUrls();
        }
        else
            urlArrayList = StringListToURLEntryList(savedInstanceState.getStringArrayList("URLS"));

        // Preferences return the URLs as an unordered set, so sorting gives the spinner a stable
        // order.
        sortURLs();

        // With no entries, the bundled help page is shown and the drawer is opened so the user can
        // add one.
        if(urlArrayList.size() == 0) {
            showHelp();
            dLayout.openDrawer(Gravity.START);
        }

        // ArrayAdapter keeps a reference to urlArrayList rather than copying it, which is why
        // later sorts and removals show up in the spinner.
        if(urlsAdapter == null)
            urlsAdapter = new ArrayAdapter<URLEntry>(getApplicationContext(), R.layout.spinner_item, urlArrayList);

        urlsAdapter.setDropDownViewResource(R.layout.spinner_item);

        urlSpinner.setAdapter(urlsAdapter);

        urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The position indexes urlArrayList directly, which is valid only because the
                // adapter wraps that same list.
                URLEntry s = urlArrayList.get(position);
                String url = s.getUrl();
                WebView w = findViewById(R.id.webView);
                w.loadUrl(url);
                saveSelectedUrl();
                dLayout.closeDrawers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Selection is restored only after the listener is attached, so a restored choice goes
        // through it and loads the page.
        if(savedInstanceState == null)
            loadSelectedUrl();
        else
        {
            setSelectedUrlEntry(savedInstanceState.getString("SELECTED_URL"));
        }

        updateViewStates();

        MenuItem timeoutMenuItem = navigationView.getMenu().findItem(R.id.timeoutSpinnerItem);
        timeoutSpinner = (Spinner)timeoutMenuItem.getActionView();

        // The choices are fixed strings so getPosition can match them against the string stored in
        // preferences or the Bundle.
        if (timeoutArrayList == null) {
            timeoutArrayList = new ArrayList<>();
            timeoutArrayList.add("100");
            timeoutArrayList.add("200");
            timeoutArrayList.add("300");
        }

        if(timeoutAdapter == null)
            timeoutAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, timeoutArrayList);

        timeoutAdapter.setDropDownViewResource(R.layout.spinner_item);

        timeoutSpinner.setAdapter(timeoutAdapter);

        timeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                saveSelectedTimeout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        if(savedInstanceState == null)
            loadSelectedTimeout();
        else {
            int position = timeoutAdapter.getPosition(savedInstanceState.getString("SELECTED_TIMEOUT"));
            timeoutSpinner.setSelection(position);
        }

        // Installs an in-memory java.net cookie store as the process default; WebView cookies are
        // handled separately by android.webkit.CookieManager below.
        CookieHandler.setDefault(new CookieManager());

        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // After each page, WebView cookies are written to storage: through
                // CookieManager.flush on Lollipop and later, through CookieSyncManager on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    android.webkit.CookieManager.getInstance().flush();
                else
                    CookieSyncManager.getInstance().sync();
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Pinch zoom stays available without the on-screen zoom buttons.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Scans every entry for a matching getValue, so the last match wins; with no match, tmp stays
     * null, getPosition returns -1 and the current selection is kept.
     */
    private void setSelectedUrlEntry(String url)
    {
        URLEntry tmp = null;
        for(URLEntry urlEntry : urlArrayList) {
            if (urlEntry.getValue().equals(url))
                tmp = urlEntry;
        }

        int position = urlsAdapter.getPosition(tmp);
        if(position > -1)
            urlSpinner.setSelection(position);
    }

    /**
     * Items that need a selected entry are enabled only while the list is non-empty; INVISIBLE
     * hides the spinner but keeps its space in the drawer.
     */
    void updateViewStates()
    {
        if(urlArrayList.size() == 0)
        {
            urlSpinner.setVisibility(View.INVISIBLE);
        }
        else
        {
            urlSpinner.setVisibility(View.VISIBLE);
        }
        NavigationView n = findViewById(R.id.navigation);
        Menu m = n.getMenu();

        MenuItem mr = m.findItem(R.id.reloadItem);
        mr.setEnabled(urlArrayList.size() > 0);

        MenuItem mo = m.findItem(R.id.removeItem);
        mo.setEnabled(urlArrayList.size() > 0);

        MenuItem mu = m.findItem(R.id.urlSpinnerItem);
        mu.setEnabled(urlArrayList.size() > 0);

        MenuItem vn = m.findItem(R.id.editVisuNameItem);
        vn.setEnabled(urlArrayList.size() > 0);
    }

    private void scan()
    {
        // The new task replaces the static reference so onCreate can reattach it after recreation;
        // it is started with the Wi-Fi manager taken from the application context.
        networkScanTask = new NetworkScanTask(this);
        networkScanTask.execute((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    private void remove()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.confirm);
        alert.setMessage(R.string.remove_selected_url);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            // -1 means no selection. The removal goes through the adapter, so urlArrayList shrinks
            // too.
            if (urlSpinner.getSelectedItemPosition() > -1) {
                urlsAdapter.remove((URLEntry) urlSpinner.getSelectedItem());
                sortURLs();
                urlsAdapter.notifyDataSetChanged();

                if(urlArrayList.size() > 0)
                    urlSpinner.setSelection(0);
                else
                    showHelp();

                // Saving comes after setSelection(0), so when entries remain the first one becomes
                // the stored default.
                saveUrls();
                saveSelectedUrl();
            }
            updateViewStates();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            // Canceled.
        });

        alert.create();
        alert.show();
    }

    private void add()
    {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.add_url);

        final EditText input = new EditText(this);
        input.setTag("urlInput");
        // The text is prefilled with a scheme; any non-empty text is accepted as it is, including
        // the prefix alone.
        input.setText("http://");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            if(!input.getText().toString().isEmpty())
            {
                URLEntry newEntry = new URLEntry(input.getText().toString());
                urlsAdapter.add(newEntry);
                sortURLs();
                urlsAdapter.notifyDataSetChanged();
                // Reselects by value rather than by position, because the sort may have moved the
                // new entry.
                setSelectedUrlEntry(newEntry.getValue());

                saveUrls();
                saveSelectedUrl();
            }
            updateViewStates();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> { dialog.cancel(); });

        alert.show();
    }

    public void sortURLs()
    {
        // String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha" because
        // uppercase letters have lower code points.
        Collections.sort(urlArrayList, (arg0, arg1) -> arg0.toString().compareTo(arg1.toString()));
    }

    private void editAutomationServerUrl()
    {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.editAutomationServerUrl);

        final EditText input = new EditText(this);
        input.setTag("automationServerInput");

        // The field is prefilled with the normalized form from getAutomationServerUrl, so pressing
        // OK unchanged stores that normalized form.
        input.setText(getAutomationServerUrl());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            saveAutomationServerUrl(input.getText().toString());
            updateViewStates();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel());
        alert.show();
    }

    private void editVisuName() {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.nameOfCurrentVisu);

        final EditText input = new EditText(this);
        input.setTag("visuNameInput");

        // Prefilled with the selected entry's current name when there is one.
        if(urlSpinner.getSelectedItem() != null)
            input.setText(((URLEntry) urlSpinner.getSelectedItem()).getName());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            URLEntry urlEntry = (URLEntry) urlSpinner.getSelectedItem();
            if(urlEntry != null)
                urlEntry.setName(input.getText().toString());
            // Re-sorts, then reselects by value so the renamed entry stays selected wherever it
            // lands.
            sortURLs();
            urlsAdapter.notifyDataSetChanged();
            setSelectedUrlEntry(urlEntry.getValue());
            saveUrls();
            saveSelectedUrl();

            updateViewStates();
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel());
        alert.show();
    }

    void saveUrls()
    {
        SharedPreferences settings = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Only each entry's getValue is stored, in a set, so duplicates collapse and order is
        // lost; loading re-sorts.
        Set<String> urlSet = new HashSet<>();

        for(URLEntry urlEntry : urlArrayList)
        {
            urlSet.add(urlEntry.getValue());
        }

        editor.putStringSet(PREF_URLS, urlSet);
        editor.apply();
    }

    void saveSelectedUrl()
    {
        // Writes nothing when the spinner has no selection, leaving any earlier stored default in
        // place.
        if(urlSpinner.getSelectedItem() != null) {
            SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_DEFAULT_SELECTION, ((URLEntry) urlSpinner.getSelectedItem()).getValue());
            editor.apply();
        }
    }

    void loadUrls()
    {
        SharedPreferences msharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        // An empty set is the default when nothing is stored, so the list ends up empty and
        // onCreate shows help.
        Set<String> uriSet = msharedPreferences.getStringSet(PREF_URLS, new HashSet<String>());

        // Replaces the list object; this must happen before urlsAdapter is created, because the
        // adapter wraps whichever list exists at that moment.
        urlArrayList = new ArrayList<>();
        for(String uriString : uriSet)
        {
            urlArrayList.add(new URLEntry(uriString));
        }
    }

    void loadSelectedUrl()
    {
        SharedPreferences msharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        // With no stored selection, the empty default is passed on, and setSelectedUrlEntry
        // changes nothing unless an entry has that value.
        String selection = msharedPreferences.getString(PREF_DEFAULT_SELECTION, "");

        setSelectedUrlEntry(selection);
    }

    void saveSelectedTimeout()
    {
        SharedPreferences mSharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_TIMEOUT, (String)timeoutSpinner.getSelectedItem());
        editor.apply();
    }

    void loadSelectedTimeout()
    {
        SharedPreferences msharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        // Falls back to "200" when no timeout is stored; a stored value not in the fixed list
        // leaves the spinner unchanged.
        String selection = msharedPreferences.getString(PREF_TIMEOUT, "200");

        int position = timeoutAdapter.getPosition(selection);
        if(position > -1)
            timeoutSpinner.setSelection(position);
    }

    void saveAutomationServerUrl(final String serverUrl)
    {
        SharedPreferences mSharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_AUTOMATION_SERVER_URL, serverUrl);
        editor.apply();
    }

    String getAutomationServerUrl()
    {
        SharedPreferences msharedPreferences = getSharedPreferences(PREF_NAME,MODE_PRIVATE);
        String serverUrl = msharedPreferences.getString(PREF_AUTOMATION_SERVER_URL, "");

        serverUrl = serverUrl.toLowerCase();
        serverUrl = serverUrl.replace("/ui/login", "");
        serverUrl = serverUrl.replace("http://", "https://");

        return serverUrl;
    }

    private void setNavigationDrawer()
    {
        dLayout = findViewById(R.id.drawer_layout);
        NavigationView view = findViewById(R.id.navigation);
        // Returns true for handled items; scan, add and remove leave the drawer to their own logic
        // instead of closing it here.
        view.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
               case R.id.scanItem: {
                   onScanItem();
                   return true;
               }
               case R.id.reloadItem: {
                   // Reload reads the current selection; updateViewStates enables this item only
                   // while the list is non-empty.
                   webView.loadUrl(((URLEntry)urlSpinner.getSelectedItem()).getUrl());
                   dLayout.closeDrawers();
                   return true;
               }
               case R.id.addItem:
                   add();
                   return true;
               case R.id.removeItem:{
                   remove();
                   return true;
               }
               case R.id.editAutomationServerUrlItem: {
                   editAutomationServerUrl();
                   dLayout.closeDrawers();
                   return true;
               }
               case R.id.editVisuNameItem: {
                   editVisuName();
                   dLayout.closeDrawers();
                   return true;
               }
               case R.id.help: {
                   showHelp();
                   dLayout.closeDrawers();
                   return true;
               }
                default:
                   return false;
            }
        });
    }

    private void onScanItem() {
        String serverUrl = getAutomationServerUrl();

        // Cancelling the previous watcher also stops its Timer thread through the overridden
        // cancel below.
        if(urlWatcherTimerTask != null)
            urlWatcherTimerTask.cancel();

        // With no server address, the scan starts at once and no login wait is armed.
        if(!serverUrl.equals("")) {
            dLayout.closeDrawers();
            webView.loadUrl(serverUrl);

            waitingForCASLogin = true;

            // Each watcher gets its own Timer, so cancelling one watcher never affects another.
            Timer timer = new Timer();

            urlWatcherTimerTask = new TimerTask() {
                // Written on the UI thread by the posted getUrl call and read on the timer thread.
                // Since posts run later, each tick compares the URL captured by an earlier tick.
                String url = "";

                // Cancelling the task also ends its timer's thread.
                @Override
                public boolean cancel() {
                    timer.cancel();
                    return super.cancel();
                }

                @Override
                public void run() {
                    String homeUrl = getAutomationServerUrl() + "/ui/home";

                    // WebView methods must run on the UI thread, so reading the current URL is
                    // posted rather than called directly.
                    webView.post(() -> url = webView.getUrl());

                    // On a match the flag is cleared first so no later tick repeats this, then the
                    // selected entry (or help) is loaded on the UI thread, the scan starts and
                    // polling stops.
                    if (waitingForCASLogin && url.contains(homeUrl)) {
                        waitingForCASLogin = false;
                        webView.post(() -> {
                            URLEntry urlEntry = (URLEntry) urlSpinner.getSelectedItem();
                            if (urlEntry != null)
                                webView.loadUrl(urlEntry.getUrl());
                            else
                                showHelp();
                        });
                        scan();
                        cancel();
                    }
                }
            };
            // The first check runs after one second, then once every second until the task is
            // cancelled.
            timer.scheduleAtFixedRate(urlWatcherTimerTask, 1000, 1000);
        }
        else
        {
            scan();
            waitingForCASLogin = false;
        }
    }

    private void showHelp()
    {
        WebView w = findViewById(R.id.webView);
        // Loads the help page bundled in the app's assets, so it works offline.
        w.loadUrl("file:///android_asset/help.html");
    }

    /**
     * Converts entries to their getValue strings for the Bundle; StringListToURLEntryList reverses
     * this through the URLEntry(String) constructor.
     */
    private ArrayList<String> URLEntryListToStringList(List<URLEntry> urlEntryList)
    {
        ArrayList<String> tmp = new ArrayList<>();

        for(URLEntry urlEntry : urlEntryList)
        {
            tmp.add(urlEntry.getValue());
        }

        return tmp;
    }

    private ArrayList<URLEntry> StringListToURLEntryList(List<String> stringList)
    {
        ArrayList<URLEntry> tmp = new ArrayList<>();

        for(String string : stringList)
        {
            tmp.add(new URLEntry(string));
        }

        return tmp;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the list, the selection (only when there is one) and the timeout, matching the
        // keys onCreate reads on recreation.
        savedInstanceState.putStringArrayList("URLS", URLEntryListToStringList(urlArrayList));
        if(urlSpinner.getSelectedItem() != null)
            savedInstanceState.putString("SELECTED_URL", ((URLEntry)urlSpinner.getSelectedItem()).getValue());
        savedInstanceState.putString("SELECTED_TIMEOUT", (String)timeoutSpinner.getSelectedItem());
    }

    @Override
    public void onBackPressed() {

        // From Android 10 onward, back opens the drawer instead of leaving the activity; older
        // versions keep the default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DrawerLayout dlLayout = findViewById(R.id.drawer_layout);

            dlLayout.openDrawer(Gravity.START);
        }
        else
            super.onBackPressed();

    }
}
