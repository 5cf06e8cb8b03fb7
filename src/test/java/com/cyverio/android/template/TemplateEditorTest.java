/*
 * Opens TemplateEditActivity the way the template chooser does and checks editing on the shipped
 * "basic" template: a filter, text labels, an added sticker, surviving recreation, saving, and the
 * hand-off to the share screen. Other tests check the empty-text rule, the blurred snapshot, the
 * font list and the template error result. Smaller tests drive single parts directly: clip
 * masking, stickers rebuilt from JSON, the date wheels and the page dots. Helpers make photos in a
 * temporary folder, find views by class and send synthetic taps. Loading goes on after setup, so
 * openEditor and awaitLoaded alternate real sleeps with looper time.
 */
package com.cyverio.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.activitys.ShareActivity;
import com.cyverio.android.app.App;
import com.cyverio.android.host.AppHost;
import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.template.dto.TemplatePhotoDto;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.entity.TemplateOutlinkElement;
import com.cyverio.android.template.entity.TemplateStickerElement;
import com.cyverio.android.template.entity.TemplateTextElement;
import com.cyverio.android.template.parser.TemplateOperator;
import com.cyverio.android.template.widget.CalendarPicker;
import com.cyverio.android.template.widget.LabelView;
import com.cyverio.android.template.widget.PhotoView;
import com.cyverio.android.template.widget.SerializablePath;
import com.cyverio.android.template.widget.StickerView;
import com.cyverio.android.template.widget.SuspensionLayout;
import com.cyverio.android.widget.ViewPagerChangeView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The template editor, started as the template chooser starts it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateEditorTest {

    /**
     * Holds each test's photo and sticker files, which are removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void twoPhotosFilterTextAndStickerSurviveRecreationAndAreSavedAndShared() throws Exception {
        // A 40×30 red photo and a 30×40 blue one, so one landscape and one portrait picture fill
        // the two slots.
        ActivityController<TemplateEditActivity> controller = openEditor(photo(40, 30, Color.RED), photo(30, 40, Color.BLUE));
        TemplateEditActivity editor = controller.get();
        View layout = editor.findViewById(R.id.templateLayout);
        List<View> photos = find(layout, PhotoView.class);
        assertEquals(2, photos.size());
        // The second slot must hold a loaded photo as well, not only the first.
        assertNotNull(((PhotoView) photos.get(1)).getPhoto());

        // Tapping the first photo selects it, and the filter handler is then clicked in the
        // floating menu that appears.
        tap(photos.get(0));
        find(editor.getWindow().getDecorView(), SuspensionLayout.class).get(0)
                .findViewById(SuspensionLayout.OnSupensionCallback.HANDLER_FILTER).performClick();
        idle(1000);
        RecyclerView filters = editor.findViewById(R.id.recyclerView_filter);
        // Position 1 must be a filter that turns pure red into a grey. The check below requires
        // the red and blue channels to be equal and the colour to differ from red.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Back closes the filter panel; the filtered centre pixel is read after that.
        editor.onBackPressed();
        idle(1000);
        int filtered = centre(((PhotoView) photos.get(0)).getPhoto());
        assertTrue(filtered != Color.RED && Color.red(filtered) == Color.blue(filtered));

        LabelView label = (LabelView) find(layout, LabelView.class).get(0);
        editText(editor, label, "Hello");
        assertEquals("Hello", ((TemplateTextElement) label.getElement()).getText());

        editor.findViewById(R.id.button_float).performClick();
        idle(500);
        editor.findViewById(R.id.button_addSticker).performClick();
        idle(1000);
        // The first AdapterView inside the sticker pager is its first page, and clicking item 0
        // adds that sticker.
        AdapterView<?> grid = (AdapterView<?>) find(editor.findViewById(R.id.viewPager), AdapterView.class).get(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle(1000);
        // After one addition the layout must hold two StickerViews; the added one is checked after
        // recreation.
        assertEquals(2, find(layout, StickerView.class).size());

        // A configuration change the manifest does not handle: the same collage comes back.
        editor = awaitLoaded(controller.recreate().get());
        // Not finishing shows that the rebuilt editor accepted its saved state. Each check below
        // compares against values taken before recreation.
        assertFalse(editor.isFinishing());
        layout = editor.findViewById(R.id.templateLayout);
        photos = find(layout, PhotoView.class);
        assertEquals(2, photos.size());
        assertEquals(filtered, centre(((PhotoView) photos.get(0)).getPhoto()));
        assertEquals("Hello", ((TemplateTextElement) ((LabelView) find(layout, LabelView.class).get(0)).getElement()).getText());
        List<View> stickers = find(layout, StickerView.class);
        assertEquals(2, stickers.size());
        assertTrue(((StickerView) stickers.get(1)).getElement() instanceof TemplateStickerElement);

        editor.findViewById(R.id.button_float).performClick();
        idle(500);
        editor.findViewById(R.id.save_tv).performClick();
        Intent share = null;
        // Saving runs in the background. This polls up to 200 times, sleeping 20 ms and idling 10
        // ms of looper time each round, for about 4 seconds of real time, until the share start
        // appears.
        for (int i = 0; i < 200 && share == null; i++) {
            Thread.sleep(20);
            idle(10);
            share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("extra:filePath");
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved image must keep the 720 by 1280 ratio within 0.01 at any pixel size; for
        // example, 360×640 passes.
        assertEquals(720f / 1280f, (float) saved.getWidth() / saved.getHeight(), 0.01f);
        List<CompletePhoto> rows = App.getDBDao().getCompletePhoto();
        // The newest complete-photo row must hold the shared path, and a file with the same name
        // must sit in the gallery folder.
        assertEquals(path, rows.get(rows.size() - 1).filePath);
        assertTrue(new File(App.getGalleryDir(), new File(path).getName()).isFile());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void confirmingAnEmptyTextRemovesTheLabel() throws Exception {
        TemplateEditActivity editor = openEditor(photo(20, 20, Color.RED)).get();
        View layout = editor.findViewById(R.id.templateLayout);
        // Confirming no text must remove the label instead of keeping an empty one.
        editText(editor, (LabelView) find(layout, LabelView.class).get(0), "");
        assertTrue(find(layout, LabelView.class).isEmpty());
    }

    @Test
    public void theTextPanelsBlurredSnapshotLeavesTheScreensOwnCacheUsable() throws Exception {
        TemplateEditActivity editor = openEditor(photo(20, 20, Color.RED)).get();
        editText(editor, (LabelView) find(editor.findViewById(R.id.templateLayout), LabelView.class).get(0), "Hi");
        // Child 0 of the decor view is the window's content. Its drawing cache must still be a
        // live bitmap after the text panel has taken its blurred snapshot.
        View content = ((ViewGroup) editor.getWindow().getDecorView()).getChildAt(0);
        content.buildDrawingCache();
        assertFalse(content.getDrawingCache().isRecycled());
    }

    @Test
    public void theFontListShowsTheFontsPreview() throws Exception {
        TemplateEditActivity editor = openEditor(photo(20, 20, Color.RED)).get();
        LabelView label = (LabelView) find(editor.findViewById(R.id.templateLayout), LabelView.class).get(0);
        // The first tap selects the label, and the second opens the text panel that holds the font
        // button.
        tap(label);
        tap(label);
        editor.findViewById(R.id.button_textFont).performClick();
        idle(500);
        ViewGroup fonts = editor.findViewById(R.id.listView);
        // Each font row is an ImageView, and the first must have its preview drawable set.
        assertNotNull(((ImageView) fonts.getChildAt(0)).getDrawable());
    }

    @Test
    public void anEditorRecreatedWithAPanelOpenComesBackWithoutIt() throws Exception {
        ActivityController<TemplateEditActivity> controller = openEditor(photo(20, 20, Color.RED));
        TemplateEditActivity editor = controller.get();
        // The sticker panel is open when the editor is recreated. The rebuilt editor must show the
        // float button again and hold no fragments.
        editor.findViewById(R.id.button_float).performClick();
        idle(500);
        editor.findViewById(R.id.button_addSticker).performClick();
        idle(1000);
        editor = awaitLoaded(controller.recreate().get());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_float).getVisibility());
        assertTrue(editor.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aTemplateWithoutTheLayoutForThePhotoCountReturnsMinus100() throws Exception {
        String p = photo(20, 20, Color.RED);
        // Four photos, while "basic" has layouts for 1, 2 and 3 photos only. The editor must
        // finish at once with RESULT_TEMPLATE_ERROR as its result.
        TemplateEditActivity editor = openEditor(p, p, p, p).get();
        assertTrue(editor.isFinishing());
        assertEquals(TemplateEditActivity.RESULT_TEMPLATE_ERROR, shadowOf(editor).getResultCode());
    }

    @Test
    public void aClipPathMasksThePhoto() throws Exception {
        TemplateContext context = TemplateOperator.createDefaultTemplateContext(RuntimeEnvironment.getApplication(), null, null);
        TemplatePhotoDto dto = new TemplatePhotoDto(photo(30, 40, Color.BLUE));
        // The 30×40 blue photo is loaded into the default context before the clip is applied.
        dto.loadPhoto(RuntimeEnvironment.getApplication(), context);
        // The left half of the template, over which the photo is fitted and centred.
        SerializablePath clip = new SerializablePath();
        // The path is left open; the last corner returns to the start when the path is filled.
        clip.moveTo(0, 0);
        clip.lineTo(context.getTemplateWidth() / 2f, 0);
        clip.lineTo(context.getTemplateWidth() / 2f, context.getTemplateHeight());
        clip.lineTo(0, context.getTemplateHeight());
        dto.setPath(RuntimeEnvironment.getApplication(), clip, context);
        Bitmap shown = dto.getShownBitmap();
        // x 2 lies in the kept left part and must stay blue, while x 27 must be cleared to
        // transparent.
        assertEquals(Color.BLUE, shown.getPixel(2, 20));
        assertEquals(Color.TRANSPARENT, shown.getPixel(27, 20));
    }

    @Test
    public void stickersRebuiltFromTheirSavedJsonLoadTheirImages() throws Exception {
        TemplateContext context = TemplateOperator.createDefaultTemplateContext(RuntimeEnvironment.getApplication(), null, null);
        // Saved names carry the size suffix already.
        File star = new File(tmp.getRoot(), "star@1x.png");
        // Renaming gives the file a name that already ends in "@1x", as saved JSON holds it, and
        // loading must find the image under that exact name.
        assertTrue(new File(photo(10, 10, Color.RED)).renameTo(star));
        assertNotNull(sticker(context, star).getImage().getBitmap());
        // A file with the right name but text content must give a null bitmap instead of an
        // exception.
        File broken = tmp.newFile("broken@1x.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("no image".getBytes());
        }
        assertNull(sticker(context, broken).getImage().getBitmap());
    }

    @Test
    public void changingTheYearRebuildsTheDaysOfFebruary() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.template_edit_date);
        idle(100);
        CalendarPicker picker = activity.findViewById(R.id.calendarPicker);
        // The nearest earlier year that is leap where this one is not, or the other way round.
        int year = Calendar.getInstance().get(Calendar.YEAR), back = 1;
        // back grows from 1 until the year that many steps earlier differs in being a leap year. A
        // year just after a leap year gives 1, and the year after that gives 2.
        while (Year.isLeap(year - back) == Year.isLeap(year)) {
            back++;
        }
        // The month wheel moves one row to February, and the year wheel moves back rows, which the
        // check takes as back years earlier. The day wheel is tapped 40 rows down, past any
        // month's length. The chosen day must end on February's last day; getChooseDate is
        // zero-based, hence the +1.
        tapRow(activity.findViewById(R.id.month_picker), 1);
        tapRow(activity.findViewById(R.id.year_picker), back);
        tapRow(activity.findViewById(R.id.date_picker), 40);
        assertEquals(Year.of(year - back).atMonth(2).lengthOfMonth(), picker.getChooseDate() + 1);
    }

    @Test
    public void stickerPageDotsMadeInCodeMarkTheSelectedPage() {
        ViewPagerChangeView dots = new ViewPagerChangeView(RuntimeEnvironment.getApplication());
        // Dots made in code rather than inflated. Three dots across 60 px, with page 1 selected,
        // must paint the centre pixel at (30, 5) black.
        dots.layout(0, 0, 60, 10);
        dots.setTotalSize(3);
        dots.setSelect(1);
        Bitmap shot = Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(shot));
        assertEquals(Color.BLACK, shot.getPixel(30, 5));
    }

    private static TemplateStickerElement sticker(TemplateContext context, File image) throws Exception {
        // The JSON holds a 10×10 size and the image path, the same fields a saved sticker carries.
        return new TemplateStickerElement(context,
                new JSONObject().put("width", 10).put("height", 10).put("image", image.getPath()).toString(), "sticker");
    }

    private String photo(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Each call makes a fresh, uniquely named file in tmp. PNG is lossless, so pixel checks
        // see the exact colour.
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /** Starts the editor as ChooseTemplateActivity does and waits until it has loaded or given up. */
    private static ActivityController<TemplateEditActivity> openEditor(String... photos) throws Exception {
        // Waits for the shipped template and for at least one stored sticker of TYPE_STICKER,
        // about 10 seconds each at most.
        AppHost.awaitShippedTemplate("basic");
        for (int i = 0; i < 200 && App.getDBDao().getStickers(TemplateOutlinkElement.TYPE_STICKER).isEmpty(); i++) {
            Thread.sleep(50);
        }
        TemplateInfo info = App.getDBDao().getTemplate("basic");
        Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
        // startActivityForResult only queues the intent on the plain host activity. The editor is
        // then built from that same intent, so it gets exactly the extras the chooser would pass.
        TemplateEditActivity.startActivityForResult(chooser, 0, info.filePath, info.name, photos);
        ActivityController<TemplateEditActivity> controller = Robolectric.buildActivity(TemplateEditActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        awaitLoaded(controller.get());
        return controller;
    }

    private static TemplateEditActivity awaitLoaded(TemplateEditActivity editor) throws Exception {
        View floatButton = editor.findViewById(R.id.button_float);
        // Loaded means the float button has become visible; a finishing editor, as on a template
        // error, also ends the wait. It runs at most 200 rounds of 20 ms sleep plus 10 ms of
        // looper time.
        for (int i = 0; i < 200 && floatButton.getVisibility() != View.VISIBLE && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        return editor;
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Taps the label twice (select, then edit), types the text and confirms it. */
    private static void editText(TemplateEditActivity editor, LabelView label, String text) {
        tap(label);
        tap(label);
        ((EditText) editor.findViewById(R.id.editText_editText)).setText(text);
        editor.findViewById(R.id.button_done).performClick();
        idle(500);
    }

    private static void tap(View v) {
        // Off the exact centre, where the sticker's rotated hit test has no angle.
        float x = v.getWidth() / 2f + 3, y = v.getHeight() / 2f + 3;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, count as a tap. The 500 ms of looper time
        // then lets the tap's handling run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Taps a wheel the given number of rows below its middle row, and waits for it to settle. */
    private static void tapRow(View wheel, int rows) {
        // Each row is taken as a fifth of the wheel's height, so on a 250 px wheel, rows 1 lands
        // at y 175, one row below the middle at 125.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<View> find(View root, Class<?> cls) {
        // The walk is depth-first with the parent before its children, so index 0 is the first
        // match in layout order and the root itself can match.
        List<View> out = new ArrayList<>();
        if (cls.isInstance(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return out;
    }
}
