/*
 * Runs the template chooser against a real loopback HTTP server: either TemplateServer serving
 * zips from a temporary folder, or a stub that answers with a fixed body. open() points the app at
 * the server through the cyverio.baseUrl system property, waits for the shipped basic template and
 * starts the chooser with one photo. The list then holds basic at row 0 plus whatever the server
 * offers. Downloads finish off the main thread, so the tests poll with await(), which idles the
 * main looper between checks. Progress is read both from the adapter's rows and from observers on
 * the DownloadService binder. tearDown clears the property and stops the last server.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyverio.android.R;
import com.cyverio.android.adapter.TempleteListAdapter;
import com.cyverio.android.app.App;
import com.cyverio.android.download.DownloadService;
import com.cyverio.android.host.AppHost;
import com.cyverio.android.template.TemplateEditActivity;
import com.cyverio.android.template.dto.TemplateDto;
import com.cyverio.android.widget.DownloadProgressView;
import com.cyverio.server.TemplateServer;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Choosing a template: the list from the server, downloads, and the editor. */
@RunWith(RobolectricTestRunner.class)
public class ChooseTemplateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the last server given to open() so tearDown can stop it.
     */
    private HttpServer server;
    private Activity activity;
    private DownloadService service;

    @After
    public void tearDown() {
        // The property must not carry over into later tests, which would otherwise reach a stopped
        // server's port.
        System.clearProperty("cyverio.baseUrl");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newTemplateIsListedDownloadedAndOpensInTheEditor() throws Exception {
        File dir = tmp.newFolder();
        zip(dir, "basic");
        File spring = zip(dir, "spring");
        open(TemplateServer.start(local(), dir));
        // Row 0 is the shipped basic template and row 1 is the new spring one; isLoaded 2 in the
        // database marks a template that is listed but not yet downloaded.
        assertEquals(2, items().size());
        assertEquals("spring", items().get(1).templateName);
        assertEquals(2, App.getDBDao().getTemplate("spring").isLoaded);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bubble_image).getVisibility());

        // Two taps on the row start its download, the same sequence the other download tests use.
        tap(1);
        tap(1);
        await(() -> items().get(1).isLoaded == 1);
        // The saved file must match the served zip byte for byte.
        assertArrayEquals(Files.readAllBytes(spring.toPath()), Files.readAllBytes(new File(App.getTemplateFilePath("spring")).toPath()));
        assertEquals(1, App.getDBDao().getTemplate("spring").isLoaded);
        // Once the download is in, the spring template has three sub-layouts, taken from the
        // copied basic entries.
        assertEquals(3, App.getDBDao().getTemplate("spring").subLayoutList.size());

        activity.findViewById(R.id.viewPager).findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // TemplateEditActivity's extras are keyed by its class name plus a suffix.
        String key = TemplateEditActivity.class.getName();
        assertEquals(TemplateEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("spring", edit.intent.getStringExtra(key + "_TEMPLATE_NAME"));
        assertEquals(App.getTemplateFilePath("spring"), edit.intent.getStringExtra(key + "_TEMPLATE_PATH"));
        // One path is passed, matching the single photo that open() gave the chooser.
        assertEquals(1, edit.intent.getStringArrayExtra(key + "_PHOTOS").length);

        // The editor could not load it: the template is to be downloaded again.
        shadowOf(activity).receiveResult(edit.intent, TemplateEditActivity.RESULT_TEMPLATE_ERROR, null);
        assertEquals(2, App.getDBDao().getTemplate("spring").isLoaded);
    }

    @Test
    public void errorStatusAndBadJsonShowTheirMessageAndLeaveTheList() throws Exception {
        // The first answer is well-formed JSON with status 0 and its own message; the second is a
        // body that is not JSON at all.
        String[] answers = {"{\"status\":0,\"message\":\"Server busy\"}", "not json"};
        String[] toasts = {"Server busy", RuntimeEnvironment.getApplication().getString(R.string.http_parse_fail)};
        for (int i = 0; i < answers.length; i++) {
            byte[] body = answers[i].getBytes("UTF-8");
            // Port 0 gives each stub a fresh port, so both rounds can run in one test.
            HttpServer stub = HttpServer.create(local(), 0);
            stub.createContext("/", ex -> {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            stub.start();
            try {
                open(stub);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                // Only the shipped basic row remains after the server's answer is rejected.
                assertEquals(1, items().size());
            } finally {
                stub.stop(0);
            }
        }
    }

    @Test
    public void pausedDownloadResumesToTheWholeFile() throws Exception {
        File dir = tmp.newFolder();
        File spring = zip(dir, "spring");
        CountDownLatch release = new CountDownLatch(1);
        Filter stall = new Filter() {
            @Override
            public void doFilter(HttpExchange ex, Chain chain) throws IOException {
                OutputStream out = ex.getResponseBody();
                // The zip's first answer sends 8 KB, then waits while the download is paused.
                if (ex.getRequestURI().getPath().endsWith(".zip") && release.getCount() > 0) {
                    // While the latch is closed, requests for a zip get this splitting stream; the
                    // request made after countDown passes straight through.
                    ex.setStreams(null, new FilterOutputStream(out) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            // The split relies on the first write carrying more than 8192 bytes,
                            // which the uncompressed zip provides; the remainder is sent only
                            // after the latch opens or ten seconds pass.
                            out.write(b, off, 8192);
                            out.flush();
                            try {
                                release.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                            out.write(b, off + 8192, len - 8192);
                        }
                    });
                }
                chain.doFilter(ex);
            }

            @Override
            public String description() {
                return "stall";
            }
        };
        open(TemplateServer.start(local(), dir, stall));
        // Every state the binder reports is recorded, so the pause can be found after the fact.
        List<Integer> states = new ArrayList<>();
        ((DownloadService.DownloadBinder) service.onBind(null)).addObserver(info -> states.add(info.mDownlaodState));
        tap(1);
        tap(1);
        // The third tap, made while the server is stalled mid-file, pauses the download.
        await(() -> items().get(1).downloadState == TemplateDto.DOWNLOAD_STATE_DOING);
        tap(1);
        // Opening the latch after the pause lets the stalled response end; the test then waits for
        // the paused state to be reported.
        release.countDown();
        await(() -> states.contains(DownloadService.DownloadInfo.DOWNLOAD_STATE_PAUSE));
        File file = new File(App.getTemplateFilePath("spring"));
        // Only part of the zip is on disk at this point.
        assertTrue(file.length() < spring.length());

        // A fourth tap resumes the download, and the finished file must equal the whole zip.
        tap(1);
        await(() -> items().get(1).isLoaded == 1);
        assertArrayEquals(Files.readAllBytes(spring.toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadLeavesTheTemplateNotLoaded() throws Exception {
        File dir = tmp.newFolder();
        File gone = zip(dir, "gone");
        File bad = zip(dir, "bad");
        open(TemplateServer.start(local(), dir));
        // After the list: one zip is missing (404), the other arrives whole but is not a zip.
        gone.delete();
        Files.write(bad.toPath(), "not a zip".getBytes("UTF-8"));
        for (int i = 1; i <= 2; i++) {
            String name = items().get(i).templateName;
            tap(i);
            tap(i);
            // A copy of i is needed because the lambda requires an effectively final value.
            int index = i;
            await(() -> items().get(index).downloadState == TemplateDto.DOWNLOAD_STATE_FAILD);
            // A failed download leaves isLoaded at 2, both in the row and in the database.
            assertEquals(2, items().get(i).isLoaded);
            assertEquals(2, App.getDBDao().getTemplate(name).isLoaded);
        }
    }

    @Test
    public void downloadOfAnUnlistedTemplateAndALongerListLeaveTheRowsAlone() throws Exception {
        File dir = tmp.newFolder();
        zip(dir, "spring");
        open(TemplateServer.start(local(), dir));
        // A download that another screen started, of a template this list does not hold.
        zip(dir, "other");
        // Spring's listed URL with the name swapped points the task at a real zip that this list
        // does not show.
        String url = items().get(1).downloadURL.replace("spring", "other");
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(null);
        List<Integer> states = new ArrayList<>();
        binder.addObserver(info -> states.add(info.mDownlaodState));
        // The URL's hash code is the task id here, and the file goes to the other template's
        // storage path.
        binder.addTask(activity, url, url.hashCode(), App.getTemplateFilePath("other"));
        await(() -> states.contains(DownloadService.DownloadInfo.DOWNLOAD_STATE_SUCC));
        // A downloadState of -1 on both rows shows the list ignored progress for a URL it does not
        // hold.
        assertEquals(-1, items().get(0).downloadState);
        assertEquals(-1, items().get(1).downloadState);

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<TemplateDto> longer = new ArrayList<>(items());
        // The third row repeats the first, giving the adapter more rows than it was built with.
        longer.add(items().get(0));
        ((TempleteListAdapter) list.getAdapter()).changeDataSource(longer);
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The holder bound at position 2 must report that same position.
        assertEquals(2, list.findViewHolderForAdapterPosition(2).getAdapterPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressFillsTheLowerPartOfAViewSmallerThanItsArt() {
        // The mark and background art are 40 pixels; the view is 20.
        DownloadProgressView view = new DownloadProgressView(RuntimeEnvironment.getApplication());
        // The view has no parent to lay it out, so it is given 20 by 20 pixels before drawing.
        view.layout(0, 0, 20, 20);
        view.setPause(false);
        view.setCurrentProgress(0.5f);
        Bitmap shot = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // At y = 15, inside the lower half, the fill is opaque and red; at y = 5, above the fill,
        // the pixel keeps alpha 85.
        assertEquals(255, Color.alpha(shot.getPixel(10, 15)));
        assertTrue(Color.red(shot.getPixel(10, 15)) > 100);
        assertEquals(85, Color.alpha(shot.getPixel(10, 5)));
    }

    /** Points the app at server and opens the chooser with one photo, as the photo chooser does. */
    private void open(HttpServer server) throws Exception {
        this.server = server;
        // The chooser's list request reaches this server's port through this property.
        System.setProperty("cyverio.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        AppHost.awaitShippedTemplate("basic");
        service = AppHost.provideDownloadService();
        // The photo passed on is the preview image path of basic's first sub-layout.
        String photo = App.getDBDao().getTemplate("basic").subLayoutList.get(0).previevImage;
        // The reset makes the wait below count only toasts shown by this chooser.
        ShadowToast.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseTemplateActivity.class);
        activity = Robolectric.buildActivity(ChooseTemplateActivity.class, intent.putExtra("extra:intent_photo", new String[] {photo})).setup().get();
        // This returns once the list has failed with a toast or gained a row beyond basic; a
        // server offering nothing new leaves it to time out.
        await(() -> ShadowToast.shownToastCount() > 0 || items().size() > 1);
    }

    private List<TemplateDto> items() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((TempleteListAdapter) list.getAdapter()).getDataSource();
    }

    private void tap(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The 400 ms idle lets the row's click handling and animations settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls 25 ms apart, about ten seconds, idling the main looper each time so work
        // posted from background threads runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    private static InetSocketAddress local() {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    }

    /** The shipped template under another name, stored uncompressed. */
    private static File zip(File dir, String name) throws IOException {
        File file = new File(dir, name + ".zip");
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("templates/basic.zip"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.setLevel(Deflater.NO_COMPRESSION);
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry name has basic replaced by the new name, so the copy is the shipped
                // template under that name.
                out.putNextEntry(new ZipEntry(e.getName().replace("basic", name)));
                in.transferTo(out);
            }
        }
        return file;
    }
}
