/*
 * Starts and stops a Sync object and logs and reports any failure from either step. Each step is
 * reached through a private static helper that links its target on first use. The helper passes
 * the bootstrap handle, a lookup, a call type and packed data through Linkage.bind, then caches
 * the result in one slot of a shared AtomicReferenceArray and calls it with invokeExact. The
 * bootstrap mq decodes the packed chars with a keystream into a one-char selector, owner class,
 * method name and descriptor, then resolves a static or virtual handle. Linkage stores either the
 * call site or the LinkageError, so a failed link throws the same error on every later call.
 */
package ru.branora.terminal.agent.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

    public static final Logger LOG = LoggerFactory.getLogger(Launcher.class);
    /**
     * Passed as the single Object argument to the start and stop dispatchers; it is not
     * null-checked here, so a null reaches the linked target.
     */
    private Sync sync;

    public Launcher(Sync sync) {
        this.sync = sync;
    }

    /**
     * Catches any Throwable from the start dispatch, logs it, and then tries to report it. That
     * reporting step catches Exceptions only, so an Error raised there leaves execute.
     */
    public final void execute() {
        LOG.info(c$a.w(""));
        try {
            dispatchStart(sync);
        } catch (Throwable e) {
            LOG.error(c$a.w(""), e);
            try {
                // label() runs inside the same try as reportError, so a failure while computing
                // the label is also caught by the warn handler.
                reportError(label());
            } catch(Exception ex) {
                LOG.warn(c$a.w(""), ex);
            }
            // This call sits outside the inner try, so anything it throws leaves execute and skips
            // the final log line.
            logFailure(null, messageOf(e), c$a.w(""), 0);
        }
        LOG.info(c$a.w(""));
    }

    /**
     * Follows the same steps as execute but uses cache slots 6 to 10, so the stop targets are
     * linked separately from the start targets.
     */
    public final void shutdown() {
        LOG.info(c$a.w(""));
        try {
            dispatchStop(sync);
        } catch (Throwable e) {
            LOG.error(c$a.w(""), e);
            try {
                reportStopError(stopLabel());
            } catch(Exception ex) {
                LOG.warn(c$a.w(""), ex);
            }
            logStopFailure(null, stopMessageOf(e), c$a.w(""), 0);
        }
        LOG.info(c$a.w(""));
    }

    /**
     * Call-site bootstrap: decodes the packed target description
     * (opcode, owner class, method name, descriptor) and links it.
     */
    private static Object mq(Object lookup, Object keyData, Object callType, Object siteData) {
        try {
            char[] key;
            try {
                // keyData may be a char[] or a String. If it is a String, the failed cast throws
                // ClassCastException, which is caught here to take the String route.
                key = (char[]) keyData;
            } catch (Exception e) {
                key = ((String) keyData).toCharArray();
            }
            // The key needs at least eight chars, and each pair is packed with the odd char in the
            // high half. For example, key[0]=1 and key[1]=2 give keyWords[0]=0x00020001. With
            // fewer chars, the index error reaches the outer catch.
            int[] keyWords = new int[4];
            keyWords[0] = key[1] << 16 | key[0];
            keyWords[1] = key[3] << 16 | key[2];
            keyWords[2] = key[5] << 16 | key[4];
            keyWords[3] = key[7] << 16 | key[6];

            char[] data;
            try {
                // On the char[] route the caller's array is decoded in place, while the String
                // route works on a fresh copy from toCharArray.
                data = (char[]) siteData;
            } catch (Exception e) {
                data = ((String) siteData).toCharArray();
            }

            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int length = data.length;
            // Each char is XORed with 16 bits of a state word. Even positions take the high half
            // (>>16) of state0 or state2. Odd positions take the low half of state1 or state3,
            // which the char cast keeps. Positions 4 to 7 reuse the words of 0 to 3, so i=13 uses
            // the low half of state1 from the block that started at i=8.
            for (int i = 0; i < length; i++) {
                // the keystream state is advanced once per block of eight chars
                if (i % 8 == 0) {
                    // The state carries over between blocks, so each group of eight chars gets new
                    // words. The 48 rounds mix in keyWords[round % 4] + round, and int overflow
                    // simply wraps.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                switch (i % 8) {
                    case 0:
                        data[i] = (char) (state0 >> 16 ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char) (state1 ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char) (state2 >> 16 ^ data[i]);
                        break;
                    case 3:
                        data[i] = (char) (state3 ^ data[i]);
                        break;
                    case 4:
                        data[i] = (char) (state0 >> 16 ^ data[i]);
                        break;
                    case 5:
                        data[i] = (char) (state1 ^ data[i]);
                        break;
                    case 6:
                        data[i] = (char) (state2 >> 16 ^ data[i]);
                        break;
                    case 7:
                        data[i] = (char) (state3 ^ data[i]);
                        break;
                    default:
                        break;
                }
            }

            // Decoded layout: data[0] is the selector and data[1] is the owner length L, with the
            // owner at 2..L+1. data[L+2] is the name length N, the name is at L+3, and the
            // descriptor runs from L+N+3 to the end. For example, L=5 and N=3 put the name at 8 to
            // 10 and the descriptor from 11.
            Class owner = Class.forName(new String(data, 2, data[1]));
            int nameStart = data[1] + 3;
            int nameLength = data[data[1] + 2];
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            String name = new String(data, nameStart, nameLength);
            // The descriptor is resolved with Launcher's class loader, so every type it names must
            // be visible to that loader.
            MethodType targetType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart),
                    Launcher.class.getClassLoader());
            MethodHandle target;
            switch (data[0]) {
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, targetType);
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, targetType);
                    break;
            }
            // asType adapts the handle to the call-site type, and the ConstantCallSite fixes that
            // target once it is linked.
            return new ConstantCallSite(target.asType((MethodType) callType));
        } catch (Exception e) {
            // Any Exception, such as an unknown class, a missing method or out-of-range layout
            // values, becomes a BootstrapMethodError that carries no cause.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Uses slot 0. The first call binds and caches either the call site or the LinkageError, and
     * later calls reuse that entry.
     */
    private static void dispatchStart(Object arg0) {
        Linkage instance = Linkage.cells.get(0);
        if (instance == null) {
            try {
                instance = Linkage.keep(0,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the exact type (Object)void, which voidOfObjectType supplies and bind
        // checks. Any Throwable from the target is rethrown unchanged.
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that every dispatcher uses before binding.
     * ReflectiveOperationException is converted so that only a LinkageError is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage instance = Linkage.cells.get(1);
        if (instance == null) {
            try {
                instance = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(Launcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(1, null, Linkage.toError(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    /**
     * The shape (Object, Object, Object, Object)Object, which matches the signature of mq.
     */
    private static MethodType bootstrapType() {
        return MethodType
                .methodType(Object.class,
                        new Class<?>[] { Object.class, Object.class, Object.class, Object.class });
    }

    private static MethodType voidOfObjectType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Uses slot 2 with the same steps as dispatchStart.
     */
    private static void reportError(Object arg0) {
        Linkage instance = Linkage.cells.get(2);
        if (instance == null) {
            try {
                instance = Linkage.keep(2,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(2, null, e);
            }
        }
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Uses slot 3. The cast to String makes the invokeExact call type ()String, which matches
     * stringNoArgsType.
     */
    private static String label() {
        Linkage instance = Linkage.cells.get(3);
        if (instance == null) {
            try {
                instance = Linkage.keep(3,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgsType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) instance.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType stringNoArgsType() {
        return MethodType.methodType(String.class, new Class<?>[] {});
    }

    /**
     * Uses slot 4. The last argument keeps the static type int so that invokeExact matches
     * voidWithIntType.
     */
    private static void logFailure(Object arg0, Object arg1, Object arg2, int arg3) {
        Linkage instance = Linkage.cells.get(4);
        if (instance == null) {
            try {
                instance = Linkage.keep(4,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidWithIntType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType voidWithIntType() {
        return MethodType.methodType(void.class,
                new Class<?>[] { Object.class, Object.class, Object.class, int.class });
    }

    /**
     * Uses slot 5, with the (Object)String shape.
     */
    private static String messageOf(Object arg0) {
        Linkage instance = Linkage.cells.get(5);
        if (instance == null) {
            try {
                instance = Linkage.keep(5,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    private static MethodType stringOfObjectType() {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }

    /**
     * Uses slot 6 and links separately from dispatchStart even though both have the same shape.
     */
    private static void dispatchStop(Object arg0) {
        Linkage instance = Linkage.cells.get(6);
        if (instance == null) {
            try {
                instance = Linkage.keep(6,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Uses slot 7.
     */
    private static void reportStopError(Object arg0) {
        Linkage instance = Linkage.cells.get(7);
        if (instance == null) {
            try {
                instance = Linkage.keep(7,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Uses slot 8.
     */
    private static String stopLabel() {
        Linkage instance = Linkage.cells.get(8);
        if (instance == null) {
            try {
                instance = Linkage.keep(8,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgsType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) instance.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Uses slot 9.
     */
    private static void logStopFailure(Object arg0, Object arg1, Object arg2, int arg3) {
        Linkage instance = Linkage.cells.get(9);
        if (instance == null) {
            try {
                instance = Linkage.keep(9,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", voidWithIntType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) instance.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * Uses slot 10.
     */
    private static String stopMessageOf(Object arg0) {
        Linkage instance = Linkage.cells.get(10);
        if (instance == null) {
            try {
                instance = Linkage.keep(10,
                        Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError e) {
                instance = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) instance.get()).getTarget().invokeExact(arg0);
        } catch (Throwable e) {
            throw Linkage.rethrow(e);
        }
    }

    /**
     * An immutable result for one slot that holds either a linked value or the error raised while
     * linking it.
     */
    private static final class Linkage {
        /**
         * Eleven slots, indexes 0 to 10: the bootstrap handle uses index 1 and each dispatcher
         * uses its own fixed index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win. A thread that loses a race returns
         * the stored winner, so every caller sees the same call site.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * For a bootstrap shaped like mq, the arguments map to lookup, key, call type and packed
         * data. The result must be a CallSite whose target type equals arguments[2]. Errors pass
         * through unchanged, and other Throwables are wrapped in BootstrapMethodError.
         */
        static Object bind(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result goes
         * through identity for the class in arguments[2], which checks it against that type.
         */
        static Object bindConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, and anything else maps to
         * IncompatibleClassChangeError, with the cause set to the original cause or to e itself.
         */
        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * T is erased, so the unchecked cast lets t be thrown unchanged even when it is checked.
         * This method never returns, and the RuntimeException return type only lets callers write
         * throw rethrow(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
