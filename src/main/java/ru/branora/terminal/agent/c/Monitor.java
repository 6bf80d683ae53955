package ru.branora.terminal.agent.c;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.RuntimeMXBean;
import java.net.Socket;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.terminal.agent.Agent;

public class Monitor {

    private final static Logger LOG = LoggerFactory.getLogger(Monitor.class);

    public static int counter = 0;

    private SocketServerThread server;


    private int port;

    public Monitor(int port) {
        this.port = port;
    }

    public final void start() {
        if (server != null) {
            throw new IllegalStateException(e$e.r(""));
        }
        server = new SocketServerThread(this);
        linkedCall0(server);
    }

    final void run(PrintStream ps, Socket socket) {
        LOG.info(b$e.t(""));
        linkedCall1(server);

        try {
            linkedCall2(ps, b$e.t(""));
            linkedCall3(ps);
            linkedCall4(socket);
            linkedCall5(server);
        } catch (Throwable ex) {
            try {
                Timer timer = new Timer();
                LOG.debug(b$e.t(""), linkedCall6(5000L));
                linkedCall7(timer, new b(this), 5000L);
                linkedCall8(0);
            } catch (Throwable inner) {
                linkedCall9(linkedCall10(), 0);
            } finally {
                linkedCall11(linkedCall12(), 0);
            }
            throw ex;
        }
        try {
            Timer timer = new Timer();
            LOG.debug(b$e.t(""), linkedCall13(5000L));
            linkedCall14(timer, new b(this), 5000L);
            linkedCall15(0);
        } catch (Throwable ex) {
            linkedCall16(linkedCall17(), 0);
        } finally {
            linkedCall18(linkedCall19(), 0);
        }
    }

    static void printName(PrintStream ps) {
        String name = linkedCall22().getName();
        linkedCall20(ps, ((String[]) linkedCall21(name, b$e.t("")))[0]);
        linkedCall23(ps);
    }

    static void printMessage(PrintStream ps) {
        linkedCall24(ps, b$e.t(""));
        linkedCall25(ps);
    }

    public final int port() {
        return this.port;
    }


    public static void report(String line, PrintStream ps) {
        linkedCall26(ps, linkedCall27(new e(line)));
        linkedCall28(ps);
    }

    static void printAgent(PrintStream ps) {
        linkedCall29(ps, Agent.x);
        linkedCall30(ps);
    }

    static void printStatus(PrintStream ps, boolean status) {
        linkedCall31(status);
        linkedCall32(ps, b$e.t(""));
        linkedCall33(ps);
    }

    private final static class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(35);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int callsite, Object value, LinkageError error) {
            Monitor.Linkage.cells.compareAndSet(callsite, null, new Monitor.Linkage(value, error));
            return Monitor.Linkage.cells.get(callsite);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    // Bootstrap method: decodes owner class, member name and descriptor from the encoded call-site data
    private static Object resolve(Object lookup, Object key, Object type, Object encoded) {
        MethodHandle mh;
        try {
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            int[] pool = new int[4];
            pool[0] = keyChars[0] | keyChars[1] << 16;
            pool[1] = keyChars[2] | keyChars[3] << 16;
            pool[2] = keyChars[4] | keyChars[5] << 16;
            pool[3] = keyChars[6] | keyChars[7] << 16;
            char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            for (int i = 0, round = 0; i < data.length; i++, round++) {
                if ((round % 8) == 0) {
                    for (int step = 0; step <= 0b101111; step++) {
                        h1 += ((h0 << 6) ^ (h0 >> 8)) + (h0 + pool[(step % 4)] + step);
                        h0 += ((h1 << 6) ^ (h1 >> 8)) + (h1 + pool[(step % 4)] + step);
                        h3 += ((h2 << 6) ^ (h2 >> 8)) + (h2 + pool[(step % 4)] + step);
                        h2 += ((h3 << 6) ^ (h3 >> 8)) + (h3 + pool[(step % 4)] + step);
                    }
                }
                switch (round % 8) {
                    case 0:
                        data[i] ^= (h0 >> 16);
                        break;
                    case 1:
                        data[i] ^= h1;
                        break;
                    case 2:
                        data[i] ^= (h2 >> 16);
                        break;
                    case 3:
                        data[i] ^= h3;
                        break;
                    case 4:
                        data[i] ^= (h0 >> 16);
                        break;
                    case 5:
                        data[i] ^= h1;
                        break;
                    case 6:
                        data[i] ^= (h2 >> 16);
                        break;
                    case 7:
                        data[i] ^= h3;
                        break;
                }
            }
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            switch (data[0]) {
                // 0xB8 is the invokestatic opcode
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup).findStatic(owner,
                        new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), Monitor.class.getClassLoader()));
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup).findVirtual(owner,
                        new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), Monitor.class.getClassLoader()));
                    break;
            }
            mh = target.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(mh);
    }

    private static void linkedCall0(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(0);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(0,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrap() {
        Monitor.Linkage constant = Monitor.Linkage.cells.get(1);
        if (constant == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                constant = Monitor.Linkage.keep(1, lookup.findStatic(Monitor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                constant = Monitor.Linkage.keep(1, null, Monitor.Linkage.failure(e));
            } catch (LinkageError error) {
                constant = Monitor.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType objectToVoid() {
        Class<?>[] parameters = new Class<?>[] {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkedCall1(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(2);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(2,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall2(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(3);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(3,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType objectPairToVoid() {
        Class<?>[] parameters = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkedCall3(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(4);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(4,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall4(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(5);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(5,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall5(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(6);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(6,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Long linkedCall6(long value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(7);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(7,
                    Monitor.Linkage.site(bootstrap(), lookup, "", longToLong(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(7, null, error);
            }
        }
        try {
            return (Long) ((CallSite) callSite.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType longToLong() {
        Class<?>[] parameters = new Class<?>[] {long.class};
        return MethodType.methodType(Long.class, parameters);
    }

    private static void linkedCall7(Object obj, Object obj2, long delay) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(8);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(8,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairLongToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, obj2, delay);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType objectPairLongToVoid() {
        Class<?>[] parameters = new Class<?>[] {Object.class, Object.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkedCall8(int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(9);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(9,
                    Monitor.Linkage.site(bootstrap(), lookup, "", intToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType intToVoid() {
        Class<?>[] parameters = new Class<?>[] {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkedCall9(Object obj, int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(10);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(10,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(10, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType objectIntToVoid() {
        Class<?>[] parameters = new Class<?>[] {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Runtime linkedCall10() {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(11);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(11,
                    Monitor.Linkage.site(bootstrap(), lookup, "", noArgToRuntime(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(11, null, error);
            }
        }
        try {
            return (Runtime) ((CallSite) callSite.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType noArgToRuntime() {
        Class<?>[] parameters = new Class<?>[] {};
        return MethodType.methodType(Runtime.class, parameters);
    }

    private static void linkedCall11(Object obj, int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(12);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(12,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Runtime linkedCall12() {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(13);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(13,
                    Monitor.Linkage.site(bootstrap(), lookup, "", noArgToRuntime(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(13, null, error);
            }
        }
        try {
            return (Runtime) ((CallSite) callSite.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Long linkedCall13(long value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(14);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(14,
                    Monitor.Linkage.site(bootstrap(), lookup, "", longToLong(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(14, null, error);
            }
        }
        try {
            return (Long) ((CallSite) callSite.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall14(Object obj, Object obj2, long delay) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(15);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(15,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairLongToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, obj2, delay);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall15(int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(16);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(16,
                    Monitor.Linkage.site(bootstrap(), lookup, "", intToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall16(Object obj, int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(17);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(17,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Runtime linkedCall17() {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(18);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(18,
                    Monitor.Linkage.site(bootstrap(), lookup, "", noArgToRuntime(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(18, null, error);
            }
        }
        try {
            return (Runtime) ((CallSite) callSite.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall18(Object obj, int status) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(19);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(19,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, status);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Runtime linkedCall19() {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(20);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(20,
                    Monitor.Linkage.site(bootstrap(), lookup, "", noArgToRuntime(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(20, null, error);
            }
        }
        try {
            return (Runtime) ((CallSite) callSite.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall20(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(21);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(21,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static Object linkedCall21(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(22);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(22,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToObject(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(22, null, error);
            }
        }
        try {
            return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType objectPairToObject() {
        Class<?>[] parameters = new Class<?>[] {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static RuntimeMXBean linkedCall22() {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(23);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(23,
                    Monitor.Linkage.site(bootstrap(), lookup, "", noArgToRuntimeMXBean(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(23, null, error);
            }
        }
        try {
            return (RuntimeMXBean) ((CallSite) callSite.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType noArgToRuntimeMXBean() {
        Class<?>[] parameters = new Class<?>[] {};
        return MethodType.methodType(RuntimeMXBean.class, parameters);
    }

    private static void linkedCall23(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(24);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(24,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(24, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall24(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(25);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(25,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall25(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(26);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(26,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(26, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall26(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(27);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(27,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(27, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static String linkedCall27(Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(28);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(28,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToString(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType objectToString() {
        Class<?>[] parameters = new Class<?>[] {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static void linkedCall28(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(29);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(29,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(29, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall29(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(30);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(30,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(30, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall30(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(31);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(31,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(31, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall31(boolean flag) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(32);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(32,
                    Monitor.Linkage.site(bootstrap(), lookup, "", booleanToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(flag);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static MethodType booleanToVoid() {
        Class<?>[] parameters = new Class<?>[] {boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkedCall32(Object obj, Object value) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(33);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(33,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectPairToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj, value);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

    private static void linkedCall33(Object obj) {
        Monitor.Linkage callSite = Monitor.Linkage.cells.get(34);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = Monitor.Linkage.keep(34,
                    Monitor.Linkage.site(bootstrap(), lookup, "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                callSite = Monitor.Linkage.keep(34, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw Monitor.Linkage.pass(t);
        }
    }

}
