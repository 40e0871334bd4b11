/*
 * Tests CardView under Robolectric with native graphics by calling it as a caller would and
 * reading back each card's rotation, the top-left pixel of each shown bitmap, badge visibility and
 * scale, and the views passed to the end listener. Frames are paused before each test, so
 * animations move only when advance() idles the main looper. JUnit builds a new instance for each
 * test, so every test starts with a fresh CardView and an empty heard list.
 */
package co.galrilor.android.plugin.gameracing.view.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import co.galrilor.android.plugin.gameracing.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** Drives CardView as a caller does, on the main looper, and compares the pixels it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardViewTest {
    /**
     * Index i links these tables: card(i) is CARDS[i], dealt RANKS[i] and COLOURS[i], and after
     * turning it is expected to show FACES[i].
     */
    private static final int[] CARDS = {R.id.poker1, R.id.poker2, R.id.poker3, R.id.poker4, R.id.poker5};
    private static final List<Integer> RANKS = Arrays.asList(1, 2, 3, 9, 10);
    private static final List<Integer> COLOURS = Arrays.asList(1, 2, 3, 4, 1);
    private static final int[] FACES = {R.mipmap.poker_a_0, R.mipmap.poker2_1, R.mipmap.poker3_2,
            R.mipmap.poker9_3, R.mipmap.poker10_0};

    private final Context context = RuntimeEnvironment.getApplication();
    private final CardView cardView = new CardView(context);
    private final ImageView xianNiu = cardView.findViewById(R.id.xian_niu);
    private final ImageView xianWin = cardView.findViewById(R.id.xian_win);
    /**
     * Collects every view the end listener is called with, so tests can check both when and how
     * often it fires.
     */
    private final List<CardView> heard = new ArrayList<>();

    /** Frames then come only as the clock advances, a frame at a time as on a device. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private ImageView card(int index) {
        return cardView.findViewById(CARDS[index]);
    }

    /**
     * Steps are always whole 16 ms frames, so the time rounds up to a multiple of 16: advance(650)
     * runs 41 steps, 656 ms.
     */
    private static void advance(long millis) {
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A face is drawn mirrored, so its top-left pixel is the image's top-right one. */
    private void assertShows(int resId, ImageView view, boolean mirrored) {
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only one pixel is compared, and a mirrored face reads the image's last column, width -
        // 1.
        assertEquals(image.getPixel(mirrored ? image.getWidth() - 1 : 0, 0), shown.getPixel(0, 0));
    }

    private void assertFaceDown(CardView view) {
        for (int id : CARDS) {
            ImageView card = view.findViewById(id);
            // A face-down card must be at rotation 0 and show the back image unmirrored.
            assertEquals(0f, card.getRotationY(), 0f);
            assertShows(R.mipmap.back, card, false);
        }
    }

    @Test
    public void placesFiveBacksAndHiddenBadgesFromCodeAndFromALayoutTag() throws Exception {
        // Builds the view from an empty attribute set, as inflation from a layout tag would, so
        // that constructor path gets the same checks as new CardView(context).
        View fromTag = LayoutInflater.from(context).createView(CardView.class.getName(), null,
                Robolectric.buildAttributeSet().build());
        for (CardView view : new CardView[] {cardView, (CardView) fromTag}) {
            assertFaceDown(view);
            assertEquals(View.GONE, view.findViewById(R.id.xian_niu).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.xian_win).getVisibility());
        }
    }

    @Test
    public void turnCardFlipsEachCardToItsMirroredFaceInAWave() {
        cardView.turnCard(RANKS, COLOURS, 3, true);
        // After 656 ms card 1 has finished at 180 degrees while card 5 is still between 90 and
        // 180, so the cards start one after another.
        advance(650);
        assertEquals(180f, card(0).getRotationY(), 0f);
        float fifth = card(4).getRotationY();
        assertTrue(String.valueOf(fifth), fifth > 90f && fifth < 180f);
        // 13 more steps take the total to 864 ms, by which time every card has reached 180.
        advance(200);
        for (int i = 0; i < CARDS.length; i++) {
            assertEquals(180f, card(i).getRotationY(), 0f);
            assertShows(FACES[i], card(i), true);
        }
        assertShows(R.mipmap.win, xianWin, false);
        assertShows(R.mipmap.n3_win, xianNiu, false);
    }

    @Test
    public void endListenerHearsTheLastCardFinishOnce() {
        cardView.setOnEndTurnCardListener(heard::add);
        cardView.turnCard(RANKS, COLOURS, 3, true);
        // Nothing is heard at 752 ms. After 63 more steps, 1760 ms in all, exactly one call has
        // come, carrying the CardView itself.
        advance(750);
        assertEquals(0, heard.size());
        advance(1000);
        assertEquals(Arrays.asList(cardView), heard);
    }

    @Test
    public void mergeCardTurnsCardFiveBackFirstAndHidesTheBadges() {
        cardView.turnCard(RANKS, COLOURS, 3, true);
        advance(1000);
        cardView.showXianNiu();
        cardView.showXianWin();
        // The badges are hidden at once, before any frame runs.
        cardView.mergeCard();
        assertEquals(View.GONE, xianNiu.getVisibility());
        assertEquals(View.GONE, xianWin.getVisibility());
        // At 464 ms card 5 already shows the back while card 1 is still past 90 degrees, so
        // merging runs from the last card to the first.
        advance(450);
        assertShows(R.mipmap.back, card(4), false);
        assertTrue(card(0).getRotationY() > 90f);
        advance(1000);
        assertFaceDown(cardView);
    }

    @Test
    public void badgesShowHideAndScaleIn() {
        cardView.showXianNiu();
        cardView.showXianWin();
        assertEquals(View.VISIBLE, xianNiu.getVisibility());
        assertEquals(View.VISIBLE, xianWin.getVisibility());
        cardView.startNiuWin();
        // At 256 ms both badges are part way through scaling, and 512 ms later both have reached
        // scale 1.
        advance(250);
        assertTrue(xianNiu.getScaleX() > 0f && xianNiu.getScaleX() < 1f);
        assertTrue(xianWin.getScaleY() > 0f && xianWin.getScaleY() < 1f);
        advance(500);
        for (ImageView badge : new ImageView[] {xianNiu, xianWin}) {
            assertEquals(1f, badge.getScaleX(), 0f);
            assertEquals(1f, badge.getScaleY(), 0f);
        }
        cardView.hideXianNiu();
        cardView.hideXianWin();
        assertEquals(View.GONE, xianNiu.getVisibility());
        assertEquals(View.GONE, xianWin.getVisibility());
    }

    @Test
    public void aHandOtherThanFiveMatchingCardsTurnsNothing() {
        cardView.setOnEndTurnCardListener(heard::add);
        // Neither four ranks with four colours nor five ranks with four colours starts a flip or
        // reaches the listener.
        cardView.turnCard(RANKS.subList(0, 4), COLOURS.subList(0, 4), 3, true);
        cardView.turnCard(RANKS, COLOURS.subList(0, 4), 3, true);
        advance(1000);
        assertFaceDown(cardView);
        assertEquals(0, heard.size());
    }

    @Test
    public void mergeCardBeforeAnyTurnCardDoesNothing() {
        cardView.showXianNiu();
        cardView.mergeCard();
        advance(1000);
        assertFaceDown(cardView);
        assertEquals(View.VISIBLE, xianNiu.getVisibility());
    }

    @Test
    public void noEndCallForMergeCardNorForANullListener() {
        cardView.setOnEndTurnCardListener(heard::add);
        cardView.turnCard(RANKS, COLOURS, 3, true);
        advance(1000);
        cardView.mergeCard();
        advance(1000);
        cardView.setOnEndTurnCardListener(null);
        cardView.turnCard(RANKS, COLOURS, 3, true);
        advance(1000);
        // The single call comes from the first turn: mergeCard adds none, and the turn made after
        // the listener is set to null adds none.
        assertEquals(1, heard.size());
    }

    @Test
    public void badgeImagesFollowWinOrLossWithNiuZeroAndTen() {
        // Badge images are checked with no clock advance, so turnCard sets them at once. Niu 0
        // with a win shows wn_win, and niu 10 with a loss shows n0_normal and n_lose.
        cardView.turnCard(RANKS, COLOURS, 0, true);
        assertShows(R.mipmap.wn_win, xianNiu, false);
        cardView.turnCard(RANKS, COLOURS, 10, false);
        assertShows(R.mipmap.n0_normal, xianNiu, false);
        assertShows(R.mipmap.n_lose, xianWin, false);
    }
}
