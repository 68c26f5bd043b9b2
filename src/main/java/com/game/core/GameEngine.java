package com.game.core;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Engine singleton: update() drives one frame of the world while the game panel is on the scene
 * stack, and the engine plays the looped background music at volume level 0 to 5.
 */
public final class GameEngine {
    private static GameEngine instance;
    /**
     * Set by GameCanvas when the app is hidden; resume() clears it.
     */
    public boolean paused;
    /**
     * Choice made on SoundPrompt: true switches the sound on, false off (it also sets volume 0).
     */
    public boolean soundOn;
    /**
     * Volume step 0 (silent) to 5, shown by Dialog's volume bars and kept in the settings record.
     */
    public int volume;
    private MediaPlayer player;
    private String music;
    private boolean loaded;
    private int frame;
    private SoundPool sounds;
    /**
     * Sound index to the SoundPool id of its loaded file.
     */
    private final SparseIntArray soundIds = new SparseIntArray();

    private GameEngine() {
        // Volume 3 holds until initRecords reads a stored setting.
        this.volume = 3;
    }

    public static GameEngine getInstance() {
        if (instance == null) {
            instance = new GameEngine();
        }
        return instance;
    }

    private static boolean isShown(Scene scene) {
        // A scene counts as shown only while it is on the scene stack, not just because it exists.
        for (int i = 0; i < GameCanvas.sceneCount; i++) {
            if (GameCanvas.sceneStack[i] == scene) {
                return true;
            }
        }
        return false;
    }

    /**
     * One frame of the world: the running script, the sprites and their hits, the animation
     * ticks, the dialog keys, the roulette, the menu and, once a second, the achievements. The
     * game panel's own update runs at the end of Hero.onUpdate.
     */
    public final void update() {
        GamePanel panel = Game.gamePanel;
        if (this.paused || panel == null || !isShown(panel)) {
            return;
        }
        // Frames are counted only while the panel is shown and the engine is not paused.
        this.frame++;
        ScriptInterpreter script = Game.currentScript;
        if (script != null) {
            script.execute();
            // A script may have started another one in its place; only a finished one is dropped.
            if (script.isDone() && Game.currentScript == script) {
                Game.currentScript = null;
            }
        }
        SpriteManager sprites = SpriteManager.getInstance();
        sprites.updateAll();
        sprites.updateCandidates();
        Game.backLayers.tickAll();
        Game.sceneLayers.tickAll();
        Game.overlayLayers.tickAll();
        if (panel.dialog.isActive()) {
            panel.dialog.handleKeys();
        }
        if (Game.roulette.isActive()) {
            Game.roulette.update();
        }
        Game.menu.update();
        // Unlock checks run on every tenth counted frame and only while a hero exists.
        if (Game.hero != null && this.frame % 10 == 0) {
            Achievements.getInstance().checkUnlocks();
        }
    }

    /**
     * Makes the player ready; play() reuses it for every piece of music until release().
     */
    public final void prepare() {
        if (this.player == null) {
            this.player = new MediaPlayer();
        }
    }

    /**
     * Plays the named music file from the assets, looped, at the current volume. With volume 0
     * or while paused the name is kept and the music starts when the volume is raised or the app
     * resumes.
     */
    public final void play(String name) {
        this.stop();
        this.music = name;
        this.load();
    }

    private void load() {
        // Once loaded, a second call does nothing, so a playing file is never loaded over. With
        // volume 0 or while paused, the name waits here.
        if (this.music == null || this.volume == 0 || this.paused || this.loaded) {
            return;
        }
        this.prepare();
        try {
            AssetFileDescriptor fd = javax.microedition.lcdui.Canvas.assets.openFd(this.music);
            this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            this.player.setLooping(true);
            this.player.prepare();
            this.applyVolume();
            this.player.start();
            this.loaded = true;
        } catch (Exception ex) {
            // Missing or unplayable music leaves the game silent.
            ex.printStackTrace();
            // The reset returns the MediaPlayer to its idle state, the only state in which
            // setDataSource can be called again.
            this.player.reset();
        }
    }

    /**
     * Stops the music; the player is reset so that play() can load the next file.
     */
    public final void stop() {
        this.music = null;
        this.loaded = false;
        if (this.player != null) {
            this.player.reset();
        }
    }

    public final void pause() {
        // pause is only called while the file is actually playing.
        if (this.loaded && this.player.isPlaying()) {
            this.player.pause();
        }
    }

    public final void resume() {
        this.paused = false;
        // At volume 0 nothing restarts. The music name is kept for when the volume is raised.
        if (this.volume == 0) {
            return;
        }
        if (this.loaded) {
            // A loaded player continues from where it was paused instead of reloading.
            this.player.start();
        } else {
            this.load();
        }
    }

    public final void release() {
        this.music = null;
        this.loaded = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.sounds != null) {
            this.sounds.release();
            this.sounds = null;
            this.soundIds.clear();
        }
    }

    /**
     * Plays sound effect number index (asset "sound<index>.wav") once over the music. A sound is
     * loaded on its first use and plays as soon as it is loaded; one that cannot be opened stays
     * silent.
     */
    public final void playSound(int index) {
        if (this.volume == 0 || this.paused) {
            return;
        }
        if (this.sounds == null) {
            // At most four effects sound at once.
            this.sounds = new SoundPool.Builder().setMaxStreams(4).build();
            this.sounds.setOnLoadCompleteListener((pool, id, status) -> {
                // This plays each sound once when its load completes, which makes the first use
                // audible. Status 0 means the load succeeded.
                if (status == 0) {
                    float v = this.volume / 5f;
                    pool.play(id, v, v, 1, 0, 1f);
                }
            });
        }
        // A missing entry reads 0, meaning never tried. -1 means loading or failed, and a positive
        // value is the loaded sound id.
        int id = this.soundIds.get(index);
        if (id > 0) {
            float v = this.volume / 5f;
            this.sounds.play(id, v, v, 1, 0, 1f);
        } else if (id == 0) {
            // The entry is marked before opening, so a file that fails to open is not tried again.
            this.soundIds.put(index, -1);
            try {
                AssetFileDescriptor fd = javax.microedition.lcdui.Canvas.assets.openFd("sound" + index + ".wav");
                this.soundIds.put(index, this.sounds.load(fd, 1));
                fd.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void increaseVolume() {
        if (this.volume < 5) {
            this.volume++;
            this.volumeChanged();
        }
    }

    public final void decreaseVolume() {
        if (this.volume > 0) {
            this.volume--;
            this.volumeChanged();
        }
    }

    private void volumeChanged() {
        // Every volume step is written to the settings store.
        Game.saveSettings();
        if (!this.loaded) {
            this.load();
        } else if (this.volume == 0) {
            // Volume 0 pauses rather than stops, so the file stays loaded and raising the volume
            // restarts it.
            this.player.pause();
        } else {
            this.applyVolume();
            this.player.start();
        }
    }

    private void applyVolume() {
        // Steps map linearly onto the player's volume range. For example, step 3 gives 0.6.
        float v = this.volume / 5f;
        this.player.setVolume(v, v);
    }
}
