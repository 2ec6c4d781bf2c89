/*
 * Test helper: runs MainActivity under Robolectric against a StandInServer on this machine and
 * reads and taps its views by their text, as a user would.
 */
package com.bravolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

final class Screen {
    final StandInServer server; final ActivityController<MainActivity> controller; final MainActivity activity;
    /**
     * A fresh stand-in for one test.
     */
    static StandInServer server(){ try{ return new StandInServer(); }catch(java.io.IOException e){ throw new AssertionError(e); } }
    Screen(StandInServer server){ this.server=server; System.setProperty("bravolor.server",server.address()); controller=Robolectric.buildActivity(MainActivity.class).setup(); activity=controller.get(); settle(); }
    /**
     * Runs the main looper until no call is busy, so each worker answer is drawn before the next step.
     */
    Screen settle(){ for(int i=0;i<400;i++){ shadowOf(Looper.getMainLooper()).idle(); if(!(Boolean)ReflectionHelpers.getField(activity,"busy")) return this; try{ Thread.sleep(10); }catch(InterruptedException e){ throw new AssertionError(e); } } throw new AssertionError("call still busy"); }
    /**
     * Every text on the page, top to bottom.
     */
    List<String> texts(){ List<String> all=new ArrayList<>(); walk(content(),view -> { if(view instanceof TextView && view.getVisibility()==View.VISIBLE) all.add(((TextView)view).getText().toString()); return false; }); return all; }
    private View content(){ return activity.findViewById(android.R.id.content); }
    /**
     * The first view, depth first, that wanted accepts, or null.
     */
    private static View walk(View view,java.util.function.Predicate<View> wanted){ if(wanted.test(view)) return view; if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++){ View found=walk(((ViewGroup)view).getChildAt(i),wanted); if(found!=null) return found; } return null; }
    View find(String text){ View found=walk(content(),view -> view instanceof TextView && view.getVisibility()==View.VISIBLE && ((TextView)view).getText().toString().equals(text)); if(found==null) throw new AssertionError("no \""+text+"\" in "+texts()); return found; }
    <T extends View> T find(Class<T> type){ return type.cast(walk(content(),type::isInstance)); }
    Screen tap(String text){ find(text).performClick(); return settle(); }
    /**
     * Types into the field that follows the label.
     */
    Screen type(String label,String value){ View labelView=find(label); ViewGroup parent=(ViewGroup)labelView.getParent(); ((EditText)parent.getChildAt(parent.indexOfChild(labelView)+1)).setText(value); return this; }
    String page(){ return String.join("\n",texts()); }
    /**
     * The message of the top dialog still showing, or "" when none is.
     */
    String message(){ List<android.app.Dialog> shown=org.robolectric.shadows.ShadowDialog.getShownDialogs(); for(int i=shown.size()-1;i>=0;i--) if(shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return String.valueOf(shadowOf((AlertDialog)shown.get(i)).getMessage()); return ""; }
    /**
     * Taps the dialog's positive button and closes it.
     */
    Screen confirm(){ AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return settle(); }
    /**
     * Runs the main looper, moving its clock on by the given milliseconds, until the text shows.
     */
    Screen until(String text,long millis){ shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis)); for(int i=0;i<400 && !texts().contains(text);i++){ try{ Thread.sleep(10); }catch(InterruptedException e){ throw new AssertionError(e); } shadowOf(Looper.getMainLooper()).idle(); } settle(); if(!texts().contains(text)) throw new AssertionError("no \""+text+"\" in "+texts()); return this; }
    /**
     * The address the page's map loaded, or "" without a map.
     */
    String map(){ android.webkit.WebView map=ReflectionHelpers.getField(activity,"map"); return map==null ? "" : shadowOf(map).getLastLoadedUrl(); }
    Screen allowLocation(){ shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION); return this; }
    Screen signIn(String email){ return tap("دخول").type("البريد الإلكتروني",email).type("كلمة المرور","secret1").tap("متابعة"); }
    Screen signUp(String email){ tap("دخول").type("البريد الإلكتروني",email).type("كلمة المرور","secret1").tap("إنشاء حساب جديد").tap("متابعة"); return this; }
    /**
     * A GPS fix of 20 m taken now at the given place.
     */
    Screen fixAt(double latitude,double longitude){ Location location=new Location(LocationManager.GPS_PROVIDER); location.setLatitude(latitude); location.setLongitude(longitude); location.setAccuracy(20); location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos()); shadowOf((LocationManager)activity.getSystemService(LocationManager.class)).simulateLocation(location); return settle(); }
}
