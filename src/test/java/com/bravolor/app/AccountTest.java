/*
 * Robolectric tests of the start page, sign-up, sign-in, sign-out, account deletion and the links
 * pages, each driving MainActivity through Screen against its own StandInServer. Screen finds
 * views by their visible text, so each expected string must match the page exactly. Server-side
 * state such as users and credits is read or changed directly on the server object.
 */
package com.bravolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1, 2, 3 and 13: start, account, sign out and delete, packs and links.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new server and activity for each test keeps accounts from carrying over between tests;
     * Screen points the app at this server before the activity is built.
     */
    private final StandInServer server=Screen.server(); private final Screen screen=new Screen(server);
    @After public void stop(){ server.stop(); }

    @Test public void startShowsHeaderActionsAndTabsAndBackGoesHome(){
        TextView logo=(TextView)screen.find("مُروح");
        assertEquals("BlakaHollow-Regular.ttf",shadowOf(logo.getTypeface()).getFontDescription().getFamilyName());
        assertTrue(((android.view.ViewGroup)screen.activity.findViewById(android.R.id.content)).getChildAt(0).getBackground() instanceof Asphalt);
        for(String action:new String[]{"ابحث عن موقف","أنا على وشك المغادرة"}) assertEquals(0xFFFFD12C,((GradientDrawable)screen.find(action).getBackground()).getColor().getDefaultColor());
        assertTrue(screen.texts().containsAll(List.of("دخول","الرئيسية","أنا مغادر","مكافآتي","عملياتي")));
        screen.tap("مكافآتي"); screen.activity.onBackPressed(); screen.settle();
        assertTrue(screen.texts().contains("ابحث عن موقف"));
    }

    @Test public void accountIsCreatedSignedOutAndSignedInAgain(){
        screen.signUp("sara@mail.sa");
        assertTrue(screen.texts().containsAll(List.of("sara@mail.sa","رصيد المطابقات: 0","حسابي")));
        screen.tap("تسجيل الخروج").signIn("sara@mail.sa");
        assertTrue(screen.texts().contains("sara@mail.sa"));
    }

    @Test public void badInputIsRefusedOnTheDeviceAndByTheServer(){
        screen.tap("دخول").type("البريد الإلكتروني","sara.mail.sa").type("كلمة المرور","secret1").tap("متابعة");
        assertEquals("أدخل البريد وكلمة مرور من ٦ أحرف على الأقل.",screen.message());
        screen.type("البريد الإلكتروني","sara@mail.sa").type("كلمة المرور","12345").tap("متابعة");
        assertEquals("أدخل البريد وكلمة مرور من ٦ أحرف على الأقل.",screen.message());
        // This password has seven characters and the e-mail is valid, so it passes the device
        // check and the refusal text comes from the server.
        screen.type("كلمة المرور","wrong12").tap("متابعة");
        assertEquals("البريد أو كلمة المرور غير صحيحة.",screen.message());
        screen.tap("الرئيسية").signUp("sara@mail.sa").tap("تسجيل الخروج").signUp("sara@mail.sa");
        assertEquals("هذا البريد مسجل مسبقًا. سجّل الدخول.",screen.message());
    }

    @Test public void noConnectionIsToldApart(){
        // With the server stopped the connection fails, which Api reports as an IOException rather
        // than a refusal, so the page shows the no-connection text.
        server.stop(); screen.signIn("sara@mail.sa");
        assertEquals("تعذر الاتصال. تحقق من الإنترنت ثم حاول مجددًا.",screen.message());
    }

    @Test public void signOutAndDeleteEndTheSession(){
        // After sign-out this tab shows the sign-in form in place, which the next line fills in
        // before deleting.
        screen.signUp("sara@mail.sa").tap("تسجيل الخروج").tap("أنا مغادر");
        assertTrue(screen.texts().containsAll(List.of("دخول","حسابك في مُروح","متابعة")));
        screen.type("البريد الإلكتروني","sara@mail.sa").type("كلمة المرور","secret1").tap("متابعة").tap("حذف الحساب وبياناتي").confirm();
        assertTrue(screen.texts().contains("دخول")); assertFalse(server.users.containsKey("sara@mail.sa"));
        screen.signIn("sara@mail.sa");
        assertEquals("البريد أو كلمة المرور غير صحيحة.",screen.message());
    }

    @Test public void packsShowTheBalanceAndLinksOpen(){
        // Credits are set on the server's user record, so a fresh sign-in is needed before the
        // page loads the new balance.
        screen.signUp("sara@mail.sa"); server.users.get("sara@mail.sa").credits=3;
        screen.tap("تسجيل الخروج").signIn("sara@mail.sa");
        screen.tap("الدعم الفني").tap("سياسة الخصوصية").tap("رصيدي والباقات");
        assertTrue(screen.texts().contains("رصيدك الحالي: 3 عمليات"));
        screen.tap("زيارة موقع مُروح");
        for(String url:new String[]{"https://parking.example/#packs","https://help.example/#privacy","mailto:support@help.example"}){ Intent intent=shadowOf(screen.activity).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,intent.getAction()); assertEquals(url,intent.getDataString()); }
    }
}
