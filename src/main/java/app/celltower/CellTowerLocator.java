/*
 * Turns the phone's current serving cell into a latitude and longitude pair. locateCell reads the
 * cell identity through getCellIds and first looks it up in a private SQLite file named localtow.
 * If there is no match, it asks a remote geolocation endpoint through fetchLocationOnline. If that
 * throws, it may fall back to a per-operator database opened under the name "mcc-mnc".
 * fetchLocationOnline writes each answer it parses back into localtow on a background thread, so a
 * later call for the same cell can be answered from the file. TrainDatabase's static context,
 * statement and open database are shared by all of these steps, and each query assumes
 * openDatabase was just called with the right name. A failure shows up as a null return, usually
 * together with an alert dialog posted to the UI thread.
 */
package app.celltower;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppContextProvider;

public class CellTowerLocator {

    /**
     * Returns {lat, lon} for the serving cell, or null when no cell is found or no fallback yields
     * a position. dogenerate is passed on to getCellIds, both here and inside fetchLocationOnline,
     * and decides whether getCellIds posts its own alerts. On the online path the cell is read a
     * second time.
     */
    public static double[] locateCell(Activity activity, boolean dogenerate) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        double[] loc = new double[2];
        // The order is fixed: mcc, mnc, lac, cid, psc. If getCellIds returns null, there is no cell
        // to look up.
        int[] ids = getCellIds(activity, dogenerate);
        if (ids == null) return null;
        int mcc = ids[0];
        int mnc = ids[1];
        int lac = ids[2];
        int cid = ids[3];
        int psc = ids[4];
        // The new instance is not kept. Only static TrainDatabase state is used afterwards,
        // starting with context on the next line.
        new TrainDatabase(activity);
        // The cache lives at <app dir "filesdir">/localtow.db. Context.getDir with MODE_PRIVATE
        // creates that directory if it does not exist yet.
        File file = new File(TrainDatabase.context.getDir("filesdir", Context.MODE_PRIVATE) + "/localtow.db");
        // A missing or zero-length file gets the localtow table created, while an existing
        // non-empty file is taken to hold it already. The table stores lon before lat, and the
        // insert in fetchLocationOnline follows that column order.
        if (!file.exists() || file.length() == 0) {
            file.createNewFile();
            TrainDatabase.openDatabase("localtow");
            TrainDatabase.statement.executeUpdate("CREATE TABLE if not exists \"localtow\" ( \"mcc\" INTEGER, \"mnc\" INTEGER, \"lac\" INTEGER, \"cid\" INTEGER, \"lon\" REAL, \"lat\" REAL, \"range\" INTEGER )");
        }

        // Locally cached tower positions are tried first
        TrainDatabase.openDatabase("localtow");
        // The first element of the list is read without a size check, and a value of "X" is
        // treated as "no row matched". The ids are spliced into the SQL text, and like compares
        // them as text, so mcc 404 matches '404'.
        List<String> list = TrainDatabase.queryColumn("select lat from localtow where " + " mcc like '" + mcc + "' and mnc like '" + mnc + "' and lac like '" + lac + "' and cid like '" + cid + "';", "lat");
        String str = list.get(0);
        if (!str.equals("X")) {
            loc[0] = Double.parseDouble(str);
            // A second query with the same key fetches lon, so loc[0] is always the latitude and
            // loc[1] the longitude.
            loc[1] = Double.parseDouble(TrainDatabase.queryColumn("select lon from localtow where " + " mcc like '" + mcc + "' and mnc like '" + mnc + "' and lac like '" + lac + "' and cid like '" + cid + "';", "lon").get(0));
        } else {
            try {
                // Any exception from the online lookup lands in the catch below, not only a lost
                // connection. That includes an HTTP error status, a reply that is not JSON, a
                // missing lat or lon field, or a null cell.
                loc = fetchLocationOnline(activity,dogenerate);
            } catch (Exception e) {
                // The offline fallback runs only when the offlinetow string resource equals "yes".
                // Any other value goes straight to the error dialog and a null return.
                if (activity.getResources().getString(R.string.offlinetow).equals("yes")) {
                    System.out.println("No internet! trying towers from db");
                    // When the preference tower<mcc>-<mnc> is null, getTowerFile is called for
                    // that operator with false and null is returned at once. This call therefore
                    // yields no position whatever getTowerFile does.
                    if (TimeUtils.getPreference(activity, "tower" + mcc + "-" + mnc) == null) {
                        c.b.a.b.AppHelpers.getTowerFile(activity, mcc, mnc, false);
                        return null;
                    } else {
                        new TrainDatabase(activity);
                        // The operator database is named after the mcc and mnc, so mcc 404 with
                        // mnc 45 opens "404-45". Its celldb table is queried by lac and cid only.
                        TrainDatabase.openDatabase(mcc + "-" + mnc);
                        String lat = TrainDatabase.queryColumn("select lat from celldb  where  lac like '" + lac + "' and cid like '" + cid + "';", "lat").get(0);
                        if (lat.equals("X")) {
                            // No exact cell match: take the nearest cid in the same area
                            lat = TrainDatabase.queryColumn("select lat from celldb  where  lac like '" + lac + "' order by ABS(cid-" + (cid) + "); ", "lat").get(0);
                            // When the lac has no rows at all, even the nearest-cid query yields
                            // "X". The area is then unknown, and the user is told to go online or
                            // change mode.
                            if (lat.equals("X")) {
                                System.out.println("got nulls");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
                                        LayoutInflater inf = activity.getLayoutInflater();
                                        View vue = inf.inflate(R.layout.alert, null);
                                        MaterialTextView text = vue.findViewById(R.id.alert);
                                        text.setText("\u26a0\ufe0f Unable to fetch cell tower location");
                                        text.setTextColor(activity.getResources().getColor(android.R.color.white));
                                        vue.setBackgroundColor(activity.getResources().getColor(R.color.red));
                                        dialog.setCustomTitle(vue);
                                        dialog.setMessage("Either turn on Internet to provide better tower location Or Switch to GPS or Internet Mode");
                                        dialog.show();
                                    }
                                });
                                return null;
                            } else {
                                // lon uses the same nearest-cid ordering so that it comes from the
                                // same row as lat. For example, for cid 1005 with rows 1000 and
                                // 1012 in that lac, ABS gives 5 and 7, and row 1000 supplies both
                                // values.
                                String lon = TrainDatabase.queryColumn("select lon from celldb  where  lac like '" + lac + "' order by ABS(cid-" + (cid) + "); ", "lon").get(0);
                                loc[0] = Double.valueOf(lat);
                                loc[1] = Double.valueOf(lon);
                            }
                        } else {
                            // An exact lac and cid match exists, so lon is read with the same key.
                            String lon = TrainDatabase.queryColumn("select lon from celldb  where lac like '" + lac + "' and cid like " + cid + ";", "lon").get(0);
                            loc[0] = Double.valueOf(lat);
                            loc[1] = Double.valueOf(lon);
                        }
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Flags the failure for other screens through a shared extras map. The
                            // method returns null, as no position was found.
                            AppContextProvider.extras.put("error", "true");
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            LayoutInflater inf = activity.getLayoutInflater();
                            View vue = inf.inflate(R.layout.alert, null);
                            MaterialTextView text = vue.findViewById(R.id.alert);
                            text.setText("⚠ Unable to fetch Cell Tower Location");
                            vue.setBackgroundColor(activity.getResources().getColor(R.color.red));
                            text.setTextColor(activity.getResources().getColor(android.R.color.white));
                            dialog.setCustomTitle(vue);
                            dialog.setMessage("Turn on internet or use GPS Mode");
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    });
                    return null;
                }
            }
        }
        // On the cache and offline paths loc holds the parsed values. On the online path it is the
        // array returned by fetchLocationOnline.
        return loc;
    }

    /**
     * Returns {mcc, mnc, lac, cid, psc} for the chosen serving cell. Returns null when there is no
     * cell location or no registered GSM or LTE cell. Permission requests are started but not
     * awaited, so the reads below may run without permission.
     */
    public static int[] getCellIds(Activity activity,boolean dogenerate) {
        // Below API 17 only the single CellLocation is read. From API 17 on, the CellInfo list is
        // scanned and the strongest registered GSM or LTE cell is chosen.
        if (Build.VERSION.SDK_INT < 17) {
            // mcc and mnc stay 0 when the operator string is empty.
            int mcc = 0, mnc = 0, lac;
            int[] tower = new int[5];

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }

            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cell = tm.getCellLocation();
            // A location that is not a GsmCellLocation, or no location at all, becomes null here,
            // and the method then returns null.
            GsmCellLocation location = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
            String networkOperator = tm.getNetworkOperator();

            // Operator string is MCC (3 digits) followed by MNC
            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                // For "40445" this gives mcc 404 and mnc 45. For "310260" the three-digit MNC
                // gives 260.
                mnc = Integer.parseInt(networkOperator.substring(3));
            }
            // The alert is only posted when dogenerate is true; with no location there is no cell.
            if (location == null && dogenerate == true) {
                // LocationOffAlert builds and shows its dialog, so it is posted to the UI thread.
                activity.runOnUiThread(new LocationOffAlert(activity,tm));
            }
            if (location == null) return null;
            int cid = location.getCid();
            lac = location.getLac();
            int psc = location.getPsc();
            tower[0] = mcc;
            tower[1] = mnc;
            tower[2] = lac;
            tower[3] = cid;
            tower[4] = psc;
            return tower;
        } else {
            int[] tower = new int[5];
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d("TAG", "checkMyPermissionMaps: Goto Execute OnMapReady");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation location = tm.getCellLocation();
            // getAllCellInfo can return null, which is replaced by an empty list so that the size
            // check and the loop below work.
            List<CellInfo> cellInfos = tm.getAllCellInfo();
            if (cellInfos == null) cellInfos = new ArrayList<>();
            // Holds one Integer[6] per registered GSM or LTE cell. Cells of any other type are
            // skipped.
            List<Integer[]> mcelldb = new ArrayList<>();
            // An empty (or missing) cell list is treated as location being off. When dogenerate is
            // false, the code falls through and returns null as no registered cell is found.
            if (cellInfos.size() == 0 && dogenerate == true) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(activity).create();

                        LayoutInflater inf = activity.getLayoutInflater();
                        View vue = inf.inflate(R.layout.alert, null);
                        MaterialTextView text = vue.findViewById(R.id.alert);
                        text.setText("⚠ Unable to fetch Cell Towers");
                        vue.setBackgroundColor(activity.getResources().getColor(R.color.red));
                        text.setTextColor(activity.getResources().getColor(android.R.color.white));
                        dialog.setCustomTitle(vue);
                        dialog.setMessage("You need to turn on Location to use Cell Tower mode");
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);


                        // The button closes the dialog. It opens the system location settings only
                        // if the cell location is still null at that moment.
                        dialog.setButton(dialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog2, int which) {
                                dialog2.cancel();
                                dialog2.dismiss();
                                dialog.cancel();
                                dialog.dismiss();
                                CellLocation location = tm.getCellLocation();
                                if (location == null) {
                                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }
                        });


                        dialog.show();
                        try {
                            TextView textView = dialog.findViewById(android.R.id.message);
                            textView.setGravity(Gravity.CENTER);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                });
                // With no cell list there are no tower ids, so null is returned after the alert
                // has been queued.
                return null;
            }
            // Each entry: signal dBm, mcc, mnc, lac/tac, cid/ci, psc/pci
            for (CellInfo cellinfo : cellInfos) {

                Integer signal = null;
                Integer cid = null;
                Integer lac = null;
                Integer mcc = null;
                Integer mnc = null;
                Integer psc = null;

                // Each cell gets a fresh array. For a cell that is neither GSM nor LTE the array
                // stays unfilled and is dropped.
                Integer[] thiscell = new Integer[6];
                if (cellinfo instanceof CellInfoGsm) {
                    CellInfoGsm gsm = (CellInfoGsm) cellinfo;
                    CellIdentityGsm identityGsm = gsm.getCellIdentity();
                    signal = gsm.getCellSignalStrength().getDbm();
                    mcc = identityGsm.getMcc();
                    mnc = identityGsm.getMnc();
                    lac = identityGsm.getLac();
                    cid = identityGsm.getCid();
                    psc = identityGsm.getPsc();
                    thiscell[0] = signal;
                    thiscell[1] = mcc;
                    thiscell[2] = mnc;
                    thiscell[3] = lac;
                    thiscell[4] = cid;
                    thiscell[5] = psc;
                    System.out.println(Arrays.toString(thiscell));
                    // Only registered cells are kept. Neighbouring cells are printed but not used.
                    if (gsm.isRegistered()) {
                        mcelldb.add(thiscell);
                    }
                }
                if (cellinfo instanceof CellInfoLte) {
                    CellInfoLte lte = (CellInfoLte) cellinfo;
                    CellIdentityLte identityLte = lte.getCellIdentity();
                    signal = lte.getCellSignalStrength().getDbm();
                    mcc = identityLte.getMcc();
                    mnc = identityLte.getMnc();
                    // The LTE TAC, CI and PCI go into the lac, cid and psc slots, so callers
                    // handle them exactly like GSM values.
                    lac = identityLte.getTac();
                    cid = identityLte.getCi();
                    psc = identityLte.getPci();
                    thiscell[0] = signal;
                    thiscell[1] = mcc;
                    thiscell[2] = mnc;
                    thiscell[3] = lac;
                    thiscell[4] = cid;
                    thiscell[5] = psc;
                    System.out.println(Arrays.toString(thiscell));
                    if (lte.isRegistered()) {
                        mcelldb.add(thiscell);
                    }
                }
            }
            Collections.sort(mcelldb, new Comparator<Integer[]>() {

                @Override
                public int compare(Integer[] o1, Integer[] o2) {
                    // Sorts by dBm in descending order, so index 0 is the strongest registered
                    // cell. For example, -70 sorts before -110.
                    return Integer.compare(o2[0], o1[0]);
                }
            });
            // If no GSM or LTE cell reports itself as registered, the result is null even when
            // neighbours are visible.
            if (mcelldb.isEmpty()) return null;
            Integer[] cell = mcelldb.get(0);
            // Each index shifts by one because slot 0 of every entry is the signal strength, which
            // the returned array leaves out.
            tower[0] = cell[1];
            tower[1] = cell[2];
            tower[2] = cell[3];
            tower[3] = cell[4];
            tower[4] = cell[5];
            System.out.println("choosen cell: " + Arrays.toString(tower));
            // Collects the distinct mcc-mnc pairs across all registered cells. Two registered
            // cells on different operators give two keys, and the same operator twice gives one.
            HashSet<String> towdb = new HashSet<>();
            for (Integer[] c : mcelldb) {
                towdb.add(c[1] + "-" + c[2]);
            }
            for (String con : towdb) {
                // Skips keys with an unknown mcc or mnc, which the platform reports as 2147483647.
                if (!con.contains("2147483647"))
                    if (TimeUtils.getPreference(activity, "tower" + con) == null) {
                        String[] mccmnc = con.split("-");
                        // getTowerFile is called with true for each key whose tower<mcc>-<mnc>
                        // preference is null. This happens after the chosen tower is already
                        // fixed.
                        c.b.a.b.AppHelpers.getTowerFile(activity, Integer.valueOf(mccmnc[0]), Integer.valueOf(mccmnc[1]), true);
                    }
            }

            return tower;


        }
    }

    /**
     * Posts the current cell to a remote geolocation endpoint and returns {lat, lon} from its JSON
     * reply. Network and parse failures are thrown to the caller.
     */
    public static double[] fetchLocationOnline(Activity activity, boolean dogenerate) throws IOException, JSONException {

        // The thread policy is relaxed to allow everything, and the VM policy is replaced with an
        // empty one. This keeps the blocking request below from tripping StrictMode when it runs
        // on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        StrictMode.setThreadPolicy(policy);
        double[] coords = new double[2];
        URL object = new URL("https://ap1.unwiredlabs.com/v2/process.php");
        HttpURLConnection con = (HttpURLConnection) object.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setDoOutput(true);
        // getCellIds runs again here. A null result makes ids[0] throw a NullPointerException,
        // which locateCell's catch handles like any other failure.
        int[] ids = getCellIds(activity, dogenerate);
        int mcc = ids[0];
        int mnc = ids[1];
        int lac = ids[2];
        int cid = ids[3];
        int psc = ids[4];
        JSONArray cells = new JSONArray();
        JSONObject cell1 = new JSONObject();
        cell1.put("cid", cid);
        cell1.put("lac", lac);
        cell1.put("psc", psc);
        cells.put(cell1);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", "YOUR_UNWIREDLABS_TOKEN");
        jsonObject.put("id", "");
        jsonObject.put("mcc", mcc);
        jsonObject.put("mnc", mnc);
        jsonObject.put("address", 0);
        jsonObject.put("cells", cells);
        String jsonInputString = jsonObject.toString();
        DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
        outputStream.writeBytes(jsonInputString);
        outputStream.flush();
        outputStream.close();
        // getResponseCode makes the request actually complete. For a status of 400 or more,
        // getInputStream then throws an IOException.
        con.getResponseCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        // lat, lon and accuracy are read with getString and then parsed. A reply without these
        // fields, such as an error status object, throws JSONException.
        JSONObject result = new JSONObject(String.valueOf(response));
        coords[0] = Double.parseDouble(result.getString("lat"));
        coords[1] = Double.parseDouble(result.getString("lon"));
        int accuracy = Integer.parseInt(result.getString("accuracy"));
        // Cache the looked-up position in the local tower table
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new TrainDatabase(activity);
                    TrainDatabase.openDatabase("localtow");
                    // The value order is mcc, mnc, lac, cid, lon, lat, range, matching the table
                    // created in locateCell, with the service's accuracy stored as range.
                    String query = "insert into localtow values(" + mcc + "," + mnc + "," + lac + "," + cid + "," + coords[1] + "," + coords[0] + "," + accuracy + ");";
                    TrainDatabase.statement.executeUpdate(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return coords;
    }

}
