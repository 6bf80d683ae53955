package ru.branora.terminal.agent;

import java.awt.Image;
import java.awt.TrayIcon;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Agent {

    static int u;

    static String g;

    static String t;

    static boolean s;

    static boolean r;

    static boolean j;

    static boolean k_2;

    static TrayIcon d;

    static Image p;

    static Image n;

    static Image o;

    static Image m_2;

    static Image q;

    static Object c;

    static Object b_3;

    static Object e_2;

    public static Object x;

    public static String w;

    /** The control server offers its start (a String) or the exception that stopped it. */
    public static final Queue<Object> v = new ConcurrentLinkedQueue<>();
}
