/*
 * Shows a hand of five cards, flips it face up, flips it face down again, and displays the result
 * badges that go with the hand. turnCard loads and mirrors the five face images, sets the badge
 * images, then starts one two-stage rotation per card. A listener swaps in each face bitmap when
 * its card is edge-on. mergeCard reuses the same animator objects with reversed values, so it does
 * nothing until turnCard has run once. The badge zoom is started separately through startNiuWin,
 * and badge visibility is switched separately through the show and hide methods.
 */
package co.galrilor.android.plugin.gameracing.view.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.galrilor.android.plugin.gameracing.R;

import java.util.ArrayList;
import java.util.List;

public class CardView extends LinearLayout {
    private ImageView poker1;
    private ImageView poker2;
    private ImageView poker3;
    private ImageView poker4;
    private ImageView poker5;
    private ImageView xianNiu;
    private ImageView xianWin;

    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    /**
     * Mirrored face bitmaps built by setPoker; index 0 to 4 belongs to poker1 to poker5, and the
     * turn listener reads them by that index.
     */
    private List<Bitmap> modBmList = new ArrayList<>();

    /**
     * animPokerN rotates card N from face-on to edge-on, and animPokerNN finishes the half-turn;
     * both are kept as fields so mergeCard can rerun them with reversed values.
     */
    private ObjectAnimator animPoker1, animPoker2, animPoker3, animPoker4, animPoker5,
            animPoker11, animPoker22, animPoker33, animPoker44, animPoker55;
    private AnimatorSet animPokerSet1, animPokerSet2, animPokerSet3, animPokerSet4, animPokerSet5, animatorSetNiuWin;

    /**
     * Optional callback fired when the flip-up of the last card ends; it stays null until
     * setOnEndTurnCardListener is called.
     */
    private EndTurnCardListener mOnEndTurnCardListener;

    public CardView(Context context) {
        super(context);
        initView(context);
    }

    public CardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors end here, so every child view and the badge animation exist before any
     * public method runs.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_card_view, this);
        poker1 = findViewById(R.id.poker1);
        poker2 = findViewById(R.id.poker2);
        poker3 = findViewById(R.id.poker3);
        poker4 = findViewById(R.id.poker4);
        poker5 = findViewById(R.id.poker5);
        xianNiu = findViewById(R.id.xian_niu);
        xianWin = findViewById(R.id.xian_win);

        // One set scales the hand-value badge and the result badge together from 0 to full size in
        // 500 ms, slowing down toward the end; it is built once and reused by every startNiuWin
        // call.
        animatorSetNiuWin = new AnimatorSet();
        ObjectAnimator animPokerNiuScaleX = ObjectAnimator.ofFloat(xianNiu, "scaleX", 0, 1f);
        ObjectAnimator animPokerNiuScaleY = ObjectAnimator.ofFloat(xianNiu, "scaleY", 0, 1f);

        ObjectAnimator animPokerWinScaleX = ObjectAnimator.ofFloat(xianWin, "scaleX", 0, 1f);
        ObjectAnimator animPokerWinScaleY = ObjectAnimator.ofFloat(xianWin, "scaleY", 0, 1f);
        animatorSetNiuWin.setDuration(500);
        animatorSetNiuWin.setInterpolator(new DecelerateInterpolator());
        animatorSetNiuWin.play(animPokerNiuScaleX).with(animPokerNiuScaleY)
                .with(animPokerWinScaleX).with(animPokerWinScaleY);
    }

    /**
     * Only runs the zoom; it does not change visibility, so a badge that is GONE stays hidden
     * while it animates.
     */
    public void startNiuWin() {
        animatorSetNiuWin.start();
    }

    /**
     * Flips the five cards face up; card i uses pokerRankingList[i] as its rank and
     * pokerColorList[i] as its suit.
     */
    public void turnCard(List<Integer> pokerRankingList, List<Integer> pokerColorList, int niu, boolean isWin) {
        // Exactly five ranks and a matching number of suits are required; otherwise the call
        // returns before any image or animator changes.
        if (pokerRankingList.size() != 5 || pokerRankingList.size() != pokerColorList.size()) {
            return;
        }
        // Badge and face images are prepared before any animation starts, so the turn listener
        // always finds five bitmaps in modBmList.
        setNiuWin(niu, isWin);
        setPoker(pokerRankingList, pokerColorList);

        // Each card gets a fresh set, played in sequence: 0 to 90 degrees, then 90 to 180.
        // Replacing the fields here discards the animators of any earlier turn or merge.
        animPokerSet1 = new AnimatorSet();
        animPoker1 = ObjectAnimator.ofFloat(poker1, "rotationY", 0, 90f);
        animPoker11 = ObjectAnimator.ofFloat(poker1, "rotationY", 90f, 180f);
        animPokerSet1.play(animPoker1).before(animPoker11);

        animPokerSet2 = new AnimatorSet();
        animPoker2 = ObjectAnimator.ofFloat(poker2, "rotationY", 0, 90f);
        animPoker22 = ObjectAnimator.ofFloat(poker2, "rotationY", 90f, 180f);
        animPokerSet2.play(animPoker2).before(animPoker22);

        animPokerSet3 = new AnimatorSet();
        animPoker3 = ObjectAnimator.ofFloat(poker3, "rotationY", 0, 90f);
        animPoker33 = ObjectAnimator.ofFloat(poker3, "rotationY", 90f, 180f);
        animPokerSet3.play(animPoker3).before(animPoker33);

        animPokerSet4 = new AnimatorSet();
        animPoker4 = ObjectAnimator.ofFloat(poker4, "rotationY", 0, 90f);
        animPoker44 = ObjectAnimator.ofFloat(poker4, "rotationY", 90f, 180f);
        animPokerSet4.play(animPoker4).before(animPoker44);

        animPokerSet5 = new AnimatorSet();
        animPoker5 = ObjectAnimator.ofFloat(poker5, "rotationY", 0, 90f);
        animPoker55 = ObjectAnimator.ofFloat(poker5, "rotationY", 90f, 180f);
        animPokerSet5.play(animPoker5).before(animPoker55);

        // AnimatorSet.setDuration applies to every child, so each half lasts 200 ms and a full
        // flip lasts 400 ms.
        animPokerSet1.setDuration(200);
        animPokerSet2.setDuration(200);
        animPokerSet3.setDuration(200);
        animPokerSet4.setDuration(200);
        animPokerSet5.setDuration(200);

        animPokerSet1.setInterpolator(new LinearInterpolator());
        animPokerSet2.setInterpolator(new LinearInterpolator());
        animPokerSet3.setInterpolator(new LinearInterpolator());
        animPokerSet4.setInterpolator(new LinearInterpolator());
        animPokerSet5.setInterpolator(new LinearInterpolator());

        // Cards start 100 ms apart. For example, card 5 waits 400 ms and then rotates for 400 ms,
        // so it finishes at 800 ms, after every other card. For this reason the end callback is
        // attached to animPoker55.
        animPoker2.setStartDelay(100);
        animPoker3.setStartDelay(200);
        animPoker4.setStartDelay(300);
        animPoker5.setStartDelay(400);

        // The listener is attached to the first half only, so the face swap happens at 90 degrees,
        // when the card is edge-on and the image change cannot be seen.
        animPoker1.addListener(turnAnimatorListener);
        animPoker2.addListener(turnAnimatorListener);
        animPoker3.addListener(turnAnimatorListener);
        animPoker4.addListener(turnAnimatorListener);
        animPoker5.addListener(turnAnimatorListener);
        //最后一张牌翻完时通知监听器。
        animPoker55.addListener(endAnimatorListener);

        // All five sets start at once; the per-card delays alone create the left-to-right cascade.
        animPokerSet1.start();
        animPokerSet2.start();
        animPokerSet3.start();
        animPokerSet4.start();
        animPokerSet5.start();
    }

    /**
     * Flips the cards back to their backs in the reverse order, with card 5 first and card 1 last.
     */
    public void mergeCard() {
        // A null animPoker1 means turnCard has never built the animators, so there is nothing to
        // reverse.
        if(animPoker1==null){
            return;
        }
        // The same two stages run backwards, from 180 to 90 and then from 90 to 0, so each card
        // turns back the way it came.
        animPoker1.setFloatValues(180, 90f);
        animPoker11.setFloatValues(90f, 0f);
        animPoker2.setFloatValues(180, 90f);
        animPoker22.setFloatValues(90, 0f);
        animPoker3.setFloatValues(180, 90f);
        animPoker33.setFloatValues(90f, 0f);
        animPoker4.setFloatValues(180, 90f);
        animPoker44.setFloatValues(90f, 0f);
        animPoker5.setFloatValues(180, 90f);
        animPoker55.setFloatValues(90f, 0f);

        // The delays are reversed: card 5 starts immediately and card 1 waits 400 ms, so card 1 is
        // the last to finish.
        animPoker5.setStartDelay(0);
        animPoker4.setStartDelay(100);
        animPoker3.setStartDelay(200);
        animPoker2.setStartDelay(300);
        animPoker1.setStartDelay(400);

        // turnAnimatorListener is still attached to these animators and runs first at the
        // midpoint. This listener was added later, so it runs after it, and the back image
        // replaces the face bitmap.
        animPoker1.addListener(mergeAnimatorListener);
        animPoker2.addListener(mergeAnimatorListener);
        animPoker3.addListener(mergeAnimatorListener);
        animPoker4.addListener(mergeAnimatorListener);
        animPoker5.addListener(mergeAnimatorListener);
        //合牌结束时不再通知翻牌结束。
        animPoker55.removeListener(endAnimatorListener);

        // The badges are hidden as soon as the cards start turning back, not when the turn
        // finishes.
        animPokerSet1.start();
        animPokerSet2.start();
        animPokerSet3.start();
        animPokerSet4.start();
        animPokerSet5.start();

        hideXianWin();
        hideXianNiu();
    }

    /**
     * Sets the result badge to the win image or the lose image, and picks the hand-value image for
     * niu from the win row or the normal row. A niu outside 0 to 10 leaves xianNiu's previous
     * image in place.
     */
    private void setNiuWin(int niu, boolean isWin) {
        if (isWin) {
            xianWin.setImageResource(R.mipmap.win);
            switch (niu) {
                case 0:
                    xianNiu.setImageResource(R.mipmap.wn_win);
                    break;
                case 1:
                    xianNiu.setImageResource(R.mipmap.n1_win);
                    break;
                case 2:
                    xianNiu.setImageResource(R.mipmap.n2_win);
                    break;
                case 3:
                    xianNiu.setImageResource(R.mipmap.n3_win);
                    break;
                case 4:
                    xianNiu.setImageResource(R.mipmap.n4_win);
                    break;
                case 5:
                    xianNiu.setImageResource(R.mipmap.n5_win);
                    break;
                case 6:
                    xianNiu.setImageResource(R.mipmap.n6_win);
                    break;
                case 7:
                    xianNiu.setImageResource(R.mipmap.n7_win);
                    break;
                case 8:
                    xianNiu.setImageResource(R.mipmap.n8_win);
                    break;
                case 9:
                    xianNiu.setImageResource(R.mipmap.n9_win);
                    break;
                case 10:
                    xianNiu.setImageResource(R.mipmap.n0_win);
                    break;
            }
        } else {
            xianWin.setImageResource(R.mipmap.n_lose);
            switch (niu) {
                case 0:
                    xianNiu.setImageResource(R.mipmap.wn_normal);
                    break;
                case 1:
                    xianNiu.setImageResource(R.mipmap.n1_normal);
                    break;
                case 2:
                    xianNiu.setImageResource(R.mipmap.n2_normal);
                    break;
                case 3:
                    xianNiu.setImageResource(R.mipmap.n3_normal);
                    break;
                case 4:
                    xianNiu.setImageResource(R.mipmap.n4_normal);
                    break;
                case 5:
                    xianNiu.setImageResource(R.mipmap.n5_normal);
                    break;
                case 6:
                    xianNiu.setImageResource(R.mipmap.n6_normal);
                    break;
                case 7:
                    xianNiu.setImageResource(R.mipmap.n7_normal);
                    break;
                case 8:
                    xianNiu.setImageResource(R.mipmap.n8_normal);
                    break;
                case 9:
                    xianNiu.setImageResource(R.mipmap.n9_normal);
                    break;
                case 10:
                    xianNiu.setImageResource(R.mipmap.n0_normal);
                    break;
            }
        }
    }

    /**
     * 加载牌面图像，并将每张图片水平翻转，为了产生翻转效果做准备。
     */
    private void setPoker(List<Integer> rankingList, List<Integer> colorList) {
        // Clearing the list first keeps each new hand at indexes 0 to 4, so the turn listener
        // never picks up bitmaps from an earlier hand.
        modBmList.clear();
        for (int i = 0; i < rankingList.size(); i++) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), getPokerResId(rankingList.get(i), colorList.get(i)));
            // The copy has the same size and config as the decoded face, so the mirrored image
            // fills the card exactly as the original would.
            Bitmap mirroredBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
            Canvas canvas = new Canvas(mirroredBitmap);

            // setScale resets the matrix each time, so translations do not build up across cards.
            // Scaling by -1 maps x to -x, and translating by the width moves that back into range.
            // With width 100, x=0 lands at 100 and x=100 lands at 0. The mirror cancels the flip
            // that a 180-degree rotationY applies to the view.
            matrix.setScale(-1f, 1f);
            matrix.postTranslate(bm.getWidth(), 0);
            canvas.drawBitmap(bm, matrix, paint);

            modBmList.add(mirroredBitmap);
        }
    }

    /**
     * 依据牌面和花色确定牌面图像的资源 id。
     */
    private int getPokerResId(int ranking, int color) {
        // Any rank outside 1 to 10, or any suit outside 1 to 4, falls back to this first image
        // instead of failing.
        int resId = R.mipmap.poker_a_0;
        // Suit 1 to 4 maps to file suffix _0 to _3. For example, rank 7 with suit 3 gives
        // poker7_2.
        switch (ranking) {
            case 1:
                if (color == 1) {
                    resId = R.mipmap.poker_a_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker_a_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker_a_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker_a_3;
                }
                break;
            case 2:
                if (color == 1) {
                    resId = R.mipmap.poker2_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker2_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker2_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker2_3;
                }
                break;
            case 3:
                if (color == 1) {
                    resId = R.mipmap.poker3_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker3_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker3_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker3_3;
                }
                break;
            case 4:
                if (color == 1) {
                    resId = R.mipmap.poker4_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker4_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker4_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker4_3;
                }
                break;
            case 5:
                if (color == 1) {
                    resId = R.mipmap.poker5_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker5_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker5_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker5_3;
                }
                break;
            case 6:
                if (color == 1) {
                    resId = R.mipmap.poker6_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker6_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker6_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker6_3;
                }
                break;
            case 7:
                if (color == 1) {
                    resId = R.mipmap.poker7_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker7_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker7_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker7_3;
                }
                break;
            case 8:
                if (color == 1) {
                    resId = R.mipmap.poker8_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker8_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker8_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker8_3;
                }
                break;
            case 9:
                if (color == 1) {
                    resId = R.mipmap.poker9_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker9_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker9_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker9_3;
                }
                break;
            case 10:
                if (color == 1) {
                    resId = R.mipmap.poker10_0;
                } else if (color == 2) {
                    resId = R.mipmap.poker10_1;
                } else if (color == 3) {
                    resId = R.mipmap.poker10_2;
                } else if (color == 4) {
                    resId = R.mipmap.poker10_3;
                }
                break;
        }
        return resId;
    }

    /**
     * These only toggle visibility. mergeCard hides both badges, and turnCard does not show them,
     * so a caller must show them again after a flip.
     */
    public void showXianNiu() {
        xianNiu.setVisibility(VISIBLE);
    }

    public void hideXianNiu() {
        xianNiu.setVisibility(GONE);
    }

    public void showXianWin() {
        xianWin.setVisibility(VISIBLE);
    }

    public void hideXianWin() {
        xianWin.setVisibility(GONE);
    }

    /**
     * Runs when any first-half animator ends and installs the matching mirrored face; during a
     * merge, mergeAnimatorListener runs after it and overrides it.
     */
    private Animator.AnimatorListener turnAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // The ended animator is matched against each card's first-half field by hash code.
            // Each block is independent, so at most one matching card's image is set per callback.
            if (animation.hashCode() == animPoker1.hashCode()) {
                poker1.setImageBitmap(modBmList.get(0));
            }
            if (animation.hashCode() == animPoker2.hashCode()) {
                poker2.setImageBitmap(modBmList.get(1));
            }
            if (animation.hashCode() == animPoker3.hashCode()) {
                poker3.setImageBitmap(modBmList.get(2));
            }
            if (animation.hashCode() == animPoker4.hashCode()) {
                poker4.setImageBitmap(modBmList.get(3));
            }
            if (animation.hashCode() == animPoker5.hashCode()) {
                poker5.setImageBitmap(modBmList.get(4));
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Attached only by mergeCard; when a first half ends, it shows the card back at the edge-on
     * point, and the back is not mirrored because the rotation is heading back to 0.
     */
    private Animator.AnimatorListener mergeAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The same hash-code matching as the turn listener is used, so it only reacts to the
            // current first-half animators.
            if (animation.hashCode() == animPoker1.hashCode()) {
                poker1.setImageResource(R.mipmap.back);
            }
            if (animation.hashCode() == animPoker2.hashCode()) {
                poker2.setImageResource(R.mipmap.back);
            }
            if (animation.hashCode() == animPoker3.hashCode()) {
                poker3.setImageResource(R.mipmap.back);
            }
            if (animation.hashCode() == animPoker4.hashCode()) {
                poker4.setImageResource(R.mipmap.back);
            }
            if (animation.hashCode() == animPoker5.hashCode()) {
                poker5.setImageResource(R.mipmap.back);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Attached only to card 5's second half during turnCard and removed again by mergeCard, so the
     * callback reports the end of a flip up, never the end of a merge.
     */
    private Animator.AnimatorListener endAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Without a registered listener, the end of the flip passes unnoticed.
            if(mOnEndTurnCardListener!=null){
                mOnEndTurnCardListener.onEndTurnCard(CardView.this);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Receives the CardView whose flip ended, so one listener can serve several views.
     */
    public interface EndTurnCardListener {
        void onEndTurnCard(CardView cardView);
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one, and passing null stops
     * the callbacks.
     */
    public void setOnEndTurnCardListener(EndTurnCardListener onEndTurnCardListener){
        mOnEndTurnCardListener = onEndTurnCardListener;
    }
}
