/*
 * Opens SingleNativeContentActivity with an article URL from the content server and checks what
 * the reader sees and can do, mostly on a tall 360 by 3000 dp screen so whole articles lay out.
 * open starts the activity and returns once the visible article list has rows. collect walks the
 * view tree; text and count look only at shown views, matching text by substring and classes by
 * simple name. Touches go through the window's decor view so hit-testing runs as for a finger. The
 * font size multiplier is static, so it is reset after every test.
 */
package com.lorvalor.rainbow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.WPUrlAnalyser;
import com.lorvalor.rainbow.activities.EmbededContentActivity;
import com.lorvalor.rainbow.activities.FullScreenImageActivity;
import com.lorvalor.rainbow.activities.SingleNativeContentActivity;
import com.lorvalor.rainbow.util.FontSizeManager;
import com.lorvalor.rainbow.views.ArticleContentView;
import com.lorvalor.rainbow.views.InlineMediaView;
import com.lorvalor.stubserver.WithContentServer;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reading an article opened as search, history and links open it: SingleNativeContentActivity with its article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ArticleReadingTest extends WithContentServer {
    @Before
    public void providers() {
        // Robolectric does not create the manifest's providers; Picasso's records the context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorvalor.rainbow.com.squareup.picasso");
    }

    /**
     * Returns null while the id is absent, names some other kind of view, or is not VISIBLE, so
     * waits built on it keep waiting through loading.
     */
    static ArticleContentView list(SingleNativeContentActivity a) {
        View v = a.findViewById(R.id.flowable_list);
        return v instanceof ArticleContentView && v.getVisibility() == View.VISIBLE ? (ArticleContentView) v : null;
    }

    /**
     * setup drives the activity through create, start and resume; the method returns only once the
     * list has a child, so callers can search it at once.
     */
    static SingleNativeContentActivity open(String id) throws InterruptedException {
        Intent intent = new Intent(RainbowApplication.getInstance(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl(id));
        SingleNativeContentActivity a = Robolectric.buildActivity(SingleNativeContentActivity.class, intent).setup().get();
        waitForStillClock(() -> list(a) != null && list(a).getChildCount() > 0);
        return a;
    }

    /**
     * Pre-order: a view comes before its children, and hidden views are included, so callers
     * filter with isShown.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Matches by contains, not equality, so a short string such as "Read" finds the first shown
     * TextView in pre-order that holds it; null if none does.
     */
    static TextView text(View root, String s) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        return null;
    }

    /**
     * Simple names are compared, so only views of exactly that class count, not subclasses with
     * other names.
     */
    static int count(View root, String simpleName) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        int n = 0;
        for (View v : all) if (v.isShown() && v.getClass().getSimpleName().equals(simpleName)) n++;
        return n;
    }

    /** The size the text is measured at: its size spans applied to the view's paint. */
    static float textSize(TextView v) {
        // The paint is copied so measuring leaves the view untouched; each span applies its own
        // size, so sizes set through spans are counted, which the view's getTextSize alone would
        // miss.
        TextPaint p = new TextPaint(v.getPaint());
        for (MetricAffectingSpan s : ((Spanned) v.getText()).getSpans(0, v.length(), MetricAffectingSpan.class)) s.updateMeasureState(p);
        return p.getTextSize();
    }

    @After
    public void fontSize() {
        // The multiplier is static and would otherwise carry the font test's choice into later
        // tests of the same run.
        FontSizeManager.currentFontSizeMultiplier = 0;
    }

    @Test
    public void everyItemTypeOfTheStandInArticlesIsShown() throws Exception {
        // Each row is an article id followed by strings that must each appear in some shown
        // TextView of that article.
        String[][] expected = {
                {"1", "City opens new river park", "BY STAFF WRITER", "The city opened a new park", "Families walk along the new river path.",
                        "It is a place for everyone in the city.", "The mayor", "• Free entry every day", "Thanks for reading."},
                {"2", "Storm season: what to expect", "Forecasters say warm seas", "Storm clouds over the bay", "check their emergency kits"},
                {"3", "Match highlights", "What a finish tonight!", "Sports Desk", "A header in the last minute"},
                {"4", "ELECTION NIGHT", "Counting begins in the north", "Turnout higher than last time", "Markets steady ahead of results"},
                {"5", "Shares moved little", "Traders on the floor.", "Markets today"},
                {"6", "Negotiators will meet again", "[Read more: City opens new river park]"}};
        for (String[] e : expected) {
            SingleNativeContentActivity a = open(e[0]);
            ArticleContentView list = list(a);
            // Waits until every string of the row is found, so items that bind later are not
            // reported missing too early.
            waitForStillClock(() -> Arrays.stream(e).skip(1).allMatch(x -> text(list, x) != null));
            // A miss names the article and the string, for example "article 3: Sports Desk".
            for (int i = 1; i < e.length; i++) assertNotNull("article " + e[0] + ": " + e[i], text(list, e[i]));
            // No item of the article may be shown as a CrashView.
            assertEquals("article " + e[0], 0, count(list, "CrashView"));
        }
        // Each open starts a new activity; article 2's gallery must show three inline media views
        // and article 5 exactly one podcast view.
        ArticleContentView gallery = list(open("2"));
        assertEquals(3, count(gallery, "InlineMediaView"));
        assertEquals(1, count(list(open("5")), "PodcastArticleView"));
    }

    @Test
    public void shareSaveFontSizeAndLinks() throws Exception {
        SingleNativeContentActivity a = open("6");
        String url = server.articleUrl("6");
        // The share button starts a chooser whose EXTRA_INTENT carries the article URL as text and
        // its headline as subject.
        a.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Talks resume on the trade deal", send.getStringExtra(Intent.EXTRA_SUBJECT));

        a.findViewById(R.id.fav_button).performClick();
        // Saving goes through the cache manager, so the wait is on isSavedEntry turning true.
        waitForStillClock(() -> RainbowApplication.getInstance().getCacheManager().isSavedEntry(url));
        assertTrue(RainbowApplication.getInstance().getCacheManager().isSavedEntry(url));

        float before = textSize(text(list(a), "Negotiators will meet again"));
        a.findViewById(R.id.font_size).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a child of the article fragment, found by its tag there rather than in the
        // activity's fragment manager.
        FontSizeDialogFragment dialog = (FontSizeDialogFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_article)
                .getChildFragmentManager().findFragmentByTag("font-size-dialog");
        android.widget.ListView sizes = dialog.getView().findViewById(R.id.list);
        // The last row of the size list is the largest; the tall screen lets every row lay out, so
        // the last child is the last entry.
        View largest = sizes.getChildAt(sizes.getChildCount() - 1);
        largest.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The paragraph must grow by a factor of 1.33 within 0.01, for example 16 px before gives
        // 21.28 px after.
        assertEquals(before * 1.33f, textSize(text(list(a), "Negotiators will meet again")), 0.01f);

        TextView link = text(list(a), "Read more: City opens new river park");
        // The link is a ClickableSpan inside the text, so its onClick is called directly; it must
        // open article 1 natively in a new SingleNativeContentActivity.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), ClickableSpan.class);
        spans[0].onClick(link);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SingleNativeContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.articleUrl("1"), next.getStringExtra(SingleNativeContentActivity.ContentURLExtraParam));
    }

    /** A finger's tap at the middle of the view, through the window. */
    static void tap(SingleNativeContentActivity a, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Screen coordinates of the view's centre: a 200 by 100 view at (20, 300) is tapped at
        // (120, 350).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        // DOWN and UP share one event time, so the gesture is a tap and never reaches the
        // long-press timeout.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, action, x, y, 0));
        }
        // Idling runs the click that the view posts after ACTION_UP.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOnAPhotoShowsTheHintAndASecondTapOpensItFullScreen() throws Exception {
        SingleNativeContentActivity a = open("1");
        List<View> all = new ArrayList<>();
        collect(list(a), all);
        InlineMediaView photo = (InlineMediaView) all.stream().filter(v -> v instanceof InlineMediaView && v.isShown()).findFirst().get();
        // The first tap only shows the overlay with the full-screen hint; the second opens
        // FullScreenImageActivity with the image's URL.
        tap(a, photo);
        assertTrue(photo.getOverlayView().isShown());
        assertEquals(a.getString(R.string.images_full_screen_help), text(photo, "full screen").getText().toString());
        tap(a, photo);
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/images/park.png", full.getStringExtra("FullScreenImageActivity.image_url"));
    }

    @Test
    public void longPressSelectsTheWordThatCopyTakes() throws Exception {
        SingleNativeContentActivity a = open("1");
        TextView paragraph = text(list(a), "Officials said the park");
        int[] at = new int[2];
        paragraph.getLocationOnScreen(at);
        // Four pixels inside the padded text area, so the press lands on the first word of the
        // first line.
        float x = at[0] + paragraph.getTotalPaddingLeft() + 4, y = at[1] + paragraph.getTotalPaddingTop() + 4;
        View window = a.getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock moves past the long-press timeout by 100 ms while the finger is down, so the
        // long press fires before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The long press selects exactly the word under the finger and opens the tools panel; copy
        // then puts that word on the clipboard.
        assertEquals("Officials", list(a).getSelectedText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tools_panel_layout).getVisibility());
        a.findViewById(R.id.copy_text_button).performClick();
        assertEquals("Officials", ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void embeddedStoryOpensInItsOwnScreen() throws Exception {
        SingleNativeContentActivity a = open("4");
        // "Read" is matched as a substring, so the first shown TextView containing it is clicked.
        text(list(a), "Read").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EmbededContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.articleUrl("5"), next.getStringExtra(EmbededContentActivity.ContentUrlParam));
        // Tablets show the story as a card that draws its own shadow, so the card must draw.
        assertFalse(android.view.LayoutInflater.from(a).inflate(R.layout.article_embedded, null).willNotDraw());
        // The embedded story's intent is run as its own activity, which must show both strings.
        EmbededContentActivity e = Robolectric.buildActivity(EmbededContentActivity.class, next).setup().get();
        waitForStillClock(() -> text(e.findViewById(android.R.id.content), "Shares moved little") != null);
        assertNotNull(text(e.findViewById(android.R.id.content), "Shares moved little"));
        assertNotNull(text(e.findViewById(android.R.id.content), "Markets steady ahead of results"));
    }

    @Test
    public void relayoutKeepsRowsBoundSoTheLiveBlogIsPolledOnce() throws Exception {
        SingleNativeContentActivity a = open("4");
        // Waiting for an entry means the first poll has answered before the baseline is taken.
        waitForStillClock(() -> text(list(a), "Counting begins in the north") != null);
        long polls = server.requests.stream().filter(r -> r.startsWith("/liveblog")).count();
        // Five relayouts, each followed by 500 simulated ms, 2.5 s in all; the real 300 ms sleep
        // gives any request that was sent time to reach the server before counting.
        for (int i = 0; i < 5; i++) {
            list(a).requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Thread.sleep(300);
        // An unchanged count shows relayout reused the bound rows instead of binding the live blog
        // again.
        assertEquals(polls, server.requests.stream().filter(r -> r.startsWith("/liveblog")).count());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void scrollingBackToTheTopShowsTheHeadlineFirst() throws Exception {
        // The shorter 640 dp screen overrides the class's, so article 1 no longer fits and can
        // scroll.
        SingleNativeContentActivity a = open("1");
        ArticleContentView list = list(a);
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from y 1000 up to y 100 in 50 px steps, 18 moves in all, scrolls the list so its
        // first visible position passes 0.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 1000, 0));
        for (int y = 950; y >= 100; y -= 50) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        // What the phone's top-bar logo does to the article in full view.
        ((ArticleFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_article)).scrollToTop();
        shadowOf(Looper.getMainLooper()).idle();
        // scrollToTop must bring position 0 back, with the headline in the first child.
        assertEquals(0, list.getFirstVisiblePosition());
        assertNotNull(text(list.getChildAt(0), "City opens new river park"));
    }

    @Test
    public void linksOpenNativelyOnlyForArticlesOfTheAppsOwnServer() throws Exception {
        SingleNativeContentActivity a = open("6");
        WPUrlAnalyser analyser = WPUrlAnalyser.getWPUrlAnalyser();
        // Only article paths of the server open natively; a foreign host and an image path on the
        // same server both go out as ACTION_VIEW with the URL as data.
        analyser.analyseAndStartIntent(a, server.baseUrl() + "/article/2");
        assertEquals(SingleNativeContentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        for (String url : new String[]{"https://elsewhere.example/story", server.baseUrl() + "/images/park.png"}) {
            analyser.analyseAndStartIntent(a, url);
            Intent browser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
    }

    @Test
    public void missingArticleShowsTheErrorCurtain() throws Exception {
        Intent intent = new Intent(RainbowApplication.getInstance(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, server.articleUrl("missing"));
        SingleNativeContentActivity a = Robolectric.buildActivity(SingleNativeContentActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> a.findViewById(R.id.single_article_error_curtain).getVisibility() == View.VISIBLE));
    }

    /** An item whose type is JSON null, an object or an array is unknown, and the article still reads. */
    @Test
    public void itemsWhoseTypeIsNotAStringAreUnknown() {
        com.lorvalor.rainbow.model.nativecontent.NativeContent c = com.lorvalor.rainbow.model.nativecontent.NativeContent.parse(
                "{\"type\":\"article\",\"items\":[{\"type\":null},{\"type\":{}},{\"type\":[]},{\"type\":\"image\"}]}");
        // All four items are kept in order, and the well-typed image item after the bad ones still
        // parses as an ImageItem.
        assertEquals(4, c.getItems().length);
        for (int i = 0; i < 3; i++) assertEquals(com.lorvalor.rainbow.model.nativecontent.UnknownItem.class, c.getItems()[i].getClass());
        assertEquals(com.lorvalor.rainbow.model.nativecontent.ImageItem.class, c.getItems()[3].getClass());
    }
}
