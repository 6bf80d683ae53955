/*
 * Runs a two-phase shutdown on the thread: first it may close a connection object and store null
 * through a setter, then it replaces and clears a transport key. It logs each step. Each phase
 * sits in its own catch of Throwable, so a failure while closing still lets the key phase run.
 * Every logger and accessor it calls is a private static method that links a CallSite on first
 * use. That method caches the site, or the LinkageError it hit, in a shared 17-slot array, with
 * one fixed slot per method. Slot 1 holds the bootstrap handle that all of them pass to
 * Linkage.site.
 */
package ru.branora.terminal.agent;

import es.programador.transport.key.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

import ru.branora.crypto.a;

/**
 * Holds no instance state; all state lives in the static Linkage.cells array, so every instance
 * shares the same linked call sites.
 */
final class AgentShutdownThread extends Thread {
    AgentShutdownThread(Agent that) {
    }

    /**
     * The connection phase runs before the key phase, and within each phase the steps run strictly
     * in the order written.
     */
    @Override
    public final void run() {
        // This call sits outside both try blocks, so a LinkageError cached for slot 0 escapes run
        // before any shutdown step executes.
        stopLogger().info(m$k.V(""));

        /* затем обрываем соединение */
        try {
            debugLogger().debug(m$k.V(""));

            // The close is attempted only when the slot-3 accessor returns non-null and the slot-4
            // boolean site, applied to connection().a(), returns true; otherwise both the close
            // and the reset are skipped.
            if (activeConnection() != null && isStopped(connection().a())) {
                infoLogger().info(m$k.V(""));

                // The inner catch keeps a failing close from skipping the reset below.
                try {
                    closeableConnection().b();
                } catch (Exception exc) {
                    errorLogger().error(m$k.V(""), exc);
                }

                // Runs even when the close threw, because the inner catch swallowed that
                // exception.
                setConnection(null);
            }
        } catch (Throwable t) {
            // Catching Throwable here, including linkage errors from any accessor above, lets
            // control reach the key phase.
            fatalLogger().error(m$k.V(""), t);
        }

        /* в самом конце очищаем транспортный ключ */
        try {
            finalDebugLogger().debug(m$k.V(""));

            // With no key there is nothing to clear, so the method returns here and the three key
            // steps below are skipped.
            if (transportKey() == null)
                return;

            // Replacement, the i() call and the null store happen in this order; an exception at
            // any step skips the rest and goes to the catch below.
            setTransportKey(b.a());

            stoppableTransportKey().i();

            clearTransportKey(null);
        } catch (Throwable t) {
            finalErrorLogger().error(m$k.V(""), t);
        }
    }

    /* расшифровывает описание точки вызова и находит целевой метод */
    private static Object uE(Object lookup, Object siteName, Object type, Object encoded) {
        // Keeps the four-Object signature that bootstrapType describes and returns a
        // ConstantCallSite, so the target resolved here is fixed for the site's lifetime.
        MethodHandle target;

        try {
            // The four running words start at zero for every call, so the keystream depends only
            // on the key built from the site name.
            int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
            int[] key = new int[4];

            char[] nameChars;
            // A char[] argument is used directly and decoded in place; if the cast fails, a String
            // is converted with toCharArray, a new array, so the caller's string is untouched.
            try {
                nameChars = (char[]) siteName;
            } catch (Exception notChars) {
                nameChars = ((String) siteName).toCharArray();
            }

            // Each key word packs two name chars, the odd-indexed one in the high half; for chars
            // 65 and 66 at positions 0 and 1, key[0] = (66 << 16) | 65 = 4325441. A name shorter
            // than eight chars throws an index error, which surfaces as BootstrapMethodError.
            key[0] = (nameChars[1] << 16) | nameChars[0];
            key[1] = (nameChars[3] << 16) | nameChars[2];
            key[2] = (nameChars[5] << 16) | nameChars[4];
            key[3] = (nameChars[7] << 16) | nameChars[6];

            char[] spec;
            try {
                spec = (char[]) encoded;
            } catch (Exception notChars) {
                spec = ((String) encoded).toCharArray();
            }

            int index = 0;
            for (int length = spec.length; index < length; index++) {
                // The running words are remixed with 48 rounds at the start of every eight-char
                // block and are never reset, so each block's keystream depends on all earlier
                // blocks.
                if (index % 8 == 0)
                    for (int round = 0; round <= 47; round++) {
                        k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (key[round % 4] + round);
                        k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (key[round % 4] + round);
                        k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (key[round % 4] + round);
                        k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (key[round % 4] + round);
                    }

                // Positions 0 and 4 of each block use the high 16 bits of k0 and k2 at positions 2
                // and 6; positions 1, 5, 3 and 7 use the low 16 bits of k1 or k3, which the char
                // cast keeps.
                switch (index % 8) {
                    case 0:
                        spec[index] = ((char) ((spec[index] ^ (k0 >> 16))));
                        break;
                    case 1:
                        spec[index] = ((char) ((spec[index] ^ (k1))));
                        break;
                    case 2:
                        spec[index] = ((char) ((spec[index] ^ (k2 >> 16))));
                        break;
                    case 3:
                        spec[index] = ((char) ((spec[index] ^ (k3))));
                        break;
                    case 4:
                        spec[index] = ((char) ((spec[index] ^ (k0 >> 16))));
                        break;
                    case 5:
                        spec[index] = ((char) ((spec[index] ^ (k1))));
                        break;
                    case 6:
                        spec[index] = ((char) ((spec[index] ^ (k2 >> 16))));
                        break;
                    case 7:
                        spec[index] = ((char) ((spec[index] ^ (k3))));
                        break;
                }
            }

            // Decoded layout: spec[1] is the class-name length L and the name fills positions 2 to
            // L+1; spec[L+2] is the method-name length M, the name fills the next M chars, and the
            // descriptor takes the rest. With L = 5 and M = 3, the descriptor starts at index 11.
            Class<?> clazz = Class.forName(new String(spec, 2, spec[1]));
            // A leading code of 184 selects a static lookup; any other value resolves a virtual
            // method, which takes the receiver as its first parameter.
            switch (spec[0]) {
                case 184:
                    target = ((MethodHandles.Lookup) lookup).findStatic(clazz, new String(spec, spec[1] + 3, spec[spec[1] + 2]), MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3, spec.length - (spec[1] + spec[spec[1] + 2] + 3)), AgentShutdownThread.class.getClassLoader()));
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup).findVirtual(clazz, new String(spec, spec[1] + 3, spec[spec[1] + 2]), MethodType.fromMethodDescriptorString(new String(spec, spec[1] + spec[spec[1] + 2] + 3, spec.length - (spec[1] + spec[spec[1] + 2] + 3)), AgentShutdownThread.class.getClassLoader()));
                    break;
            }

            // asType adapts the found handle to the type the call site requested, and fails when
            // no conversion exists.
            target = target.asType((MethodType) type);
        } catch (Exception problem) {
            // Any lookup, parse or index failure is reported as a BootstrapMethodError that does
            // not carry the original cause.
            throw new BootstrapMethodError();
        }

        return new ConstantCallSite(target);
    }

    /**
     * Caches one link outcome, a value or a LinkageError, per slot so each accessor links at most
     * once and fails the same way afterwards.
     */
    private static final class Linkage {
        /**
         * Seventeen slots: slot 1 holds the bootstrap handle and each other index belongs to one
         * accessor method.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(17);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result win; a thread that loses a race returns the
         * stored Linkage, so all callers see the same site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every access rather than retrying the link.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, so a site whose target type differs is
         * rejected; the callers' invokeExact needs that exact match.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error, returning an existing
         * LinkageError cause as is; without a specific mapping it falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError)
                return (LinkageError) problem.getCause();
            LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException)
                error = new IllegalAccessError(problem.getMessage());
            if (problem instanceof NoSuchMethodException)
                error = new NoSuchMethodError(problem.getMessage());
            if (problem instanceof NoSuchFieldException)
                error = new NoSuchFieldError(problem.getMessage());
            error.initCause(problem.getCause() != null ? problem.getCause() : problem);
            return error;
        }

        /**
         * The unchecked generic cast rethrows any Throwable, checked ones included, without
         * declaring it; the RuntimeException return type only lets callers write throw pass(t),
         * since this never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves the static method in this class with the four-Object type from bootstrapType and
     * caches the handle or the mapped failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage != null)
            return (MethodHandle) linkage.get();
        try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AgentShutdownThread.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException problem) {
            linkage = Linkage.keep(1, null, Linkage.failure(problem));
        } catch (LinkageError problem) {
            linkage = Linkage.keep(1, null, problem);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType loggerType() {
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(Logger.class, parameters);
    }

    private static Logger stopLogger() {
        Linkage linkage = Linkage.cells.get(0);
        if ((linkage == null))
            try {
                // The first call links through the bootstrap handle with the logger type and
                // caches the result in slot 0; a LinkageError is cached instead and rethrown by
                // get below.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(0, null, problem);
            }
        try {
            // invokeExact needs the call's static shape, no arguments and a Logger result, to
            // match the target type that Linkage.site checked.
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger debugLogger() {
        Linkage linkage = Linkage.cells.get(2);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(2, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This method, connection and closeableConnection share connectionType but use separate slots
     * 3, 5 and 7, so each links its own site.
     */
    private static a activeConnection() {
        Linkage linkage = Linkage.cells.get(3);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectionType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(3, null, problem);
            }
        try {
            return (a) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType connectionType() {
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(a.class, parameters);
    }

    private static boolean isStopped(Object object) {
        Linkage linkage = Linkage.cells.get(4);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isStoppedType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(4, null, problem);
            }
        try {
            // The boolean cast and the single Object argument must match isStoppedType exactly for
            // invokeExact to succeed.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType isStoppedType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static a connection() {
        Linkage linkage = Linkage.cells.get(5);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectionType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(5, null, problem);
            }
        try {
            return (a) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger infoLogger() {
        Linkage linkage = Linkage.cells.get(6);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(6, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static a closeableConnection() {
        Linkage linkage = Linkage.cells.get(7);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectionType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(7, null, problem);
            }
        try {
            return (a) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger errorLogger() {
        Linkage linkage = Linkage.cells.get(8);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(8, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Passes its argument straight to the linked target; run uses it only with null, after the
     * close attempt.
     */
    private static a setConnection(Object object) {
        Linkage linkage = Linkage.cells.get(9);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setConnectionType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(9, null, problem);
            }
        try {
            return (a) ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setConnectionType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(a.class, parameters);
    }

    private static Logger fatalLogger() {
        Linkage linkage = Linkage.cells.get(10);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(10, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Logger finalDebugLogger() {
        Linkage linkage = Linkage.cells.get(11);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(11, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Linked in slot 12 with a no-argument type that returns b; run treats a null result as no key
     * to clear.
     */
    private static b transportKey() {
        Linkage linkage = Linkage.cells.get(12);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transportKeyType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(12, null, problem);
            }
        try {
            return (b) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType transportKeyType() {
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(b.class, parameters);
    }

    /**
     * setTransportKey and clearTransportKey share setTransportKeyType but keep separate slots, 13
     * and 15.
     */
    private static b setTransportKey(Object object) {
        Linkage linkage = Linkage.cells.get(13);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setTransportKeyType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(13, null, problem);
            }
        try {
            return (b) ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setTransportKeyType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(b.class, parameters);
    }

    private static b stoppableTransportKey() {
        Linkage linkage = Linkage.cells.get(14);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", transportKeyType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(14, null, problem);
            }
        try {
            return (b) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static b clearTransportKey(Object object) {
        Linkage linkage = Linkage.cells.get(15);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setTransportKeyType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(15, null, problem);
            }
        try {
            return (b) ((CallSite) linkage.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Logs failures of the key phase; if this logger itself fails to link, the LinkageError leaves
     * the catch block and ends run.
     */
    private static Logger finalErrorLogger() {
        Linkage linkage = Linkage.cells.get(16);
        if ((linkage == null))
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (LinkageError problem) {
                linkage = Linkage.keep(16, null, problem);
            }
        try {
            return (Logger) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
