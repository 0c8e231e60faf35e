/*
 * Loads, lays out and draws a stage screen and its pre-stage dialogue, with each picture and
 * position held in static fields that every instance shares. The constructor loads images before
 * it computes any layout, because setupStage, setFacePos and layoutLabels all read image sizes.
 * paint is called once per frame and also advances frame-counted timers: a gauge that drains and
 * then repeatedly calls GameScreen.applyStageModifier, and a 1000-tick scene cycle that turns
 * effects on and off and calls GameScreen.applyPowerUp. release drops the images reloaded on every
 * construction, while clearImages drops the cached ones that loadImages otherwise keeps.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements GameAssets{
    /**
     * HUD images loaded from GameAssets.hudImagePaths in order; index 3 is a sheet of five
     * equal-height strips picked by frameIndex, index 4 is drawn centred inside the box of index
     * 2, and 0 and 1 are the icon and the bar clipped beside it.
     */
    public static Image[] frames;
    public static Image bannerImage;
    public static Image boardImage;
    public static Image menuFrame;
    public static Image leftLabel;
    public static Image rightLabel;
    public static Image portraitImage;
    public static Image cardImage;
    public static Image titleImage;
    public static Image windowTextImage1;
    public static Image windowTextImage2;
    public static Image headerImage;
    public static Image menuBackground;
    public static Image cloudImage;
    public static Sprite binSprite;
    public static Image stoneImage;
    public static Sprite stoneSprite;
    public static Image overlayImage;
    public static Image dialogFrame;
    public static Image dialogFrameAlt;
    public static Image gaugeFrame;
    public static Image gaugeTrack;
    public static Image gaugeFill;
    public static Image textFrame;
    public static Image effectImage;
    public static Image effectImageAlt;
    public static Sprite effectSprite;
    public static Sprite effectSpriteAlt;
    public static Image chaoImage;
    public static Sprite chaoSprite;
    public static Image xingyuImage;
    public static Sprite xingyuSprite;
    public static Image mishiImage;
    public static Sprite mishiSprite;
    public static Image lianjiImage;
    /**
     * Top-left of the gauge, set per stage by setGaugePos; stage 5 does not set it, so it keeps
     * any earlier stage's value.
     */
    public static int gaugeX;
    public static int gaugeY;
    public static int dialogX;
    public static int dialogY;
    public static Image klImage;
    public static Sprite klSprite;
    // Lines starting with "@" are shown in the upper text box, the others in the lower one
    public static String dialogLines[][] = { { "@军师大人，来黄某的定军山，真是让黄某觉得蓬荜生辉", "@啊！老夫已经准备好了。", "#呵呵。黄老将军真是老当益壮啊。那咱们现在就开始吧", "@呵呵呵，军师谬赞了，咱们这就开始吧！！" }, { "@ 军师！大哥的决定我老张听说了，先来我这儿。来了我", "@ 老张请你喝酒。赶快过来吧。", "# 三将军，这联军大比是主公安排的重要事项，绝对不可",
            "# 轻忽，需细细…", "@ 哇哈哈哈哈！！！大哥交代的事当然是大事了。我老张", "@ 绝对支持，老子的兵都带来了。", "@ 小的们！让军师看看！", "# 张将军！！唉。众兵将听令，布雁行阵。" }, { "@军师大人。您来了。云已准备好", "#赵将军。上次长坂坡救幼主，曹军大营七进七出，真是",
            "#英勇。主公能有你的帮助真是太好了。有你一直支持主 ", "#公我也能放心。", "@军师大人言重了。在长坂坡上救幼主是赵某身为臣子应", "@尽之事。而主公能让云某跟随，这才是赵某最大的荣幸。", "#赵将军。您太谦虚了。现在我要开始检验练兵成果了。", "@军师大人，赵某手下军兵，已经准备好了。随时可以开", "@始，请下令" }, { "@哇塞！诸葛军师！！！老子终于等到你了。", "@真是太好了。这次我一定能打败你，看看我的厉害。", "#马将军，练兵比武，十分重要，请您认真对待，不要轻", "#视。我也会努力来检验你的,请小心。", "@看来军师你已经准备好了，就凭你的实力，来看看老", "@子的能力吧！冲锋！" }, { "@军师大人，我关羽关云长在这荆州郡恭候您大驾了，", "@不知军师又觉得关某的兵如何？", "#关将军，您的兵马威风天下皆知。我接到主公的命令", "#马上开始整备军马，准备按主公吩咐考验诸位所练之兵", "#。紧赶慢赶，终于赶到了。", "@呵呵，三弟的性格就是那么莽撞，军师不要介意。", "@呵呵，军师言重了。关某惭愧啊，军师不要介意。来", "@军师大人，看看我关某人所练的荆州军！" }, { "     确定游戏开始！" } };
    public static int panelX;
    public static int panelY;
    public static int faceX;
    public static int faceY;
    public static int frameWidth;
    public static int frameHeight;
    public static int rowX;
    public static int rowY;
    public static int rowWidth;
    public static int iconX;
    public static int iconY;
    public static int iconTextX;
    public static int iconTextY;
    public static int menuX;
    public static int menuY;
    public static int leftLabelX;
    public static int leftLabelY;
    public static int rightLabelX;
    public static int rightLabelY;
    public static int cardX;
    public static int cardY;
    /**
     * Which of the five strips in frames[3] is shown; loadImages sets it from the selected stage,
     * then setupStage overwrites it (stage 5 maps to strip 4).
     */
    public static byte frameIndex;
    public static int bgX;
    public static int bgY;
    public static int imageWidth;
    public static int imageHeight;
    public static int bannerX;
    public static int bannerY;
    /**
     * Grows by 5 per slideBanner step while below GameScreen.mapRows, so it can overshoot mapRows
     * by up to 4.
     */
    public static int gaugeProgress;
    public static int barWidth;
    public static boolean showFps = false;
    /**
     * setupStage sets 1 for every stage; drawMenuLabels draws the same for 0 and 1 and nothing for
     * any other value.
     */
    static int screenState;
    static boolean blinkToggle;
    static boolean flickerToggle;
    static int blinkCounter;
    static int animCounter;
    static int effectCounter;
    /**
     * Width in pixels of the visible gauge fill; drawGauge drains it toward 0 in state 1 and
     * refills it to a cap of 96 in state 2, and drawBanner resets it to 96.
     */
    static int gaugeValue = 90;
    /**
     * Selects drain (1) or refill (2) behaviour in drawGauge; refill switches it back to 1 when
     * the cap is passed.
     */
    static int gaugeState = 1;
    static boolean showEffectA = false;
    /**
     * Counted down once per drawTimerBar call and wrapped from below -250 back to 150; drawBanner
     * parks it at a very large value.
     */
    public static int blinkTimer = 150;
    public static boolean showEffectB = false;
    static int countdownTimer = 200;
    /**
     * Frame counter for the scene cycle in updateDialog; the events there fire on exact values
     * (300, 600, 602, 802, 990), so it must advance by exactly one per call.
     */
    static int sceneTimer = 0;
    static boolean dialogActiveA = false;
    static boolean dialogActiveB = false;
    static boolean dialogActiveC = false;
    /**
     * 1 while the draining dialog bar is shown (from tick 300), 0 otherwise; set back to 0 when a
     * stage event fires at tick 600.
     */
    static int dialogPhase = 0;
    /**
     * Clip width of the draining dialog bar; reset to 100 at ticks 602 and 802 and lowered by one
     * every third tick while dialogPhase is 1.
     */
    static int gaugeWidth = 100;
    /**
     * Vertical position for the bin or stone sprite, drawn at random when the stage 0 or stage 1
     * event starts.
     */
    static int effectY;
    /**
     * Column into dialogLines for the line being shown; it must stay below the current row's
     * length, and nothing in this class changes it.
     */
    public int lineIndex = 0;
    public int dialogIndex;
    /**
     * Pixel step between wrapped text lines passed to TextRenderer.drawWrappedText.
     */
    int textLineHeight = 17;
    /**
     * Fixed x used by paintDialog for the portrait, strip, card and face, in place of the
     * per-stage positions.
     */
    int dialogShiftX = 260;
    /**
     * Shared generator used only through randomRange.
     */
    public static Random random = new Random();

    /**
     * Loading must come first: frames[1] gives the bar size and frames[3] the strip size (its
     * height divided by the five strips), and setupStage and layoutLabels read frames, bannerImage
     * and menuFrame.
     */
    public BattleScreen() {
        new ImageUtil();
        loadImages();
        setImageWidth(frames[1]);
        setImageHeight(frames[1]);
        frameHeight = frames[3].getHeight() / 5;
        frameWidth = frames[3].getWidth();
        barWidth = imageWidth;
        boardImage.getWidth();
        bannerY = 0;
        setupStage(GameScreen.selectedIndex);
        layoutLabels();
    }

    /**
     * Places every HUD element for the chosen stage and puts all stages in screen state 1. Stage 5
     * reuses stage 4's layout and strip but sets neither the dialog nor the gauge position, so
     * those keep their previous static values.
     */
    private static void setupStage(byte stage) {
        switch (stage) {
            case 0:
                screenState = 1;
                setRowLayout(34, 16);
                setBgLayout(253, 5, (byte) 0);
                setPanelPos(260, 80);
                setIconPos(265, 108);
                setDialogPos(253, 130);
                setMenuPos(240, 150);
                setCardPos(260, 220);
                setFacePos(260, 285);
                setGaugePos(253, 320);

                break;
            case 1:
                screenState = 1;
                setRowLayout(34, 16);
                setBgLayout(253, 5, (byte) 1);
                setPanelPos(260, 80);
                setIconPos(265, 108);
                setDialogPos(253, 130);
                setMenuPos(240, 150);
                setCardPos(260, 220);
                setFacePos(260, 285);
                setGaugePos(253, 320);
                break;
            case 2:
                screenState = 1;
                setRowLayout(21, 16);
                setBgLayout(263, 5, (byte) 2);
                setPanelPos(270, 80);
                setIconPos(275, 108);
                setDialogPos(263, 130);
                setMenuPos(255, 150);
                setCardPos(270, 220);
                setFacePos(270, 285);
                setGaugePos(263, 320);
                break;
            case 3:
                screenState = 1;
                setRowLayout(19, 16);
                setBgLayout(253, 5, (byte) 3);
                setPanelPos(260, 80);
                setIconPos(265, 108);
                setDialogPos(253, 130);
                setMenuPos(250, 150);
                setCardPos(260, 220);
                setFacePos(260, 285);
                setGaugePos(253, 320);

                break;
            case 4:
                screenState = 1;
                setRowLayout(7, 16);
                setBgLayout(263, 5, (byte) 4);
                setPanelPos(270, 80);
                setIconPos(275, 108);
                setDialogPos(263, 130);
                setMenuPos(264, 150);
                setCardPos(270, 220);
                setFacePos(270, 285);
                setGaugePos(263, 320);
                break;
            case 5:
                screenState = 1;
                setRowLayout(7, 16);
                setBgLayout(263, 5, (byte) 4);
                setPanelPos(270, 80);
                setIconPos(275, 108);
                setMenuPos(264, 150);
                setCardPos(270, 220);
                setFacePos(270, 285);

                break;
        }
        // Centres the banner over the row and shifts it 70 px right; for example, with rowX 34, 8
        // columns (rowWidth 160) and a 100 px wide banner, bannerX = 34 + 80 - 50 + 70 = 134.
        bannerX = rowX + (rowWidth / 2) - bannerImage.getWidth() / 2 + 70;
    }

    /**
     * Each map column is taken as 20 px wide, so the row width follows GameScreen.mapCols at the
     * time the stage is set up.
     */
    private static void setRowLayout(int x, int y) {
        rowWidth = GameScreen.mapCols * 20;
        rowX = x;
        rowY = y;
    }

    private static void setBgLayout(int x, int y, byte index) {
        bgX = x;
        bgY = y;
        frameIndex = index;
    }

    /**
     * The bar drawn beside the icon is offset 5 px right and 1 px down from the icon's corner.
     */
    private static void setIconPos(int x, int y) {
        iconX = x;
        iconY = y;
        iconTextX = x + 5;
        iconTextY = y + 1;
    }

    private static void setCardPos(int x, int y) {
        cardX = x;
        cardY = y;
    }

    /**
     * Moving the menu also repositions the number labels, so menuFrame and ImageUtil.numberSheet
     * must already be loaded when this runs.
     */
    private static void setMenuPos(int x, int y) {
        menuX = x;
        menuY = y;
        layoutLabels();
    }

    /**
     * Centres frames[4] inside a box the size of frames[2] at (x, y); for example, a 60x60 box and
     * a 40x40 face give an offset of 10 on each axis.
     */
    private static void setFacePos(int x, int y) {
        faceX = x + (frames[2].getWidth() - frames[4].getWidth()) / 2;
        faceY = y + (frames[2].getHeight() - frames[4].getHeight()) / 2;
    }

    private static void setPanelPos(int x, int y) {
        panelX = x;
        panelY = y;
    }

    private static void setGaugePos(int x, int y) {
        gaugeX = x;
        gaugeY = y;
    }

    private static void setDialogPos(int x, int y) {
        dialogX = x;
        dialogY = y;
    }

    /**
     * Some images are loaded on every call, while the ones guarded by null checks are cached
     * across instances until clearImages nulls them. Sprites are rebuilt each time from the cached
     * images and reset to frame 0.
     */
    private void loadImages() {
        frames = new Image[GameAssets.hudImagePaths.length];
        // The portrait is chosen by the selected stage, and this runs before setupStage, so stage
        // 5 selects its own portrait entry here even though its strip index later becomes 4.
        frameIndex = GameScreen.selectedIndex;
        try {
            boardImage = Image.createImage(GameAssets.overlayImagePathsAlt[1]);
            menuFrame = Image.createImage(GameAssets.overlayImagePathsAlt[0]);
            bannerImage = Image.createImage(GameAssets.overlayImagePaths[0]);
            portraitImage = Image.createImage(GameAssets.manFramePaths[frameIndex]);
            cardImage = Image.createImage(GameAssets.effectImagePaths[0]);

            headerImage = Image.createImage(GameAssets.windowImagePaths[0]);
            titleImage = Image.createImage(GameAssets.windowImagePaths[1]);
            menuBackground = Image.createImage("/caidan.png");
            if (cloudImage == null)
                cloudImage = Image.createImage("/cloud.png");
            binSprite = new Sprite("/bin.sprite", cloudImage);
            if (stoneImage == null)
                stoneImage = Image.createImage("/shitou.png");
            stoneSprite = new Sprite("/shitou.sprite", stoneImage);
            if (overlayImage == null)
                overlayImage = Image.createImage("/zhezhao.png");
            // If any one of the five gauge images is missing, all five are reloaded together, so
            // they always come from the same load.
            if (dialogFrame == null || dialogFrameAlt == null || gaugeFrame == null || gaugeTrack == null || gaugeFill == null) {
                dialogFrame = Image.createImage(GameAssets.shengqiSpritePaths[0]);
                dialogFrameAlt = Image.createImage(GameAssets.shengqiSpritePaths[1]);
                gaugeFrame = Image.createImage(GameAssets.shengqiSpritePaths[2]);
                gaugeTrack = Image.createImage(GameAssets.shengqiSpritePaths[3]);
                gaugeFill = Image.createImage(GameAssets.shengqiSpritePaths[4]);
            }
            if (effectImage == null || effectImageAlt == null) {
                effectImage = Image.createImage("/112430.png");
                effectImageAlt = Image.createImage("/1124301.png");
            }
            effectSprite = new Sprite(GameAssets.shengqiSpritePaths[5], effectImage);
            effectSprite.setFrame(0);
            effectSpriteAlt = new Sprite(GameAssets.shengqiSpritePaths[5], effectImageAlt);
            effectSpriteAlt.setFrame(0);

            if (chaoImage == null || xingyuImage == null || mishiImage == null || lianjiImage == null) {
                chaoImage = Image.createImage("/chaozhong.png");
                xingyuImage = Image.createImage("/xingyu.png");
                mishiImage = Image.createImage("/mishii.png");
                lianjiImage = Image.createImage("/lianji.png");
            }

            chaoSprite = new Sprite("/chao.sprite", chaoImage);
            chaoSprite.setFrame(0);
            xingyuSprite = new Sprite("/chao.sprite", xingyuImage);
            xingyuSprite.setFrame(0);
            mishiSprite = new Sprite("/mishi.sprite", mishiImage);
            mishiSprite.setFrame(0);

            if (klImage == null) {
                klImage = Image.createImage("/kl.png");
            }
            klSprite = new Sprite("/k1.sprite", klImage);
            klSprite.setFrame(0);

            if (textFrame == null) {
                textFrame = Image.createImage("/kuang.png");
            }
            if(windowTextImage1==null||windowTextImage2==null){
            	windowTextImage1 = Image.createImage("/windowText_1.png");
                windowTextImage2 = Image.createImage("/windowText.png");
            }
            // The HUD frames are loaded last, so any earlier load failure leaves every entry of
            // frames null and the constructor's later frames[1] access fails.
            for (int index = 0; index < GameAssets.hudImagePaths.length; ++index)
                frames[index] = Image.createImage(GameAssets.hudImagePaths[index]);
        } catch (IOException ioException) {
            // An IOException skips every load after the failing one; later fields keep whatever
            // values they had before, which may be null.
            System.out.println(" " + this.getClass() + "loadImage()");
            ioException.printStackTrace();
        }
    }

    /**
     * Draws the title panel from the score images and the title image, then drops titleImage, so a
     * second call before loadImages runs again has no image to measure.
     */
    public static void drawTitleText() {

        // Total panel height: all score rows plus the title, 10 px per row, plus 30; for example,
        // 3 rows of height 20 and a 30 px title give 60 + 30 + 30 + 30 = 150, so the border goes
        // at y 75.
        final int h = ScoreBoard.scoreImages[0].getHeight() * ScoreBoard.scoreImages.length + titleImage.getHeight()
                + 10 * ScoreBoard.scoreImages.length + 20 + 10;
        int y = 0;

        ImageUtil.tileBorder(headerImage, 55, y + h / 2, 2);
        ImageUtil.composePanel(windowTextImage1, ScoreBoard.scoreImages, titleImage, 2 + ScoreBoard.scoreImages[0].getHeight(),
                titleImage.getHeight());
        titleImage = null;
    }

    private static void setImageWidth(final Image image) {
        imageWidth = image.getWidth();
    }

    private static void setImageHeight(final Image image) {
        imageHeight = image.getHeight();
    }

    /**
     * Clears only the images that loadImages reloads on every call; the cached ones survive until
     * clearImages.
     */
    private static void unloadImages() {
        for (int index = 0; index < GameAssets.hudImagePaths.length; ++index)
            frames[index] = null;
        bannerImage = null;
        boardImage = null;
        menuFrame = null;
        leftLabel = null;
        rightLabel = null;
        portraitImage = null;
        cardImage = null;
        System.gc();
    }

    /**
     * Per-instance cleanup; the static images this drops are shared, so any other live instance
     * also loses them.
     */
    public final void release() {
        unloadImages();
        System.gc();
    }

    /**
     * Moves the banner down 5 px per call until it reaches 140 (28 calls starting from 0).
     */
    public static void slideBanner() {
        if (bannerY < 140) {
            bannerY += 5;
            // bannerY starts at 0 and changes only in steps of 5, so the modulo test holds on
            // every step; for example, with mapRows 12, gaugeProgress goes 5, 10, 15 and then
            // stops.
            if (bannerY % 5 == 0 && gaugeProgress < GameScreen.mapRows)
                gaugeProgress += 5;
        }
    }

    /**
     * Renders the combo and chain counts as images and right-aligns them in the menu frame, so
     * extra digits grow leftwards. The margin term centres a six-digit-cell field in the frame.
     * For example, a 120 px frame and a 100 px number sheet give 10 px cells and a margin of (120
     * - 60) / 2 = 30; a 20 px left label then lands at menuX + 120 - 43 - 30 = menuX + 47.
     */
    public static void layoutLabels() {
        leftLabel = ImageUtil.renderNumber(ImageUtil.numberSheet, GameScreen.combo, 0);
        rightLabel = ImageUtil.renderNumber(ImageUtil.numberSheet, GameScreen.chain, 0);
        leftLabelX = menuX + menuFrame.getWidth() - (leftLabel.getWidth() + 23) - (menuFrame.getWidth() - ImageUtil.numberSheet.getWidth() / 10 * 6) / 2;
        // Places the two labels 17 px and 36 px below menuY.
        leftLabelY = (menuY - 7) + 24;
        rightLabelX = menuX - 20 + menuFrame.getWidth() - rightLabel.getWidth() - (menuFrame.getWidth() - ImageUtil.numberSheet.getWidth() / 10 * 6) / 2;
        rightLabelY = (menuY - 20) + 56;
    }

    /**
     * Resets the scene cycle, dialog flags, gauge and timers, so the next stage pass starts from a
     * clean state even if nothing is drawn. Outcomes other than 1 and 2 only reset.
     */
    public static void drawBanner(Graphics g) {
        sceneTimer = 0;
        dialogActiveA = false;
        gaugeValue = 96;
        dialogPhase = 0;
        dialogActiveB = false;
        dialogActiveC = false;
        blinkTimer = 10000000;
        showEffectA = false;

        if (GameScreen.outcome == 1) {
            // The clip shows only the top half of the banner image, which holds the outcome 1
            // picture.
            g.setClip(bannerX, bannerY, bannerImage.getWidth(), bannerImage.getHeight() / 2);
            g.drawImage(bannerImage, bannerX, bannerY, 0);
            // Anchor 20 is Graphics.TOP | LEFT. The clip is left at this small corner box, so the
            // next drawer has to set its own clip.
            g.setClip(0, 340, 50, 50);
            g.drawImage(GameScreen2.okImage, 0, 340, 20);
        }
        if (GameScreen.outcome == 2) {
            g.setClip(bannerX, bannerY, bannerImage.getWidth(), bannerImage.getHeight() / 2);
            // Drawing half a banner height higher moves the lower half of the image into the same
            // half-height clip.
            g.drawImage(bannerImage, bannerX, bannerY - bannerImage.getHeight() / 2, 0);
            g.setClip(0, 340, 50, 50);
            g.drawImage(GameScreen2.okImage, 0, 340, 20);
        }
    }

    /**
     * Both handled states draw the same menu frame with the combo and chain labels.
     */
    private static void drawMenuLabels(Graphics g) {
        switch (screenState) {
        case 0:
            g.drawImage(menuFrame, menuX, menuY, 0);
            g.drawImage(leftLabel, leftLabelX, leftLabelY, 0);
            g.drawImage(rightLabel, rightLabelX, rightLabelY, 0);

            break;
        case 1:
            g.drawImage(menuFrame, menuX, menuY, 0);
            g.drawImage(leftLabel, leftLabelX, leftLabelY, 0);
            g.drawImage(rightLabel, rightLabelX, rightLabelY, 0);
            break;

        }
    }

    private static void drawFrameImage(final Graphics graphics, final int x, final int y, final int frameIndex) {
        graphics.drawImage(frames[frameIndex], x, y, 0);
    }

    /**
     * Leaves the clip set to this rectangle; paint relies on drawPanelStrip resetting it to the
     * full screen afterwards.
     */
    private static void drawClippedFrame(final Graphics graphics, final int x, final int y, final int frameIndex, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(frames[frameIndex], x, y, 0);
    }

    private static void drawPortrait(final Graphics graphics) {
        graphics.drawImage(portraitImage, bgX, bgY, 0);
    }

    /**
     * Shows one strip of the five-strip sheet by drawing the whole sheet shifted up inside a
     * one-strip clip; for example, with a 30 px strip and frameIndex 2 the sheet is drawn at
     * panelY - 60, exposing its rows 60 to 89.
     */
    private static void drawPanelStrip(final Graphics graphics) {
        graphics.setClip(panelX, panelY, frameWidth, frameHeight);
        graphics.drawImage(frames[3], panelX, panelY - frameHeight * frameIndex, 0);
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    private static void drawCard(final Graphics graphics) {
        graphics.drawImage(cardImage, cardX, cardY, 0);
    }

    private static void drawFace(final Graphics graphics) {
        graphics.drawImage(frames[4], faceX, faceY, 0);
    }

    /**
     * The draw order is also the layer order. The gauge and dialog calls advance their timers, so
     * each frame's timing depends on paint being called once per frame.
     */
    public final void paint(final Graphics graphics) {
        drawMenuLabels(graphics);
        drawPortrait(graphics);
        // A lifeTotal of -1 hides the icon and its bar.
        if (GameScreen.lifeTotal != -1) {
            drawFrameImage(graphics, iconX, iconY, 0);
            drawClippedFrame(graphics, iconTextX, iconTextY, 1, barWidth, imageHeight);
        }
        drawPanelStrip(graphics);
        drawCard(graphics);
        drawFace(graphics);
        drawGaugeForState(graphics, GameScreen.selectedIndex);
        updateDialog(graphics, GameScreen.selectedIndex);
        if (showEffectA)
            drawEffects(graphics);
        if (showEffectB)
            drawTimerBar(graphics);
    }

    /**
     * Draws a 100x100 box centred on the screen with a 1 px white border around a black fill,
     * writes the frame rate inside it, then restores the full-screen clip.
     */
    public static void drawFpsOverlay(Graphics g) {
        g.setClip(GameScreen2.screenWidth / 2 - 50, GameScreen2.screenHeight / 2 - 50, 100, 100);
        g.setColor(0xffffff);
        g.fillRect(GameScreen2.screenWidth / 2 - 50, GameScreen2.screenHeight / 2 - 50, 100, 100);
        g.setColor(0x0);
        g.fillRect(GameScreen2.screenWidth / 2 - 50 + 1, GameScreen2.screenHeight / 2 - 50 + 1, 98, 98);
        g.setColor(0xffffff);
        g.drawString("FPS:" + GameScreen2.fps, GameScreen2.screenWidth / 2 - 50 + 8, GameScreen2.screenHeight / 2 - 50 + 1 + 50 - 7, 0);
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    /**
     * State 1 draws the gauge clipped to gaugeValue pixels and removes one pixel every tenth call,
     * so draining from 90 takes 900 frames. State 2 refills it. Neither case restores the clip.
     */
    private static void drawGauge(final Graphics graphics) {
        switch (gaugeState) {
        case 1:
            graphics.setClip(gaugeX, gaugeY, 120, 60);
            graphics.drawImage(gaugeFrame, gaugeX, gaugeY, 20);
            graphics.drawImage(gaugeTrack, gaugeX + 11, gaugeY + 4, 20);
            graphics.setClip(gaugeX + 10, gaugeY + 3, gaugeValue, 9);
            graphics.drawImage(gaugeFill, gaugeX + 11, gaugeY + 4, 20);
            // Counters wrap to 0 just below Integer.MAX_VALUE, so they never overflow to negative
            // and the modulo tests keep working.
            ++animCounter;
            if (animCounter > 2147483642)
                animCounter = 0;
            if (gaugeValue > 0) {
                if (animCounter % 10 == 0) {
                    --gaugeValue;
                    if (gaugeValue < 0) {
                        gaugeValue = 0;
                        return;
                    }
                }
            }
            // While the gauge stays empty, every frame sets showEffectB, plays the effect sprite,
            // blinks the empty gauge every 10 frames and calls applyStageModifier(7) again.
            if (gaugeValue == 0) {
                showEffectB = true;
                graphics.setClip(0, 0, 360, 360);
                effectSprite.setPosition(260, GameScreen2.screenHeight / 2 + 50);
                effectSprite.draw(graphics);
                effectSprite.update();
                ++blinkCounter;
                if (blinkCounter > 2147483642)
                    blinkCounter = 0;
                if (blinkCounter % 10 == 0)
                    blinkToggle = !blinkToggle;
                if (blinkToggle) {
                    graphics.drawImage(gaugeFrame, gaugeX, gaugeY, 20);
                    graphics.drawImage(gaugeFill, gaugeX + 11, gaugeY + 4, 20);
                }
                GameScreen.applyStageModifier(7);
                return;
            }
            break;
        // Refill: flickerToggle flips every third call and the value rises only while it is true,
        // so the gauge gains about one pixel every two frames.
        case 2:
            graphics.setClip(gaugeX + 10, gaugeY + 3, 67, 9);
            graphics.drawImage(gaugeTrack, gaugeX + 11, gaugeY + 4, 20);
            graphics.setClip(gaugeX + 10, gaugeY + 3, gaugeValue, 9);
            graphics.drawImage(gaugeFill, gaugeX + 11, gaugeY + 4, 20);
            ++animCounter;
            if (animCounter > 2147483642)
                animCounter = 0;
            if (animCounter % 3 == 0)
                flickerToggle = !flickerToggle;
            if (flickerToggle)
                ++gaugeValue;
            if (gaugeValue == 20)
                showEffectA = false;
            // Past the cap of 96 the gauge is clamped, the effect is switched off, the modifier is
            // applied once and the gauge returns to draining.
            if (gaugeValue > 96) {
                gaugeValue = 96;
                showEffectA = false;
                GameScreen.applyStageModifier(7);
                gaugeState = 1;
                return;
            }
            break;
        }
    }

    private static void drawEffects(final Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);

        klSprite.setPosition(80, 100);
        klSprite.draw(graphics);
        klSprite.update();

        effectSprite.setPosition(100, 155);
        effectSprite.draw(graphics);
        effectSprite.update();
    }

    /**
     * Only counts blinkTimer down and sets the clip, font and red colour; whatever is drawn next
     * inherits this graphics state.
     */
    public static void drawTimerBar(final Graphics graphics) {
        --blinkTimer;
        if (blinkTimer < -250)
            blinkTimer = 150;
        graphics.setClip(23, 0, 120, 20);
        graphics.setFont(Fonts.font);
        graphics.setColor(0xff0000);
    }

    /**
     * Stage 5 gets no gauge, which matches setupStage not giving it a gauge position.
     */
    private static void drawGaugeForState(final Graphics graphics, final int stageIndex) {
        switch (stageIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            drawGauge(graphics);

            break;
        }
    }

    /**
     * Draws the strip at the bottom of the screen (y 340), then the dialog frame for stages 0 to
     * 4; each of those cases draws the same frame.
     */
    public static void drawDialogFrame(final Graphics graphics, final int stageIndex) {
    	graphics.drawImage(menuBackground, 0, 340, 20);
        switch (stageIndex) {
        case 0:
        case 1:
        	graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
            break;
        case 2:
        case 3:
        	graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
            break;
        case 4:
        	 graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
            break;
        }
    }
    
    /**
     * Picks the stage's animated sprite: mishi for stages 0 and 1, xingyu for 2 and 3, chao for 4.
     * It draws that sprite into a fixed clip box and decrements countdownTimer on every call.
     */
    private static void drawCountdown(Graphics g, int i) {
        --countdownTimer;
        switch (i) {
        case 0:
            g.setClip(40, 20, 100, 90);
            mishiSprite.setPosition(80, 100);
            mishiSprite.draw(g);
            mishiSprite.update();
            break;
        case 1:
            g.setClip(40, 20, 100, 90);
            mishiSprite.setPosition(80, 100);
            mishiSprite.draw(g);
            mishiSprite.update();
            break;
        case 2:
            g.setClip(40, 20, 100, 90);
            xingyuSprite.setPosition(80, 100);
            xingyuSprite.draw(g);
            xingyuSprite.update();

            break;
        case 3:
            g.setClip(40, 20, 100, 90);
            xingyuSprite.setPosition(80, 100);
            xingyuSprite.draw(g);
            xingyuSprite.update();
            break;
        case 4:
            g.setClip(40, 20, 100, 90);
            chaoSprite.setPosition(80, 100);
            chaoSprite.draw(g);
            chaoSprite.update();
            break;
        }
    }

    /**
     * Runs a repeating scene of about 1000 frames. At tick 300 a draining bar appears, at 600 the
     * stage's effect starts and a power-up is applied, and at 990 every effect stops and power-up
     * 9 is applied. The effect's sprites, blinking frame and countdown sprite are drawn every
     * frame from 600 to 989.
     */
    private static void updateDialog(final Graphics graphics, final int i) {
        // Counts 1 to 1000 and then wraps to 0, so a full cycle is 1001 calls.
        ++sceneTimer;
        if (sceneTimer > 1000)
            sceneTimer = 0;
        switch (i) {
        case 0:
            // Stage 0 shows the bin sprite at a random y from 150 to 274 and applies power-up 11.
            if (sceneTimer == 600) {
                dialogActiveB = true;
                effectY = randomRange(150, 275, 0);
                dialogActiveC = false;
                dialogPhase = 0;
                GameScreen.applyPowerUp(11);
                break;
            }
            break;
        case 1:
            if (sceneTimer == 600) {
                dialogActiveC = true;
                effectY = randomRange(150, 280, 0);
                dialogPhase = 0;
                GameScreen.applyPowerUp(11);
            }
            break;
        case 2:
            if (sceneTimer == 600) {
                dialogActiveA = true;
                dialogPhase = 0;
                GameScreen.applyPowerUp(8);
            }
            break;
        case 3:
            if (sceneTimer == 600) {
                dialogActiveA = true;
                dialogPhase = 0;
                GameScreen.applyPowerUp(8);
            }
            break;
        case 4:
            if (sceneTimer == 600) {
                dialogActiveA = true;
                dialogPhase = 0;
                GameScreen.applyPowerUp(10);
            }
            break;
        // Stage 5 pins the timer at 0, so no event below ever fires for it.
        case 5:
            sceneTimer=0;

            break;
        }
        switch (dialogPhase) {
        case 1:
            ++effectCounter;
            if (effectCounter > 2147483642)
                effectCounter = 0;
            // From tick 300 to 600 the bar loses one pixel every third frame, about 100 pixels
            // over those 300 frames, so a bar starting at 100 empties at about the moment the
            // event fires.
            if (effectCounter % 3 == 0)
                --gaugeWidth;
            if (gaugeWidth < 0)
                gaugeWidth = 0;
            graphics.setClip(0, 0, 360, 360);
            graphics.drawImage(dialogFrameAlt, dialogX + 11, dialogY + 4, 20);
            graphics.setClip(dialogX + 10, dialogY + 3, gaugeWidth, 44);
            graphics.drawImage(gaugeFill, dialogX + 11, dialogY + 4, 20);
            break;
        }
        if (sceneTimer == 990) {
            dialogActiveA = false;
            dialogActiveB = false;
            dialogActiveC = false;
            GameScreen.applyPowerUp(9);
        }
        // This check runs after the draw above, so the bar first appears on the frame after tick
        // 300.
        if (sceneTimer == 300) {
            dialogPhase = 1;
        }
        if (sceneTimer == 602 || sceneTimer == 802) {
            gaugeWidth = 100;
        }
        // Flags A, B and C all share blinkCounter and blinkToggle with drawGauge's empty state, so
        // blinking speeds up while more than one of them is active.
        if (dialogActiveA) {
            graphics.setClip(0, 0, 360, 360);
            effectSpriteAlt.setPosition(260, GameScreen2.screenHeight / 2 - 100);
            effectSpriteAlt.draw(graphics);
            effectSpriteAlt.update();
            ++blinkCounter;
            if (blinkCounter > 2147483642)
                blinkCounter = 0;
            if (blinkCounter % 10 == 0)
                blinkToggle = !blinkToggle;
            if (blinkToggle) {
                graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
                graphics.drawImage(dialogFrameAlt, dialogX + 11, dialogY + 4, 20);
            }
            drawCountdown(graphics, GameScreen.selectedIndex);
        }
        // Stage 0's effect: the same blinking frame as flag A, plus the bin sprite at the random
        // effectY.
        if (dialogActiveB) {
            graphics.setClip(0, 0, 360, 360);
            effectSpriteAlt.setPosition(260, GameScreen2.screenHeight / 2 - 100);
            effectSpriteAlt.draw(graphics);
            effectSpriteAlt.update();

            binSprite.setPosition(120, effectY);
            binSprite.draw(graphics);
            binSprite.update();

            ++blinkCounter;
            if (blinkCounter > 2147483642)
                blinkCounter = 0;
            if (blinkCounter % 10 == 0)
                blinkToggle = !blinkToggle;
            if (blinkToggle) {
                graphics.setClip(0, 0, 360, 360);
                graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
                graphics.drawImage(dialogFrameAlt, dialogX + 11, dialogY + 4, 20);
            }
            drawCountdown(graphics, GameScreen.selectedIndex);

        }
        // Stage 1's effect: like flag B, but with the stone sprite.
        if (dialogActiveC) {

            graphics.setClip(0, 0, 360, 360);
            effectSpriteAlt.setPosition(260, GameScreen2.screenHeight / 2 - 100);
            effectSpriteAlt.draw(graphics);
            effectSpriteAlt.update();
            stoneSprite.setPosition(120, effectY);
            stoneSprite.draw(graphics);
            stoneSprite.update();

            ++blinkCounter;
            if (blinkCounter > 2147483642)
                blinkCounter = 0;
            if (blinkCounter % 10 == 0)
                blinkToggle = !blinkToggle;
            if (blinkToggle) {
                graphics.setClip(0, 0, 360, 360);
                graphics.drawImage(dialogFrame, dialogX, dialogY, 20);
                graphics.drawImage(dialogFrameAlt, dialogX + 11, dialogY + 4, 20);
            }
            drawCountdown(graphics, GameScreen.selectedIndex);

        }
    }

    /**
     * The first character of a line marks which box it goes in and is removed before drawing; the
     * final row's only line starts with a space, so it goes to the lower box without its leading
     * space.
     */
    private void drawDialogText(Graphics g) {
        g.drawImage(GameScreen2.okImage, 0, 340, 20);
        // Lines starting with "@" use the text frame at y 33 with text near the top; all other
        // lines use the frame at y 230 with text below mid-canvas.
        if (dialogLines[dialogIndex][lineIndex].startsWith("@")) {
            g.drawImage(textFrame, 8, 33, 20);
            g.setFont(Fonts.font);
            TextRenderer.drawWrappedText(g, dialogLines[dialogIndex][lineIndex].substring(1, dialogLines[dialogIndex][lineIndex].length()), 150,
                    GameScreen2.canvasW / 10 - 15, GameScreen2.canvasH / 10 + 14, textLineHeight);
        } else {
            g.drawImage(textFrame, 8, 230, 20);
            g.setFont(Fonts.font);
            TextRenderer.drawWrappedText(g, dialogLines[dialogIndex][lineIndex].substring(1, dialogLines[dialogIndex][lineIndex].length()), 150,
                    GameScreen2.canvasW / 10 - 15, GameScreen2.canvasH / 2 + 55, textLineHeight);
        }
    }

    /**
     * Redraws the whole dialogue screen at the fixed x of dialogShiftX, with the strip and face
     * moved down (60 px and 40 px), then shows the current line of that stage's dialogue row.
     */
    public final void paintDialog(final Graphics g, final int stageIndex) {
        g.drawImage(GameScreen.backgroundImage, 0, 0, 0);
        g.drawImage(portraitImage, dialogShiftX, 20, 0);
        // Uses the same strip-sheet shift as drawPanelStrip, moved down 60 px, and restores the
        // full-screen clip afterwards.
        g.setClip(dialogShiftX, panelY + 60, frameWidth, frameHeight);
        g.drawImage(frames[3], dialogShiftX, panelY - frameHeight * frameIndex + 60, 0);
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.drawImage(cardImage, dialogShiftX, cardY, 0);
        g.drawImage(frames[4], dialogShiftX, faceY + 40, 0);

        g.setFont(Fonts.font);
        g.setColor(0xcc050a);
        switch (stageIndex) {
        case 0:
            GameScreen.loadBackground(0);
            dialogIndex = 0;
            drawDialogText(g);
            break;
        case 1:
            GameScreen.loadBackground(1);
            dialogIndex = 1;
            drawDialogText(g);
            break;
        case 2:
            GameScreen.loadBackground(2);
            dialogIndex = 2;
            drawDialogText(g);
            break;
        case 3:
            GameScreen.loadBackground(3);
            dialogIndex = 3;
            drawDialogText(g);
            break;
        case 4:
            GameScreen.loadBackground(4);
            dialogIndex = 4;
            drawDialogText(g);
            break;
        // Stage 5 reuses stage 4's background but has its own single-line dialogue row.
        case 5:
            GameScreen.loadBackground(4);
            dialogIndex = 5;
            drawDialogText(g);
            break;
        }
    }

    // mode 0 returns a value in [min, max); any other mode returns nextInt() % max
    private static int randomRange(final int min, final int max, final int mode) {
        // When both bounds are 0 it returns 0 before any modulo, so the divisor can never be zero.
        if (min == 0) {
            if (max == 0) {
                return 0;
            }
        }
        if (mode == 0) {
            // For example, with 150 and 275 the remainder lies in -124..124, its absolute value in
            // 0..124, and the result in 150..274.
            return Math.abs(random.nextInt() % (max - min)) + min;
        }
        // The remainder takes the sign of nextInt(), so this result may be negative.
        return random.nextInt() % max;
    }

	/**
	 * Nulls the cached images and sprites so the next loadImages loads them again; images that
	 * loadImages reloads on every call are not touched here.
	 */
	public static void clearImages() {
		cloudImage=null;
		binSprite=null;
		stoneSprite=null;
		effectSprite=null;
		effectSpriteAlt=null;
		chaoSprite=null;
		xingyuSprite=null;
		mishiSprite=null;
		klImage=null;
		klSprite=null;
		stoneImage=null;

		overlayImage=null;

		dialogFrame=null;
		dialogFrameAlt=null;
		gaugeFrame=null;
		gaugeTrack=null;
		gaugeFill=null;
		textFrame=null;
		effectImage=null;
		effectImageAlt=null;
		chaoImage=null;
		xingyuImage=null;
		mishiImage=null;
		lianjiImage=null;

		windowTextImage1=null;
		windowTextImage2=null;
	}
}
