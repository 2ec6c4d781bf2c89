/*
 * Robolectric tests of the vehicle, departure, search, claim and match flows, with Places
 * answering geocoder lookups. One party acts on MainActivity through Screen, while the other is
 * driven by direct StandInServer.answer calls, whose results are also read back to find departure
 * and match ids. Each departure sits at LAT+.0004, LON+.0005, about 67 m from the LAT, LON
 * destination.
 */
package com.bravolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 4 to 9: vehicle, depart, search, claim, match progress, refresh and poll. The screen is
 * the seeker's or the leaving driver's; the other side acts on the stand-in directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=Places.class)
public class HandOffTest {
    private static final double LAT=24.7561, LON=46.6293;
    private final StandInServer server=Screen.server(); private final Screen screen=new Screen(server);
    /**
     * Places.known is static, so it is cleared after each test to keep one test's addresses out of
     * the next.
     */
    @After public void stop(){ server.stop(); Places.known.clear(); }

    /**
     * Another user who publishes a departure near LAT, LON.
     */
    private StandInServer.User owner() throws Exception { server.answer("login",null,Api.obj("email","owner@mail.sa","password","secret1","create",true)); StandInServer.User owner=server.users.get("owner@mail.sa"); server.answer("command/save_vehicle",owner,Api.obj("name","يارس","color","أحمر","letters","ر س ع","numbers","4321")); depart(owner); return owner; }
    /**
     * A random id makes each call a new departure, so a later match can follow once the earlier
     * one ends.
     */
    private void depart(StandInServer.User owner) throws Exception { server.answer("command/publish",owner,Api.obj("id",UUID.randomUUID().toString(),"latitude",LAT+.0004,"longitude",LON+.0005,"accuracy",10,"floor","B2","zone","بوابة 4","minutes",5,"consent",true)); }
    /**
     * The plate digits are typed in Arabic-Indic form; the app stores them as ASCII.
     */
    private Screen withVehicle(){ return screen.signUp("seeker@mail.sa").tap("بيانات المركبة").type("اسم السيارة","كامري").type("لون السيارة","أبيض").type("حروف اللوحة","أ ب ج").type("أرقام اللوحة","١٢٣٤").tap("حفظ بيانات المركبة"); }
    /**
     * The seeker claims the owner's departure on the stand-in and opens its activity page.
     */
    private String match(StandInServer.User owner) throws Exception { StandInServer.User seeker=server.users.get("seeker@mail.sa"); seeker.credits++; String id=server.answer("command/my_state",owner,Api.obj()).getJSONObject("departure").getString("id"); server.answer("command/claim",seeker,Api.obj("id",id)); screen.tap("عملياتي").tap("تحديث"); return server.answer("command/my_state",owner,Api.obj()).getJSONObject("match").getString("id"); }

    /**
     * The first attempt puts digits in the letters field and the second gives five plate digits;
     * both get the same message, while a letter among the digits gets its own.
     */
    @Test public void vehicleIsSavedWithAsciiDigitsAndBadPlatesRefused() throws Exception {
        screen.signUp("seeker@mail.sa").tap("بيانات المركبة").type("اسم السيارة","كامري").type("لون السيارة","أبيض").type("حروف اللوحة","١٢").type("أرقام اللوحة","12").tap("حفظ بيانات المركبة");
        assertEquals("أكمل بيانات السيارة ورقم اللوحة الصحيح.",screen.message());
        screen.type("حروف اللوحة","أ ب ج").type("أرقام اللوحة","12345").tap("حفظ بيانات المركبة");
        assertEquals("أكمل بيانات السيارة ورقم اللوحة الصحيح.",screen.message());
        screen.type("أرقام اللوحة","12a").tap("حفظ بيانات المركبة");
        assertEquals("أدخل أرقام اللوحة فقط.",screen.message());
        screen.type("أرقام اللوحة","١٢٣٤").tap("حفظ بيانات المركبة");
        assertEquals("1234",server.users.get("seeker@mail.sa").vehicle.getString("numbers"));
        assertTrue(screen.texts().containsAll(List.of("بتغادر قريب؟","كامري · أبيض","أ ب ج · 1234")));
    }

    @Test public void departAsksForLocationThenPublishesAndWithdraws(){
        withVehicle().tap("الرئيسية").tap("أنا مغادر");
        assertTrue(List.of(shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric does not answer a permission request itself, so the test grants the
        // permissions and delivers the granted result to the activity.
        screen.allowLocation().activity.onRequestPermissionsResult(7,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},new int[]{PackageManager.PERMISSION_GRANTED});
        screen.fixAt(LAT,LON);
        // The map's loaded address carries the fix as marker= with seven decimals, which is how
        // these tests see where the map points.
        assertTrue(screen.map().contains(String.format(Locale.US,"marker=%.7f",LAT)));
        // Publishing needs both a zone and the consent box: this try lacks consent, the next has
        // consent but an empty zone, and both get the same refusal.
        screen.type("المنطقة أو البوابة","بوابة 2").tap("نشر بلاغ مغادرة");
        assertEquals("أكمل الدور والمنطقة ووافق على مشاركة البيانات.",screen.message());
        screen.type("المنطقة أو البوابة","").tap("أوافق على مشاركة بيانات السيارة والموقع مع الباحث وانتظاره لدقيقتين إضافيتين.").tap("نشر بلاغ مغادرة");
        assertEquals("أكمل الدور والمنطقة ووافق على مشاركة البيانات.",screen.message());
        screen.type("المنطقة أو البوابة","بوابة 2").tap("نشر بلاغ مغادرة");
        assertTrue(screen.texts().containsAll(List.of("الدور B1 · بوابة 2","بلاغ المغادرة منشور بانتظار باحث.")));
        screen.tap("إلغاء بلاغ المغادرة");
        assertTrue(screen.texts().contains("لا توجد مطابقة أو مغادرة نشطة الآن."));
    }

    @Test public void searchSuggestsPlacesListsDeparturesAndRefusesAFarClaim() throws Exception {
        owner(); Address park=new Address(Locale.US); park.setAddressLine(0,"رياض بارك، الرياض"); park.setLatitude(LAT); park.setLongitude(LON); Places.known.add(park);
        // Moving the main looper's clock on 800 ms gives a delayed lookup of the typed name time
        // to run before the suggestion is awaited.
        withVehicle().allowLocation().tap("الرئيسية").tap("ابحث عن موقف").type("اسم المكان","رياض").until("رياض بارك، الرياض",800).tap("رياض بارك، الرياض");
        assertTrue(screen.texts().contains("رياض بارك، الرياض")); assertTrue(screen.map().contains(String.format(Locale.US,"marker=%.7f",LAT)));
        // 0.0004° of latitude is about 44 m and 0.0005° of longitude here about 50 m, so the row
        // should read about 67 m; its last line is parsed and allowed 2 m either way.
        screen.tap("بحث عن البلاغات"); float[] metres=new float[1]; Location.distanceBetween(LAT,LON,LAT+.0004,LON+.0005,metres);
        String row=screen.texts().stream().filter(t -> t.startsWith("يارس · أحمر\nB2 · بوابة 4\n")).findFirst().orElseThrow();
        assertEquals(metres[0],Integer.parseInt(row.replaceAll("(?s).*\n(\\d+) متر من الوجهة","$1")),2);
        // A second search must replace the list rather than add to it, leaving one row for the
        // owner's car.
        screen.tap("بحث عن البلاغات"); assertEquals(1,screen.texts().stream().filter(t -> t.startsWith("يارس · أحمر\n")).count());
        // A fix at LAT+.01 is about 1.1 km from the destination, past the 500 m the refusal names.
        screen.tap("مطابقة مع هذا المغادر").fixAt(LAT+.01,LON).tap("مطابقة مع هذا المغادر");
        assertEquals("يمكنك مشاهدة البلاغات من بعيد. اقترب إلى ٥٠٠ متر من الوجهة لبدء المطابقة.",screen.message());
        // At LAT+.05, about 5.5 km away, the current location finds no departure.
        screen.tap("الرئيسية").tap("ابحث عن موقف").tap("استخدم موقعي الحالي").fixAt(LAT+.05,LON);
        assertTrue(screen.texts().contains("موقعي الحالي"));
        screen.tap("بحث عن البلاغات");
        assertEquals("لا توجد بلاغات مغادرة متاحة حول الوجهة الآن.",screen.message());
    }

    @Test public void claimSpendsACreditAndShowsTheLeavingCar() throws Exception {
        // The seeker has no credits yet, so this claim is refused.
        owner(); withVehicle().allowLocation().tap("الرئيسية").tap("ابحث عن موقف").tap("استخدم موقعي الحالي").fixAt(LAT,LON).tap("بحث عن البلاغات").tap("مطابقة مع هذا المغادر").confirm();
        assertEquals("لا يوجد رصيد مطابقات. اشترِ باقة من موقع مُروح.",screen.message());
        // After one credit is set on the server, the claim spends it, leaving 0, and the map
        // marker moves to the departure's point.
        server.users.get("seeker@mail.sa").credits=1; screen.tap("مطابقة مع هذا المغادر").confirm();
        assertTrue(screen.texts().containsAll(List.of("الدور B2 · بوابة 4","يارس · أحمر\nاللوحة: ر س ع · 4321","الباحث في الطريق")));
        assertTrue(screen.map().contains(String.format(Locale.US,"marker=%.7f",LAT+.0004)));
        assertEquals(0,server.users.get("seeker@mail.sa").credits);
    }

    @Test public void matchGoesFromArrivalToCompletionOrCancelOrDispute() throws Exception {
        StandInServer.User owner=owner(); withVehicle(); String id=match(owner);
        screen.tap("وصلت إلى السيارة"); assertTrue(screen.texts().contains("وصل الباحث"));
        screen.tap("استلمت الموقف").confirm(); assertTrue(screen.texts().contains("بانتظار تأكيد الطرف الآخر"));
        // The owner's confirm, sent on the server after the seeker's on the page, completes the
        // match and earns the owner 100 halalas.
        server.answer("command/confirm",owner,Api.obj("id",id)); screen.tap("تحديث الحالة");
        assertTrue(screen.texts().contains("لا توجد مطابقة أو مغادرة نشطة الآن.")); assertEquals(100,owner.earned);
        // match gives the seeker one credit and the claim spends it, so a balance of 1 after
        // cancelling shows the credit was refunded.
        depart(owner); match(owner); screen.tap("إلغاء المطابقة").confirm();
        assertEquals(1,server.users.get("seeker@mail.sa").credits);
        depart(owner); server.users.get("seeker@mail.sa").credits=0; match(owner);
        // The dispute dialog's view is the EditText; a three-letter reason is refused as too
        // vague.
        screen.tap("فتح اعتراض"); AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog(); ((EditText)shadowOf(dialog).getView()).setText("سيء"); screen.confirm();
        assertEquals("اكتب تفاصيل أوضح.",screen.message());
        screen.tap("فتح اعتراض"); ((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("لم يغادر السائق"); screen.confirm();
        assertTrue(screen.texts().contains("العملية قيد الاعتراض"));
    }

    @Test public void theOwnerLastConfirmsAndPollPicksUpTheArrival() throws Exception {
        // Here the screen is the leaving driver, whose vehicle and departure d1 are saved through
        // the server, as are the seeker's account and claim.
        screen.signUp("owner2@mail.sa"); StandInServer.User me=server.users.get("owner2@mail.sa");
        server.answer("command/save_vehicle",me,Api.obj("name","كامري","color","أبيض","letters","أ ب ج","numbers","1234")); server.answer("command/publish",me,Api.obj("id","d1","latitude",LAT,"longitude",LON,"accuracy",10,"floor","B1","zone","بوابة 1","minutes",4,"consent",true));
        server.answer("login",null,Api.obj("email","seeker@mail.sa","password","secret1","create",true)); StandInServer.User seeker=server.users.get("seeker@mail.sa"); seeker.credits=1; server.answer("command/save_vehicle",seeker,Api.obj("name","يارس","color","أحمر","letters","ر س ع","numbers","4321")); server.answer("command/claim",seeker,Api.obj("id","d1"));
        screen.tap("عملياتي").tap("تحديث"); assertTrue(screen.texts().containsAll(List.of("يارس · أحمر\nاللوحة: ر س ع · 4321","الباحث في الطريق")));
        String id=server.answer("command/my_state",seeker,Api.obj()).getJSONObject("match").getString("id"); server.answer("command/arrived",seeker,Api.obj("id",id)); server.answer("command/confirm",seeker,Api.obj("id",id));
        // The seeker's arrival and confirm happen only on the server; moving the looper's clock 8
        // s lets the page's own refresh show the arrival without a tap, and the owner's confirm
        // then completes the match.
        screen.until("وصل الباحث",8000).tap("وصل الباحث وغادرت").confirm();
        assertEquals("اكتملت المطابقة. تظهر المكافأة المستحقة في صفحة مكافآتي.",screen.message()); assertEquals(100,me.earned);
    }
}
