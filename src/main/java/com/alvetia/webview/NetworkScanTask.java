/*
 * Scans the device's /24 subnet for web visualisation pages and, when an automation server URL is
 * set in preferences, also reads that server's visualisation list. doInBackground probes all 256
 * host addresses on three endpoints and publishes progress per host. It then uses the WebView's
 * cookie to fetch a tenant id, a PLC list and each PLC's visu list, and finally sends a DELETE to
 * the token endpoint. Results gather in the shared urls list, which onPostExecute reads on the UI
 * thread once the background work returns. A pick dialog then merges the chosen entries into
 * MainActivity's list by URL, and sorts and saves it.
 */
package com.alvetia.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parameter is the WifiManager whose DHCP info gives the local address; progress values run
 * from 1 to 256, and doInBackground returns 256 on every path.
 */
public class NetworkScanTask extends AsyncTask<WifiManager, Integer, Integer> {

    /**
     * Built lazily by the first onProgressUpdate and reset to null by setContext, so the next
     * update builds a fresh dialog on the new context.
     */
    private AlertDialog waitDialog = null;
    private Context context;

    /**
     * Cleared at the start of doInBackground and filled on the worker thread; it is read only in
     * onPostExecute and the pick dialog, which run on the UI thread after the scan.
     */
    List<URLEntry> urls = new ArrayList<>();

    NetworkScanTask(Context context) {
        this.context = context;
    }

    /**
     * After this call, progress updates, onPostExecute and both dialogs use the new context
     * instead of the one given to the constructor.
     */
    void setContext(Context context) {
        this.context = context;
        waitDialog = null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(WifiManager... params) {

        urls.clear();

        // Callers must pass at least one WifiManager; only the first is used.
        WifiManager wm = params[0];
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        // ipAddress holds the first octet in its lowest byte, which is the order getSubnetAddress
        // expects when it takes the first three octets.
        String subnet_address = getSubnetAddress(dhcpInfo.ipAddress);

        // Timeout in milliseconds, applied to both connect and read on every probe. The preference
        // is stored as a string, so "500" gives 500 ms, while a non-numeric value falls back to
        // 200.
        int connTimeout = 200;

        if (context != null){
            SharedPreferences prefs = context.getSharedPreferences (MainActivity.PREF_NAME, Context.MODE_PRIVATE);
            try {
                connTimeout = Integer.parseInt(prefs.getString(MainActivity.PREF_TIMEOUT, "200"));
            } catch (Exception e){
                connTimeout = 200;
            }
        }

        // Covers 256 addresses, including .0 and .255; publishProgress(i + 1) yields 1 to 256 to
        // match the progress bar's max of 256. Each host gets three probes, so with 200 ms and no
        // host answering, the scan takes about 256 × 3 × 200 ms, roughly 154 s.
        for (int i = 0; i <= 255; i++) {
            publishProgress(i + 1);
            String host = subnet_address + "." + i;

            // Each probe of a host has its own try, so a refused connection on port 8080 does not
            // skip 9090 and 443. Each finally disconnects the connection that its probe opened.
            URL url;
            String urlString;
            HttpURLConnection huc;
            try {

                //Http Port 8080
                urlString = "http://" + host + ":8080" + "/webvisu.htm";
                url = new URL(urlString);
                huc = (HttpURLConnection) url.openConnection();
                // The read timeout keeps a host that accepts the connection but never answers from
                // stalling the scan on that probe.
                huc.setConnectTimeout(connTimeout);
                huc.setReadTimeout(connTimeout);
                try {
                    // Only status 200 counts; any other status, or an exception, leaves this port
                    // out for the host. The entry has no "|", so its name is empty and its label
                    // is the URL.
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        urls.add(new URLEntry(url.toString()));
                    }
                } finally {
                    huc.disconnect();
                }
            } catch (Exception e) {
                Log.d("NetworkScanTask", "NetworkScanTask.doInBackground(): " + e);
                e.printStackTrace();
            }
            try {

                //Http Port 9090
                urlString = "http://" + host + ":9090" + "/webvisu.htm";
                url = new URL(urlString);
                huc = (HttpURLConnection) url.openConnection();
                huc.setConnectTimeout(connTimeout);
                huc.setReadTimeout(connTimeout);
                try {
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        urls.add(new URLEntry(url.toString()));
                    }
                } finally {
                    huc.disconnect();
                }
            } catch (Exception e) {
                Log.d("NetworkScanTask", "NetworkScanTask.doInBackground(): " + e);
                e.printStackTrace();
            }
            try {

                //Https Port 443
                urlString = "https://" + host + "/webvisu.htm";
                url = new URL(urlString);
                huc = (HttpURLConnection) url.openConnection();
                huc.setConnectTimeout(connTimeout);
                huc.setReadTimeout(connTimeout);
                try {
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        urls.add(new URLEntry(url.toString()));
                    }
                } finally {
                    huc.disconnect();
                }

            } catch (Exception e) {
                Log.d("NetworkScanTask", "NetworkScanTask.doInBackground(): " + e);
                e.printStackTrace();
            }

        }

        //============================================================================================================
        //Informations about an Automation Server
        //if No empty string in Settings URL for an Automation Server exists,
        // the webvisu's of an Automation Server can be read and added to list
        //============================================================================================================
        SharedPreferences prefs = context.getSharedPreferences (MainActivity.PREF_NAME, Context.MODE_PRIVATE);
        // Lower-casing applies to the whole URL, and every request path below is appended to it;
        // the empty default skips the server section.
        String strUrlASb = prefs.getString(MainActivity.PREF_AUTOMATION_SERVER_URL, "").toLowerCase();

        if (!strUrlASb.equals("")){
            try {

                CookieManager cookieManager = CookieManager.getInstance();
                // The server requests reuse the session cookie the WebView holds for this URL, so
                // they act as the user logged in there.
                String cookie = cookieManager.getCookie(strUrlASb);
                String strTentantDomain = strUrlASb.replace("https://", "");
                StringTokenizer tokenizer = new StringTokenizer (strTentantDomain, ".");
                String strTentantSubDomain = tokenizer.nextToken();
                strTentantDomain = strTentantDomain.replace(strTentantSubDomain + ".", "");

                //Get randomised tenantId
                //https://"+Automation Server Domain+"/api/db/TenantInformation/current/randomisedTenantId

                StringBuffer response = new StringBuffer();
                URL obj = new URL(strUrlASb + "/api/db/TenantInformation/current/randomisedTenantId");
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("Cookie", cookie);
                // The status is not checked; for an error status getInputStream throws, and the
                // outer catch abandons the whole server section, including the token DELETE.
                con.getResponseCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                con.disconnect();
                String strResonse = response.toString();
                // The reply must be a JSON object with a "randomisedId" key, otherwise
                // JSONException aborts the section.
                JSONObject jObject  = new JSONObject(strResonse);
                String tentantId = jObject.getString ("randomisedId");

                //GET PLC LIST
                //https://"+Automation Server Domain+"/api/db/source/installation/plc/
                response = new StringBuffer();
                obj = new URL(strUrlASb + "/api/db/source/installation/plc/");
                //erstellen einer Http - Verbindung
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("Cookie", cookie);
                // Antwort des Servers abfragen
                con.getResponseCode();
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                //.. und auslesen
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                strResonse = response.toString();
                // The reply is a bare JSON array, which JSONObject cannot parse, so it is wrapped:
                // "[{...}]" becomes {"plcs": [{...}]}.
                strResonse = "{ \"plcs\": " + strResonse + "}";
                in.close();
                con.disconnect();

                JSONObject jJson  = new JSONObject(strResonse);
                JSONArray jArray = jJson.getJSONArray("plcs");

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject jPlc = jArray.getJSONObject(i);
                    // toString makes numeric and string ids build the same URL text.
                    String strIdPlc = jPlc.get("id").toString();
                    String strNamePlc ="";

                    try {
                        // A PLC without "name" throws here; the catch leaves the name empty, so
                        // its entries get URL-only labels.
                        strNamePlc = jPlc.get("name").toString();
                    } catch (Exception e) {
                        //catch...else no name exists
                    }

                    //GET VISU LIST
                    //https://"+Automation Server Domain+"/webvisu/<PlcId>/visuList
                    try {
                        // A failure in one PLC's visu list is logged and the loop goes on with the
                        // next PLC.
                        response = new StringBuffer();
                        obj = new URL(strUrlASb + "/webvisu/" + strIdPlc + "/visuList");
                        //erstellen einer Http - Verbindung
                        con = (HttpURLConnection) obj.openConnection();
                        con.setRequestProperty("Cookie", cookie);
                        // Antwort des Servers abfragen
                        con.getResponseCode();
                        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        //.. und auslesen
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        strResonse = response.toString();
                        strResonse = "{ \"visus\": " + strResonse + "}";

                        in.close();
                        con.disconnect();

                        JSONObject jVisus  = new JSONObject(strResonse);
                        JSONArray jArrayVisus = jVisus.getJSONArray("visus");

                        for (int j = 0; j < jArrayVisus.length(); j++) {
                            String strUrl = jArrayVisus.get(j).toString();

                            if (!strNamePlc.equals("")) {
                                strUrl = "https://" + strIdPlc + "-" + tentantId + ".visu-" + strTentantDomain + "/" + strUrl + "|" + strNamePlc + " " + jArrayVisus.get(j).toString();
                                urls.add(new URLEntry(strUrl));
                            } else {
                                // Without a PLC name, the entry has an empty name and shows its
                                // URL in the pick dialog.
                                strUrl = "https://" + strIdPlc + "-" + tentantId + ".visu-" + strTentantDomain + "/" + strUrl;
                                urls.add(new URLEntry(strUrl));

                            }
                        }

                    } catch (Exception e) {
                        Log.d("NetworkScanTask", "NetworkScanTask.doInBackground() Automation Server: " + e);
                        e.printStackTrace();
                    }

                }

                //Remove Token from AS
                obj = new URL(strUrlASb + "/api/db/Token");
                // Reached only if every earlier server step succeeded; getResponseCode is what
                // actually sends the DELETE.
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestProperty("Cookie", cookie);
                con.setRequestMethod("DELETE");
                con.getResponseCode();
            } catch (Exception e) {
                Log.d("NetworkScanTask", "NetworkScanTask.doInBackground() Automation Server: " + e);
                e.printStackTrace();
            }
        }

        // Sets the bar to its max once the server section is done, whether or not it ran.
        publishProgress(256);
        return 256;
    }


    /**
     * For an int whose bytes from lowest to highest are 192, 168, 1, 20, this returns "192.168.1";
     * the highest byte is dropped.
     */
    private String getSubnetAddress(int address) {
        return String.format(
                Locale.getDefault(),
                "%d.%d.%d",
                (address & 0xff),
                (address >> 8 & 0xff),
                (address >> 16 & 0xff));
    }

    @Override
    protected void onProgressUpdate(Integer... i) {

        // Non-cancelable, so the user cannot close it during the scan; onPostExecute dismisses it.
        if (waitDialog==null) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setCancelable(false);
            b.setView(R.layout.wait_dialog);
            waitDialog = b.create();
            waitDialog.show();

            // Looked up after show(), once the dialog's layout has been inflated.
            ProgressBar progressBar = waitDialog.findViewById(R.id.progressBar);
            progressBar.setIndeterminate(false);
            progressBar.setMax(256);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Looked up again on each update, since only the dialog reference is kept.
        ProgressBar progressBar = waitDialog.findViewById(R.id.progressBar);
        progressBar.setProgress(i[0]);
    }

    @Override
    protected void onPostExecute (Integer result) {

        // A dialog on an activity that has been destroyed would throw, so nothing is dismissed or
        // shown then.
        if (context!=null && ((MainActivity) context).isDestroyed() == false) {

            // Null if no progress update ran on the current context, for example right after
            // setContext.
            if (waitDialog != null) {
                waitDialog.dismiss();
            }

            // An empty list shows the not-found message; otherwise the user picks which entries to
            // keep.
            if (urls.size() == 0) {
                showNotFoundMessage();
            } else {
                selectUrls(urls);
            }
        }
    }

    private void selectUrls(List<URLEntry> items) {

        // isChecked is the initial state handed to the dialog; isCheckedx records the user's
        // toggles. Both start all true, so every found entry is preselected.
        final boolean[] isChecked = new boolean[items.size()];
        final boolean[] isCheckedx = new boolean[items.size()];
        for (int i = 0; i< isChecked.length; i++){
            isChecked[i] = true;
            isCheckedx[i] = true;
        }

        // Label is the entry's name when it has one, otherwise its URL.
        String[] labels = new String[items.size()];
        for (int i = 0; i< items.size();i++){
            String strName = items.get(i).getName();
            if (strName.equals("")==false){
                labels[i] = strName;
            } else {
                labels[i] = items.get(i).getUrl();
            }

        }

        // Filled only when OK is pressed; Cancel discards the scan results.
        List<URLEntry> sItems = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.selectUrls)
                .setMultiChoiceItems(labels, isChecked, (dialog, which, checked) -> isCheckedx[which] = checked)
                .setPositiveButton(R.string.ok, (dialog, id) -> {

                    // Collects the checked entries in the order they were found.
                    for (int i = 0; i< isCheckedx.length; i++){
                        if (isCheckedx[i]){
                            sItems.add(items.get(i));
                        }
                    }

                    for (URLEntry url : sItems) {
                        if (context!=null && context instanceof MainActivity){

                            boolean found = false;

                            // Matches on URL only: an existing entry with no name takes the found
                            // entry's name, while one that already has a name keeps it.
                            for (URLEntry element : ((MainActivity) context).urlArrayList) {

                                if (element.getUrl().equals(url.getUrl())){
                                    found = true;
                                    if (url.getName().equals("") == false){
                                        if (element.getName().equals("") == true){
                                            element.setName(url.getName());
                                        }
                                    }

                                }
                            }

                            // Only URLs not already in the list are added, through the adapter so
                            // the list view sees them.
                            if (found == false){
                                ((MainActivity) context).urlsAdapter.add(url);
                            }
                        }
                    }

                    ((MainActivity) context).sortURLs();
                    ((MainActivity) context).urlsAdapter.notifyDataSetChanged();
                    ((MainActivity) context).updateViewStates();
                    ((MainActivity) context).saveUrls();

                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                });
        builder.create();
        builder.show();
    }

    private void showNotFoundMessage() {

        // Uses the platform AlertDialog, unlike the support-library dialogs used for the progress
        // bar and the pick list.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("")
                .setMessage(R.string.noUrlsFound)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                });
        builder.create();
        builder.show();

    }
}
