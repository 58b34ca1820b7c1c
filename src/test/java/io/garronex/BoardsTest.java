/*
 * Drives the board screen of page p1 through Robolectric against a test backend. Each test seeds
 * Firestore documents under board_conversations/b1, opens MediaCardViewActivity for user u1, and
 * then follows the activities it starts. Pickers and the post screen are built from the intents
 * their caller started, and their results are passed back with answer, so for each hop next comes
 * first and answer second. After each action that reaches the backend, TestBackend.idle is called
 * before asserting on toasts, rows or stored documents. The stored card fields (pin, visibility,
 * otime and the meta JSON) are read back to check what each action wrote.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import io.garronex.mediacard.MediaCardViewActivity;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** A page's board of media cards (native screens): list, compose and post, pin, reorder, hide, delete. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
    /**
     * Every card document lives in this collection for board b1, the same key that openBoard
     * passes as board_key.
     */
    private static final String MESSAGES = "board_conversations/b1/messages";
    /**
     * Set by openBoard. card, cardTitle and cardAction read rows from it, so openBoard must have
     * run before they are used.
     */
    private MediaCardViewActivity board;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that SignedIn.account and each test's seeded documents go into
        // a fresh backend.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // The pickers read files under external storage and the tests write files there, so both
        // storage permissions are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A banner card on the server, ordered by otime (seconds). */
    private static void serverCard(String key, String title, long otime) {
        // pin and visibility start at 0, and crBy is u2 rather than the signed-in u1. otime adds
        // 500 nanoseconds to time's whole seconds, and the reorder test checks those exact otime
        // values after a swap.
        Map<String, Object> card = new HashMap<>();
        card.put("pin", 0L);
        card.put("visibility", 0L);
        card.put("pagekey", "p1");
        card.put("crBy", "u2");
        card.put("time", new Timestamp(otime, 0));
        card.put("otime", new Timestamp(otime, 500));
        // The title is spliced into the JSON text unescaped, so callers must pass titles without
        // quotes or backslashes. medias is itself a JSON array encoded as a string.
        card.put("meta", "{\"type\":0,\"tag_title\":\"News\",\"title\":\"" + title + "\",\"desc\":\"d\",\"medias\":\"[]\"}");
        // Cards must be seeded before openBoard, because the board lists what the collection holds
        // when it opens; postAnArticleWithAGalleryAudio reopens the board to see a new card.
        FirebaseFirestore.getInstance().collection(MESSAGES).document(key).set(card, null);
    }

    private static DocumentSnapshot doc(String key) {
        // getResult is read at once, with no wait. The Tasks API allows that only on a finished
        // task, so this relies on the test backend completing reads synchronously.
        return FirebaseFirestore.getInstance().collection(MESSAGES).document(key).get().getResult();
    }

    /** The board as its owner opens it. */
    private void openBoard(long count) {
        // The board document's count is written before the activity starts. Tests pass the number
        // of cards they seeded: 0, 1, 2 or 21.
        Map<String, Object> b = new HashMap<>();
        b.put("count", count);
        FirebaseFirestore.getInstance().collection("board_conversations").document("b1").set(b, null);
        // The extras name user u1, channel c1 titled Acme, page p1 titled Sales and board b1;
        // channel_type and channel_role are both 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaCardViewActivity.class).putExtra("user_id", "u1")
                .putExtra("channel_key", "c1").putExtra("page_key", "p1").putExtra("board_key", "b1").putExtra("channel_title", "Acme")
                .putExtra("page_title", "Sales").putExtra("channel_type", 0).putExtra("channel_role", 0);
        // setup drives the activity through create, start and resume. The idle afterwards lets the
        // board's first load land before any row is read.
        board = Robolectric.buildActivity(MediaCardViewActivity.class, intent).setup().get();
        TestBackend.idle();
    }

    private View card(int i) {
        // Positions count from the top of the board, where the newest card is listed first in
        // these tests.
        return row(board.findViewById(R.id.listMediaCards), i);
    }

    private String cardTitle(int i) {
        return ((TextView) card(i).findViewById(R.id.labelT1CardTitle)).getText().toString();
    }

    /** Opens the card's menu and picks the action. */
    private void cardAction(int i, int action) {
        // The card row's menu button opens a PopupMenu, and ShadowPopupMenu hands back the latest
        // one shown.
        card(i).findViewById(R.id.btnCardMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener directly would fire even for a hidden item, so visibility is
        // asserted first to prove the board offers this action for this card.
        assertTrue(menu.getMenu().findItem(action).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
        // Callers assert the toast and the stored fields right after this returns, so the backend
        // is idled here.
        TestBackend.idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeks without consuming the started request, so a later answer on the same activity can
        // still take it. A failing class check means the button opened a different screen.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity is built from that same intent, so every extra the caller set reaches
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void answer(Activity from, Activity picker) {
        // Consumes the request that next only peeked at, then delivers the picker's result code
        // and intent to the caller's onActivityResult.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestBackend.idle();
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void postABannerWithAGalleryPhoto() throws Exception {
        // The photo is created before the board opens, so it is on the device when the gallery's
        // loader lists folders.
        cameraPhoto("shoes");
        serverCard("m1", "Welcome", 1_600_000_000L);
        openBoard(1);
        // With one seeded card and a count of 1, the board shows Welcome as its only row.
        assertEquals("Welcome", cardTitle(0));

        board.findViewById(R.id.btnAddMediaCard).performClick();
        // The hops are board to post screen, then post screen to photo gallery. Each next is
        // matched later by an answer, innermost first.
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        post.findViewById(R.id.btnT1AddPhoto).performClick();
        PhotoGalleryActivity gallery = next(post, PhotoGalleryActivity.class);
        pickFirstPhoto(gallery);
        // The selection is confirmed and then posted; answer then copies whatever result the
        // gallery set back to the post screen.
        gallery.findViewById(R.id.btnGoWithSelectedGalleryImages).performClick();
        gallery.findViewById(R.id.btnPostPhoto).performClick();
        answer(post, gallery);
        ((EditText) post.findViewById(R.id.txtT1TagTitle)).setText("Offers");
        ((EditText) post.findViewById(R.id.txtT1CardTitle)).setText("Summer sale");
        ((EditText) post.findViewById(R.id.txtT1CardDesc)).setText("Shoes half price");
        post.findViewById(R.id.btnDonePostCard).performClick();
        // The done press must finish the post screen before its result is answered to the board.
        assertTrue(post.isFinishing());
        answer(board, post);

        assertEquals("Media card posted successfully!!!", ShadowToast.getTextOfLatestToast());
        // The new card sorts above Welcome, so it takes row 0.
        assertEquals("Summer sale", cardTitle(0));
        List<DocumentSnapshot> docs = FirebaseFirestore.getInstance().collection(MESSAGES).get().getResult().getDocuments();
        assertEquals(2, docs.size());
        // The query's order is not relied on: the posted document is whichever of the two is not
        // m1.
        DocumentSnapshot posted = docs.get(0).getId().equals("m1") ? docs.get(1) : docs.get(0);
        assertEquals("u1", posted.get("crBy"));
        JSONObject meta = new JSONObject((String) posted.get("meta"));
        assertEquals("Summer sale", meta.getString("title"));
        // medias is a JSON array stored as a string inside meta, so it is parsed a second time to
        // reach the first slide's thumb_url.
        String uploaded = new JSONArray(meta.getString("medias")).getJSONObject(0).getString("thumb_url");
        // The stored value is passed as the message, so a failed check shows what was written.
        assertTrue(uploaded, uploaded.startsWith("file:") && uploaded.contains("cards"));
    }

    private static File media(String path) throws Exception {
        // The file holds 2048 zero bytes. What it decodes to comes from the metadata and frames a
        // test registers for its path, as postVideo does.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[2048]);
        // This is the same Sent folder that cameraPhoto makes.
        // theFirstVideoPostMakesTheMediaFolders deletes the whole RAPO tree afterwards, so it can
        // run without it.
        new File(Environment.getExternalStorageDirectory(), "RAPO/Media/Images/Sent").mkdirs();
        return f;
    }

    /** A photo the camera took, as the phone's media store lists it. */
    private static void cameraPhoto(String name) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name + ".jpg");
        photo.getParentFile().mkdirs();
        // ImageIO writes a real 16 by 9 JPEG, unlike media's zero bytes, so this file decodes as
        // an image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        new File(Environment.getExternalStorageDirectory(), "RAPO/Media/Images/Sent").mkdirs();
        DeviceContent.cameraPhoto(photo);
    }

    /** Opens the gallery's first folder, once its loader has listed them, and ticks its first photo. */
    private static void pickFirstPhoto(PhotoGalleryActivity gallery) throws Exception {
        RecyclerView buckets = gallery.findViewById(R.id.gridGallery);
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, and stops as soon
        // as a folder shows. If none ever appears, row(buckets, 0) fails.
        for (int i = 0; i < 500 && buckets.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10); // the gallery's loader reads the media on a background thread
            // The idle after each sleep lets results the loader thread posted back reach the
            // grid's adapter.
            TestBackend.idle();
        }
        row(buckets, 0).performClick();
        // Row 0 of the bucket grid is the folder's first photo. Its thumbnail takes the tap, not
        // the whole row.
        row(gallery.findViewById(R.id.gridGalleryBucketItems), 0).findViewById(R.id.imgGalleryThumb).performClick();
    }

    /** Taps the first item of a picker's grid. */
    private static void tapFirst(Activity picker, int grid, int view) {
        // grid and view are resource ids: the picker's grid, and the child in its first row that
        // takes the tap.
        row(picker.findViewById(grid), 0).findViewById(view).performClick();
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void postABannerWithAGalleryVideo() throws Exception {
        // The clip is created before the board opens, so the video picker finds it when it lists
        // videos.
        File clip = media("Movies/run.mp4");
        openBoard(0);
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        VideoGalleryActivity videos = postVideo(post, clip);
        // postVideo has already pressed post, so only the picker's result to the post screen is
        // left to deliver.
        answer(post, videos);
        ((EditText) post.findViewById(R.id.txtT1TagTitle)).setText("Clips");
        ((EditText) post.findViewById(R.id.txtT1CardTitle)).setText("Race day");
        ((EditText) post.findViewById(R.id.txtT1CardDesc)).setText("Watch it");
        post.findViewById(R.id.btnDonePostCard).performClick();
        answer(board, post);

        assertEquals("Media card posted successfully!!!", ShadowToast.getTextOfLatestToast());
        // The board was opened empty, so the only stored document is the one just posted.
        DocumentSnapshot posted = FirebaseFirestore.getInstance().collection(MESSAGES).get().getResult().getDocuments().get(0);
        JSONObject slide = new JSONArray(new JSONObject((String) posted.get("meta")).getString("medias")).getJSONObject(0);
        // mtype 1 is what a video slide stores; the audio article below stores 2.
        assertEquals(1, slide.getInt("mtype"));
        assertTrue(slide.getString("thumb_url").contains("cards"));
    }

    /** Picks the clip, the gallery's only video, for the card's first slot and posts it from the picker. */
    private static VideoGalleryActivity postVideo(MediaCardPostActivity post, File clip) {
        // Width, height, duration and one frame are registered for the clip's path, because the
        // file holds no real video data.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame time is in microseconds: 500,000 µs is half a second, the middle of the 1000
        // ms duration.
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 500_000L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        post.findViewById(R.id.btnT1AddVideo).performClick();
        VideoGalleryActivity videos = next(post, VideoGalleryActivity.class);
        // The clip is the only video on the device, so it is the grid's first item.
        tapFirst(videos, R.id.gridVideoGallery, R.id.imgGalleryThumb);
        videos.findViewById(R.id.btnGoWithSelectedVideos).performClick();
        videos.findViewById(R.id.btnPostVideo).performClick();
        return videos;
    }

    /**
     * An email-link sign-in makes no media folders while storage is not granted; granted later at the board, the first
     * video post makes them and hands the clip back.
     */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void theFirstVideoPostMakesTheMediaFolders() throws Exception {
        File clip = media("Movies/run.mp4");
        // Files.walk lists parents before children, so reverse order deletes every file and
        // subfolder before its folder; File.delete fails on a non-empty folder. Files.walk throws
        // if RAPO is missing, so media must have made it first.
        try (java.util.stream.Stream<java.nio.file.Path> rapo = java.nio.file.Files.walk(new File(Environment.getExternalStorageDirectory(), "RAPO").toPath())) {
            rapo.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        openBoard(0);
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        VideoGalleryActivity videos = postVideo(post, clip);
        // No answer is given here, so the result stays on the picker and is read straight from its
        // shadow.
        assertTrue(videos.isFinishing());
        // The data extra is a JSON array. The first entry's thumb_path must name a non-empty file,
        // which can only be written once the deleted folders exist again.
        String thumb = new JSONArray(shadowOf(videos).getResultIntent().getStringExtra("data")).getJSONObject(0).getString("thumb_path");
        assertTrue(thumb, new File(thumb).length() > 0);
    }

    /** The article's single video: a pick made with the first one scrolled just out of sight takes its tick away. */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void aSecondVideoPickUnticksTheFirstOutOfSight() throws Exception {
        // 24 clips let the grid scroll, so item 0 can leave the view while item 3 stays in it.
        for (int i = 0; i < 24; i++) media("Movies/clip" + i + ".mp4");
        openBoard(0);
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        ((TabLayout) post.findViewById(R.id.tabCards)).getTabAt(1).select();
        post.findViewById(R.id.btnT2AddVideo).performClick();
        VideoGalleryActivity videos = next(post, VideoGalleryActivity.class);
        RecyclerView grid = videos.findViewById(R.id.gridVideoGallery);
        row(grid, 0).findViewById(R.id.imgGalleryThumb).performClick();
        // The same picker instance stays in use after back is pressed; its grid is read again
        // below.
        videos.onBackPressed();
        // Item 3's top offset is the scroll distance. Scrolling by it takes item 0 out of sight,
        // and scrolling by its negative later brings item 0 back so its row can be looked up.
        int rowHeight = row(grid, 3).getTop();
        grid.scrollBy(0, rowHeight);
        row(grid, 3).findViewById(R.id.imgGalleryThumb).performClick();
        videos.onBackPressed();
        grid.scrollBy(0, -rowHeight);
        // A GONE check on item 0 shows that the second pick cleared the first while item 0 was off
        // screen.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.imgGalleryCheck).getVisibility());
    }

    /** An audio without cover art posted as an article: the stored card keeps its text, and the board lists it again. */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void postAnArticleWithAGalleryAudio() throws Exception {
        // The audio file is created before the board opens, so the audio picker lists it.
        File song = media("Music/theme.mp3");
        openBoard(0);
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        ((TabLayout) post.findViewById(R.id.tabCards)).getTabAt(1).select();
        post.findViewById(R.id.btnT2AddAudio).performClick();
        AudioGalleryActivity audios = next(post, AudioGalleryActivity.class);
        // Here the first row's thumbnail panel takes the tap, and the backend is idled before the
        // post press.
        tapFirst(audios, R.id.gridAudioGallery, R.id.panelMediaThumbnail);
        TestBackend.idle();
        audios.findViewById(R.id.btnPostAudio).performClick();
        answer(post, audios);
        // The play icon shows on the article after an audio pick.
        assertEquals(View.VISIBLE, post.findViewById(R.id.imgT2VideoPlay).getVisibility());
        ((EditText) post.findViewById(R.id.txtT2TagTitle)).setText("Sound");
        ((EditText) post.findViewById(R.id.txtT2CardTitle)).setText("Our theme");
        ((EditText) post.findViewById(R.id.txtT2CardDesc)).setText("Listen");
        post.findViewById(R.id.btnDonePostCard).performClick();
        answer(board, post);

        assertEquals("Media card posted successfully!!!", ShadowToast.getTextOfLatestToast());
        JSONObject meta = new JSONObject((String) FirebaseFirestore.getInstance().collection(MESSAGES).get().getResult()
                .getDocuments().get(0).get("meta"));
        // The stored media_url is the audio file's absolute path, and mtype is 2.
        assertEquals(song.getAbsolutePath(), meta.getString("media_url"));
        assertEquals(2, meta.getInt("mtype"));
        // Reopening builds a fresh activity with count 1. The card is read from the backend and
        // its title is shown in the article's title view.
        openBoard(1);
        assertEquals("Our theme", ((TextView) card(0).findViewById(R.id.labelT2CardTitle)).getText().toString());
    }

    /** A carousel card with a photo and text in the first of its two empty slots is posted with that one item. */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void postACarouselWithOneOfItsTwoSlotsFilled() throws Exception {
        cameraPhoto("boots");
        openBoard(0);
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        ((TabLayout) post.findViewById(R.id.tabCards)).getTabAt(2).select();
        post.findViewById(R.id.switchCardMode).performClick();
        RecyclerView carousel = post.findViewById(R.id.listCardT3Carousel);
        row(carousel, 0).findViewById(R.id.btnT3AddPhoto).performClick();
        PhotoGalleryActivity gallery = next(post, PhotoGalleryActivity.class);
        pickFirstPhoto(gallery);
        // Unlike the banner test, only the post button is pressed here before the result is
        // answered to the post screen.
        gallery.findViewById(R.id.btnPostPhoto).performClick();
        answer(post, gallery);
        ((EditText) post.findViewById(R.id.txtT3TagTitle)).setText("Deals");
        ((EditText) row(carousel, 0).findViewById(R.id.txtT3CarouselTitle)).setText("Boots");
        ((EditText) row(carousel, 0).findViewById(R.id.txtT3CarouselDesc)).setText("https://acme.example/boots");
        // The result is never answered to the board; it is read straight off the post screen's
        // shadow.
        post.findViewById(R.id.btnDonePostCard).performClick();

        // The latest toast is passed as the message, so if the screen refuses to finish the
        // failure shows why.
        assertTrue(ShadowToast.getTextOfLatestToast(), post.isFinishing());
        // data is a JSON object whose list field is a JSON array encoded as a string. A single
        // entry means the empty second slot was left out.
        JSONArray items = new JSONArray(new JSONObject(shadowOf(post).getResultIntent().getStringExtra("data")).getString("list"));
        assertEquals(1, items.length());
        assertEquals("Boots", items.getJSONObject(0).getString("title"));
    }

    /** From the BUSINESS tab, the page's board counter opens the web board with a token. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theBoardCounterOpensTheWebBoard() throws Exception {
        // This test builds its own channel c1 and page p1 and opens the home hub instead of the
        // board.
        OwnChannel.channel("c1", "Acme", "acme", "u1", 0);
        OwnChannel.page("c1", "p1", "Sales");
        OwnChannel.serveToken();
        RapoMain main = SignedIn.home();
        // The counts panel of the page row is the control that opens the board.
        OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageCLOGCounts).performClick();
        TestBackend.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The page key p1 travels as board_key.
        assertEquals("p1", next.getStringExtra("board_key"));
        RapoWebURLWebView web = Robolectric.buildActivity(RapoWebURLWebView.class, next).setup().get();
        // The web view's load must begin with the board update address carrying pkey p1, ckey c1,
        // ukey tk and popup=board.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webviewRapoBoard)).getLastLoadedUrl()
                .startsWith("https://console.main.example/board/update?pkey=p1&ckey=c1&ukey=tk&popup=board"));
        OnScreen.frames();
        Screens.shot(web, "board_web");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anArticleNeedsAPhoto() throws Exception {
        openBoard(0);
        // With count 0 and nothing seeded, the board shows its empty label.
        assertEquals(View.VISIBLE, board.findViewById(R.id.labelNoMediaCardsExist).getVisibility());
        board.findViewById(R.id.btnAddMediaCard).performClick();
        MediaCardPostActivity post = next(board, MediaCardPostActivity.class);
        OnScreen.frames();
        Screens.shot(post, "media_card_post");
        TabLayout tabs = post.findViewById(R.id.tabCards);
        tabs.getTabAt(1).select();
        // Selecting tab 1 changes the action bar title to Article Card.
        assertEquals("Article Card", ((TextView) post.findViewById(R.id.actionBarPostCardTitle)).getText().toString());
        ((EditText) post.findViewById(R.id.txtT2TagTitle)).setText("Tips");
        ((EditText) post.findViewById(R.id.txtT2CardTitle)).setText("How to");
        ((EditText) post.findViewById(R.id.txtT2CardDesc)).setText("Read this");
        post.findViewById(R.id.btnDonePostCard).performClick();
        // Text alone does not post an article: the done press shows this toast and the post screen
        // stays open.
        assertEquals("Please select card photo", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        OnScreen.frames();
        Screens.shot(post, "media_card_post_article_edit");
        tabs.getTabAt(2).select();
        OnScreen.frames();
        Screens.shot(post, "media_card_post_carousel_edit");
        tabs.getTabAt(3).select();
        OnScreen.frames();
        Screens.shot(post, "media_card_post_list_edit");
        ((android.widget.ScrollView) post.findViewById(R.id.scrollViewMediaCard)).fullScroll(View.FOCUS_DOWN);
        OnScreen.frames();
        Screens.shot(post, "media_card_post_list_edit_end");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void reorderPinHideAndDeleteCards() throws Exception {
        // Newer has the later otime, so it is listed first.
        serverCard("m1", "Newer", 1_600_000_200L);
        serverCard("m2", "Older", 1_600_000_100L);
        openBoard(2);
        assertEquals("Newer", cardTitle(0));
        assertEquals("Older", cardTitle(1));
        Screens.shot(board, "media_cards");

        // The top card cannot move up; the board only shows a toast.
        cardAction(0, R.id.action_card_move_up);
        assertEquals("No card exist on top of this!", ShadowToast.getTextOfLatestToast());

        // Moving Older up swaps the two otime values. m2 gets 1_600_000_200 s plus 500 ns and m1
        // gets 1_600_000_100 s plus 500 ns, so Older is now first.
        cardAction(1, R.id.action_card_move_up);
        assertEquals("Media card order changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Older", cardTitle(0));
        assertEquals(new Timestamp(1_600_000_200L, 500), doc("m2").getTimestamp("otime"));
        assertEquals(new Timestamp(1_600_000_100L, 500), doc("m1").getTimestamp("otime"));

        // Row 1 is now Newer (m1). Pinning sets pin to 1 and gives it an otime later than
        // 1_600_000_200 s plus 500 ns, so it returns to row 0.
        cardAction(1, R.id.action_card_pin);
        assertEquals("Media card pin status changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Newer", cardTitle(0));
        assertEquals(1L, doc("m1").get("pin"));
        assertTrue(doc("m1").getTimestamp("otime").compareTo(new Timestamp(1_600_000_200L, 500)) > 0);

        // Row 1 is now Older (m2). Hiding stores visibility 1, and the row stays listed with its
        // visibility icon shown.
        cardAction(1, R.id.action_card_hide);
        assertEquals("Media card visibility changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, doc("m2").get("visibility"));
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.btnCardVisibility).getVisibility());

        // Deleting m2 removes its document and leaves one row in the adapter.
        cardAction(1, R.id.action_card_delete);
        assertEquals("Media card deleted successfully!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("m2").exists());
        assertEquals(1, ((RecyclerView) board.findViewById(R.id.listMediaCards)).getAdapter().getItemCount());
    }

    /** While the next page is still to load, the last card shown cannot move down onto the loading row. */
    @Test
    public void theLastCardShownDoesNotMoveOntoTheLoadingRow() throws Exception {
        // The 21 cards have otimes 100 seconds apart with Card 0 the newest, so Card i sits at row
        // i.
        for (int i = 0; i < 21; i++) {
            serverCard("m" + i, "Card " + i, 1_600_000_000L - i * 100);
        }
        openBoard(21);
        ((RecyclerView) board.findViewById(R.id.listMediaCards)).scrollToPosition(19);
        cardAction(19, R.id.action_card_move_down);
        // The move down is refused with this toast, and Card 19 keeps row 19.
        assertEquals("No card exist after this!", ShadowToast.getTextOfLatestToast());
        assertEquals("Card 19", cardTitle(19));
    }
}
