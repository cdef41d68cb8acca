/*
 * Plays an alert on a background thread: buildNotification calls startNotification, waits four
 * seconds, then calls stopNotification, and ignores any exception along the way. The constants
 * describe a tune as a flat array of frequency and duration pairs.
 */
package com.pelvera.replicator;

public class RplAlert {

    /**
     * Returns at once; the four-second start, wait and stop sequence runs on its own thread.
     */
    public void buildNotification() {
        // start thread
        Thread theThread = new Thread(new Runnable() {

            public void run() {
                try {
                    // sound alarm tone for 4 seconds
                    startNotification();
                    // This sleep alone sets how long the alert lasts between the start and stop
                    // calls.
                    Thread.sleep(4000);
                    stopNotification();

                } catch (Exception e) {
                }
            }
        });
        theThread.start();
    }

    public void startNotification() {

    }

    public void stopNotification() {

    }

    private static final int VOLUME = 90;

    private static final short TEMPO = 125;
    /**
     * A frequency of pause (0) paired with a duration of dpause (10) forms the short rest that
     * follows each note in TUNE.
     */
    private static final short pause = 0;
    private static final short dpause = 10;
    private static final short d16 = TEMPO;
    /**
     * d8 is twice d16, 250 against 125, so the last note's d8 + d16 lasts 375, three times a
     * sixteenth.
     */
    private static final short d8 = 2 * TEMPO;

    private static final short C = 523;
    private static final short F = 349;
    private static final short Bb = 466;
    private static final short A = 440;
    private static final short Ab = 415;
    private static final short Gb = 370;
    private static final short Db = 554;

    // each NOTE is composed of two values: first is frequency, then duration
    private static final short TUNE[] = {
            Bb, d16, pause, dpause, Bb, d16, pause, dpause, Bb, d16, pause, dpause, Bb,
            d16, pause, dpause, A, d16, pause, dpause, Bb, d16, pause, dpause,
            Gb, d16, pause, dpause, Gb, d16, pause, dpause, A, d16, pause, dpause, Bb,
            d16, pause, dpause, Db, d16, pause, dpause, C, d16, pause, dpause,

            Ab,
            d16,
            pause,
            dpause, Ab, d16, pause, dpause, Ab, d16, pause, dpause, Ab, d16, pause,
            dpause, F, d16, pause, dpause, Gb, d16, pause, dpause, Ab, d16, pause,
            dpause, Bb, d16, pause, dpause, Ab, d16, pause, dpause, F, d8 + d16 };
}
