/*
 * Starts the agent by putting a blank 16x16 icon in the system tray, registering a shutdown hook
 * built around a new Agent, scheduling three periodic jobs on one shared thread and then starting
 * a Monitor on PORT. The static fields are package-visible or public, and main sets only the
 * images and trayIcon. serverEvents is a concurrent queue, so the control server can offer events
 * from its own thread.
 */
package ru.branora.terminal.agent;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.branora.terminal.agent.c.Monitor;

public final class Agent {

    /** The port of the control server. */
    static final int PORT = 7700;

    static int countdown;

    static String status;

    static String t;

    static boolean s;

    static boolean r;

    static boolean taskEnabled;

    static boolean actionArmed;

    static TrayIcon trayIcon;

    static Image p;

    static Image n;

    static Image o;

    static Image m_2;

    static Image q;

    static Object c;

    static Object b_3;

    static Object e_2;

    public static Object x;

    public static String databasePassword;

    /** The control server offers its start (a String) or the exception that stopped it. */
    public static final Queue<Object> serverEvents = new ConcurrentLinkedQueue<>();

    public static void main(String[] args) throws AWTException {
        p = blankImage();
        n = blankImage();
        o = blankImage();
        m_2 = blankImage();
        q = blankImage();
        // The tray starts with image n, so until something replaces it the icon is transparent.
        trayIcon = new TrayIcon(n);
        // Where the platform has no tray, getSystemTray throws UnsupportedOperationException; if
        // the icon cannot be added, main throws AWTException.
        SystemTray.getSystemTray().add(trayIcon);

        Runtime.getRuntime().addShutdownHook(new AgentShutdownThread(new Agent()));

        // One thread runs all three jobs, so they never overlap, and a long run delays the others.
        // With a fixed delay, each next run starts 5 seconds after the previous one ends. A job
        // that throws is not run again.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new AgentMonitor(), 0, 5, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new StatusCheck(), 0, 5, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(new AgentTask(), 0, 5, TimeUnit.SECONDS);

        new Monitor(PORT).start();
    }

    /** A blank placeholder for a tray icon image. */
    private static Image blankImage() {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
