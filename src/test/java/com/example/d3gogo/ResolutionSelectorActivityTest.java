/*
 * Robolectric tests for ResolutionSelectorActivity that serve playlists from a loopback HTTP
 * server and check what the activity lists, which URL it opens and what it saves. Before each test
 * a server starts on a free port. Tests put response bodies into a map keyed by request path, and
 * a counter records every request. Each test opens the activity through the Start helpers with a
 * channel name and URL, taps entries, then reads the next started ACTION_VIEW intent, isFinishing
 * and the "defaultbw" preference.
 */
package com.example.d3gogo;

import static com.example.d3gogo.Start.entries;
import static com.example.d3gogo.Start.open;
import static com.example.d3gogo.Start.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResolutionSelectorActivityTest {
 /**
  * Only the first variant carries RESOLUTION, so the second is listed as "?". The expected labels
  * equal bandwidth divided by 1048576, rounded to two places: 500000 gives 0.477, shown as 0.48.
  */
 static final String MASTER = "#EXTM3U\n"
   + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=500000,RESOLUTION=640x360\nlow/index.m3u8\n"
   + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1200000\nhigh/index.m3u8\n";

 HttpServer server;
 /**
  * A concurrent map, because the server thread reads it while a test thread may change it.
  */
 Map<String, String> files = new ConcurrentHashMap<>();
 /**
  * Counts every request, including 404s, so a test can prove that no fetch happened.
  */
 AtomicInteger requests = new AtomicInteger();
 String base;

 @Before
 public void serve() throws IOException {
  // Port 0 lets the system pick a free port; base is then built from the real port.
  server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  server.createContext("/", ex -> {
   requests.incrementAndGet();
   String body = files.get(ex.getRequestURI().getPath());
   byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
   // Unknown paths get 404 with length -1, which tells HttpServer there is no body; 0 would mean
   // chunked.
   ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
   ex.getResponseBody().write(b);
   ex.close();
  });
  server.start();
  base = "http://127.0.0.1:" + server.getAddress().getPort();
  // Every test starts with the master playlist present; failedDownloadOffersARetry removes it.
  files.put("/ch/master.m3u8", MASTER);
 }

 @After
 public void stop() {
  server.stop(0);
 }

 static List<String> texts(ResolutionSelectorActivity a) {
  List<String> l = new ArrayList<>();
  for(TextView v : entries(a))
   l.add(v.getText().toString());
  return l;
 }

 String started(ResolutionSelectorActivity a) {
  // Takes the next started intent off the shadow's queue, so each call sees a later start.
  Intent i = shadowOf(a).getNextStartedActivity();
  assertEquals(Intent.ACTION_VIEW, i.getAction());
  return i.getData().toString();
 }

 void tick(ResolutionSelectorActivity a) {
  List<TextView> e = entries(a);
  ((CheckBox) e.get(e.size() - 1)).setChecked(true);
 }

 SharedPreferences prefs(ResolutionSelectorActivity a) {
  return PreferenceManager.getDefaultSharedPreferences(a);
 }

 ResolutionSelectorActivity master() {
  return open("TV", base + "/ch/master.m3u8");
 }

 void assertListed(ResolutionSelectorActivity a) {
  // Entry 0 is automatic, and 1 and 2 are the variants in playlist order.
  assertEquals(asList("Izberi samodejno", "640x360 (0.48 Mb/s)", "? (1.14 Mb/s)"), texts(a).subList(0, 3));
  assertEquals(4, entries(a).size());
  assertTrue(entries(a).get(3) instanceof CheckBox);
  assertFalse(a.isFinishing());
 }

 @Test
 public void listsTheVariantsOfTheMasterPlaylist() {
  ResolutionSelectorActivity a = master();
  assertEquals("Ime kanala: TV", ((TextView) a.findViewById(R.id.textview_title)).getText().toString());
  assertListed(a);
 }

 @Test
 public void templateUrlGivesTwoVariantsWithoutARequest() {
  String[] urls = { base + "/live/playlist.m3u8", base + "/live/mbit-playlist.m3u8" };
  for(int n = 0; n < 2; n++) {
   // The %s in the URL is filled with "" and "mbit-" to give the two variants, as urls shows,
   // without fetching anything.
   ResolutionSelectorActivity a = open("TV", base + "/live/%splaylist.m3u8");
   assertEquals(asList("ni\u017eja (0.48 Mb/s)", "vi\u0161ja (1.14 Mb/s)"), texts(a).subList(0, 2));
   tap(a, n);
   assertEquals(urls[n], started(a));
  }
  assertEquals(0, requests.get());
 }

 @Test
 public void tapOpensTheVariantInAPlayerAndSavesNothing() {
  ResolutionSelectorActivity a = master();
  tap(a, 1);
  // The relative variant path is resolved against the master's directory /ch/.
  assertEquals(base + "/ch/low/index.m3u8", started(a));
  assertTrue(a.isFinishing());
  assertFalse(prefs(a).contains("defaultbw"));

  // An absolute variant URL is taken as it stands.
  files.put("/ch/abs.m3u8", "#EXT-X-STREAM-INF:BANDWIDTH=500000\nhttp://cdn.example/low.m3u8\n");
  a = open("TV", base + "/ch/abs.m3u8");
  tap(a, 1);
  assertEquals("http://cdn.example/low.m3u8", started(a));
 }

 @Test
 public void tickedChoiceIsRememberedUntilAutomaticIsChosen() {
  ResolutionSelectorActivity a = master();
  tick(a);
  tap(a, 2);
  assertEquals(base + "/ch/high/index.m3u8", started(a));
  // With the box ticked, the chosen variant's bandwidth is stored.
  assertEquals(1200000, prefs(a).getInt("defaultbw", 0));

  a = master();
  // Opening the activity again starts the saved variant at once, with no tap.
  assertEquals(base + "/ch/high/index.m3u8", started(a));
  assertTrue(a.isFinishing());

  // The highest variant not above the saved bandwidth is taken.
  prefs(a).edit().putInt("defaultbw", 1000000).commit();
  a = master();
  // With 1000000 saved, 1200000 is too high and 500000 fits, so low is taken.
  assertEquals(base + "/ch/low/index.m3u8", started(a));
  assertTrue(a.isFinishing());

  // Below every variant nothing is taken, and "Izberi samodejno" saves -1.
  prefs(a).edit().putInt("defaultbw", 100000).commit();
  a = master();
  assertNull(shadowOf(a).getNextStartedActivity());
  tick(a);
  tap(a, 0);
  assertEquals(base + "/ch/master.m3u8", started(a));
  assertEquals(-1, prefs(a).getInt("defaultbw", 0));
  // After -1 is saved, the full list shows again.
  assertListed(master());
 }

 void assertFailed(ResolutionSelectorActivity a) {
  AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
  assertTrue(d.isShowing());
  assertEquals("Napaka", shadowOf(d).getTitle().toString());
  assertEquals(asList("Poskusi znova"), texts(a));
  assertFalse(a.isFinishing());
 }

 @Test
 public void failedDownloadOffersARetry() {
  files.clear();
  ResolutionSelectorActivity a = master();
  assertFailed(a);
  files.put("/ch/master.m3u8", MASTER);
  // Entry 0 is the retry entry; tapping it fetches again now that the playlist exists.
  tap(a, 0);
  assertListed(a);
 }

 @Test
 public void malformedUrlFailsToo() {
  // A URL without a scheme fails the same way as a failed download.
  assertFailed(open("TV", "ni-url"));
 }

 @Test
 public void missingExtrasCloseWithoutARequest() {
  // If either extra is null, the activity closes and makes no request.
  assertTrue(open("TV", null).isFinishing());
  assertTrue(open(null, base + "/ch/master.m3u8").isFinishing());
  assertEquals(0, requests.get());
 }
}
