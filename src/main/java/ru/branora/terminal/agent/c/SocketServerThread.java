/*
 * Runs a daemon thread that listens on a port taken from the Monitor, wraps each accepted
 * connection in a SocketHandler with that Monitor, and reports startup or failure on
 * Agent.serverEvents. Each outside call goes through a private static wrapper that links a call
 * site on first use. The wrapper checks its slot in Linkage.cells and, on a miss, runs the
 * bootstrap method, which turns an encoded char sequence into a class, a method name and a
 * descriptor and binds that method. Links and link failures are both cached per slot, so each is
 * resolved only once. Callers stop the loop with shutdown and release the socket with close.
 */
package ru.branora.terminal.agent.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.branora.terminal.agent.Agent;

public final class SocketServerThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(Monitor.class);
    /**
     * Volatile so that a shutdown call from another thread is seen by the accept loop.
     */
    private volatile boolean running = true;
    private ServerSocket serverSocket;
    /**
     * This default is overwritten in the constructor.
     */
    private int port = 8192;
    private final Monitor config;

    public SocketServerThread(final Monitor config) {
        super();
        // As a daemon, a thread blocked in accept does not keep the JVM alive.
        setDaemon(true);
        this.config = config;
        // The int from slot 0 (type (Object)int) becomes the listening port, whatever the method
        // name says.
        this.port = readBufferSize(config);
    }

    @Override
    public void run() {
        try {
            logger.debug(b$e.t(""), box(this.port));
            ServerSocketFactory factory = new ServerSocketFactory();
            // The factory gets the port before openServerSocket uses it, so this order must stay.
            configure(factory, this.port);
            this.serverSocket = openServerSocket(factory);
            // This event is queued only after the socket is open; any failure before this point
            // queues the exception instead.
            Agent.serverEvents.offer(b$e.t(""));
            // The flag is read only between accepts, so a thread blocked in acceptSocket does not
            // see shutdown until that call returns.
            while (this.running) {
                // Every connection gets its own SocketHandler sharing the same config, and the
                // loop goes straight back to accepting after startHandler.
                startHandler(new SocketHandler(acceptSocket(this.serverSocket), this.config));
            }
        } catch (final SocketException e) {
            // SocketException is a subclass of IOException, so it must be caught first; it is
            // logged at debug with the text from describe rather than a stack trace.
            logger.debug(b$e.t(""), describe(e));
            Agent.serverEvents.offer(e);
        } catch (final IOException e) {
            // Other I/O failures are logged with their stack trace, and the thread then ends.
            logger.error(b$e.t(""), e);
            Agent.serverEvents.offer(e);
        }
    }

    /**
     * Only clears the flag and does not unblock a pending accept; pair it with close.
     */
    public void shutdown() {
        this.running = false;
    }

    /** Closes socket */
    public void close() {
        try {
            // serverSocket is set only in run, so it is still null if run has not opened it yet;
            // any failure is logged and not passed to the caller.
            closeSocket(this.serverSocket);
        } catch (IOException | RuntimeException e) {
            logger.error(b$e.t(""), e);
        }
    }

    /** Bootstrap for the call sites below: decrypts the target description and binds the method it names. */
    private static Object Rj(Object lookup, Object name, Object type, Object info) {
        try {
            // The first eight chars of name form the key, so a shorter name throws here and ends
            // in the BootstrapMethodError below.
            char[] keyChars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            // Each int packs two chars, the odd-index char in the high half: chars 0x0001 and
            // 0x0002 give 0x00020001.
            int[] keys = {
                    keyChars[1] << 16 | keyChars[0],
                    keyChars[3] << 16 | keyChars[2],
                    keyChars[5] << 16 | keyChars[4],
                    keyChars[7] << 16 | keyChars[6]
            };
            // The four sums start at zero and carry over from block to block, so each block's
            // stream depends on all earlier rounds.
            int sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0, tmp;
            // A String is copied by toCharArray, but a char[] argument is changed in place.
            char[] data = info instanceof char[] ? (char[]) info : ((String) info).toCharArray();
            for (int i = 0, I = data.length; i < I; i++) {
                // At the start of each eight-char block, 48 mixing rounds run; keys[j % 4] cycles
                // through the four key words and j is added each round.
                if (i % 8 == 0) for (int j = 0; j <= 47; j++) {
                    sum2 += sum1 + (sum1 << 6 ^ sum1 >> 8) + (keys[j % 4] + j);
                    sum1 += sum2 + (sum2 << 6 ^ sum2 >> 8) + (keys[j % 4] + j);
                    sum4 += sum3 + (sum3 << 6 ^ sum3 >> 8) + (keys[j % 4] + j);
                    sum3 += sum4 + (sum4 << 6 ^ sum4 >> 8) + (keys[j % 4] + j);
                }
                // Positions 0 and 4 use the high half of sum1, 1 and 5 the low half of sum2 (the
                // char cast drops the rest), 2 and 6 the high half of sum3, and 3 and 7 the low
                // half of sum4.
                switch (i % 8) {
                    case 0:
                        tmp = data[i];
                        tmp ^= sum1 >> 16;
                        data[i] = (char) tmp;
                        break;
                    case 1:
                        tmp = data[i];
                        tmp ^= sum2;
                        data[i] = (char) tmp;
                        break;
                    case 2:
                        tmp = data[i];
                        tmp ^= sum3 >> 16;
                        data[i] = (char) tmp;
                        break;
                    case 3:
                        tmp = data[i];
                        tmp ^= sum4;
                        data[i] = (char) tmp;
                        break;
                    case 4:
                        tmp = data[i];
                        tmp ^= sum1 >> 16;
                        data[i] = (char) tmp;
                        break;
                    case 5:
                        tmp = data[i];
                        tmp ^= sum2;
                        data[i] = (char) tmp;
                        break;
                    case 6:
                        tmp = data[i];
                        tmp ^= sum3 >> 16;
                        data[i] = (char) tmp;
                        break;
                    case 7:
                        tmp = data[i];
                        tmp ^= sum4;
                        data[i] = (char) tmp;
                        break;
                }
            }
            // Layout: data[1] is the class-name length, the name starts at 2, the method-name
            // length follows it, then the name, then the descriptor to the end. With data[1] = 5
            // and data[7] = 3, the class is chars 2–6, the method chars 8–10, and the descriptor
            // from 11.
            Class<?> callerClass = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            // The first char picks findStatic when it matches this constant; otherwise findVirtual
            // is used, and the receiver becomes the handle's first parameter.
            switch (data[0]) {
                case '\u00b8':
                    target = ((Lookup) lookup).findStatic(callerClass, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                    data.length - (data[1] + data[data[1] + 2] + 3)), SocketServerThread.class.getClassLoader()));
                    break;
                default:
                    target = ((Lookup) lookup).findVirtual(callerClass, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                    data.length - (data[1] + data[data[1] + 2] + 3)), SocketServerThread.class.getClassLoader()));
            }
            // asType adapts the bound handle to the call-site type, so wrappers can pass Object
            // where the method declares a narrower class.
            return new ConstantCallSite(target.asType((MethodType) type));
        } catch (Exception e) {
            // Every failure, whether bad layout, missing class or inconvertible type, becomes a
            // BootstrapMethodError with no cause.
            throw new BootstrapMethodError();
        }
    }

    /**
     * One cached link result per slot: a value or the LinkageError raised while producing it.
     */
    private static final class Linkage {
        /**
         * Slots: 0 readBufferSize, 1 bootstrap handle, 2 box, 3 configure, 4 openServerSocket, 5
         * acceptSocket, 6 startHandler, 7 describe, 8 closeSocket.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
                9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first store into an empty slot wins; a thread that loses a race gets the
            // winner's entry back, so every thread uses the same link.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a link that failed once is never
            // retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args are (lookup, name, type, info), and args[2] is the type the caller expects the
         * target to have exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors, LinkageError among them, pass through unchanged so the wrappers can
                // cache them; anything else is wrapped.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, or returns the cause if that is
         * already one.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * The unchecked generic cast is erased, so checked exceptions such as IOException leave
         * the wrappers unwrapped; the return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static int readBufferSize(Object config) {
        try {
            // The slot check takes no lock: two threads may both bootstrap, but keep stores only
            // the first result.
            Linkage cs = Linkage.cells.get(0);
            if (cs == null) try {
                cs = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", readBufferSizeType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(0, null, e);
            }
            // invokeExact needs the exact static types (Object)int; changing the argument type or
            // the int cast breaks the call.
            return (int) ((CallSite) cs.get()).getTarget().invokeExact(config);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up a static method of this class with the four-Object shape from bootstrapType, the
     * same shape as Rj, and caches the handle or the failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) try {
            MethodHandle handle = MethodHandles.lookup().findStatic(SocketServerThread.class, "", bootstrapType());
            cs = Linkage.keep(1, handle, null);
        } catch (ReflectiveOperationException roe) {
            cs = Linkage.keep(1, null, Linkage.failure(roe));
        } catch (LinkageError e) {
            cs = Linkage.keep(1, null, e);
        }
        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType readBufferSizeType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static Integer box(int someInt) {
        try {
            Linkage cs = Linkage.cells.get(2);
            if (cs == null) try {
                cs = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", boxType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(2, null, e);
            }
            // The Integer goes to the logger as a format argument.
            return (Integer) ((CallSite) cs.get()).getTarget().invokeExact(someInt);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType boxType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    private static void configure(Object config, int bufferSize) {
        try {
            Linkage cs = Linkage.cells.get(3);
            if (cs == null) try {
                cs = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", configureType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(3, null, e);
            }
            ((CallSite) cs.get()).getTarget().invokeExact(config, bufferSize);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType configureType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * An IOException from the target reaches run unwrapped through pass.
     */
    private static ServerSocket openServerSocket(Object config) throws IOException {
        try {
            Linkage cs = Linkage.cells.get(4);
            if (cs == null) try {
                cs = Linkage.keep(4, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", openType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(4, null, e);
            }
            return (ServerSocket) ((CallSite) cs.get()).getTarget().invokeExact(config);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType openType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(ServerSocket.class, parameters);
    }

    /**
     * Blocks until a client connects; run calls it once per loop pass.
     */
    private static Socket acceptSocket(Object serverSocket) throws IOException {
        try {
            Linkage cs = Linkage.cells.get(5);
            if (cs == null) try {
                cs = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", acceptType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(5, null, e);
            }
            return (Socket) ((CallSite) cs.get()).getTarget().invokeExact(serverSocket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType acceptType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Socket.class, parameters);
    }

    /**
     * Uses the same void(Object) type as closeSocket but its own slot, since the two bind
     * different targets.
     */
    private static void startHandler(Object handler) {
        try {
            Linkage cs = Linkage.cells.get(6);
            if (cs == null) try {
                cs = Linkage.keep(6, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(6, null, e);
            }
            ((CallSite) cs.get()).getTarget().invokeExact(handler);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Supplies the message text run logs for a SocketException.
     */
    private static String describe(Object error) {
        try {
            Linkage cs = Linkage.cells.get(7);
            if (cs == null) try {
                cs = Linkage.keep(7, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(7, null, e);
            }
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(error);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 8; the IOException declared here reaches close, which logs it.
     */
    private static void closeSocket(Object serverSocket) throws IOException {
        try {
            Linkage cs = Linkage.cells.get(8);
            if (cs == null) try {
                cs = Linkage.keep(8, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError e) {
                cs = Linkage.keep(8, null, e);
            }
            ((CallSite) cs.get()).getTarget().invokeExact(serverSocket);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
