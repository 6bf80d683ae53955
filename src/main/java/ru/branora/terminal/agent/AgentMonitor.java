/*
 * Updates a tray icon's status text and image each time run is called, reaching every outside
 * operation through lazily linked method handles. While Agent.countdown is positive, a tick only
 * logs, decrements it and rewrites the text. After that, isRunning, isEnabled and the flags
 * Agent.s and Agent.r pick one status and one image. Each is written to Agent.trayIcon only when
 * its comparison helper reports a difference. Each private static helper owns one slot of
 * Linkage.cells and on first use builds a ConstantCallSite through bootstrapHandle and
 * Linkage.site. It caches the site or the LinkageError, so later calls reuse that outcome.
 */
package ru.branora.terminal.agent;

import java.awt.Image;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

/**
 * Holds no instance fields. Everything a tick reads or changes lives in static fields of Agent or
 * in Linkage.cells, so separate instances share the same state and cached call sites.
 */
final class AgentMonitor
        implements Runnable {

    /**
     * Exactly one of three branches runs per call. These are the countdown branch, the inactive
     * branch when isRunning or isEnabled is false, and the active branch. The first two end in an
     * explicit return, so status and image changes from different branches never mix in one tick.
     */
    @Override
    public final void run() {
        try {
            // Countdown still running: log it, decrement the counter and update the text
            if (Agent.countdown > 0) {
                // The argument is the counter times five, so a countdown of 3 passes 15 to
                // scaledDelay. The boxed Integer it returns becomes the single parameter of the
                // debug message taken from m$k.V.
                debugLogger().debug(m$k.V(""), scaledDelay(Agent.countdown * 5));
                // Decrementing here means a countdown of 3 gives three countdown ticks, reaching 0
                // on the third. The fourth tick is the first to reach the running checks below.
                Agent.countdown--;
                Agent.status = m$k.V("");
                // The text is built as a new StringBuilder seeded with a prefix, then append adds
                // Agent.status and toText turns the builder into a String. setValue then applies
                // that String to Agent.trayIcon.
                setValue(Agent.trayIcon, toText(append(new StringBuilder(m$k.V("")), Agent.status)));
                return;
            }
            // Because of short-circuit evaluation, isEnabled is not called at all when isRunning
            // returns false.
            if (!isRunning() || !isEnabled()) {
                traceLogger().trace(m$k.V(""));
                // Clearing Agent.s here means that the next tick reaching the active branch takes
                // its first status path and sets the non-s images, unless Agent.s is set true
                // again in between.
                Agent.s = false;
                // The status is rewritten, printed and refreshed only when textMatches reports no
                // match. Repeated inactive ticks therefore print to System.out once, not every
                // tick.
                if (!textMatches(Agent.status, m$k.V(""))) {
                    Agent.status = m$k.V("");
                    // logStatus receives the System.out stream and the new status as its two
                    // Object arguments.
                    logStatus(System.out, Agent.status);
                    setValueA(Agent.trayIcon, toLabel(appendLabel(new StringBuilder(m$k.V("")), Agent.status)));
                    refresh();
                }
                // With Agent.r true, the icon gets Agent.p, but only if the image read back by
                // imageOf is not equal to it. This avoids resetting the same image every tick.
                if (Agent.r && !imageOf(Agent.trayIcon).equals(Agent.p)) {
                    setImage(Agent.trayIcon, Agent.p);
                }
                // This is the mirror case for Agent.r false, comparing against and writing
                // Agent.n. Together with the check above, exactly one of the two images is
                // considered per inactive tick.
                if (!Agent.r && !readImage(Agent.trayIcon).equals(Agent.n)) {
                    writeImage(Agent.trayIcon, Agent.n);
                }
                return;
            }
            // From here on the monitor is running and enabled.
            activeLogger().trace(m$k.V(""));
            // With Agent.s false, the status becomes a fixed message unless labelMatches reports
            // it already is one. With Agent.s true, the status is copied from Agent.t unless
            // matchesAlt reports a match. At most one of the two updates happens.
            if (!Agent.s && !labelMatches(Agent.status, m$k.V(""))) {
                Agent.status = m$k.V("");
                setValueC(Agent.trayIcon, toLabelAlt(appendAlt(new StringBuilder(m$k.V("")), Agent.status)));
                // refreshAlt runs only on the Agent.s false path. The Agent.t path below sets the
                // text without any refresh call.
                refreshAlt();
            } else if (Agent.s && !matchesAlt(Agent.status, Agent.t)) {
                Agent.status = Agent.t;
                setValueD(Agent.trayIcon, toTextAlt(appendTextAlt(new StringBuilder(m$k.V("")), Agent.status)));
            }
            // The Agent.o and Agent.m_2 images below are applied only while Agent.s is false, one
            // chosen by Agent.r in the same way as in the inactive branch.
            if (Agent.r && !imageOfAlt(Agent.trayIcon).equals(Agent.o) && !Agent.s) {
                setImageC(Agent.trayIcon, Agent.o);
            }
            if (!Agent.r && !imageOfOther(Agent.trayIcon).equals(Agent.m_2) && !Agent.s) {
                setImageD(Agent.trayIcon, Agent.m_2);
            }
            // When Agent.s is true, Agent.q replaces the icon image regardless of Agent.r. The
            // image is written only if imageOfThird does not already return an equal one;
            // otherwise the tick ends here.
            if (imageOfThird(Agent.trayIcon).equals(Agent.q) || !Agent.s) {
                return;
            }
            setImageE(Agent.trayIcon, Agent.q);
        } catch (Throwable e) {
            // Any Throwable from a step is passed to errorLogger instead of leaving run. This
            // includes a LinkageError cached by a helper, which is thrown again on every tick that
            // uses it, or a null image reaching equals. errorLogger itself can still throw.
            errorLogger().error(m$k.V(""), e);
        }
    }

    /**
     * Resolves one method handle from two character operands and adapts it to the requested
     * call-site type. The first eight chars of name form the key. spec is unscrambled with a
     * keystream derived from that key and then parsed into a kind tag, owner class, method name
     * and descriptor. Any exception during this ends the loop and produces a BootstrapMethodError.
     */
    private static Object bootstrap(Object lookup, Object name, Object type, Object spec) {
        // The loop body runs once. A failure triggers continue, the condition is then false, and
        // control reaches the BootstrapMethodError at the end.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
                int[] key = new int[4];
                char[] chars;
                // The key arrives either as a char array or as a string
                try {
                    // A char[] argument is used directly, so for spec the caller's array is
                    // modified in place. A String makes the cast throw ClassCastException, and the
                    // copy from toCharArray is used instead.
                    chars = (char[]) name;
                } catch (Exception ex) {
                    chars = ((String) name).toCharArray();
                }
                // Each key word packs two chars, the odd one in the high half. For example, chars
                // 0x0041 and 0x0042 give key[0] = 0x00420041. A name shorter than eight chars
                // throws an index exception here.
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                try {
                    chars = (char[]) spec;
                } catch (Exception ex) {
                    chars = ((String) spec).toCharArray();
                }
                int length = chars.length;
                // The four int states carry over between blocks and are never reset. Every block
                // of eight chars therefore gets a fresh 48-round mix continuing from the previous
                // block, and the same key and length always give the same keystream.
                for (int i = 0; i < length; i++) {
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 47; j++) {
                            // The arithmetic is plain int math and wraps on overflow. Each round
                            // adds key[j % 4] + j, so all four key words feed every block.
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[j % 4] + j);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[j % 4] + j);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[j % 4] + j);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 of each block use the high half of state0, 1 and 5 use
                    // state1, 2 and 6 use the high half of state2, and 3 and 7 use state3. The
                    // compound XOR keeps only the low 16 bits, because chars are 16 bits wide.
                    switch ((i % 8)) {
                        case 0:
                            chars[i] ^= state0 >> 16;
                            break;
                        case 1:
                            chars[i] ^= state1;
                            break;
                        case 2:
                            chars[i] ^= state2 >> 16;
                            break;
                        case 3:
                            chars[i] ^= state3;
                            break;
                        case 4:
                            chars[i] ^= state0 >> 16;
                            break;
                        case 5:
                            chars[i] ^= state1;
                            break;
                        case 6:
                            chars[i] ^= state2 >> 16;
                            break;
                        case 7:
                            chars[i] ^= state3;
                            break;
                    }
                }
                // Layout after unscrambling: chars[0] is a kind tag and chars[1] is the class-name
                // length L, with the name starting at index 2. For L = 16, the name occupies
                // indexes 2 to 17.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8': {
                        // The method-name length M sits at index L + 2, the name starts at L + 3,
                        // and the descriptor runs from L + M + 3 to the end. For L = 16 and M = 5,
                        // the name spans 19 to 23 and the descriptor starts at 24. The descriptor
                        // is resolved with this class's loader.
                        found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AgentMonitor.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), AgentMonitor.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the call-site type, for example boxing or
                // casting Object parameters. An impossible adaptation throws and is caught like
                // any other failure.
                handle = found.asType((MethodType) type);
            } catch (Exception e) {
                continue;
            }
            // A ConstantCallSite never changes its target, so the handle resolved here serves
            // every later call through the same slot.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Call-site type for scaledDelay: an int in and a boxed Integer out. The (Integer) cast at its
     * invokeExact produces exactly this type, so changing either one alone causes a
     * WrongMethodTypeException.
     */
    private static MethodType scaledDelayType() {
        return MethodType.methodType(Integer.class, new Class<?>[]{int.class});
    }

    /**
     * Shared by the four logger helpers. Each still has its own slot, so each one resolves its own
     * target.
     */
    private static MethodType noArgLoggerType() {
        return MethodType.methodType(Logger.class, new Class<?>[]{});
    }

    /**
     * The Object parameters let any receiver and value pass through. asType in bootstrap adapts
     * them to the real target's parameter types.
     */
    private static MethodType voidPairType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class});
    }

    private static MethodType voidNoArgType() {
        return MethodType.methodType(void.class, new Class<?>[]{});
    }

    /**
     * Shared by toText, toLabel, toLabelAlt and toTextAlt, whose (String) casts match this return
     * type for invokeExact.
     */
    private static MethodType toTextType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * The return is a primitive boolean, matching the (boolean) cast in isRunning and isEnabled.
     */
    private static MethodType booleanNoArgType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{});
    }

    private static MethodType booleanPairType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    private static MethodType imageType() {
        return MethodType.methodType(Image.class, new Class<?>[]{Object.class});
    }

    /**
     * Slot 1 caches the bootstrap method handle itself, not a call site. Every other helper calls
     * this while building its site. A cached failure here is thrown as a LinkageError, which each
     * caller then caches in its own slot.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                // A ReflectiveOperationException from findStatic is mapped to a LinkageError by
                // Linkage.failure, so every failure stored in a slot is a LinkageError.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AgentMonitor.class, "", AgentMonitor.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Each helper follows the same steps. It reads its fixed slot, builds and caches a call site
     * only if the slot is empty, and then invokes the target with invokeExact. A failure while
     * linking is cached, so every later call throws the same LinkageError without retrying.
     */
    private static Integer scaledDelay(int argument) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // Linkage.site passes a fresh lookup of this class, the string operands and the
                // call-site type to the bootstrap method. It rejects any result that is not a
                // CallSite of exactly scaledDelayType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.scaledDelayType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            // Exceptions from the target leave through Linkage.pass unchanged, including checked
            // ones, and are not wrapped.
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Logger debugLogger() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.noArgLoggerType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * With no cast around invokeExact, the call's symbolic return type is void, which matches
     * voidPairType.
     */
    private static void setValue(Object first, Object second) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String toText(Object argument) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.toTextType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static StringBuilder append(Object first, Object second) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.appendType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * isRunning and isEnabled share a type but use slots 6 and 7, so they link to separate
     * targets.
     */
    private static boolean isRunning() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.booleanNoArgType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static boolean isEnabled() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.booleanNoArgType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Logger traceLogger() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.noArgLoggerType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class});
    }

    /**
     * The boolean result is used in run only to skip writes when the comparison reports a match.
     */
    private static boolean textMatches(Object first, Object second) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.booleanPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 10 is linked with voidPairType. run passes System.out as the first argument.
     */
    private static void logStatus(Object first, Object second) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setValueA(Object first, Object second) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String toLabel(Object argument) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.toTextType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static StringBuilder appendLabel(Object first, Object second) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.appendType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void refresh() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidNoArgType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The returned Image is compared with equals in run, so a null return leads to a
     * NullPointerException that run's catch logs.
     */
    private static Image imageOf(Object argument) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.imageType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        try {
            return (Image) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setImage(Object first, Object second) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Image readImage(Object argument) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.imageType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        try {
            return (Image) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void writeImage(Object first, Object second) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Logger activeLogger() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.noArgLoggerType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static boolean labelMatches(Object first, Object second) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null)
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.booleanPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(20, null, e);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setValueC(Object first, Object second) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null)
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(21, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String toLabelAlt(Object argument) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null)
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.toTextType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(22, null, e);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static StringBuilder appendAlt(Object first, Object second) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null)
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.appendType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(23, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void refreshAlt() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null)
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidNoArgType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(24, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static boolean matchesAlt(Object first, Object second) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null)
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.booleanPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(25, null, e);
            }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setValueD(Object first, Object second) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null)
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(26, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String toTextAlt(Object argument) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null)
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.toTextType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(27, null, e);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static StringBuilder appendTextAlt(Object first, Object second) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null)
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.appendType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(28, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Image imageOfAlt(Object argument) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null)
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.imageType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(29, null, e);
            }
        try {
            return (Image) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setImageC(Object first, Object second) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null)
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(30, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Image imageOfOther(Object argument) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null)
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.imageType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(31, null, e);
            }
        try {
            return (Image) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setImageD(Object first, Object second) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null)
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(32, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Image imageOfThird(Object argument) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null)
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.imageType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(33, null, e);
            }
        try {
            return (Image) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static void setImageE(Object first, Object second) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null)
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.voidPairType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(34, null, e);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static Logger errorLogger() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null)
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AgentMonitor.noArgLoggerType(), ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(35, null, e);
            }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Holds the per-slot results of linking: either a call site or handle in value, or a
     * LinkageError in error. Also holds the helpers that build call sites and convert or rethrow
     * failures.
     */
    private static final class Linkage {

        /**
         * There are 36 slots, one per helper index 0 to 35. Each index is used by exactly one
         * method of AgentMonitor.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(36);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty slot. If two threads link the same slot at
         * once, both return whichever Linkage landed first, and the other result is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * arguments[2] is the requested MethodType, so the check compares the site's target type
         * with the caller's expected type. Errors pass through unchanged, and any other throwable
         * is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite) made).getTarget().type().equals(arguments[2])))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It runs the bootstrap and passes the result through an identity handle for
         * the class in arguments[2], which checks the value against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type chooses the error,
         * with IncompatibleClassChangeError as the default. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (((thrown.getCause() instanceof LinkageError)))
                return (LinkageError) thrown.getCause();
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (((thrown instanceof IllegalAccessException)))
                result = new IllegalAccessError(thrown.getMessage());
            if (((thrown instanceof NoSuchMethodException)))
                result = new NoSuchMethodError(thrown.getMessage());
            if (((thrown instanceof NoSuchFieldException)))
                result = new NoSuchFieldError(thrown.getMessage());
            return (LinkageError) result.initCause((thrown.getCause() != null) ? (thrown.getCause()) : thrown);
        }

        /**
         * Throws any Throwable without a checked-exception declaration, because the cast to T is
         * erased. The RuntimeException return type exists only so callers can write throw pass(e);
         * the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
