/*
 * A single-screen Android activity for a parking hand-off service that builds every page in code,
 * with no XML layouts. Drivers about to leave publish their location and vehicle, and seekers
 * search near a destination and claim a departure. Every navigation goes through show(), which
 * rebuilds the whole view tree and routes on the page key to one page builder. Server traffic goes
 * through call(), which runs an Api command on the single worker thread behind a blocking progress
 * dialog and hands the result back on the UI thread. Shared fields (state, wallet, payout, fix,
 * destination) carry data between rebuilt pages and the 8-second poll.
 */
package com.bravolor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Colours are ARGB ints: YELLOW marks the active tab and accents, WHITE is primary text and
     * MUTED is secondary notes.
     */
    private static final int YELLOW = Color.rgb(255, 209, 44), WHITE = Color.WHITE, MUTED = Color.rgb(194,199,202);
    /**
     * Posts worker results back to the main thread, where every view change in this class happens;
     * it also carries the poll, debounce and location-timeout delays.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Because this executor has one thread, network commands, polling and geocoding lookups run
     * strictly one after another and never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * page is the key show() routes on, and onBackPressed and the poll read it to decide what to
     * redraw.
     */
    private Api api; private String page = "home";
    /**
     * busy is true from the start of call() until its result is posted back; button clicks and the
     * poll do nothing while it is set, so at most one call() runs at a time.
     */
    private JSONObject state = new JSONObject(), wallet = new JSONObject(); private boolean busy, resumed;
    /**
     * All of these are replaced on every show(), so a reference held across a navigation points at
     * views that are no longer on screen.
     */
    private LinearLayout root, body, nav; private ScrollView scroll; private WebView map;
    /**
     * listener is non-null exactly while location updates are registered, and the timeout in
     * locate() checks this; fix is the last location accepted by the 100 m accuracy filter.
     */
    private LocationManager locations; private LocationListener listener; private Location fix;
    /**
     * The destination persists across show() so the search page can redraw with its map and name.
     * The two UUIDs are kept until a publish or withdrawal succeeds, so a retry after a failure
     * resends the same id.
     */
    private String destinationName = ""; private Double destinationLat, destinationLon; private Runnable searchDelay,afterLocation; private UUID publishID = UUID.randomUUID(), withdrawID = UUID.randomUUID();
    /**
     * payout stays null until loadPayout() fills it and is reset to null on logout, account
     * deletion and after a withdrawal request.
     */
    private int suggestionGeneration; private JSONObject payout;
    // Refreshes state and wallet every 8 seconds while the activity is resumed.
    private final Runnable poll = new Runnable() { public void run(){ if(!resumed) return; if(api.signedIn() && !busy) worker.execute(() -> { try { JSONObject next=api.command("my_state",Api.obj()); JSONObject w=api.command("wallet",Api.obj()); ui.post(() -> { if(resumed){ boolean changed=!state.toString().equals(next.toString()); state=next; wallet=w; if(changed && (page.equals("home") || page.equals("activity"))) show(page); } }); } catch(Exception ignored) {} }); ui.postDelayed(this,8000);} };

    /**
     * show("home") can run straight away because it needs only api (for signedIn) and the view
     * helpers.
     */
    @Override public void onCreate(Bundle saved){ super.onCreate(saved); api=new Api(new SecureSession(this)); locations=(LocationManager)getSystemService(LOCATION_SERVICE); show("home"); }
    /**
     * Calling poll.run() directly fetches immediately and then reschedules itself every 8 seconds
     * until onPause removes it.
     */
    @Override public void onResume(){ super.onResume(); resumed=true; if(map!=null) map.onResume(); poll.run(); }
    /**
     * Clearing resumed makes any poll result still in flight skip its UI update; pending location
     * updates are dropped so no listener outlives the visible activity.
     */
    @Override public void onPause(){ super.onPause(); resumed=false; ui.removeCallbacks(poll); stopLocation(); if(map!=null)map.onPause(); }
    /**
     * shutdownNow interrupts a running worker task, and removeCallbacksAndMessages(null) drops
     * every pending post, so no result lands on the destroyed activity.
     */
    @Override public void onDestroy(){ super.onDestroy(); worker.shutdownNow(); destroyMap(); ui.removeCallbacksAndMessages(null); }
    /**
     * Any page other than home goes back to home first; only the home page lets the system close
     * the activity.
     */
    @Override public void onBackPressed(){ if(!page.equals("home")) show("home"); else super.onBackPressed(); }

    /**
     * Converts dp to pixels with rounding, for example 16 dp at density 2.75 gives 16*2.75+0.5 =
     * 44.5, truncated to 44 px.
     */
    private int dp(float value){ return (int)(value*getResources().getDisplayMetrics().density+.5f); }
    /**
     * A stroke of 0 means no border, so callers pass 0 for a flat filled shape.
     */
    private GradientDrawable box(int fill,int stroke,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); if(stroke!=0) g.setStroke(dp(1),stroke); return g; }
    private LinearLayout column(){ LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value,int sp,int color){ TextView view=new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(sp); view.setPadding(0,dp(5),0,dp(5)); return view; }
    /**
     * Both helpers append to the current body, so they only work after show() has created it.
     */
    private void note(String value){ body.addView(text(value,15,MUTED)); }
    private void title(String value){ TextView view=text(value,29,WHITE); view.setTypeface(null,Typeface.BOLD); body.addView(view); }
    /**
     * The click guard drops taps while busy is set, so a button cannot start a second request over
     * an open progress dialog. The button is added to body as well as returned, so callers can
     * restyle it or enable and disable it.
     */
    private Button button(String text,Runnable action){ Button button=new Button(this); button.setText(text); button.setTextColor(WHITE); button.setAllCaps(false); button.setTextSize(17); button.setMinHeight(dp(54)); button.setBackground(box(0x22FFFFFF,YELLOW,12)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(12); button.setLayoutParams(p); button.setOnClickListener(view -> { if(!busy) action.run(); }); body.addView(button); return button; }
    /**
     * ltr forces left-to-right text and left alignment inside the right-to-left layout, which
     * emails, passwords, IBANs and digits need.
     */
    private EditText field(String label,String value,boolean ltr,int inputType){ body.addView(text(label,16,WHITE)); EditText edit=new EditText(this); edit.setText(value); edit.setTextColor(WHITE); edit.setTextSize(17); edit.setSingleLine(true); edit.setInputType(inputType); if(ltr){ edit.setTextDirection(View.TEXT_DIRECTION_LTR); edit.setGravity(Gravity.LEFT); } edit.setPadding(dp(14),dp(14),dp(14),dp(14)); edit.setBackground(box(0x33000000,0x77FFFFFF,10)); body.addView(edit,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return edit; }
    private String value(EditText edit){ return edit.getText().toString().trim(); }
    /**
     * Skipped while the activity is finishing, because showing a dialog on a finishing activity
     * can fail.
     */
    private void message(String value){ if(!isFinishing()) new AlertDialog.Builder(this).setTitle("مُروح").setMessage(value).setPositiveButton("تمام",null).show(); }

    /**
     * Work runs on the worker thread and may throw; Done runs on the UI thread with the result.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Done { void accept(JSONObject result) throws Exception; }
    /**
     * Returns at once if another call is busy. Otherwise it shows a non-cancellable dialog, runs
     * work on the worker and always clears busy and dismisses the dialog on the UI thread before
     * acting on the outcome. An IOException becomes a connectivity message, and any other
     * exception shows its own message text. A failure inside done shows a generic message instead
     * of crashing.
     */
    private void call(Work work,Done done){ if(busy) return; busy=true; ProgressDialog dialog=new ProgressDialog(this); dialog.setMessage("جاري إكمال طلبك…"); dialog.setCancelable(false); dialog.show(); worker.execute(() -> { try { JSONObject result=work.run(); ui.post(() -> { busy=false; dialog.dismiss(); if(isFinishing()) return; try{ done.accept(result); } catch(Exception e){ message("تعذر عرض النتيجة. حدّث الصفحة."); } }); } catch(Exception e){ ui.post(() -> { busy=false; dialog.dismiss(); if(!isFinishing()) message(e instanceof IOException ? "تعذر الاتصال. تحقق من الإنترنت ثم حاول مجددًا." : e.getMessage()); }); } }); }

    /**
     * Unauthenticated users are sent to the account page, and the continuation is dropped rather
     * than resumed after login.
     */
    private void requireLogin(Runnable continuation){ if(api.signedIn()) continuation.run(); else show("account"); }
    /**
     * Stops and destroys the WebView before the view tree holding it is discarded, which frees its
     * resources.
     */
    private void destroyMap(){ if(map!=null){map.stopLoading(); map.destroy(); map=null;} }
    /**
     * Rebuilds the screen from scratch: header, scrolling body, four-tab nav, then the page
     * builder picked by the key. Raising suggestionGeneration invalidates pending geocoder results
     * from the previous page. The insets listener replaces the initial padding with 8 dp plus the
     * system bars and keyboard, read through the Insets API on API 30+ and the older system-window
     * getters below it. The Depart tab also starts a location request that redraws the page once a
     * fix arrives. An exception from a page builder leaves a short error note instead of crashing.
     */
    private void show(String next){ if(isFinishing()) return; page=next; destroyMap(); suggestionGeneration++; root=column(); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackground(new Asphalt()); root.setPadding(dp(18),dp(12),dp(18),dp(10)); root.setOnApplyWindowInsetsListener((v,insets) -> { if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){ Insets b=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()); root.setPadding(dp(18)+b.left,dp(8)+b.top,dp(18)+b.right,dp(8)+b.bottom); } else root.setPadding(dp(18)+insets.getSystemWindowInsetLeft(),dp(8)+insets.getSystemWindowInsetTop(),dp(18)+insets.getSystemWindowInsetRight(),dp(8)+insets.getSystemWindowInsetBottom()); return insets; }); LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); TextView logo=text("مُروح",48,WHITE); try{logo.setTypeface(Typeface.createFromAsset(getAssets(),"BlakaHollow-Regular.ttf"));}catch(Exception ignored){} header.addView(logo,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView account=text(api.signedIn()?"حسابي":"دخول",16,YELLOW); account.setPadding(dp(14),dp(12),dp(14),dp(12)); account.setOnClickListener(v -> { if(!busy) show("account"); }); header.addView(account); root.addView(header); scroll=new ScrollView(this); scroll.setFillViewport(true); body=column(); body.setPadding(dp(4),dp(15),dp(4),dp(28)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); nav=new LinearLayout(this); String[] labels={"الرئيسية","أنا مغادر","مكافآتي","عملياتي"}; String[] pages={"home","depart","rewards","activity"}; for(int i=0;i<pages.length;i++){ final String key=pages[i]; TextView item=text(labels[i],13,key.equals(page)?YELLOW:WHITE); item.setGravity(Gravity.CENTER); item.setPadding(0,dp(15),0,dp(15)); item.setOnClickListener(view -> { if(busy) return; if(key.equals("depart")) requireLogin(() -> { show(key); locate(() -> show("depart")); }); else show(key); }); nav.addView(item,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); } root.addView(nav); setContentView(root); try{ switch(page){ case "depart": depart(); break; case "search": search(); break; case "activity": activity(); break; case "vehicle": vehicle(true); break; case "account": account(); break; case "packs": packs(); break; case "rewards": rewards(); break; case "payout": payoutForm(); break; default: home(); } } catch(Exception error){ note("تعذر عرض الصفحة. ارجع للرئيسية وحاول مجددًا."); } }

    /**
     * The two main actions get a solid yellow fill with no border in place of the outlined button
     * style, and both require login.
     */
    private void home(){ body.setGravity(Gravity.CENTER_VERTICAL); Button search=button("ابحث عن موقف",() -> requireLogin(() -> show("search"))); Button depart=button("أنا على وشك المغادرة",() -> requireLogin(() -> { show("depart"); locate(() -> show("depart")); })); search.setBackground(box(YELLOW,0,13)); depart.setBackground(box(YELLOW,0,13)); }
    /**
     * The vehicle is stored in the activity's private preferences under a key that includes the
     * user id, so each account on the device keeps its own record; missing or malformed JSON
     * yields an empty object.
     */
    private JSONObject vehicleData(){ try{ return new JSONObject(getPreferences(MODE_PRIVATE).getString("vehicle."+api.uid(),"{}")); } catch(Exception e){ return new JSONObject(); } }
    /**
     * A vehicle counts as registered only if it has a non-empty name.
     */
    private boolean hasVehicle(){ return !vehicleData().optString("name").isEmpty(); }
    // Plate digits may be typed in any script; Character.digit normalises them to ASCII before validation.
    private void vehicle(boolean allowEdit) throws Exception { title("بيانات المركبة"); JSONObject v=vehicleData(); if(hasVehicle() && !allowEdit){ note(v.optString("name")+" · "+v.optString("color")); note(v.optString("letters")+" · "+v.optString("numbers")); button("تغيير المركبة",() -> show("vehicle")); return; } EditText name=field("اسم السيارة",v.optString("name"),false,InputType.TYPE_CLASS_TEXT), color=field("لون السيارة",v.optString("color"),false,InputType.TYPE_CLASS_TEXT), letters=field("حروف اللوحة",v.optString("letters"),false,InputType.TYPE_CLASS_TEXT), numbers=field("أرقام اللوحة",v.optString("numbers"),true,InputType.TYPE_CLASS_NUMBER); button("حفظ بيانات المركبة",() -> { String n=value(name), c=value(color), l=value(letters), nums=value(numbers); StringBuilder converted=new StringBuilder(); for(char ch:nums.toCharArray()){ int d=Character.digit(ch,10); if(d<0){ message("أدخل أرقام اللوحة فقط."); return; } converted.append(d); } String digits=converted.toString(); if(n.isEmpty()||c.isEmpty()||!l.matches("[\\p{L} ]{1,16}")||!digits.matches("[0-9]{1,4}")){ message("أكمل بيانات السيارة ورقم اللوحة الصحيح."); return; } call(() -> { JSONObject item=Api.obj("name",n,"color",c,"letters",l,"numbers",digits); api.command("save_vehicle", item); return item; }, saved -> { getPreferences(MODE_PRIVATE).edit().putString("vehicle."+api.uid(), saved.toString()).apply(); show("depart"); }); }); }
    /**
     * Logout and deletion both clear the cached state, wallet and payout, so no data from the old
     * account shows on later pages. On sign-in the email is trimmed but the password is taken as
     * typed, and a password shorter than 6 characters or an email without '@' is rejected locally.
     * After login the wallet is fetched in the same worker task and the password field is emptied.
     */
    private void account(){ title("حسابك في مُروح"); if(api.signedIn()){ note(api.email()); note("رصيد المطابقات: "+wallet.optInt("balance",0)); button("بيانات المركبة",() -> show("vehicle")); button("بيانات السحب",() -> show("payout")); button("رصيدي والباقات",() -> show("packs")); button("تسجيل الخروج",() -> call(() -> { api.logout(); return new JSONObject(); }, result -> { state=new JSONObject(); wallet=new JSONObject(); payout=null; show("home"); })); button("حذف الحساب وبياناتي",() -> new AlertDialog.Builder(this).setTitle("حذف الحساب نهائيًا؟").setMessage("سيُحذف الحساب وبياناته وأرصدته وبيانات السحب. حذف الحساب لا يرد قيمة مشتريات أبل تلقائيًا.").setNegativeButton("إلغاء",null).setPositiveButton("حذف الحساب",(dialog,which) -> call(() -> { api.deleteAccount(); return new JSONObject(); }, result -> { payout=null; state=new JSONObject(); wallet=new JSONObject(); show("home"); })).show()); } else { EditText email=field("البريد الإلكتروني","",true,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), pass=field("كلمة المرور","",true,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); CheckBox create=new CheckBox(this); create.setText("إنشاء حساب جديد"); create.setTextColor(WHITE); body.addView(create); button("متابعة",() -> { String e=value(email), p=pass.getText().toString(); boolean isCreate=create.isChecked(); if(!e.contains("@") || p.length()<6){ message("أدخل البريد وكلمة مرور من ٦ أحرف على الأقل."); return; } call(() -> { api.login(e,p,isCreate); return api.command("wallet",Api.obj()); }, result -> { pass.setText(""); wallet=result; show("account"); }); }); } button("الدعم الفني",() -> external("mailto:support@help.example")); button("سياسة الخصوصية",() -> external("https://help.example/#privacy")); }
    /**
     * Purely informational: it reads the cached wallet balance and offers an external link, with
     * no purchase flow.
     */
    private void packs(){ title("رصيد المطابقات"); note("رصيدك الحالي: "+wallet.optInt("balance",0)+" عمليات"); note("الباقات: ٣ عمليات بـ٧ ريالات، و٧ عمليات بـ١٤ ريالًا."); note("شراء الباقات من موقع مُروح عبر ميسر لم يُفعّل بعد. يمكنك استخدام رصيد حساب مُروح الموجود من مشتريات الآيفون. لا يوجد شراء وهمي داخل هذه النسخة."); button("زيارة موقع مُروح",() -> external("https://parking.example/#packs")); }
    /**
     * Any failure to start the view intent, such as no app able to handle the link, becomes a
     * message instead of a crash.
     */
    private void external(String url){ try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); } catch(Exception error){ message("تعذر فتح الرابط على جهازك."); } }

    /**
     * Embeds an OpenStreetMap export page for a box of ±0.0015 degrees around the point; at
     * latitude 24.7 and longitude 46.7 the bbox is 46.6985,24.6985,46.7015,24.7015 with the marker
     * at 24.7,46.7. Locale.US keeps '.' as the decimal separator, and %% produces the literal %2C
     * separators. Returning true from shouldOverrideUrlLoading blocks every navigation the page
     * tries, while the initial loadUrl still loads.
     */
    private void mapAt(double latitude,double longitude){ map=new WebView(this); map.getSettings().setJavaScriptEnabled(true); map.getSettings().setAllowFileAccess(false); map.getSettings().setAllowContentAccess(false); map.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); map.setWebViewClient(new WebViewClient(){ public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ return true; } }); double margin=.0015; String url=String.format(Locale.US,"https://www.openstreetmap.org/export/embed.html?bbox=%.7f%%2C%.7f%%2C%.7f%%2C%.7f&layer=mapnik&marker=%.7f%%2C%.7f",longitude-margin,latitude-margin,longitude+margin,latitude+margin,latitude,longitude); map.loadUrl(url); body.addView(map,new LinearLayout.LayoutParams(MATCH_PARENT,dp(220))); note("الخريطة © OpenStreetMap. تحديد المكان للمطابقة يكون من نتيجة البحث أو موقعك الحالي."); }
    /**
     * Saves the continuation first, so after a permission prompt onRequestPermissionsResult can
     * call locate again with it. The listener ignores fixes less accurate than 100 m, and on the
     * first accepted one it stores fix, unregisters, and clears then runs the continuation so it
     * fires once, and only if the page that asked is still shown. GPS and network are both
     * requested when enabled, every 1 s with no minimum distance. If no accepted fix arrives within
     * 20 seconds, updates stop and an error is shown, unless a later request replaced this one.
     */
    private void locate(Runnable after){ afterLocation=after; if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){ requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},7); return; } stopLocation(); note("جاري تحديد موقعك…"); String asked=page; listener=new LocationListener(){ public void onLocationChanged(Location location){ if(location.getAccuracy()>100) return; fix=location; stopLocation(); Runnable next=afterLocation; afterLocation=null; if(next!=null && page.equals(asked)) next.run(); } public void onProviderEnabled(String provider){} public void onProviderDisabled(String provider){} public void onStatusChanged(String provider, int status, Bundle extras){} }; try { boolean started=false; for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}) if(locations.isProviderEnabled(provider)){ started=true; locations.requestLocationUpdates(provider,1000,0,listener); } if(!started){ stopLocation(); message("فعّل خدمة الموقع من إعدادات جهازك."); return; } LocationListener waiting=listener; ui.postDelayed(() -> { if(listener!=null && listener==waiting){ stopLocation(); message("تعذر تحديد موقع دقيق. تأكد من تفعيل الموقع الدقيق وحاول مجددًا."); } },20000); } catch(SecurityException error){ message("اسمح بالموقع الدقيق من إعدادات التطبيق."); } }
    /**
     * Safe to call repeatedly: it does nothing when no listener is registered.
     */
    private void stopLocation(){ if(listener!=null){ locations.removeUpdates(listener); listener=null; } }
    /**
     * Only request code 7, the one locate() uses, is handled. On grant, locate resumes with the
     * continuation saved before the prompt; a denial only explains that destination search works
     * without sharing location.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){ super.onRequestPermissionsResult(code,permissions,results); if(code!=7) return; if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) locate(afterLocation); else message("الموقع الدقيق مطلوب للنشر والتحقق من الوصول. يمكنك البحث عن وجهة بدون مشاركة موقعك."); }
    /**
     * A fix counts as fresh if it is within 100 m accuracy and younger than 60 s by wall clock,
     * for example 30 m accuracy and 45 s old passes, but 61 s old fails.
     */
    private boolean freshFix(){ return fix!=null && fix.getAccuracy()<=100 && System.currentTimeMillis()-fix.getTime()<60_000; }

    /**
     * Without a vehicle the edit form is shown in place of the departure form. Spinner positions
     * 0, 1 and 2 map to 4, 5 and 10 minutes, so picking the third item sends minutes=10. The fix
     * is copied and publishID captured before the worker runs, so a later location update cannot
     * change what is sent. The id is renewed only after success, then the activity page is shown
     * and refreshed from the server.
     */
    private void depart() throws Exception { title("بتغادر قريب؟"); if(!api.signedIn()){ button("تسجيل الدخول",() -> show("account")); return; } if(!hasVehicle()){ vehicle(true); return; } vehicle(false); if(fix!=null) mapAt(fix.getLatitude(),fix.getLongitude()); button("تحديد موقعي الآن",() -> locate(() -> show("depart"))); EditText floor=field("الدور","B1",false,InputType.TYPE_CLASS_TEXT), zone=field("المنطقة أو البوابة","",false,InputType.TYPE_CLASS_TEXT); Spinner minutes=new Spinner(this); minutes.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"بعد ٤ دقائق","بعد ٥ دقائق","بعد ١٠ دقائق"})); body.addView(minutes); CheckBox consent=new CheckBox(this); consent.setText("أوافق على مشاركة بيانات السيارة والموقع مع الباحث وانتظاره لدقيقتين إضافيتين."); consent.setTextColor(WHITE); body.addView(consent); note("مكافأة المغادرة ريال بعد اكتمال المطابقة المدفوعة وتأكيد الاستلام. السحب يبدأ من ٢٠ ريالًا."); button("نشر بلاغ مغادرة",() -> { if(!freshFix()){ message("حدد موقعك بدقة قبل نشر البلاغ."); return; } if(!consent.isChecked() || value(floor).isEmpty() || value(zone).isEmpty()){ message("أكمل الدور والمنطقة ووافق على مشاركة البيانات."); return; } String f=value(floor), z=value(zone); int option=minutes.getSelectedItemPosition(), choices[]={4,5,10}, span=choices[option]; Location current=new Location(fix); UUID id=publishID; call(() -> api.command("publish",Api.obj("id",id.toString(),"latitude",current.getLatitude(),"longitude",current.getLongitude(),"accuracy",current.getAccuracy(),"floor",f,"zone",z,"minutes",span,"consent",true)), result -> { publishID=UUID.randomUUID(); show("activity"); refreshActivity(); }); }); }
    /**
     * Typing waits 800 ms after the last keystroke before geocoding, and queries under 3
     * characters just clear the list. Each keystroke takes a new generation number, and a geocoder
     * result is drawn only if its number is still current and the search page is still showing, so
     * stale answers are dropped. Lookups return at most 5 places inside latitudes 16–33 and
     * longitudes 34–56. Picking a suggestion or the current location sets the destination and
     * redraws the page, which then shows the map and name. Coordinates are copied into locals
     * before the search command runs.
     */
    private void search() { title("ابحث حول وجهتك"); note("استعرض بلاغات المغادرة من بعيد. المطابقة تبدأ بعد الوصول إلى نطاق الوجهة."); EditText searchBox=field("اسم المكان",destinationName,false,InputType.TYPE_CLASS_TEXT); LinearLayout results=column(); body.addView(results); searchBox.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ if(searchDelay!=null) ui.removeCallbacks(searchDelay); String query=s.toString().trim(); int generation=++suggestionGeneration; if(query.length()<3){ results.removeAllViews(); return; } searchDelay=() -> worker.execute(() -> { try { if(Geocoder.isPresent()){ List<Address> found=new Geocoder(MainActivity.this,Locale.forLanguageTag("ar-SA")).getFromLocationName(query,5,16.0,34.0,33.0,56.0); ui.post(() -> { if(generation!=suggestionGeneration || !page.equals("search")) return; results.removeAllViews(); if(found!=null) for(Address address:found){ String label=address.getAddressLine(0); TextView option=text(label==null?query:label,16,YELLOW); option.setPadding(dp(8),dp(12),dp(8),dp(12)); option.setOnClickListener(view -> { destinationLat=address.getLatitude(); destinationLon=address.getLongitude(); destinationName=label==null?query:label; show("search"); }); results.addView(option); } }); } } catch(Exception ignored) {} }); ui.postDelayed(searchDelay,800); } public void afterTextChanged(Editable s){} }); button("استخدم موقعي الحالي",() -> locate(() -> { destinationLat=fix.getLatitude(); destinationLon=fix.getLongitude(); destinationName="موقعي الحالي"; show("search"); })); if(destinationLat!=null){ mapAt(destinationLat,destinationLon); note(destinationName); } EditText floor=field("الدور المطلوب","B1",false,InputType.TYPE_CLASS_TEXT); LinearLayout found=column(); button("بحث عن البلاغات",() -> { if(destinationLat==null){ message("اختر مكانًا من الاقتراحات أو استخدم موقعك الحالي."); return; } String f=value(floor); double targetLat=destinationLat, targetLon=destinationLon; call(() -> api.command("search",Api.obj("latitude",targetLat,"longitude",targetLon,"floor",f)), result -> { found.removeAllViews(); LinearLayout outer=body; body=found; try{ renderResults(result.optJSONArray("rows"),targetLat,targetLon); } finally{ body=outer; } }); }); note("اقتراحات الأماكن تعتمد على خدمة تحديد المواقع المتاحة في جهازك واتصال الإنترنت."); body.addView(found); }
    /**
     * The distance check measures from the user's fresh fix to the searched destination passed in,
     * not to the row, and refuses a claim beyond 500 m. A stale fix starts a new location request
     * whose continuation only asks the user to tap again, so the claim is never sent
     * automatically. The claim itself sends only the row's id after a confirmation dialog.
     */
    private void renderResults(JSONArray rows,double lat,double lon)throws Exception{ if(rows==null||rows.length()==0){message("لا توجد بلاغات مغادرة متاحة حول الوجهة الآن.");return;} for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);note(r.optString("vehicle_name")+" · "+r.optString("vehicle_color")+"\n"+r.optString("floor")+" · "+r.optString("zone")+"\n"+r.optInt("distance_m")+" متر من الوجهة");button("مطابقة مع هذا المغادر",() -> { if(!hasVehicle()){show("vehicle");return;} if(!freshFix()){locate(() -> message("تم تحديد موقعك. اضغط المطابقة مجددًا بعد التأكد من الوصول."));return;} float[]d=new float[1];Location.distanceBetween(fix.getLatitude(),fix.getLongitude(),lat,lon,d);if(d[0]>500){message("يمكنك مشاهدة البلاغات من بعيد. اقترب إلى ٥٠٠ متر من الوجهة لبدء المطابقة.");return;} new AlertDialog.Builder(this).setTitle("تأكيد المطابقة").setMessage("تُستخدم عملية واحدة من رصيدك لعرض بيانات السيارة والموقع. لا تضمن الخدمة الحصول على الموقف.").setNegativeButton("إلغاء",null).setPositiveButton("تأكيد",(dialog,which) -> call(() -> api.command("claim",Api.obj("id",r.getString("id"))), result -> { show("activity"); refreshActivity(); })).show(); });}}
    /**
     * Replaces the cached state with the server's answer, then redraws the activity page.
     */
    private void refreshActivity(){ if(!api.signedIn())return; call(() -> api.command("my_state",Api.obj()),result -> { state=result; show("activity"); }); }
    /**
     * The user is the departing driver when their uid equals the match's owner_id. The owner is
     * shown the seeker's vehicle, and the seeker is shown the departure's vehicle plus a map of
     * the spot. Only the seeker gets the arrival button, and only while the state is en_route.
     * Each side's own confirmation flag swaps the confirm button for a waiting note. A disputed
     * match hides the arrive, confirm and cancel actions but still lets a dispute be opened. A
     * dispute needs at least 5 characters after trimming.
     */
    private void activity()throws Exception{ title("عملياتي"); if(!api.signedIn()){button("تسجيل الدخول",() -> show("account"));return;} JSONObject match=state.optJSONObject("match"), departure=state.optJSONObject("departure"); if(match==null&&departure==null){note("لا توجد مطابقة أو مغادرة نشطة الآن.");button("تحديث",this::refreshActivity);return;} if(departure!=null){ note("الدور "+departure.optString("floor")+" · "+departure.optString("zone")); if(match!=null){ JSONObject counterpart=api.uid().equals(match.optString("owner_id"))?match.optJSONObject("seeker_vehicle"):departure.optJSONObject("vehicle"); if(counterpart!=null) note(counterpart.optString("name")+" · "+counterpart.optString("color")+"\nاللوحة: "+counterpart.optString("letters")+" · "+counterpart.optString("numbers")); if(!api.uid().equals(match.optString("owner_id"))) mapAt(departure.optDouble("latitude"),departure.optDouble("longitude")); } else note("بلاغ المغادرة منشور بانتظار باحث."); } if(match!=null){ String s=match.optString("state"); note(s.equals("en_route")?"الباحث في الطريق":s.equals("arrived")?"وصل الباحث":s.equals("disputed")?"العملية قيد الاعتراض":s); boolean departed=api.uid().equals(match.optString("owner_id")); if(!s.equals("disputed")){ if(!departed && s.equals("en_route")) button("وصلت إلى السيارة",() -> matchAction("arrived",match)); if(match.optBoolean(departed?"owner_confirmed":"seeker_confirmed")) note("بانتظار تأكيد الطرف الآخر"); else button(departed?"وصل الباحث وغادرت":"استلمت الموقف",() -> new AlertDialog.Builder(this).setTitle("تأكيد إتمام العملية").setMessage(departed?"هل وصل الباحث وغادرت الموقف؟":"هل استلمت الموقف فعلًا؟").setNegativeButton("إلغاء",null).setPositiveButton("تأكيد",(dialog,which) -> matchAction("confirm",match)).show()); button("إلغاء المطابقة",() -> new AlertDialog.Builder(this).setMessage("إلغاء المطابقة وإعادة العملية المستحقة إلى رصيد الباحث؟").setNegativeButton("رجوع",null).setPositiveButton("إلغاء المطابقة",(d,w) -> matchAction("cancel",match)).show()); } button("فتح اعتراض",() -> { EditText details=new EditText(this); details.setHint("اشرح المشكلة (٥ أحرف على الأقل)");new AlertDialog.Builder(this).setTitle("تذكرة اعتراض").setView(details).setNegativeButton("رجوع",null).setPositiveButton("إرسال",(dialog,which) -> { String text=value(details); if(text.length()<5){message("اكتب تفاصيل أوضح.");return;} call(() -> api.command("dispute",Api.obj("id",match.getString("id"),"details",text)),result -> refreshActivity()); }).show(); }); } else if(departure!=null) button("إلغاء بلاغ المغادرة",() -> call(() -> api.command("cancel_departure",Api.obj("id",departure.getString("id"))),result -> refreshActivity())); button("تحديث الحالة",this::refreshActivity); }
    /**
     * Sends the action with the match id; a result state of completed shows a message first, and
     * refreshActivity then redraws with the new server state.
     */
    private void matchAction(String action,JSONObject match){ call(() -> api.command(action,Api.obj("id",match.getString("id"))), result -> { if(result.optString("state").equals("completed")) message("اكتملت المطابقة. تظهر المكافأة المستحقة في صفحة مكافآتي."); refreshActivity(); }); }
    /**
     * The continuation runs only on success, after payout is set, so a failed load leaves payout
     * as it was.
     */
    private void loadPayout(Runnable afterLoad){ call(() -> api.payout("state",Api.obj()), result -> { payout=result; afterLoad.run(); }); }
    /**
     * Amounts are in halalas and formatted by PayoutRules.money. The progress bar caps at the
     * minimum, so 2500 available against a 2000 minimum shows full. The net line drops the fee for
     * bank code "80" and otherwise subtracts other_bank_fee_halalas (default 600), floored at 0,
     * so 2500 gives 1900. Withdrawal is enabled only when the server flag is set, a profile
     * exists, the balance reaches the minimum and nothing is reserved.
     */
    private void rewards()throws Exception{title("مكافآتي");if(!api.signedIn()){button("تسجيل الدخول",() -> show("account"));return;}if(payout==null){note("حمّل رصيدك وطلبات السحب من الخادم.");button("تحميل المكافآت",() -> loadPayout(() -> show("rewards")));return;} int available=payout.optInt("available_halalas"), reserved=payout.optInt("reserved_halalas"), minimum=payout.optInt("minimum_halalas",2000); title(PayoutRules.money(available)); note("رصيد متاح للسحب\nالحد الأدنى ٢٠ ريالًا\nمحجوز لطلبات السحب: "+PayoutRules.money(reserved)); ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(minimum); progress.setProgress(Math.min(minimum,available)); body.addView(progress); note("مكافأة المغادرة ريال بعد إتمام المطابقة المدفوعة وتأكيد الاستلام. الراجحي بدون رسوم والبنوك الأخرى رسومها ٦ ريالات."); JSONObject profile=payout.optJSONObject("profile"); if(profile!=null){ note(profile.optString("account_name")+"\nالآيبان المنتهي بـ "+profile.optString("iban").substring(20)); note("الصافي بعد الرسوم: "+PayoutRules.money(Math.max(0,available-(profile.optString("bank_code").equals("80")?0:payout.optInt("other_bank_fee_halalas",600))))); } button("بيانات السحب",() -> show("payout")); Button withdraw=button("طلب سحب الرصيد",this::confirmPayout); withdraw.setEnabled(payout.optBoolean("enabled") && profile!=null && available>=minimum && reserved==0); withdraw.setAlpha(withdraw.isEnabled()?1:.4f); if(reserved>0) note("طلبك قيد المراجعة. لا يمكن تقديم طلب آخر حتى اكتماله أو رفضه."); JSONArray requests=payout.optJSONArray("requests"); if(requests!=null)for(int i=0;i<requests.length();i++){JSONObject request=requests.getJSONObject(i);note("طلب "+request.optString("id")+"\n"+(request.optString("state").equals("paid")?"تم التحويل":request.optString("state").equals("rejected")?"رُفض الطلب وأعيد الرصيد المتاح":"قيد مراجعة الصرف")+"\nالصافي "+PayoutRules.money(request.optInt("net_halalas")));} button("تحديث الرصيد",() -> loadPayout(() -> show("rewards"))); }
    /**
     * codes and labels are parallel lists with a placeholder code "" at index 0, so the spinner
     * position indexes codes directly. A saved bank code that is no longer listed gives indexOf
     * -1, which clamps to the placeholder. The IBAN is passed through PayoutRules.iban before
     * validation against the chosen bank code, and the confirmation checkbox is required. The
     * server's answer replaces payout, so the rewards page redraws with the saved profile.
     */
    private void payoutForm()throws Exception{title("بيانات السحب");if(!api.signedIn()){button("تسجيل الدخول",() -> show("account"));return;}if(payout==null){note("يلزم تحميل بيانات الحساب أولًا.");button("تحميل البيانات",() -> loadPayout(() -> show("payout")));return;}JSONObject saved=payout.optJSONObject("profile");EditText name=field("اسم صاحب الحساب بالإنجليزية",saved==null?"":saved.optString("account_name"),true,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);note("كما يظهر في شهادة الآيبان أو بيانات الحساب البنكي، وليس الاسم المختصر على الصراف.");EditText iban=field("الآيبان السعودي",saved==null?"":saved.optString("iban"),true,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);note("٢٤ خانة تبدأ بـ SA. التحقق من الصيغة لا يثبت ملكية الحساب.");JSONArray banks=payout.optJSONArray("banks");List<String>codes=new ArrayList<>();List<String>labels=new ArrayList<>();codes.add("");labels.add("اختر البنك");if(banks!=null)for(int i=0;i<banks.length();i++){JSONObject bank=banks.getJSONObject(i);codes.add(bank.getString("code"));labels.add(bank.getString("name"));} Spinner bank=new Spinner(this);bank.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));if(saved!=null)bank.setSelection(Math.max(0,codes.indexOf(saved.optString("bank_code"))));body.addView(bank);TextView fee=text("",15,MUTED);body.addView(fee);bank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int position,long id){fee.setText(position==0?"":codes.get(position).equals("80")?"التحويل للراجحي بدون رسوم.":"تُخصم ٦ ريالات من مبلغ السحب. سحب ٢٠ ريالًا صافيُه ١٤ ريالًا.");}public void onNothingSelected(AdapterView<?>p){}});CheckBox verified=new CheckBox(this);verified.setText("أؤكد أن الحساب البنكي باسمي والبيانات صحيحة.");verified.setTextColor(WHITE);body.addView(verified);button("حفظ بيانات السحب",() -> { String accountName=value(name),cleanIban=PayoutRules.iban(value(iban)),bankCode=codes.get(bank.getSelectedItemPosition());if(!PayoutRules.validName(accountName)||!PayoutRules.validIban(cleanIban,bankCode)||!verified.isChecked()){message("تحقق من الاسم الإنجليزي والآيبان ومطابقة البنك، وأكّد ملكيتك للحساب.");return;}call(() -> api.payout("save_profile",Api.obj("account_name",accountName,"iban",cleanIban,"bank_code",bankCode,"consent",true)),result -> { payout=result; show("rewards"); });});note("تُحفظ البيانات في حسابك على خادم مُروح. حفظها لا ينفذ تحويلًا بنكيًا.");}
    /**
     * Works on a deep copy of payout so the amounts shown in the dialog are the ones sent. A
     * missing profile or amount throws from getJSONObject or getInt and ends in the refresh
     * message. The whole available balance is requested: 2000 gross with the 600 fee gives 1400
     * net. withdrawID is reused until a request succeeds. After success the cache is cleared and
     * reloaded before rewards is shown, so the reserved amount comes from the server.
     */
    private void confirmPayout(){ try{ JSONObject current=new JSONObject(payout.toString()); JSONObject profile=current.getJSONObject("profile"); int gross=current.getInt("available_halalas"); int fee=profile.getString("bank_code").equals("80")?0:current.optInt("other_bank_fee_halalas",600); String requestID=withdrawID.toString(); new AlertDialog.Builder(this).setTitle("تأكيد طلب السحب").setMessage(profile.getString("account_name")+"\nالآيبان المنتهي بـ "+profile.getString("iban").substring(20)+"\nمبلغ السحب: "+PayoutRules.money(gross)+"\nرسوم التحويل: "+PayoutRules.money(fee)+"\nالصافي: "+PayoutRules.money(gross-fee)+"\nيُحجز المبلغ حتى المراجعة والصرف. هذا الطلب لا ينفذ تحويلًا فوريًا.").setNegativeButton("إلغاء",null).setPositiveButton("تأكيد الطلب",(dialog,which)->call(()->api.payout("request",Api.obj("id",requestID,"gross_halalas",gross,"fee_halalas",fee,"account_name",profile.getString("account_name"),"iban",profile.getString("iban"),"bank_code",profile.getString("bank_code"))),result->{ withdrawID=UUID.randomUUID(); payout=null; loadPayout(()->{show("rewards");message("تم تسجيل طلب السحب للمراجعة.");}); })).show(); }catch(Exception e){message("حدّث الرصيد وبيانات السحب ثم حاول مجددًا.");} }
}
