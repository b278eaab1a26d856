/*
 * Shows a loading screen while a worker thread tears down the current level and runs a loading job
 * chosen by mode. The constructor puts the screen on display layer 3 and starts the thread. Paint
 * draws either the app's overlay image or a logo with a sliding block, and then notifies a shared
 * lock. The worker waits on that lock so that a frame has been painted before it removes layer 3,
 * restores the screen the job installed, clears input and sets the frame rate back to 16.
 */
package unnamed;

import valvalio.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends GameState implements Runnable {

    private int mode = 0;
    private Main app = null;
    private Thread worker = null;
    /**
     * Paint notifies on this object and the worker waits on it; mode 3 sets it to null once its
     * own wait is done, which skips the final wait.
     */
    private Object lock = new Object();
    private Image logo = null;
    private int barOffset = -16;

    /**
     * The bar spans the middle half of the width, three quarters of the way down; a 240-wide
     * display gives x 60 and width 120.
     */
    private static final int barX = Main.instance.display.width / 4;
    private static final int barY = Main.instance.display.height - Main.instance.display.height / 4;
    private static final int barWidth = Main.instance.display.width / 2;

    public LoadingScreen(Main app, int mode) {
        this.mode = mode;
        this.app = app;
        Main.instance.stopSound();
        this.app.display.setLayer(3, this);
        this.app.display.currentScreen = this;
        worker = new Thread(this);
        worker.start();
        Thread.yield();
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        if (app.overlayImage != null) {
            g.drawImage(app.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (logo != null) {
            g.setColor(0);
            g.fillRect(0, 0, getViewWidth(), getViewHeight());
            g.drawImage(logo, getViewWidth() / 2, getViewHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0x555555);
            g.drawRect(barX - 1, barY - 1, barWidth + 2, 7);
            g.setClip(barX + 1, barY + 1, barWidth - 1, 4);
            g.setColor(0xAA0000);
            g.fillRect(barX + barOffset, barY, 16, 5);
            // Moves one twentieth of the bar width per painted frame, which is 6 pixels for a
            // 120-wide bar, and restarts at -16 once it passes the right end.
            barOffset += barWidth / 20;
            if (barOffset > barWidth) {
                barOffset = -16;
            }
        }

        synchronized (lock) {
            lock.notify();
        }

        clipToView(g);
    }

    public final void run() {
        Main.instance.display.framesPerSecond = 8;
        try {
            Main.instance.clearLevel();
            Main.instance.closeScreen();
        } catch (Exception e) {
        }

        if (app.currentGameType == 2) {
            logo = ImageLoader.loadImage("/fibt.dat");
        } else {
            logo = ImageLoader.loadImage("/fi.dat");
        }

        switch (mode) {
            case 0:
                app.loadResources();
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }

                app.overlayImage = null;
                System.gc();
                app.startCampaign();
                break;
            case 1:
                app.startCampaign();
                break;
            case 2:
                app.enterLevel(app.currentGameType, app.currentLevelData, app.currentUnits);
                break;
            case 3:
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }

                    Main.instance.display.setLayer(3, null);
                    lock = null;
                }

                app.openHelp();
        }

        // The screen the job installed is held back until the loading layer has been removed.
        GameState next = app.display.currentScreen;
        app.display.currentScreen = null;
        // Modes other than 3 keep the loading screen up for at least one second, and then until
        // one more frame has been painted.
        if (lock != null) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            synchronized (lock) {
                try {
                    lock.wait();
                } catch (Exception e) {
                }
            }
        }

        app.display.setLayer(3, null);
        app.display.currentScreen = next;
        Input.clear();
        System.gc();
        Main.instance.display.framesPerSecond = 16;
        logo = null;
    }

    public final void onEnter() {
    }

    public final void onPrimaryKey() {
    }

    public final void onSecondaryKey() {
    }

    public final void onExit() {
    }
}
