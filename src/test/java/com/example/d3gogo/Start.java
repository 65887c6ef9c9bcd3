package com.example.d3gogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, with Robolectric as the host: opens the activity as a caller opens a channel, with the extras
 * -DchName and -DchUrl, ticks the checkbox on -Dalways=true, taps the entries -Dtap=N[,N...] and prints each screen.
 * Run alone: mvn test -Dtest=Start -DchName=... -DchUrl=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
 String chName = System.getProperty("chName");
 String chUrl = System.getProperty("chUrl");

 @Test
 public void start() {
  ResolutionSelectorActivity a = show();
  for(String t : System.getProperty("tap", "").split(",")) {
   if(t.isEmpty())
    continue;
   AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
   // The dialog is modal: the user closes it with "V redu" before tapping the list.
   if(d != null && d.isShowing())
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
   System.out.println("Tap [" + t + "]");
   tap(a, Integer.parseInt(t.trim()));
   print(a);
   if(a.isFinishing()) {
    System.out.println("Opening the channel again");
    a = show();
   }
  }
 }

 ResolutionSelectorActivity show() {
  ResolutionSelectorActivity a = open(chName, chUrl);
  for(View v : entries(a))
   if(v instanceof CheckBox && Boolean.getBoolean("always"))
    ((CheckBox) v).setChecked(true);
  print(a);
  return a;
 }

 /** Starts the activity with these extras (a null one left out) and waits for its fetch to end. */
 static ResolutionSelectorActivity open(String chName, String chUrl) {
  // The fetch runs on the calling thread; its result is then delivered by the main looper.
  ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  Intent i = new Intent().putExtra("chName", chName).putExtra("chUrl", chUrl);
  ResolutionSelectorActivity a = Robolectric.buildActivity(ResolutionSelectorActivity.class, i).setup().get();
  shadowOf(Looper.getMainLooper()).idle();
  return a;
 }

 /** The visible entries of the resolution list, in order. */
 static List<TextView> entries(ResolutionSelectorActivity a) {
  ViewGroup ll = a.findViewById(R.id.linearlayout_resolution_list);
  List<TextView> l = new ArrayList<>();
  for(int n = 0; n < ll.getChildCount(); n++)
   if(ll.getChildAt(n).getVisibility() == View.VISIBLE)
    l.add((TextView) ll.getChildAt(n));
  return l;
 }

 static void tap(ResolutionSelectorActivity a, int n) {
  entries(a).get(n).performClick();
  shadowOf(Looper.getMainLooper()).idle();
 }

 static void print(ResolutionSelectorActivity a) {
  System.out.println(((TextView) a.findViewById(R.id.textview_title)).getText());
  List<TextView> e = entries(a);
  for(int n = 0; n < e.size(); n++)
   System.out.println(" [" + n + "] " + (e.get(n) instanceof CheckBox ? (((CheckBox) e.get(n)).isChecked() ? "[x] " : "[ ] ") : "") + e.get(n).getText());
  AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
  if(d != null && d.isShowing())
   System.out.println("Dialog: " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
  Intent s = shadowOf(a).getNextStartedActivity();
  if(s != null)
   System.out.println("Started: " + s.getAction() + " " + s.getData());
  if(a.isFinishing())
   System.out.println("Activity closed");
 }
}
