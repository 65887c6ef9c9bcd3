/*
 * Lets the user pick a stream variant for a channel named in the launching intent, then hands the
 * chosen URL to another app through ACTION_VIEW. onCreate reads the name and URL extras and calls
 * refreshResolutions. That method fills the resolutions list on a background thread, either by
 * parsing an HLS master playlist or, when the URL holds "%s", by building two fixed variants.
 * onPostExecute then opens the best match for a saved default bandwidth directly, shows an error
 * dialog with a retry button, or calls repaintResolutions to list one button per entry. Ticking
 * the checkbox before choosing stores the entry's bandwidth under "defaultbw", which the next
 * refresh reads.
 */
package com.example.d3gogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ResolutionSelectorActivity extends Activity {
 /**
  * Serves both as the dialog id matched in onCreateDialog and as the background task's failure
  * result, since onPostExecute treats any result above zero as an error.
  */
 private static final int DIALOG_ERROR_DOWNLOADING = 4097;


 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_resolution_selector);

  Intent i = getIntent();
  chName = i.getStringExtra("chName");
  chUrl = i.getStringExtra("chUrl");

  // Both extras are required; if either is missing the activity closes before any fetch starts.
  if(chName == null || chUrl == null) {
   finish();
  }
  else {
   ((TextView) findViewById(R.id.textview_title)).setText("Ime kanala: " + chName);

   refreshResolutions();
  }

 }

 String chName = null;
 String chUrl = null;
 /**
  * Filled on the background thread in doInBackground and read on the UI thread by
  * repaintResolutions after onPostExecute.
  */
 ArrayList <Resolution> resolutions = new ArrayList <Resolution>();

 /**
  * Fetches the channel playlist in the background and either opens the default resolution, lists the available resolutions or shows an error dialog
  */
 private void refreshResolutions() {
  new AsyncTask <Void, Integer, Integer>() {

   // Set only when a saved default bandwidth matches an entry; onPostExecute then opens it without
   // showing the list.
   Resolution defaultRes = null;

   @Override
   protected Integer doInBackground(Void... arg0) {
    HttpURLConnection epuConn = null;
    InputStream epIS = null;

    try {
     Resolution topRes = null;

     SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ResolutionSelectorActivity.this);

     // -1 means nothing is saved; the matching checks below require a value above zero, so no
     // entry is opened automatically in that case.
     int defaultBW = sp.getInt("defaultbw", -1);

     // A "%s" placeholder selects the fixed-template branch, which makes no network request.
     if(!chUrl.contains("%s")) {
      URL epu = new URL(chUrl);

      epuConn = (HttpURLConnection) epu.openConnection();
      epuConn.setRequestMethod("GET");
      epuConn.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:21.0) Gecko/20100101 Firefox/21.0");
      epuConn.setDoInput(true);

      Log.v("D3GoGo", "Loading '" + chUrl + "'");

      epuConn.connect();
      epuConn.getContentLength();

      Log.v("D3GoGo", "Response: " + epuConn.getResponseCode());
      epIS = epuConn.getInputStream();

      InputStreamReader isr = new InputStreamReader(epIS);
      BufferedReader br = new BufferedReader(isr);

      String line;
      int bandwidth = -1;
      String resolution = null;

      resolutions.clear();

      // The first entry is the master playlist itself, with bandwidth -1 and a null resolution,
      // which toString labels as the automatic choice.
      resolutions.add(new Resolution(-1, null, chUrl));

      while((line = br.readLine()) != null) {
       // Attributes after the colon are split on commas, so
       // "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720" yields bandwidth 1280000 and
       // resolution "1280x720".
       if(line.startsWith("#EXT-X-STREAM-INF")) {
        bandwidth = -1;
        line = line.substring(line.indexOf(':') + 1);

        String[] es = line.split(",");

        for(int idx = 0; idx < es.length; idx++) {
         if(es[idx].startsWith("BANDWIDTH")) {
          es[idx] = es[idx].substring(es[idx].indexOf('=') + 1);

          bandwidth = -1;

          // An unparsable value leaves bandwidth at -1, so the URI line that follows is not added.
          try {
           bandwidth = Integer.parseInt(es[idx]);
          }
          catch(NumberFormatException nfe) {
          }
         }
         else if(es[idx].startsWith("RESOLUTION")) {
          resolution = es[idx].substring(es[idx].indexOf('=') + 1);
         }
        }

        // A variant with a bandwidth but no RESOLUTION attribute is still kept, labelled "?".
        if(bandwidth > 0 && resolution == null)
         resolution = "?";
       }
       else if(line.startsWith("#")){
        resolution = null;
        bandwidth = -1;
       }
       else {
        if(bandwidth > -1 && resolution != null) {
         // Relative URIs are resolved against the playlist URL.
         String url = new URL(epu, line).toString();
         Resolution r = new Resolution(bandwidth, resolution, url);

         resolutions.add(r);

         // Keeps the highest bandwidth not above the saved one; with 1000000 saved and variants of
         // 500000, 800000 and 1500000, the 800000 variant wins.
         if(defaultBW > 0 && bandwidth <= defaultBW && (topRes == null || topRes.bandwidth < bandwidth)) {
          topRes = r;
         }
        }

        // Reset after each URI, so a further URI without its own stream-info line is skipped.
        resolution = null;
        bandwidth = -1;
       }
      }
     }
     else {
      resolutions.clear();
      // The placeholder is replaced by "" or "mbit-"; with 1000000 saved the 500000 entry is
      // picked, with 2000000 saved the 1200000 one.
      Resolution[] ra = new Resolution[] {
        new Resolution(500000, "ni\u017eja", chUrl.replace("%s", "")),
        new Resolution(1200000, "vi\u0161ja", chUrl.replace("%s", "mbit-"))
      };

      for(int idx = 0; idx < ra.length; idx++) {
       resolutions.add(ra[idx]);

       if(defaultBW>0 && ra[idx].bandwidth <= defaultBW && (topRes == null || topRes.bandwidth < ra[idx].bandwidth)) {
        topRes = ra[idx];
       }
      }
     }

     if(topRes != null) {
      defaultRes = topRes;
     }
    }
    catch (MalformedURLException e) {
     e.printStackTrace();
     return DIALOG_ERROR_DOWNLOADING;
    }
    catch (ProtocolException e) {
     e.printStackTrace();
     return DIALOG_ERROR_DOWNLOADING;
    }
    catch (IOException e) {
     e.printStackTrace();
     return DIALOG_ERROR_DOWNLOADING;
    }
    finally {
     if(epuConn != null)
      epuConn.disconnect();
     if(epIS != null) {
      try {
       epIS.close();
      } catch (IOException e) {
       e.printStackTrace();
      }
     }
    }
    return 0;
   }

   @Override
   protected void onPostExecute(Integer result) {
    // The activity finishes once the matched stream is handed off.
    if(defaultRes != null) {
     Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultRes.url));
     startActivity(i);

     finish();
    }

    // The retry button replaces the list; clicking it hides the button and runs the fetch again.
    if(result > 0) {
     showDialog(result);

     LinearLayout ll = findViewById(R.id.linearlayout_resolution_list);
     ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

     ll.removeAllViews();
     Button b = new Button(ResolutionSelectorActivity.this);
     b.setLayoutParams(lp);
     b.setText("Poskusi znova");
     b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       v.setVisibility(View.GONE);

       refreshResolutions();
      }
     });
     ll.addView(b);
    }
    else {
     repaintResolutions();
    }
   }
  }.execute();
 }

 boolean alwaysChoose = false;

 /**
  * Rebuilds the list in the order of resolutions; each button's tag holds its Resolution, so one
  * shared listener serves every button.
  */
 private void repaintResolutions() {
  LinearLayout ll = findViewById(R.id.linearlayout_resolution_list);
  ll.removeAllViews();
  ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  View.OnClickListener ocl = new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    Resolution r = (Resolution) v.getTag();
    Log.v("D3GoGo", "Stream: " + r.toString());

    // Saving the automatic entry stores -1, which never matches later, so the list is shown again
    // next time.
    if(alwaysChoose) {
     SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ResolutionSelectorActivity.this);
     SharedPreferences.Editor spe = sp.edit();
     spe.putInt("defaultbw", r.bandwidth);
     // commit writes synchronously, so the value is stored before the activity finishes.
     spe.commit();
    }

    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(r.url));
    startActivity(i);

    finish();
   }
  };

  for(int i = 0; i < resolutions.size(); i++) {
   Resolution c = resolutions.get(i);

   Button b = new Button(ResolutionSelectorActivity.this);
   b.setLayoutParams(lp);
   b.setText(c.toString());
   b.setTextSize(32);
   b.setTag(c);
   b.setOnClickListener(ocl);

   ll.addView(b);
  }

  CheckBox cb = new CheckBox(ResolutionSelectorActivity.this);
  cb.setLayoutParams(lp);
  cb.setText("Vedno odpri to resolucijo (ta nastavitev se lahko ponastavi iz glavnega menija)");
  cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The flag is read only when a button is clicked, so the box must be ticked before choosing.
    alwaysChoose = isChecked;
   }
  });
  ll.addView(cb);
 }

 @Override
 protected Dialog onCreateDialog(int id) {
  Dialog dialog;
  switch(id) {
  case DIALOG_ERROR_DOWNLOADING:
   dialog = new AlertDialog.Builder(this)
   .setTitle("Napaka")
   .setMessage("Ni bilo mogo\u010de sneti podatkov. Omogo\u010dite internetno povezavo.")
   .setPositiveButton("V redu", null)
   .create();

   return dialog;

  default:
   dialog = super.onCreateDialog(id);
   break;
  }
  return dialog;
 }

 private class Resolution implements Comparable <Resolution> {
  public String resolution = null;
  public String url = null;
  public int bandwidth = 0;

  public Resolution(int bandwidth, String resolution, String url) {
   this.bandwidth = bandwidth;
   this.resolution = resolution;
   this.url = url;
  }

  @Override
  public String toString() {
   DecimalFormat df = new DecimalFormat("#.##");
   // Bandwidth is shown in units of 1048576 bits per second, so 1200000 displays as "1.14 Mb/s".
   return resolution==null?"Izberi samodejno":(resolution + " (" + df.format(bandwidth / (1024d*1024d)) + " Mb/s)");
  }

  @Override
  public int compareTo(Resolution another) {
   // Orders entries by ascending bandwidth.
   return bandwidth - another.bandwidth;
  }
 }
}
