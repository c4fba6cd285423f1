/*
 * Drives AudioCacheService through its commands and direct calls against a local HTTP server, and
 * checks the broadcasts, cache maps and files that result. setUp starts a server that answers
 * every path with SONG, records every AudioCache broadcast and creates the service. Tests send
 * commands with start, then either run the services the app asked to start with
 * runStartedServices, or build one by hand to control its timing. await repeats that until a
 * broadcast arrives, so work done by loaders, savers and downloaders is waited on rather than
 * assumed.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvelin.ebietgademp3offlinefullalbum.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService started and bound as Android does, with the services it starts run as the
 * device would run them, and audio served over HTTP on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the tests build; it ends in a dot so a name
     * joins straight on.
     */
    private static final String PKG = "com.lanvelin.ebietgademp3offlinefullalbum.";
    /**
     * Body of every HTTP answer; its length is sent as the content length, and downloaded files
     * are compared to it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    /**
     * Opened once a /slow request has sent its first 1000 bytes and paused.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets a paused /slow request send the rest; the handler also goes on by itself after 5
     * seconds, so it never blocks past a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every matching AudioCache broadcast in the order it was received; await scans it from the
     * start each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each command so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML type, which the service is expected to reject as
            // audio; every other path is served as MPEG audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client that stops reading after the first
            // chunk sees a short body.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                // Only /slow paths pause between the first 1000 bytes and the rest, which gives
                // the cancel test a moment when the download is surely in progress.
                if (path.startsWith("/slow")) {
                    slowStarted.countDown();
                    slowRelease.await(5, TimeUnit.SECONDS);
                }
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The eight AudioCache broadcasts the tests wait for, each as PKG plus
        // "AudioCache.broadcast." plus the name.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts sent with
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but not started; each test starts it through start or calls its
        // methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the service before stopping the server, with no delay for open exchanges.
        controller.destroy();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the service with the action and extras given as name, value pairs. */
    private void start(String action, Object... extras) {
        // An explicit intent aimed at AudioCacheService, with the action built from PKG and the
        // given name and no data URI.
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras come in name, value pairs, so an odd count would run past the array. For example
        // start("SAVE_CACHE", "FILENAME", "cache1", "ONLY_IF_CHANGED", true) puts the String
        // "cache1" under PKG + "extra.FILENAME" and the boolean true under PKG +
        // "extra.ONLY_IF_CHANGED". Any value that is not a Boolean is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(PKG + "extra." + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(PKG + "extra." + extras[i], (String) extras[i + 1]);
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs each service that was started, as the device would, and delivers the broadcasts. */
    private void runStartedServices() throws Exception {
        // Runs the work queued on the main looper first, so that broadcasts are delivered and any
        // services it starts are recorded before the loop below.
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric, starting a service only records the intent. This takes each recorded
        // intent in turn and runs a new instance of its service with start id 1.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so only explicit intents can be run
            // here.
            Class<? extends Service> serviceClass = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(serviceClass, next).create().startCommand(0, 1);
        }
    }

    /** Waits for the AudioCache broadcast name, running the services and broadcasts that lead to it. */
    private Intent await(String name) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds in all, before the test fails.
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            // Every broadcast received so far is searched, not only new ones, so a name that
            // already arrived is returned at once.
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PKG + "AudioCache.broadcast." + name)) {
                    return intent;
                }
            }
            // The pause gives the HTTP server and the background threads of the started services
            // time to move on.
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no " + name + " in " + broadcasts);
        return null;
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        // Holds up to 10 entries and has no deletion listener; it is filled from the named app
        // file, independent of the service's own map.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesIntoCacheThenFindsItThere() throws Exception {
        String uri = url("song.mp3");
        start("DOWNLOAD", "FROM_URI", uri);

        // DOWNLOADED is awaited first; DOWNLOADING arrived before it and is still in the list, so
        // the next await returns straight away.
        assertEquals(uri, await("DOWNLOADED").getStringExtra(PKG + "extra.FROM_URI"));
        assertNotNull(await("DOWNLOADING"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // A second request for a cached URI is expected to answer ALREADY_IN_CACHE with the file
        // path and start no downloader.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(service.getFilePath(uri), await("ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // nothing to download: the service does not go back to the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = url("page.html");
        // Calling download directly returns true once the request is queued.
        assertTrue(service.download(uri));

        // The error's FILE extra is expected to carry the content type the server sent.
        assertTrue(await("ERROR").getStringExtra(PKG + "extra.FILE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    /**
     * Reads the progress stored in the notification posted under audio_download_notification; the
     * tests expect it to count bytes received.
     */
    private static int progress(NotificationManager notificationManager) {
        Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        return notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void stoppingDownloaderCancels() throws Exception {
        String uri = url("slow.mp3");
        service.download(uri);
        // The queued FileDownloader intent is run by hand rather than through runStartedServices,
        // so the test keeps its controller and can destroy it mid-transfer.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Waits until the server has sent its first 1000 bytes and paused.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // the first bytes show in the download notification
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification shows those 1000 bytes, idling the main looper so that
        // progress updates are delivered.
        for (int i = 0; i < 500 && progress(notificationManager) != 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1000, progress(notificationManager));

        // The downloader is destroyed while the server is paused, and only then is the server
        // released, so the transfer is cut off before it can finish.
        downloader.destroy();
        slowRelease.countDown();

        // Cancelling is expected to set CANCELLED and to leave neither the final file nor the
        // temporary one behind.
        for (int i = 0; i < 500 && service.getItem(uri).status != CacheStatus.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void emptyUriOrOfflineGivesFalse() {
        // An empty URI is refused first; then a null active network makes the device offline, and
        // that is refused too, with no downloader started and no foreground notification shown.
        assertFalse(service.download(""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("kept.mp3");
        // The entry is marked retained, and its file is written straight to the cache path as if
        // it had been downloaded; mkdirs creates the cache directory in case it is missing.
        service.setRetained(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);

        // DELETE is expected to remove the file and to broadcast its path as TO_PATH.
        start("DELETE", "FROM_URI", uri);

        assertEquals(file.getPath(), await("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadBringsEntriesBack() throws Exception {
        service.setRetained("http://a/1.mp3", true);
        service.setStatus("http://a/1.mp3", CacheStatus.DOWNLOADED);
        // The saved file is then read back into a separate map, to show that it was really
        // written.
        start("SAVE_CACHE", "FILENAME", "cache1");
        assertEquals("cache1", await("SAVED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(readCacheFile("cache1").isCached("http://a/1.mp3"));

        // nothing changed since: no second save
        start("SAVE_CACHE", "FILENAME", "cache1", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());

        // a change made after the saver wrote, before its SAVED arrives, is still to be saved
        start("SAVE_CACHE", "FILENAME", "cache1");
        // The saver is built by hand, and its own looper, read from its mServiceLooper field, is
        // idled so that it does its work now.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(5);
        // The change lands before the main looper has delivered the saver's SAVED, which happens
        // on the next idle.
        service.setStatus("http://a/2.mp3", CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        start("SAVE_CACHE", "FILENAME", "cache1", "ONLY_IF_CHANGED", true);
        // A saver is started again, so the later SAVED did not clear the change made after the
        // write.
        assertNotNull(shadowOf(app).getNextStartedService());
        runStartedServices();

        // Registering cache1 with no map means switching to it starts from an empty map, which a
        // loader fills later.
        AudioCacheService.registerCache("cache1", null);
        service.switchCache("cache1", false);
        // Right after the switch the entry is not there yet; it appears only after LOADED.
        assertFalse(service.contains("http://a/1.mp3"));
        assertEquals("cache1", await("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertSame(AudioCacheService.getCache("cache1"), service.cacheMap);
    }

    @Test
    public void loadOfMissingFileEndsInError() throws Exception {
        // Loading a file that was never written is expected to end in ERROR and to register no
        // map.
        start("LOAD_CACHE", "FILENAME", "nofile");
        assertNotNull(await("ERROR"));
        assertNull(AudioCacheService.getCache("nofile"));
    }

    @Test
    public void mergeAndDeleteFoldsCurrentEntriesIntoOtherFile() throws Exception {
        service.setRetained("http://a/old.mp3", true);
        start("SAVE_CACHE", "FILENAME", "old");
        await("SAVED");
        // After the switch, the new entry exists only in the current map, while old.mp3 exists
        // only in the saved file.
        service.switchCache("current", false);
        service.setRetained("http://a/new.mp3", true);
        // Clearing the list means only broadcasts sent after this point count for the awaits
        // below.
        broadcasts.clear();

        // The loader is started by the test itself; await runs it through runStartedServices.
        Intent loader = new Intent(app, AudioCacheLoader.class);
        loader.putExtra(PKG + "extra.FILENAME", "old");
        loader.putExtra(PKG + "extra.MERGE_AND_DELETE", true);
        app.startService(loader);

        assertEquals("old", await("LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(service.isCached("http://a/old.mp3"));
        assertTrue(service.isCached("http://a/new.mp3"));
        // The merge is expected to keep the current map and registration, drop the registration of
        // old, record old as not found in the preferences, and delete its file in the background,
        // which the loop polls for.
        assertSame(service.cacheMap, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("old"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
        for (int i = 0; i < 500 && app.getFileStreamPath("old").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        // The download is queued while the cache is first but runs only after the switch to
        // second, so the finished entry is expected in the file named first and not in the current
        // map.
        service.switchCache("first", false);
        runStartedServices();
        String uri = url("song.mp3");
        service.download(uri);
        Intent request = shadowOf(app).getNextStartedService();
        service.switchCache("second", false);
        runStartedServices();
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);

        assertEquals(uri, await("DOWNLOADED").getStringExtra(PKG + "extra.FROM_URI"));
        assertTrue(readCacheFile("first").isCached(uri));
        assertFalse(service.contains(uri));
    }

    @Test
    public void boundClientUsesTheService() throws Exception {
        // onBind is expected to return a ServiceBinder, so the unchecked cast gives back the
        // service itself.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = binder.getService();
        String uri = url("bound.mp3");

        // Setting a status broadcasts STATUS_CHANGE, with the status name in STATUS and the URI in
        // FILE.
        bound.setStatus(uri, CacheStatus.QUEUED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(PKG + "extra.STATUS"));
        assertEquals(uri, change.getStringExtra(PKG + "extra.FILE"));

        bound.setProgress(uri, 50);
        assertEquals(50, bound.getItem(uri).progress);
        assertTrue(bound.contains(uri));
        assertFalse(bound.isCached(uri));
        // The file path lies inside the cache directory, and the temporary path is that path plus
        // TEMP_SUFFIX.
        assertTrue(bound.getFilePath(uri).startsWith(bound.getCacheDirectory() + "/"));
        assertEquals(bound.getFilePath(uri) + FileDownloader.TEMP_SUFFIX, bound.getTempPath(uri));
        // An unknown URI is expected to give an item with READY status.
        assertEquals(CacheStatus.READY, bound.getItem(url("other.mp3")).status);
        assertTrue(bound.download(uri));
        assertEquals(CacheStatus.QUEUED, bound.getItem(uri).status);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mapDropsLeastRecentlyUsedAndItsUnkeptFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of capacity 2 whose listener records each reported deletion as the URI and the
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        for (String name : new String[]{"a", "b"}) {
            map.setStatus(name, CacheStatus.DOWNLOADED);
            // An empty file is made for each entry so that eviction has a file to keep or delete.
            new File(map.getDirectory()).mkdirs();
            new FileOutputStream(map.getFilePath(name)).close();
        }
        map.setRetained("b", true);
        // Reading a makes it recently used, which leaves b as the least recently used entry.
        map.getItem("a");
        // A third entry goes over the capacity of 2, so b is dropped.
        map.setStatus("c", CacheStatus.QUEUED);
        // b, least recently used, goes; its file is retained and stays
        assertFalse(map.contains("b"));
        assertTrue(new File(map.getFilePath("b")).exists());
        // d pushes out a, now the least recently used. Its file is not retained, so it is deleted
        // and reported to the listener; the loop idles the main looper until that report arrives.
        // Only a is reported, since b's retained file was kept.
        map.setStatus("d", CacheStatus.QUEUED);
        assertFalse(map.contains("a"));
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[a true]", deleted.toString());
        assertFalse(new File(map.getFilePath("a")).exists());
    }
}
