/*
 * Runs a transfer between two databases. runImport opens the primary database and an existing
 * second one, while runExport opens the primary and a second one whose file must fail the same
 * check. Both show a splash through a dynamically linked call, hand control to the subclass's
 * importData or exportData, and then in a finally block close both databases and pass a Splash to
 * another linked call. Most private helpers are call-site stubs: each lazily links its own slot in
 * Linkage.cells through the bootstrap method Il, caches the call site or the LinkageError, and
 * invokes the target with exact types.
 */
package ru.branora.terminal.agent.a;

import es.programador.transport.DB;
import es.programador.transport.a_2;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.terminal.agent.Agent;
import ru.branora.terminal.agent.b.Splash;

public abstract class Sync {

    /**
     * Shared by every instance and by the static helpers; open and close failures are reported
     * here.
     */
    public static final Logger log = LoggerFactory.getLogger(Sync.class);

    /**
     * Set on each runImport or runExport call from openPrimaryDb, which obtains it from DB.a();
     * subclasses read it inside importData or exportData.
     */
    DB local;
    /**
     * Set from openExistingDb on import or openNewDb on export, both of which obtain it through
     * connect and DB.b().
     */
    DB remote;

    /**
     * Called only from runImport, after local and remote are assigned and the splash is shown;
     * runImport closes both databases afterwards, so implementations do not need to.
     */
    public abstract void importData();

    /**
     * Called only from runExport under the same conditions as importData, with remote opened by
     * openNewDb.
     */
    public abstract void exportData();

    /**
     * The steps run in a fixed order: open both databases, show the splash, run importData.
     * Because closing happens in finally, it also runs when opening throws, so closeAll must
     * tolerate databases that were never opened.
     */
    public final void runImport() {
        try {
            // openPrimaryDb turns every failure into IllegalStateException, so a failed open skips
            // the rest of the try block but still reaches the finally block.
            local = openPrimaryDb();
            remote = openExistingDb();
            // The Splash comes from a zero-argument linked call; its show method is then wrapped
            // as a Runnable and passed to a one-argument linked call.
            Splash splash = invokedynamic_1();
            invokedynamic_0((Runnable) splash::show);

            importData();
        } finally {
            // Closing comes before the final linked call, so the databases are released even if
            // that call throws.
            closeAll();
            // A second Splash is produced by a separate call site, slot 4, and handed to the
            // one-argument call in slot 3.
            invokedynamic_2(invokedynamic_3());
        }
    }

    /**
     * Mirrors runImport step for step, but opens remote through openNewDb and uses slots 5 to 8
     * for the splash calls.
     */
    public final void runExport() {
        try {
            local = openPrimaryDb();
            remote = openNewDb();
            Splash splash = invokedynamic_5();
            invokedynamic_4((Runnable) splash::show);

            exportData();
        } finally {
            closeAll();
            invokedynamic_6(invokedynamic_7());
        }
    }

    /**
     * The file path is built by a chain of linked calls: a string feeds a File, two File-returning
     * calls refine it, a string is taken from the result, and the Path call appends two more
     * segments. The database is then configured in the order a, b, c, the same order connect uses.
     */
    private static DB openPrimaryDb() {
        try {
            DB db = DB.a();
            File f = new File(invokedynamic_8(c$a.w("")));
            final Path dbPath = invokedynamic_9(invokedynamic_10(invokedynamic_11(invokedynamic_12(f))),
                    new String[]{c$a.w(""), c$a.w("")});
            // Backslashes are replaced so the path always uses forward slashes; for example a\b\c
            // becomes a/b/c.
            db.a(StringUtils.replaceChars(dbPath.toString(), '\\', '/'));
            // The password is read from the static Agent.databasePassword field at open time, so
            // it must already be set before runImport or runExport is called.
            db.b(Agent.databasePassword);
            db.c();
            return db;
        } catch (ReflectiveOperationException | SQLException | IOException e) {
            log.error(c$a.w(""), e);
            throw new IllegalStateException(c$a.w(""));
        }
    }

    /**
     * Resolves a file through a_2.a and takes its path string. A two-argument check compares a
     * string taken from the file against a fixed string; when the check fails, a further segment
     * is appended to the path. The linked predicate on the resulting File then decides the
     * outcome: true connects, false throws IllegalStateException with a message built around the
     * path.
     */
    private DB openExistingDb() {
        try {
            File file = a_2.a(d$a.D(""));
            String path = invokedynamic_13(file);
            // When this check passes, the path string from invokedynamic_13 is used as it is.
            if (!invokedynamic_14(invokedynamic_15(file), d$a.D("")))
                path = invokedynamic_16(path, new String[]{d$a.D("")})
                        .toString();
            if (invokedynamic_17(new File(path)))
                return connect(path);
            // The message is assembled by appending the path between two fixed pieces in a
            // StringBuilder and converting the builder to a string, all through linked calls.
            throw new IllegalStateException(
                    invokedynamic_18(invokedynamic_19(
                            invokedynamic_20(
                                    new StringBuilder(d$a.D("")), path), d$a.D("")))
            );
        } catch (ReflectiveOperationException | SQLException e) {
            // Only ReflectiveOperationException and SQLException are caught here; an
            // IllegalStateException thrown above passes through unchanged.
            log.error(d$a.D(""), e);
            throw new IllegalStateException(d$a.D(""));
        }
    }

    /**
     * Resolves the path exactly as openExistingDb does, but reverses the final test: true throws
     * and false connects. An export therefore never reuses a file that import would accept.
     */
    private DB openNewDb() {
        try {
            File file = a_2.a(d$a.D(""));
            String path = invokedynamic_21(file);
            if (!invokedynamic_22(invokedynamic_23(file), d$a.D("")))
                path = invokedynamic_24(path, new String[]{d$a.D("")})
                        .toString();
            if (invokedynamic_25(new File(path)))
                throw new IllegalStateException(
                        invokedynamic_26(invokedynamic_27(
                                invokedynamic_28(
                                        new StringBuilder(d$a.D("")), path), d$a.D("")))
                );
            return connect(path);
        } catch (ReflectiveOperationException | SQLException e) {
            log.error(d$a.D(""), e);
            throw new IllegalStateException(d$a.D(""));
        }
    }

    /**
     * Uses DB.b(), unlike openPrimaryDb's DB.a(), so the two databases come from different factory
     * calls; configuration runs in the order a, b, c.
     */
    private static DB connect(String path) {
        DB db = DB.b();
        db.a(StringUtils.replaceChars(path, '\\', '/'));
        db.b(Agent.databasePassword);
        db.c();
        return db;
    }

    /**
     * Static and independent of the local and remote fields: it closes whatever DB.a() and DB.b()
     * return.
     */
    private static void closeAll() {
        // Each close has its own try block, so a failure on the first database never stops the
        // second from closing. Throwable, Errors included, is caught and logged only at debug
        // level.
        try {
            DB.a().h();
        } catch (Throwable e) {
            log.debug(c$a.w(""), e);
        }
        try {
            DB.b().h();
        } catch (Throwable e) {
            log.debug(c$a.w(""), e);
        }
    }

    /**
     * Bootstrap for the call sites of this class: decodes the target class, method name
     * and descriptor from the encoded data and binds a constant call site to it.
     */
    private static Object Il(Object lookup, Object name, Object type, Object info) {
        // The outer loop body runs once: attempted is set before any work, so an exception caught
        // below leads to continue, the loop test fails, and a BootstrapMethodError without a cause
        // is thrown.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle methodhandle;
            try {
                attempted = true;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // The four-word key comes from the first eight characters of the call-site name; a
                // shorter name throws an index exception, which ends up as BootstrapMethodError.
                int[] key = new int[4];
                // Tries name as a char[] first; when that cast throws, the loop repeats with the
                // flag set and takes the String branch instead.
                boolean nameCastTried = false;
                char[] nameChars;
                while (true) {
                    if (nameCastTried) {
                        nameChars = ((String) name).toCharArray();
                        break;
                    }
                    try {
                        nameCastTried = true;
                        nameChars = (char[]) name;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                // Each key word packs two characters, the odd-index one in the high 16 bits; for
                // example 'a' (0x61) at index 0 and 'b' (0x62) at index 1 give 0x00620061.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // The same cast-then-fallback pattern as for name; a String info yields a fresh
                // array from toCharArray, so the XOR below changes only that copy.
                boolean infoCastTried = false;
                char[] chars;
                while (true) {
                    if (infoCastTried) {
                        chars = ((String) info).toCharArray();
                        break;
                    }
                    try {
                        infoCastTried = true;
                        chars = (char[]) info;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                int length = chars.length;
                // The four mix states are never reset, so each block of eight characters depends
                // on every earlier mixing pass, not just on the key.
                for (int index = 0; index < length; index++) {
                    // Mixing runs before indices 0, 8, 16 and so on; a 20-character input runs the
                    // 48-round mix three times.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Every round adds the key word selected by round % 4, plus the round
                            // number, to the shifted and XORed state; int overflow wraps as the
                            // algorithm expects.
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 XOR with the high 16 bits of mixA or mixC; positions
                    // 1, 3, 5 and 7 use mixB or mixD, and the char cast keeps only their low 16
                    // bits.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is: chars[0] a kind tag, chars[1] the owner-name length n,
                // then the owner name, then at n+2 the method-name length m, then the name, then
                // the descriptor to the end. For n=5 and m=3, the name spans 8 to 11 and the
                // descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // One tag value selects findStatic and every other value selects findVirtual,
                // whose receiver becomes the first parameter of the handle.
                switch (chars[0]) {
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Sync.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Sync.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, which lets the
                // stubs pass Object arguments; an incompatible type throws and becomes
                // BootstrapMethodError.
                methodhandle = target.asType((MethodType) type);
            } catch (Exception exception) {
                continue;
            }
            // ConstantCallSite fixes the target permanently, so each slot resolves its method only
            // once.
            return new ConstantCallSite(methodhandle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Every stub follows this pattern. It reads its slot; if the slot is empty, it builds a call
     * site of its type through Linkage.site and caches the site or the LinkageError. It then calls
     * the target with invokeExact, whose static types must match the call-site type exactly. This
     * stub serves slot 0 with type (Object)void and runs the splash Runnable in runImport.
     */
    private static void invokedynamic_0(Object obj) {
        // Two threads may both see null and both link; keep's compareAndSet retains only the first
        // record, so all callers end up with the same site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", consumerType(), ""),
                        null);
            } catch (LinkageError e) {
                // A cached error makes every later call through this slot rethrow the same
                // LinkageError without retrying the link.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            // pass rethrows the original throwable as it is, checked or not, without wrapping it.
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 1 holds the handle to the static bootstrap on Sync with type bootstrapType; every stub
     * calls this method first, so a failed lookup here breaks all of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Sync.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get can rethrow them as unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Object, Object, Object, Object)Object matches Il's parameters: lookup, name, type
     * and info.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (Object)void shape, shared by the stubs in slots 0, 3, 5 and 7.
     */
    private static MethodType consumerType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2, type ()Splash: supplies the splash whose show method runImport wraps.
     */
    private static Splash invokedynamic_1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", taskType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (Splash) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The zero-argument Splash factory shape, used by slots 2, 4, 6 and 8.
     */
    private static MethodType taskType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Splash.class, parameters);
    }

    /**
     * Slot 3: runs the final one-argument call in runImport's finally block.
     */
    private static void invokedynamic_2(Object obj) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", consumerType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 4: supplies the Splash passed to slot 3.
     */
    private static Splash invokedynamic_3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", taskType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (Splash) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 5: runExport's counterpart of slot 0.
     */
    private static void invokedynamic_4(Object obj) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", consumerType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 6: supplies the Splash whose show method runExport wraps.
     */
    private static Splash invokedynamic_5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", taskType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            return (Splash) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 7: the final call in runExport's finally block.
     */
    private static void invokedynamic_6(Object obj) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", consumerType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 8: supplies the Splash passed to slot 7.
     */
    private static Splash invokedynamic_7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", taskType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        try {
            return (Splash) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 9, type (Object)String: produces the string from which openPrimaryDb builds its first
     * File.
     */
    private static String invokedynamic_8(Object obj) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The (Object)String shape, used by slots 9, 11, 14, 16, 19, 22, 24 and 27.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 10: joins a base string and the String[] segments into a Path for openPrimaryDb.
     */
    private static Path invokedynamic_9(Object obj, String[] strArr) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, strArr);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The String[] parameter carries the extra path segments as one array argument.
     */
    private static MethodType pathType() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Slot 11: takes a string from the File returned by slot 12.
     */
    private static String invokedynamic_10(Object obj) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 12: turns slot 13's File into another File.
     */
    private static File invokedynamic_11(Object obj) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The (Object)File shape, shared by slots 12 and 13.
     */
    private static MethodType fileType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    /**
     * Slot 13: the first step of the chain, applied directly to the File built in openPrimaryDb.
     */
    private static File invokedynamic_12(Object obj) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 14: the base path string in openExistingDb.
     */
    private static String invokedynamic_13(Object obj) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 15: the two-argument check that decides whether openExistingDb appends another segment.
     */
    private static boolean invokedynamic_14(Object object, Object other) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", biPredicateType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, other);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The (Object, Object)boolean shape, used by slots 15 and 23.
     */
    private static MethodType biPredicateType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 16: the string from the file that slot 15 compares.
     */
    private static String invokedynamic_15(Object obj) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 17: appends openExistingDb's extra segment; the resulting Path is converted back to a
     * string.
     */
    private static Path invokedynamic_16(Object obj, String[] strArr) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(17, null, e);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, strArr);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 18: the test whose true result lets openExistingDb connect.
     */
    private static boolean invokedynamic_17(Object obj) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The (Object)boolean shape, used by slots 18 and 26.
     */
    private static MethodType predicateType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 19: converts openExistingDb's message builder to a String.
     */
    private static String invokedynamic_18(Object obj) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 20: appends the closing piece of the message.
     */
    private static StringBuilder invokedynamic_19(Object obj, Object value) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(20, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The (Object, Object)StringBuilder shape returns the builder, so the appends can be chained.
     */
    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 21: appends the path to the builder.
     */
    private static StringBuilder invokedynamic_20(Object obj, Object value) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(21, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slots 22 to 29 repeat slots 14 to 21 for openNewDb, in the same order.
     */
    private static String invokedynamic_21(Object obj) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 23: openNewDb's segment check.
     */
    private static boolean invokedynamic_22(Object object, Object other) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", biPredicateType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(23, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, other);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String invokedynamic_23(Object obj) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 25: appends openNewDb's extra segment.
     */
    private static Path invokedynamic_24(Object obj, String[] strArr) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(25, null, e);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, strArr);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 26: the test whose true result makes openNewDb throw.
     */
    private static boolean invokedynamic_25(Object obj) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(26, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String invokedynamic_26(Object obj) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 28: appends the closing piece of openNewDb's message.
     */
    private static StringBuilder invokedynamic_27(Object obj, Object value) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(28, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 29: appends the path to openNewDb's message builder.
     */
    private static StringBuilder invokedynamic_28(Object obj, Object value) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(29, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * An immutable per-slot record holding either a linked value or the LinkageError that linking
     * raised.
     */
    private static final class Linkage {

        /**
         * Indices 0 to 29 are all taken by the stubs and bootstrapHandle; a new stub needs an
         * unused index, and raising the capacity.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(30);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: the returned record may belong to another thread, and the
         * arguments passed here are then discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed slot rethrows its stored error on every call instead of returning null.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and info. It rejects a result that is not
         * a CallSite, or whose target type differs from arguments[2], the requested type. Errors
         * pass through unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first; the result passes through
         * identity on the class in arguments[2], which converts it to that type.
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
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError, with the
         * underlying cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(thrown.getMessage());
            linkageerror.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageerror;
        }

        /**
         * The cast to T is erased, so the original throwable is thrown unchanged; the
         * RuntimeException return type lets callers write throw pass(e) so the compiler treats the
         * path as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
