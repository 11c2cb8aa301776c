/*
 * Shows one verse over a chosen background image, lets the user share or save that rendered card
 * as an image, and fills an ad slot on the same screen. onCreate takes the verse from the intent
 * extras, from saved state or from the database's stored verse, then posts a pass that measures
 * the ad area and picks the verse text size and ad layouts from its height. Ads run as a fallback
 * chain across the AdMob native, AdMob banner and Facebook native loaders, which share the adStage
 * counter, and once it passes six a web banner is loaded instead. Sharing may first ask for write
 * permission on older SDKs, and the EasyPermissions callbacks then resume the same share.
 * onDestroy releases the ads, cancels any pending layout pass and closes the database opened in
 * onCreate.
 */
package matthew.henry.commentary.bible.rcyanrxqgm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import database.BibleDatabase;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import matthew.henry.commentary.bible.AppGlobals;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.MainActivity;
import matthew.henry.commentary.bible.core.Analytics;
import matthew.henry.commentary.bible.core.AppHelper;
import matthew.henry.commentary.bible.util.CustomTextView;

import base.BaseActivity;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class VerseShareActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * fontSize comes from preferences and scales the font in onResume. nativeAdLayoutRes and
     * fbAdLayoutRes start with defaults set in onCreate and are replaced by the measuring pass, so
     * only ads inflated after that pass use the size-matched layouts.
     */
    private int chapterCount, verseNumber, chapterNumber, bookId, verseTextSize, backgroundId, fontSize, nativeAdLayoutRes, fbAdLayoutRes;
    /**
     * Stored verse from the database, read by index: 0 verse number, 1 book id, 2 chapter number,
     * 3 book name, 4 verse text.
     */
    private ArrayList<String> cachedVerseInfo;
    private String verseText, bookName, shareFileName, citation, fromSource, sourceRef;
    /**
     * isLegacyLayout is set below Lollipop, where the other layout and another picker icon are
     * used. isFromCall marks a verse taken from the database, and it makes a background change
     * reload the verse as well.
     */
    private boolean isLegacyLayout, isFromCall;
    private LinearLayout adContainer, fbAdView;
    private RelativeLayout contentLayout;
    private AdView admobBanner;
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdLayout;
    private NativeAdView admobAdView;
    private NativeAdListener fbAdListener;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private Context context;
    /**
     * Holds the measuring pass while it is pending. The pass sets this to null when it finishes,
     * which is how onPause and onResume tell whether it still has to run.
     */
    private Runnable layoutRunnable;
    private BibleDatabase dataStore;
    private TextView citationView;
    // failed ad attempts move on to the next network; past six the web banner is used
    private int adStage = 1;
    private CustomTextView verseTextView;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper utils = AppHelper.INSTANCE;
    /**
     * The same object as context, typed as an activity for the helpers that need one: ad sizing,
     * opening a chapter and the database close tag.
     */
    private AppCompatActivity host;
    private MediaView fbMediaView, fbAdMediaView;
    private WebView bannerWebView;

    /**
     * AdMob side of the chain. With AdMob usable and native type 1 it requests a native ad, and a
     * failure advances adStage and moves to the banner. Any other native type goes to the banner
     * without advancing. With AdMob off or no container, it advances and hands over to the
     * Facebook loader. With both networks off, for example, the two loaders bounce back and forth,
     * each step adding one, and whichever loader finds adStage at 7 turns to the web banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adStage <= 6) {
            if (AppGlobals.admobEnabled && (adContainer != null)) {
                if (utils.getNativeAdType(context) == 1) {
                    AdLoader.Builder admobAdBuilder = new AdLoader.Builder(context, getString(R.string.psicknesTenth));
                    admobAdBuilder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                            boolean notDestroyed = true;
                            // isDestroyed exists only from API 17, so on older releases the
                            // activity is taken as not destroyed and only the finishing and
                            // configuration checks apply.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                notDestroyed = !isDestroyed();
                            }
                            if ((notDestroyed) && !isFinishing() && !isChangingConfigurations()) {
                                // A previous native ad is destroyed before its replacement is
                                // kept, so only one is held at a time.
                                if (admobNativeAd != null) {
                                    admobNativeAd.destroy();
                                }
                                admobNativeAd = nativeAd;
                                // Inflated with no parent because it is added to adContainer
                                // below. It uses whatever layout nativeAdLayoutRes holds when the
                                // ad arrives, which is the measured one only if the layout pass
                                // has already run.
                                admobAdView = (NativeAdView) getLayoutInflater().inflate(nativeAdLayoutRes, null);
                                utils.populateNativeAd(nativeAd, admobAdView, true);
                                adContainer.removeAllViews();
                                adContainer.addView(admobAdView);
                            } else {
                                // An ad that arrives after the activity is gone, or while it is
                                // being recreated, is destroyed at once rather than shown.
                                nativeAd.destroy();
                            }
                        }
                    });
                    // Native video ads start muted.
                    VideoOptions adConfiguration = new VideoOptions.Builder().setStartMuted(true).build();
                    admobAdBuilder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(adConfiguration).build());
                    AdRequest.Builder admobAdRequestBuilder = new AdRequest.Builder();
                    // The shared location, when known, is attached to the request.
                    if (AppGlobals.location != null) {
                        admobAdRequestBuilder.setLocation(AppGlobals.location);
                    }
                    admobAdBuilder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // The failed native view is taken out before the banner loader adds
                            // its own view to the same container.
                            adContainer.removeView(admobAdView);
                            analytics.logEvent(context, "Admob", "Native", "Error: " + error.toString());
                            advanceAdStage();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(context, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(context, "Admob", "Native", "Closed");
                        }
                    }).build().loadAd(admobAdRequestBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                advanceAdStage();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Last resort once adStage passes six, and also the direct choice for ad provider 3. The
     * banner web view is shown only when a network is up and the view exists in the layout;
     * otherwise nothing is loaded and the slot stays as it was.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (utils.isNetworkAvailable(context)) {
            WebSettings webSettings;
            bannerWebView = findViewById(R.id.wverilyThron);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);
                // Hardware layering is used from KitKat on, software layering before it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                webSettings = bannerWebView.getSettings();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies need a per-view setting from Lollipop on; earlier
                    // releases skip this call.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                bannerWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web and market links that leave the banner page go to the helper, which
                        // opens them outside the app, and are consumed. A link ending in
                        // .banner.html, or any other scheme, returns false so the web view loads
                        // it itself.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html")) {
                            utils.openExternalLink(context, url);
                            return true;
                        }
                        return false;
                    }
                });
                // The address is the string resource followed by "a/", this app's package name and
                // ".banner.html".
                bannerWebView.loadUrl(getResources().getString(R.string.rdsebvMxnsp) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Banner step of the AdMob side. With AdMob on, it adds a banner sized by the helper to the
     * container; on failure it removes the banner, advances adStage and tries the Facebook loader.
     * With AdMob off, it goes to that loader without advancing. Past stage six it goes to the web
     * banner.
     */
    private void loadAdmobBanner() {
        if (adStage <= 6) {
            if (AppGlobals.admobEnabled && (adContainer != null)) {
                admobBanner = new AdView(context);
                admobBanner.setAdSize(utils.getAdSize(context, host));
                admobBanner.setAdUnitId(context.getString(R.string.hfatheriKcqis));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder admobAdRequestBuilder = new AdRequest.Builder();
                if (AppGlobals.location != null) {
                    admobAdRequestBuilder.setLocation(AppGlobals.location);
                }
                adContainer.addView(admobBanner);
                admobBanner.loadAd(admobAdRequestBuilder.build());
                admobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Removing the failed banner leaves the container free for the next
                        // loader.
                        adContainer.removeView(admobBanner);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + error.toString());
                        advanceAdStage();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Facebook step, which needs the helper's availability check, the global flag and a container.
     * On error it logs, removes its view, advances adStage and returns to the AdMob native loader.
     * When Facebook is unavailable it advances and goes there directly. Past stage six it goes to
     * the web banner.
     */
    private void loadFacebookNative() {
        if (adStage <= 6) {
            if (utils.isFacebookAvailable(context) && AppGlobals.facebookEnabled && (adContainer != null)) {
                fbNativeAd = new NativeAd(context, getString(R.string.thebrewsDelight));
                fbAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(fbAdView);
                        advanceAdStage();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // fbNativeAd is cleared in onDestroy, so a load finishing after
                        // destruction takes the else branch, which then starts no other load.
                        if (fbNativeAd != null) {
                            // Views from an earlier load are unregistered before new ones are
                            // registered for interaction.
                            fbNativeAd.unregisterView();
                            // The ad is shown in the layout found as kmagnifOrdina, which is made
                            // visible here.
                            fbAdLayout = findViewById(R.id.kmagnifOrdina);
                            fbAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(VerseShareActivity.this);
                            // Inflated against fbAdLayout for its layout parameters but not
                            // attached, then added below once both are non-null. The size-matched
                            // fbAdLayoutRes applies only if the measuring pass has already run.
                            fbAdView = (LinearLayout) inflater.inflate(fbAdLayoutRes, fbAdLayout, false);
                            if (fbAdView != null && fbAdLayout != null) {
                                fbAdLayout.addView(fbAdView);
                                fbMediaView = fbAdView.findViewById(R.id.sordinanMultip);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.hraisinsProfita);
                                TextView nativeAdBody = fbAdView.findViewById(R.id.ocsbnhMusic);
                                fbAdMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.edizahWithe);
                                nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());
                                // The choices icon goes into its own container, which is cleared
                                // first so repeated loads leave a single icon.
                                LinearLayout adChoicesContainer = findViewById(R.id.jseventyProfane);
                                AdOptionsView adOptionsView = new AdOptionsView(VerseShareActivity.this, fbNativeAd, fbAdLayout);
                                adOptionsView.setIconColor(androidx.core.content.ContextCompat.getColor(context, R.color.packnowlLonger));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                // The media, title, body and call-to-action views become the tap
                                // targets passed to the SDK. fbAdMediaView and fbMediaView go in
                                // as the second and third arguments of the registration call.
                                List<View> clickableViews = new ArrayList<View>();
                                clickableViews.add(fbMediaView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                fbNativeAd.registerViewForInteraction(fbAdView, fbAdMediaView, fbMediaView, clickableViews);
                            }
                        } else {
                            // Even here, the AdMob native load is still tried when the activity is
                            // not destroyed, without advancing adStage.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            if (!isDestroyed()) loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };
                // The listener travels inside the load configuration, and the load result comes
                // back only through its callbacks.
                fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
            } else {
                advanceAdStage();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * The only place adStage changes. It starts at 1 and is never reset, so the chain runs once
     * per activity instance.
     */
    private void advanceAdStage() {
        adStage++;
    }

    /**
     * Renders the given view to a bitmap and hands it to the helper along with the citation, verse
     * text and file name, passing isSave through. The returned Uri may be null, which the caller
     * checks before attaching it.
     */
    private Uri saveShareImage(View shareView, boolean isSave) {
        Bitmap bitmap = utils.getBitmapFromView(shareView);
        return (utils.saveImage(context, bitmap, isSave, citation, verseText, shareFileName, "", true));
    }

    /**
     * Wraps an EasyPermissions request for one permission with the rationale text, button labels
     * and dialog style from resources. requestCode is the value the callbacks later receive.
     */
    private PermissionRequest buildPermissionRationale(int requestCode, String perm) {
        return new PermissionRequest
                .Builder(VerseShareActivity.this, requestCode, perm)
                .setRationale(context.getString(R.string.ninfamoSecret))
                .setPositiveButtonText(context.getString(R.string.plovethBurned))
                .setNegativeButtonText(context.getString(R.string.awhoseForsak))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /**
     * Shares the rendered verse card, optionally aimed at one app. where is "fb", "ig", "wp" or
     * "all", and any other value behaves like "all", an unaimed chooser.
     */
    private void shareVerseImage(View shareView, boolean isSaved, String where) {
        int i = -1;
        Uri path;
        Intent share = null;
        // Write permission is only requested up to SDK 28, and only for a tap. Each target gets its
        // own code, 12 to 15, which the permission callbacks map back to the same target; they share
        // once, with isSaved false, whatever the answer.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            if (isSaved && !EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // For example, "ig" gives 15, and "all" falls through to 12.
                int requestCode = "fb".equals(where) ? 13 : "wp".equals(where) ? 14 : "ig".equals(where) ? 15 : 12;
                EasyPermissions.requestPermissions(buildPermissionRationale(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                return;
            }
        }
        // Text built by the helper from the book, chapter, verse and verse text goes along as the
        // message body, so targets that take only text still receive the verse.
        String verseToShare = utils.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
        share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, verseToShare);
        share.setType("image/jpeg");
        // Maps the target to a branch: 2, 1 and 0 for "wp", "ig" and "fb". "all" keeps -1 and
        // reaches the default branch, which leaves the intent without a package.
        switch (where) {
            case "wp":
                i = 2;
                break;
            case "ig":
                i = 1;
                break;
            case "fb":
                i = 0;
                break;
        }
        try {
            switch (i) {
                case 0:
                    // A package is set only when the helper reports the app available; otherwise
                    // the intent stays open to every app. The candidate packages are checked in
                    // the order listed, and the first installed one is used.
                    if (utils.isFacebookAvailable(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Facebook");
                        }
                        if (utils.isPackageInstalled(context, "com.facebook.katana")) {
                            share.setPackage("com.facebook.katana");
                        } else if (utils.isPackageInstalled(context, "com.facebook.orca")) {
                            share.setPackage("com.facebook.orca");
                        } else if (utils.isPackageInstalled(context, "com.facebook.android")) {
                            share.setPackage("com.facebook.android");
                        } else if (utils.isPackageInstalled(context, "com.facebook.lite")) {
                            share.setPackage("com.facebook.lite");
                        }
                    }
                    break;
                case 1:
                    if (utils.isInstagramAvailable(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Instagram");
                        }
                        share.setPackage("com.instagram.android");
                    }
                    break;
                case 2:
                    if (utils.isWhatsAppInstalled(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Whatsapp");
                        }
                        share.setPackage("com.whatsapp");
                    }
                    break;
                default:
                    break;
            }
        } catch (ActivityNotFoundException ignored) {
        }
        String shareTitle = context.getResources().getString(R.string.hbeloveJehdeia);
        // This check runs after the package is set, so an aimed intent counts only that app's
        // activities that accept image/jpeg.
        List<ResolveInfo> resultList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        // The card is saved only when some activity matches. With no match, the intent switches to
        // plain text and no image is written. A null Uri from the save keeps the image type but
        // adds no stream.
        if (resultList.size() > 0) {
            path = saveShareImage(shareView, isSaved);
            if (path != null) {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, path);
            }
        } else {
            share.setType("text/plain");
        }
        try {
            // The intent always goes through a chooser with the resource title. A missing handler
            // is swallowed, so the tap then does nothing.
            startActivity(Intent.createChooser(share, shareTitle));
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Click handler for the screen's buttons, with each action bound to two view ids. The
     * background buttons pick a new image through the helper and store its id in backgroundId, so
     * saved state keeps it. The share buttons call shareVerseImage with isSaved true and their
     * target, and the last pair opens MainActivity.
     */
    public void eselfsaBreake(View view) {
        int viewId = view.getId();
        Intent mainIntent;
        switch (viewId) {
            case R.id.psuretyOfbqd:
            case R.id.jhezekiaBlossom:
                contentLayout.setBackground(utils.getBackgroundDrawable(context, backgroundId = utils.getImageBackground(context)));
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.prepar_cubits);
                contentLayout.startAnimation(fadeIn);
                // A database-sourced verse is read again, so a stored verse that changed since
                // onCreate appears with the new background. citation and shareFileName are rebuilt
                // to match it.
                if (isFromCall) {
                    cachedVerseInfo = dataStore.getVerseInfo();
                    if (cachedVerseInfo.size() > 0) {
                        verseText = cachedVerseInfo.get(4);
                        bookName = cachedVerseInfo.get(3);
                        verseNumber = Integer.parseInt(cachedVerseInfo.get(0));
                        chapterNumber = Integer.parseInt(cachedVerseInfo.get(2));
                        bookId = Integer.parseInt(cachedVerseInfo.get(1));
                        chapterCount = dataStore.getChapterCount(bookId);
                        citation = bookName + " " + chapterNumber + ":" + verseNumber;
                        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
                        citationView.setText(citation);
                        // The text is set directly here, and the text size fitted by the measuring
                        // pass stays unchanged.
                        verseTextView.setText("\"" + verseText + "\"");
                    }
                }
                break;
            case R.id.ktemplesWaters:
            case R.id.hselfMending:
                shareVerseImage(contentLayout, true, "all");
                break;
            case R.id.tiniquFlock:
            case R.id.awiltSinners:
                shareVerseImage(contentLayout, true, "fb");
                break;
            case R.id.ishechemFifty:
            case R.id.ugdfbnBaalim:
                shareVerseImage(contentLayout, true, "ig");
                break;
            case R.id.ystronghExchang:
            case R.id.lwroughMales:
                shareVerseImage(contentLayout, true, "wp");
                break;
            case R.id.sszbwmBehind:
            case R.id.xseventeDzqn:
                mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                break;
            default:
                break;
        }

    }

    /**
     * The denial is logged first. Codes outside 12 to 15 belong to no share and are ignored.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        analytics.logEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 15:
                shareVerseImage(contentLayout, false, "ig");
                break;
            case 14:
                shareVerseImage(contentLayout, false, "wp");
                break;
            case 13:
                shareVerseImage(contentLayout, false, "fb");
                break;
            case 12:
                shareVerseImage(contentLayout, false, "all");
                break;
        }
    }

    /**
     * Mirrors the denied handler: the grant is logged, then the same code-to-target mapping
     * resumes the share.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        analytics.logEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 15:
                shareVerseImage(contentLayout, false, "ig");
                break;
            case 14:
                shareVerseImage(contentLayout, false, "wp");
                break;
            case 13:
                shareVerseImage(contentLayout, false, "fb");
                break;
            case 12:
                shareVerseImage(contentLayout, false, "all");
                break;
        }
    }

    /**
     * The superclass back handling runs first. When the source is "call", the helper's from-call
     * flag is cleared and finishAffinity also closes the activities below this one in the task.
     * Any other or missing source only finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (fromSource != null) {
            if (fromSource.equals("call")) {
                utils.setFromCall(getApplicationContext(), false);
                finishAffinity();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Order matters here. Ads and services are initialised if the globals say they are not, the
     * layout is chosen and its views found, and ad loading starts. Only then is the verse resolved
     * and the measuring pass posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        host = this;
        if (!AppGlobals.adsInitialized) {
            utils.initAds(getApplicationContext());
        }
        if (!AppGlobals.servicesInitialized) {
            utils.initServices(getApplicationContext());
        }
        int rv;
        // Lollipop and later use watered_afraid; older releases use familia_record and set
        // isLegacyLayout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rv = R.layout.watered_afraid;
        } else {
            rv = R.layout.familia_record;
            isLegacyLayout = true;
        }
        setContentView(rv);
        ActionBar actionBar = getSupportActionBar();
        utils.setupWindow(context, getWindow());
        contentLayout = findViewById(R.id.hwhereasNobles);
        adContainer = findViewById(R.id.iinopNawt);
        verseTextView = findViewById(R.id.emotheriBehol);
        citationView = findViewById(R.id.ikindrBlamele);
        TextView packageNameView = findViewById(R.id.vdesolatCompan);
        verseTextView.setText("");
        citationView.setText("");
        packageNameView.setText("");
        packageNameView.setText(context.getPackageName());
        // These defaults hold until the measuring pass replaces them, so any ad that loads first
        // uses them.
        nativeAdLayoutRes = R.layout.nations_multitu;
        fbAdLayoutRes = R.layout.spirits_appoint;
        if (actionBar != null) {
            actionBar.hide();
        }
        if (analytics != null) {
            analytics.logScreen(VerseShareActivity.this, "After");
        }
        // Preferences are looked up under this class's simple name. Either a purchase flag or
        // noBanner set to true stops every ad from loading.
        SharedPreferences prefer = utils.getPreferences(context, this.getClass().getSimpleName());
        boolean PurchaseFlag = (prefer.getBoolean("isPurchased", false));
        boolean hideAd = (prefer.getBoolean("noBanner", false));
        fontSize = prefer.getInt("fontSize", 0);
        AppGlobals.counter = 0;
        if (utils.isNetworkAvailable(context) && !hideAd && !PurchaseFlag) {
            // Provider 1 starts with Facebook, 2 with AdMob native, and 3 goes straight to the web
            // banner. Provider 0 clears the container and starts with Facebook, and any other
            // value loads no ad.
            switch (utils.getAdProvider(context)) {
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadWebBanner();
                    break;
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                    loadFacebookNative();
                    break;
            }
        }
        // Opened here and closed in onDestroy.
        dataStore = BibleDatabase.getInstance(context);
        dataStore.open();
        cachedVerseInfo = dataStore.getVerseInfo();
        // bookId is still 0 at this point, so this count stands only when none of the branches
        // below sets chapterCount.
        chapterCount = dataStore.getChapterCount(bookId);
        Bundle v_bundle = getIntent().getExtras();
        if (v_bundle != null) {
            fromSource = v_bundle.getString("from");
            sourceRef = v_bundle.getString("ref");
            // A "call" source takes the verse from the database and a background from the helper.
            // Any other source reads everything from the extras, including the background id and
            // chapter count, and relabels the background control.
            if (fromSource != null && fromSource.equals("call")) {
                isFromCall = true;
                if (cachedVerseInfo.size() > 0) {
                    verseText = cachedVerseInfo.get(4);
                    bookName = cachedVerseInfo.get(3);
                    verseNumber = Integer.parseInt(cachedVerseInfo.get(0));
                    chapterNumber = Integer.parseInt(cachedVerseInfo.get(2));
                    bookId = Integer.parseInt(cachedVerseInfo.get(1));
                    backgroundId = utils.getImageBackground(context);
                    chapterCount = dataStore.getChapterCount(bookId);
                }
            } else {
                // The picker icon is ic_low_image on the legacy layout and first_offerin
                // otherwise.
                ImageView backgroundView = findViewById(R.id.psuretyOfbqd);
                TextView backgroundTitle = findViewById(R.id.jhezekiaBlossom);
                if (isLegacyLayout) {
                    backgroundView.setImageResource(R.drawable.ic_low_image);
                } else {
                    backgroundView.setImageResource(R.drawable.first_offerin);
                }
                backgroundTitle.setText(R.string.elookedPlanted);
                verseText = v_bundle.getString("v_text");
                bookName = v_bundle.getString("b_name");
                verseNumber = v_bundle.getInt("v_number");
                chapterNumber = v_bundle.getInt("c_number");
                bookId = v_bundle.getInt("b_id");
                chapterCount = v_bundle.getInt("ChapQuant");
                backgroundId = v_bundle.getInt("imgBg");
            }
        } else {
            // Saved state is read only when the intent carries no extras, and its keys match those
            // written in onSaveInstanceState.
            if (savedInstanceState != null) {
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                backgroundId = savedInstanceState.getInt("imgBg");
                sourceRef = savedInstanceState.getString("ref");
            } else {
                isFromCall = true;
                // The database is read again if it was empty. The lookups below need all five
                // entries, so a list that is still empty leaves the verse unset.
                if (cachedVerseInfo.size() == 0) {
                    cachedVerseInfo = dataStore.getVerseInfo();
                }
                if (cachedVerseInfo.size() > 0) {
                    verseText = cachedVerseInfo.get(4);
                    bookName = cachedVerseInfo.get(3);
                    verseNumber = Integer.parseInt(cachedVerseInfo.get(0));
                    chapterNumber = Integer.parseInt(cachedVerseInfo.get(2));
                    bookId = Integer.parseInt(cachedVerseInfo.get(1));
                    backgroundId = utils.getImageBackground(context);
                    chapterCount = dataStore.getChapterCount(bookId);
                }
            }
        }
        // Built by string concatenation, not addition: book 1, chapter 12 and verse 3 give the
        // package name followed by "_1123".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        contentLayout.setBackground(utils.getBackgroundDrawable(context, backgroundId));
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.prepar_cubits);
        contentLayout.startAnimation(fadeIn);
        final String verse_Text = "\"" + verseText + "\"";
        // If no verse was resolved, bookName and verseText stay null, and the citation reads "null
        // 0:0".
        citation = bookName + " " + chapterNumber + ":" + verseNumber;
        verseTextSize = 15; // default size until the ad area has been measured
        // Posted so it runs after layout, when adContainer has a measured height, which is
        // converted to dp.
        adContainer.post(layoutRunnable = new Runnable() {
            @Override
            public void run() {
                int adHeightPx = adContainer.getHeight();
                int adHeightDip = utils.pxToDp(context, adHeightPx);
                // Height bands pick the text size and the ad layouts: up to 150 dp gives 10, up to
                // 190 gives 14, up to 250 gives 16, up to 350 gives 18, up to 450 gives 22, up to
                // 550 gives 24, and anything above gives 26. For example, 200 dp falls in the
                // third band, giving size 16 with the judgmen_ashima and paqog_aboli layouts.
                if (adHeightDip <= 150) {
                    nativeAdLayoutRes = R.layout.therefo_mount;
                    fbAdLayoutRes = R.layout.icnye_iniquit;
                    verseTextSize = 10;
                } else if (adHeightDip > 150 && adHeightDip <= 190) {
                    nativeAdLayoutRes = R.layout.nations_multitu;
                    fbAdLayoutRes = R.layout.spirits_appoint;
                    verseTextSize = 14;
                } else if (adHeightDip > 190 && adHeightDip <= 250) {
                    nativeAdLayoutRes = R.layout.judgmen_ashima;
                    fbAdLayoutRes = R.layout.paqog_aboli;
                    verseTextSize = 16;
                } else if (adHeightDip > 250 && adHeightDip <= 350) {
                    nativeAdLayoutRes = R.layout.gover_zonwg;
                    fbAdLayoutRes = R.layout.light_notwit;
                    verseTextSize = 18;
                } else if (adHeightDip > 350 && adHeightDip <= 450) {
                    nativeAdLayoutRes = R.layout.nevert_jeremia;
                    fbAdLayoutRes = R.layout.husband_receive;
                    verseTextSize = 22;
                } else if (adHeightDip > 450 && adHeightDip <= 550) {
                    nativeAdLayoutRes = R.layout.nevert_jeremia;
                    fbAdLayoutRes = R.layout.husband_receive;
                    verseTextSize = 24;
                } else {
                    verseTextSize = 26;
                    nativeAdLayoutRes = R.layout.nevert_jeremia;
                    fbAdLayoutRes = R.layout.husband_receive;
                }
                // The band size and the quoted text go to the helper, whose result is applied in
                // sp.
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, utils.fitTextSize(verseTextSize, verse_Text));
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.prepar_cubits);
                verseTextView.startAnimation(fadeIn);
                verseTextView.setText(verse_Text);
                citationView.setText(citation);
                // Marks the pass as done, so onPause and onResume stop cancelling and re-posting
                // it.
                layoutRunnable = null;
            }
        });
        // Tapping the verse or the citation opens the chapter at this verse through the helper.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.openChapter(host, bookName, chapterNumber, bookId,
                        verseNumber, chapterCount, 1);
            }
        });

        citationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.openChapter(host, bookName, chapterNumber, bookId,
                        verseNumber, chapterCount, 1);
            }
        });
    }


    /**
     * Releases each ad object that was created, cancels a pending measuring pass and empties the
     * ad container. fbNativeAd is set to null so that a late load callback takes its destroyed
     * branch. The web view and media views are destroyed, and the database is closed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (bannerWebView != null) {
            bannerWebView.destroy();
        }
        if (adContainer != null && layoutRunnable != null) {
            adContainer.removeCallbacks(layoutRunnable);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }
        if (fbAdListener != null) {
            fbAdListener = null;
        }
        if (fbMediaView != null) {
            fbMediaView.destroy();
        }
        if (fbAdMediaView != null) {
            fbAdMediaView.destroy();
        }
        if (dataStore != null) {
            // host is this activity, so the close tag is this class's simple name.
            dataStore.close(host.getClass().getSimpleName());
        }
    }


    @Override
    public void onPause() {
        // The web view is paused only while a network is available, but the banner is paused
        // regardless.
        if (utils.isNetworkAvailable(context)) {
            if (bannerWebView != null) {
                bannerWebView.onPause();
            }
        }
        if (admobBanner != null) {
            admobBanner.pause();
        }
        // layoutRunnable is non-null only while the pass has not yet run, so only a pending pass
        // is cancelled here.
        if (adContainer != null && layoutRunnable != null) {
            adContainer.removeCallbacks(layoutRunnable);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, VerseShareActivity.this);
    }

    @Override
    public void onResume() {
        // Builds a scale factor by writing the stored fontSize after "1.": 0 gives 1.0, 2 gives
        // 1.2 and 5 gives 1.5. The helper applies it to the current configuration before the ad
        // and layout resume steps.
        String fontVal = "1." + fontSize + "f";
        float font_size = (Float.parseFloat(fontVal));
        utils.applyFontScale(this, getResources().getConfiguration(), font_size);
        if (admobBanner != null) {
            admobBanner.resume();
        }
        // A layout pass that onPause cancelled before it ran is posted again.
        if (adContainer != null && layoutRunnable != null) {
            adContainer.removeCallbacks(layoutRunnable);
            adContainer.post(layoutRunnable);
        }
        if (utils.isNetworkAvailable(context)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle v_nBundle) {
        super.onSaveInstanceState(v_nBundle);
        v_nBundle.putInt("ChapQuant", chapterCount);
        v_nBundle.putString("v_text", verseText);
        v_nBundle.putString("b_name", bookName);
        v_nBundle.putInt("v_number", verseNumber);
        v_nBundle.putInt("c_number", chapterNumber);
        v_nBundle.putInt("b_id", bookId);
        v_nBundle.putInt("imgBg", backgroundId);
        v_nBundle.putString("ref", sourceRef);
    }

    /**
     * onStart and onStop only call through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
