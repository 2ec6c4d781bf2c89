/*
 * Robolectric tests of the rewards page, payout details and withdrawal, with the driver on the
 * screen and a second account, the seeker, created on the server. Matches are completed entirely
 * through StandInServer.answer calls and each credits the driver 100 halalas, so n matches give n
 * riyals; the page shows them only after a reload.
 */
package com.bravolor.app;

import static org.junit.Assert.*;

import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 10 to 12: rewards, payout details, withdrawal. The screen is the leaving driver's; the
 * seeker's side of each match is driven on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    /**
     * REFUSED is the one message for every bad payout field, so the details test changes one cause
     * at a time.
     */
    private static final String SAVE="حفظ بيانات السحب", REFUSED="تحقق من الاسم الإنجليزي والآيبان ومطابقة البنك، وأكّد ملكيتك للحساب.";
    private final StandInServer server=Screen.server(); private final Screen screen=new Screen(server);
    private StandInServer.User me, seeker;
    @After public void stop(){ server.stop(); }

    /**
     * Signs the driver up on the screen and completes the given number of matches for it.
     */
    private Screen earned(int matches) throws Exception { screen.signUp("driver@mail.sa"); me=server.users.get("driver@mail.sa"); server.answer("command/save_vehicle",me,Api.obj("name","كامري","color","أبيض","letters","أ ب ج","numbers","1234")); server.answer("login",null,Api.obj("email","seeker@mail.sa","password","secret1","create",true)); seeker=server.users.get("seeker@mail.sa"); return complete(matches); }
    /**
     * Each round publishes a departure, gives the seeker a credit, claims it and has both sides
     * confirm. The id comes from the driver's earnings, which rise by 100 per completed match, so
     * rounds use d0, d100, d200 and so on.
     */
    private Screen complete(int matches) throws Exception { for(int i=0;i<matches;i++){ String id="d"+me.earned; server.answer("command/publish",me,Api.obj("id",id,"latitude",24.7,"longitude",46.6,"accuracy",10,"floor","B1","zone","1","minutes",4,"consent",true)); seeker.credits++; String match=server.answer("command/claim",seeker,Api.obj("id",id)).getString("id"); server.answer("command/confirm",seeker,Api.obj("id",match)); server.answer("command/confirm",me,Api.obj("id",match)); } return screen; }
    private Spinner banks(){ return screen.find(Spinner.class); }
    /**
     * codes lists the bank codes in the spinner's order with "" at position 0, so a code picks its
     * position; settle lets the selection reach the page.
     */
    private Screen details(String name,String iban,String code){ screen.tap("بيانات السحب").type("اسم صاحب الحساب بالإنجليزية",name).type("الآيبان السعودي",iban); List<String> codes=List.of("","80","10","20","05","45"); banks().setSelection(codes.indexOf(code)); return screen.settle(); }

    @Test public void rewardsShowAvailableReservedProgressAndReload() throws Exception {
        earned(3).tap("مكافآتي").tap("تحميل المكافآت");
        assertTrue(screen.texts().containsAll(List.of("3.00 ريال","رصيد متاح للسحب\nالحد الأدنى ٢٠ ريالًا\nمحجوز لطلبات السحب: 0.00 ريال")));
        // The bar counts halalas towards the 2000-halala minimum: 3 matches give 300 of 2000.
        ProgressBar progress=screen.find(ProgressBar.class); assertEquals(2000,progress.getMax()); assertEquals(300,progress.getProgress());
        complete(1).tap("تحديث الرصيد"); assertTrue(screen.texts().contains("4.00 ريال"));
    }

    @Test public void payoutDetailsAreCheckedOnTheDeviceAndSaved() throws Exception {
        earned(3).tap("مكافآتي").tap("تحميل المكافآت").tap("بيانات السحب");
        assertEquals(6,banks().getAdapter().getCount()); assertEquals("مصرف الراجحي",banks().getAdapter().getItem(1));
        // This save lacks the ownership tick; the next lines tick it but pick code 10 against the
        // IBAN's 80, then pick 80 with an Arabic name, and each is refused.
        screen.tap("الرئيسية").tap("مكافآتي"); details("Sara Harbi","sa03 8000 0000 6080 1016 7519","80").tap(SAVE);
        assertEquals(REFUSED,screen.message());
        screen.tap("أؤكد أن الحساب البنكي باسمي والبيانات صحيحة."); banks().setSelection(2); screen.settle().tap(SAVE);
        assertEquals(REFUSED,screen.message());
        screen.type("اسم صاحب الحساب بالإنجليزية","سارة"); banks().setSelection(1); screen.settle().tap(SAVE);
        assertEquals(REFUSED,screen.message());
        screen.type("اسم صاحب الحساب بالإنجليزية","Sara Harbi").tap(SAVE);
        // The spaced, lower-case IBAN is stored upper-cased without spaces.
        assertEquals("SA0380000000608010167519",me.profile.getString("iban"));
        assertTrue(screen.texts().containsAll(List.of("Sara Harbi\nالآيبان المنتهي بـ 7519","الصافي بعد الرسوم: 3.00 ريال")));
    }

    @Test public void withdrawalOpensAtTheMinimumReservesOnceAndShowsTheFee() throws Exception {
        earned(19).tap("مكافآتي").tap("تحميل المكافآت"); details("Sara Harbi","SA1310000000000000012345","10").tap("أؤكد أن الحساب البنكي باسمي والبيانات صحيحة.").tap(SAVE);
        // 19 matches give 1900 halalas, below the 2000 minimum, so the request button stays
        // disabled until the twentieth.
        assertFalse(screen.find("طلب سحب الرصيد").isEnabled());
        complete(1).tap("تحديث الرصيد").tap("طلب سحب الرصيد");
        // 2000 gross less the 600 fee leaves 1400 net, shown as 14.00.
        assertTrue(screen.message().contains("مبلغ السحب: 20.00 ريال\nرسوم التحويل: 6.00 ريال\nالصافي: 14.00 ريال"));
        screen.confirm();
        assertEquals("تم تسجيل طلب السحب للمراجعة.",screen.message());
        // The whole 2000 moves to reserved, leaving 0.00 available, and the pending request blocks
        // another.
        assertTrue(screen.texts().containsAll(List.of("0.00 ريال","طلبك قيد المراجعة. لا يمكن تقديم طلب آخر حتى اكتماله أو رفضه."))); assertFalse(screen.find("طلب سحب الرصيد").isEnabled());
        JSONObject request=server.answer("payout/state",me,Api.obj()).getJSONArray("requests").getJSONObject(0);
        assertTrue(screen.texts().contains("طلب "+request.getString("id")+"\nقيد مراجعة الصرف\nالصافي 14.00 ريال"));
        // Sending the same request id again leaves one request and 2000 reserved, so a repeat does
        // not reserve twice.
        JSONObject again=server.answer("payout/request",me,Api.obj("id",request.getString("id"),"gross_halalas",2000,"fee_halalas",600));
        assertEquals(1,again.getJSONArray("requests").length()); assertEquals(2000,again.getInt("reserved_halalas"));
    }
}
