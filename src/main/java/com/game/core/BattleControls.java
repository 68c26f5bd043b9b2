/*
 * Holds the layout, images and touch state for an on-screen battle pad: a joystick wheel with a
 * draggable knob, an attack button, a row of three weapon slots and a four-slot skill bar. Touch
 * handlers turn screen coordinates into Game.keys presses and releases, or into a weapon switch
 * through Game.hero.useSkillItem. The draw methods then render from the same shared fields dragX,
 * dragY and attackState. The constructor uses fixed coordinates and leaves the knob at (0,0) until
 * resetLayout or a release recentres it. A touch at exactly (0,0) is treated as no touch by every
 * handler.
 */
package com.game.core;

/**
 * Touch controls for the battle screen: virtual joystick, attack button, skill bar,
 * and weapon buttons.
 */
public final class BattleControls {
    int itemHeight;
    private javax.microedition.lcdui.Image skillBarImage;
    private int attackY;
    private javax.microedition.lcdui.Image dotImage;
    private javax.microedition.lcdui.Image[] weaponBgImages; // [0]=normal bg, [1]=selected highlight
    private int centerY;
    private int selectedWeapon;
    private int joystickState;
    private int attackX;
    private javax.microedition.lcdui.Image[] weaponIcons;
    javax.microedition.lcdui.Image icon;
    /**
     * Index into attackImages: 1 after the attack button is hit, 0 again after any release.
     */
    private int attackState;
    private int holdState;
    private int dragState;
    int itemWidth;
    private javax.microedition.lcdui.Image dotPressed;
    javax.microedition.lcdui.Image shadowImage;
    final int idleState = 1;
    final int initState = 0;
    private javax.microedition.lcdui.Image wheelBgPressed;
    private javax.microedition.lcdui.Image wheelBg;
    /**
     * Only gates onTouchDragged; the press and release handlers ignore it.
     */
    private boolean enabled;
    private javax.microedition.lcdui.Image[] attackImages;
    /**
     * Half the wheel image width, set in loadImages; touches farther than this from the centre are
     * not joystick input.
     */
    private int wheelRadius;
    /**
     * Maximum knob travel in pixels from the wheel centre.
     */
    final int dragRadius = 38;
    private int dragX;
    private int dragY;
    private int margin = 8;
    private int bigSkillY;
    private int weaponRowY;
    private int bigSkillX;
    private javax.microedition.lcdui.Image bigSkillImage;
    private Rect attackHitBox = new Rect();
    private int weaponCount;
    int skillRowX;
    private int weaponSpacing;
    private int centerX;
    private int skillRowY;
    private javax.microedition.lcdui.Image[] weaponSelectedImages;

    public BattleControls() {
        this.centerX = 69;
        this.centerY = 217;
        this.skillRowY = 217;
        this.wheelRadius = 0;
        this.attackX = 410;
        this.attackY = 217;
        this.skillRowX = 362;
        this.weaponRowY = 8;
        this.weaponSpacing = 30;
        this.weaponCount = 3;
        this.bigSkillX = 437;
        this.bigSkillY = 179;
        // Must run after the fields above, since loadImages overwrites wheelRadius and needs
        // nothing else from them.
        loadImages();
    }

    private void loadImages() {
        wheelBg = ResourceUtil.loadImage("/daquan.png");
        wheelBgPressed = ResourceUtil.loadImage("/daquan0.png");
        wheelRadius = wheelBg.getWidth() / 2;
        dotImage = ResourceUtil.loadImage("/yuandian.png");
        dotPressed = ResourceUtil.loadImage("/yuandian0.png");
        icon = ResourceUtil.loadImage("/tubiao22X22.png");
        // 484 is 22 × 22, one ARGB value per pixel of the 22-pixel-square overlay built below, all
        // set to the same colour.
        int[] rgbData = new int[484];
        int n = rgbData.length;
        for (int i = 0; i < n; i++) {
            rgbData[i] = -939524096;
        }
        shadowImage = javax.microedition.lcdui.Image.createRGBImage( rgbData, 22, 22 );
        attackImages = new javax.microedition.lcdui.Image[2];
        attackImages[0] = ResourceUtil.loadImage("/gongji_an.png");
        attackImages[1] = ResourceUtil.loadImage("/gongji_liang.png");
        weaponBgImages = new javax.microedition.lcdui.Image[2];
        weaponBgImages[0] = ResourceUtil.loadImage("/wuqiweixuanzhong.png");
        weaponBgImages[1] = ResourceUtil.loadImage("/wuqixuanzhongkuang.png");
        bigSkillImage = ResourceUtil.loadImage("/dazhaojian.png");
        weaponIcons = new javax.microedition.lcdui.Image[3];
        weaponSelectedImages = new javax.microedition.lcdui.Image[3];
        weaponIcons[0] = ResourceUtil.loadImage("/jian_an.png");
        weaponIcons[1] = ResourceUtil.loadImage("/quantao_an.png");
        weaponIcons[2] = ResourceUtil.loadImage("/qiang_an.png");
        weaponSelectedImages[0] = ResourceUtil.loadImage("/jian_xuanzhong.png");
        weaponSelectedImages[1] = ResourceUtil.loadImage("/quantao_xuanzhong.png");
        weaponSelectedImages[2] = ResourceUtil.loadImage("/qiang_xuanzhong.png");
        skillBarImage = ResourceUtil.loadImage("/jinengkuang.png");
        // The unpressed attack image's size is reused as the attack button's hit box in
        // onAttackTouch.
        itemWidth = attackImages[0].getWidth();
        itemHeight = attackImages[0].getHeight();
    }

    /**
     * Moves the knob and presses one direction key, returning false only when the touch lies
     * outside the wheel. Inside dragRadius the knob follows the finger; farther out it is
     * projected onto the dragRadius circle. Example: dx=30, dy=40 gives dist 50, so cx=30*38/50=22
     * and cy=40*38/50=30 (truncated). The knob sits at centre+(22,30), and because |dx|<|dy| with
     * dy>0, down (-2) is pressed.
     */
    private boolean updateJoystick(int touchX, int touchY) {
        int dx = touchX - this.centerX;
        int dy = touchY - this.centerY;
        double dist = Math.hypot(Math.abs(dx), Math.abs(dy));
        if (dist < dragRadius) {
            dragX = touchX;
            dragY = touchY;
        } else {
            if (dist > wheelRadius) {
                return false;
            }
            // Works on absolute offsets and restores the signs below, so all four quadrants share
            // one scaling step.
            int cx = (int) (Math.abs(dx) * dragRadius / dist);
            int cy = (int) (Math.abs(dy) * dragRadius / dist);
            dragX = (dx < 0 ? -cx : cx) + centerX;
            dragY = (dy >= 0 ? cy : -cy) + centerY;
        }
        // -1 up, -2 down, -3 left, -4 right
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy < 0) {
                Game.keys.press(-1);
                return true;
            }
            Game.keys.press(-2);
            return true;
        }
        if (dx < 0) {
            Game.keys.press(-3);
            return true;
        }
        Game.keys.press(-4);
        return true;
    }

    /**
     * Anchors the joystick to the bottom-left corner and the attack, big-skill and weapon controls
     * to the bottom-right. For example, screenHeight 320 gives centerY 230 and attackY 245. It
     * also snaps the knob back to the new centre.
     */
    public final void resetLayout() {
        this.centerX = 70;
        this.centerY = Scene.screenHeight - 90;
        this.skillRowY = Scene.screenHeight - 60;
        this.dragX = this.centerX;
        this.dragY = this.centerY;
        this.attackX = Scene.screenWidth - 70;
        this.attackY = Scene.screenHeight - 75;
        this.bigSkillX = Scene.screenWidth - 43;
        this.bigSkillY = Scene.screenHeight - 103;
        this.skillRowX = Scene.screenWidth - 120;
        this.weaponRowY = 8;
        this.weaponSpacing = 30;
        this.weaponCount = 3;
    }

    public final void drawSkillBar(javax.microedition.lcdui.Graphics g) {
        // Four slots at a 62-pixel pitch span 248 pixels, so this centres them horizontally; a
        // 480-wide screen starts at 116.
        int n = Scene.screenWidth - 248 >> 1;
        for (int i = 0; i < 4; i++) {
            g.drawImage(skillBarImage, n + i * 62, skillRowY, 0);
        }
    }

    public final void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Slot i is hit-tested at skillRowX + i*weaponSpacing, inset by 5, with a square as wide as
     * the current weapon's selected icon. The first hit wins. Slots 0, 1 and 2 are passed on as 1,
     * 6 and 7. Returns true whenever a slot is hit, even the already-selected one, so the touch is
     * consumed.
     */
    public final boolean tryPickWeapon(int x, int y) {
        if (x != 0 || y != 0) {
            int weaponX = skillRowX;
            int size = weaponSelectedImages[Game.weaponType].getWidth();
            int idx = -1;
            for (int i = 0; i < weaponCount; i++) {
                if (Game.hitTest(x, y, weaponX + 5, weaponRowY + 5, size, size)) {
                    idx = i;
                    break;
                }
                weaponX += weaponSpacing;
            }
            if (idx >= 0) {
                if (Game.weaponType == idx) return true;
                int newWeaponType = idx;
                switch (idx) {
                    case 0: newWeaponType = 1; break;
                    case 1: newWeaponType = 6; break;
                    case 2: newWeaponType = 7; break;
                }
                Game.hero.useSkillItem(newWeaponType);
                return true;
            }
        }
        return false;
    }

    /**
     * Unselected slots are drawn in place, and the selected slot's position is remembered. It is
     * drawn last so its highlight frame, offset 3 pixels up and left, overlaps its neighbours.
     */
    public final void drawWeapons(javax.microedition.lcdui.Graphics g) {
        int x = this.skillRowX;
        int sel = 0;
        for (int i = 0; i < weaponCount; i++) {
            if (i == Game.weaponType) {
                sel = x;
                x += weaponSpacing;
            } else {
                g.drawImage(weaponBgImages[0], x, weaponRowY, 0);
                g.drawImage(weaponIcons[i], x + 8, weaponRowY + 8, 0);
                x += weaponSpacing;
            }
        }
        g.drawImage(weaponBgImages[1], sel - 3, weaponRowY - 3, 0);
        g.drawImage(weaponSelectedImages[Game.weaponType], sel + 5, weaponRowY + 5, 0);
    }

    /**
     * The joystick takes priority, so any touch within wheelRadius of the wheel centre never
     * reaches the attack button. Otherwise the hit box spans half the attack image's size either
     * side of (attackX, attackY). For example, itemWidth 60 covers attackX-30 to attackX+30.
     */
    public final boolean onAttackTouch(int tx, int ty) {
        if (tx != 0 || ty != 0) {
            if (updateJoystick(tx, ty)) return true;
            attackHitBox.set(attackX - (itemWidth >> 1), attackY - (itemHeight >> 1),
                             attackX + (itemWidth >> 1), attackY + (itemHeight >> 1));
            if (attackHitBox.contains(tx, ty)) {
                Game.keys.press(-5);
                attackState = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * All five key codes are released regardless of which were pressed, so a direction change
     * mid-drag is also cleared here.
     */
    public final void onTouchReleased(int x, int y) {
        if (x != 0 || y != 0) {
            dragX = centerX;
            dragY = centerY;
            Game.keys.release(-4);
            Game.keys.release(-3);
            Game.keys.release(-1);
            Game.keys.release(-2);
            Game.keys.release(-5);
            holdState = dragState = joystickState = selectedWeapon = attackState = 0;
        }
    }

    public final void drawJoystick(javax.microedition.lcdui.Graphics g) {
        // Restores a full-screen clip, because drawImagePart leaves the clip changed for callers.
        g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
        // The "0" variants are shown while the knob rests exactly at the centre; any offset
        // switches to the plain images. Anchor 3 is HCENTER|VCENTER, so every image here is
        // centred on its coordinates.
        if (dragX == centerX && dragY == centerY) {
            g.drawImage(wheelBgPressed, centerX, centerY, 3);
            g.drawImage(dotPressed, dragX, dragY, 3);
        } else {
            g.drawImage(wheelBg, centerX, centerY, 3);
            g.drawImage(dotImage, dragX, dragY, 3);
        }
        g.drawImage(attackImages[attackState], attackX, attackY, 3);
    }

    public final void onTouchDragged(int x, int y) {
        if ((x != 0 || y != 0) && enabled) {
            updateJoystick(x, y);
        }
    }
}
