/*
 * Hosts the app's main screen: a navigation drawer and a fragment container that starts on the
 * header list for the last category. onCreate applies the theme, shows the version notice only on
 * a fresh start, toasts about a network termination or the last update, and sets up an
 * interstitial ad unless PREF_ADREMOVE_CHOICE1 is 3. Ads are preloaded in onResume, in addFragment
 * and after each close, and are shown only from onBackPressed. The TTS engine lives from the first
 * onResume until onDestroy, and the static _instance points at this activity only while it is
 * resumed.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import mellania.app.PApp;
import mellania.app.R;
import mellania.app.VersionChecker;
import mellania.common.MyTTS;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NewsTextRefresher;

public class MainActivity extends AppCompatActivity {
    /**
     * It is set in onResume and cleared in onPause, so it holds this activity only while it is in
     * the foreground.
     */
    public static MainActivity _instance;
    public final static String TAG = "WXC.Activity";
    /**
     * Time in milliseconds within which a second back press on the header screen lets the activity
     * leave.
     */
    private final static long BACK_INTERVAL = 3000;

    MyTTS _mytts = null;

    private long _lastBackPressedTime = 0;
    /**
     * Counts back presses made outside the header screen; every tenth one may show the
     * interstitial.
     */
    private int _adCount = 0;

    AdRequest _adRequest;
    InterstitialAd _interstitialAd;

    /**
     * Runs after OK on the version notice. When the DB._header query has no rows, it starts a text
     * refresh at once if Util.networkOk(1) passes. Otherwise, if some network exists, it asks
     * first, and YES sets PREF_MOBILE_TEXT before refreshing.
     */
    private AdvertiseDialog.OkListener _okListener = new AdvertiseDialog.OkListener() {
        @Override
        public void okClicked() {
            Cursor c = DB.instance().query(DB._header, null);
            if (c.getCount() == 0) {
                if (Util.instance().networkOk(1))
                    new NewsTextRefresher(true, -1).kickOff();
                else if (Util.instance().hasNetwork()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.refresh_no_wifi).setCancelable(true)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Util.instance().setPref("PREF_MOBILE_TEXT", true);
                                    new NewsTextRefresher(true, -1).kickOff();
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            // The cursor is only needed for its count, so it is closed here whichever branch ran.
            c.close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = Util.instance().getPref("PREF_THEME", 0);
        if (theme == 1) {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);

        // One notice per start, none when the activity is recreated.
        if (savedInstanceState == null) VersionChecker.checkVersion(this, _okListener);
        setContentView(R.layout.a_main);

        getSupportActionBar().setTitle(R.string.app_name);

        DrawerFragment drawerFragment = (DrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        int lastCategory = Util.instance().getPref(PApp.PREF_LAST_CATEGORY, 1);
        // The header fragment for the stored category, 1 by default, becomes the container's root,
        // because replaceFragment clears the back stack first.
        replaceFragment(HeaderFragment.newInstance(lastCategory, false));

        String lastUpdate = Util.instance().getPref("LAST_UPDATE", "");

        boolean terminated = Util.instance().getPref("PREF_TERMINATED_ON_NET", false);
        // The flag is reset before the toast so the termination notice appears once; the
        // last-update text is appended only when one is stored.
        if (terminated) {
            Util.instance().setPref("PREF_TERMINATED_ON_NET", false);
            String toast = PApp.instance().getString(R.string.e_terminate_on_network);
            if (!lastUpdate.isEmpty()) {
                toast += "\n";
                toast += PApp.instance().getString(R.string.app_last_update);
                toast += lastUpdate;
            }
            Util.instance().showToast(toast);
        } else if (!lastUpdate.isEmpty()) {
            Util.instance().showToast(PApp.instance().getString(R.string.app_last_update) + lastUpdate);
        }

        MobileAds.initialize(this, getString(R.string.ad_app_id));

        int adRemove = Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2);
        // _interstitialAd and _adRequest exist only when PREF_ADREMOVE_CHOICE1 isn't 3 here. The
        // choice can change later, so every use checks both the pref and the ad.
        if (adRemove != 3) {
            _interstitialAd = new InterstitialAd(this);
            _interstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
            _adRequest = new AdRequest.Builder()
                    .build();

            // Reloads after each close so a fresh ad is ready for the next show.
            _interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    _interstitialAd.loadAd(_adRequest);
                }
            });
        }
    }

    public DrawerFragment getDrawer() {
        return (DrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    public void onResume() {
        super.onResume();
        _instance = this;
        // The engine is created once and kept across pauses.
        if (_mytts == null) _mytts = new MyTTS(this);

        // Preloads an ad when ads are still allowed and none is ready yet.
        int adRemove = Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2);
        if (adRemove != 3 && _interstitialAd != null) {
            if(!_interstitialAd.isLoaded())
                _interstitialAd.loadAd(_adRequest);
        }
    }

    public void onPause() {
        super.onPause();
        // With PREF_TTS_CONTINUE off, speech stops as soon as the activity leaves the foreground.
        boolean continuous = Util.instance().getPref("PREF_TTS_CONTINUE", true);
        if (!continuous) {
            if (_mytts != null) _mytts.stop();
        }
        _instance = null;
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the engine created in onResume.
        _mytts.shutdown();
        _mytts = null;
    }

    public Fragment getCurrentFragment() {
        // Returns whatever fragment sits in R.id.container; onBackPressed uses it to tell the
        // header screen apart.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        // On the header screen the first press only warns. _lastBackPressedTime starts at 0, so a
        // press at t=0 shows the toast and returns. A press 2000 ms later is within BACK_INTERVAL,
        // may show a loaded ad, and falls through to leave.
        if (getCurrentFragment() instanceof HeaderFragment) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - _lastBackPressedTime > BACK_INTERVAL) {
                _lastBackPressedTime = currentTime;
                Util.instance().showToast(R.string.action_back);
                return;
            } else {
                int adRemove = Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2);
                if (adRemove != 3 && _interstitialAd != null && _interstitialAd.isLoaded())
                    _interstitialAd.show();
            }
        } else {
            // Elsewhere, every tenth press shows a loaded ad and resets the counter; the other
            // presses drive the rating prompt.
            _adCount++;
            if (_adCount >= 10) {
                _adCount = 0;
                int adRemove = Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2);
                if (adRemove != 3 && _interstitialAd != null && _interstitialAd.isLoaded())
                    _interstitialAd.show();
            } else {
                // In PREF_LAST_ASK_RATE, 0 means the time was never set, so the first press only
                // records it. A positive value is the last ask. The -1 stored after YES matches
                // neither branch, so the prompt never returns.
                long lastAsk = Util.instance().getPref("PREF_LAST_ASK_RATE", 0L);
                if (lastAsk == 0) {
                    long now = System.currentTimeMillis();
                    Util.instance().setPref("PREF_LAST_ASK_RATE", now);
                } else if (lastAsk > 0) {
                    long now = System.currentTimeMillis();
                    // ask for a rating at most every 5 days
                    if (now - lastAsk >= (1000 * 60 * 60 * 24 * 5)) {
                        Util.instance().setPref("PREF_LAST_ASK_RATE", now);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.rate_me).setCancelable(true)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Util.instance().setPref("PREF_LAST_ASK_RATE", -1L);
                                        final String appPackageName = PApp.instance().getPackageName();
                                        try {
                                            // The store app's URI is tried first; if no activity
                                            // handles it, the web page opens instead.
                                            startActivity( new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity( new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                   }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
        // Every path that did not return reaches here, so an ad or a rating prompt never blocks
        // the normal back action.
        super.onBackPressed();
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping inclusively with a null name clears the whole back stack, so the new fragment
        // becomes the root of the container.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
        // Applies the transaction right away, so getCurrentFragment sees the new fragment as soon
        // as this call returns.
        fragmentManager.executePendingTransactions();

        int adRemove = Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2);
        // Each pushed screen also preloads an ad if none is ready, so one can be shown on a later
        // back press.
        if (adRemove != 3 && _interstitialAd != null && !_interstitialAd.isLoaded())
            _interstitialAd.loadAd(_adRequest);
    }
}
