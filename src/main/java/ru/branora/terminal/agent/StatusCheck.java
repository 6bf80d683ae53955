package ru.branora.terminal.agent;

import java.awt.TrayIcon;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

final class StatusCheck implements Runnable {
    @Override
    public final void run() {
        try {
            Logger logger = getLogger();
            logger.debug(m$k.V(""));
            String state = textOf(Agent.e_2);
            Logger stateLogger = getStateLogger();
            StringBuilder builder = append(new StringBuilder(m$k.V("")), state);
            stateLogger.debug(asString(builder));
            boolean matched = matches(m$k.V(""), state);
            if (matched) {
                if (!Agent.r) {
                    applyActive(Agent.c, Agent.b_3, 0);
                    applyActiveFlag(Agent.c, 1);
                }
                showMessage(Agent.trayIcon, m$k.V(""), m$k.V(""), TrayIcon.MessageType.INFO);
                Agent.r = true;
            } else {
                if (Agent.r) {
                    clearFirst(Agent.c, 0);
                    clearSecond(Agent.c, 0);
                }
                Agent.r = false;
            }
        } catch (Throwable error) {
            Logger logger = getErrorLogger();
            logger.error(m$k.V(""), error);
        }

        return;
    }

    // Bootstrap method: decodes the packed target description and binds it as a constant call site.
    private static Object YL(Object lookup, Object keyArg, Object type, Object dataArg) {
        boolean attempted = false;
        Exception failure = null;

        while(!attempted) {
            try {
                attempted = true;
                int[] key = new int[4];
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;

                char[] keyChars;
                try {
                    keyChars = (char[]) keyArg;
                } catch (Exception notChars) {
                    keyChars = ((String) keyArg).toCharArray();
                }

                key[0] = keyChars[0] | keyChars[1] << 16;
                key[1] = keyChars[2] | keyChars[3] << 16;
                key[2] = keyChars[4] | keyChars[5] << 16;
                key[3] = keyChars[6] | keyChars[7] << 16;

                char[] data;
                try {
                    data = (char[]) dataArg;
                } catch (Exception notChars) {
                    data = ((String) dataArg).toCharArray();
                }

                int length = data.length;

                for(int index = 0; index < length; ++index) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                        }
                    }

                    switch (index % 8) {
                        case 0:
                            data[index] = (char)(data[index] ^ stateA >> 16);
                            break;
                        case 1:
                            data[index] = (char)(data[index] ^ stateB);
                            break;
                        case 2:
                            data[index] = (char)(data[index] ^ stateC >> 16);
                            break;
                        case 3:
                            data[index] = (char)(data[index] ^ stateD);
                            break;
                        case 4:
                            data[index] = (char)(data[index] ^ stateA >> 16);
                            break;
                        case 5:
                            data[index] = (char)(data[index] ^ stateB);
                            break;
                        case 6:
                            data[index] = (char)(data[index] ^ stateC >> 16);
                            break;
                        case 7:
                            data[index] = (char)(data[index] ^ stateD);
                    }
                }

                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target = null;
                switch (data[0]) {
                    case 184:
                        target = ((MethodHandles.Lookup)lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), StatusCheck.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup)lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), StatusCheck.class.getClassLoader()));
                }

                MethodHandle adapted = target.asType((MethodType)type);
                ConstantCallSite site = new ConstantCallSite(adapted);
                return site;
            } catch (Exception exception) {
                failure = exception;
            }
        }

        throw new BootstrapMethodError();
    }

    private static Logger getLogger() {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(0, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(0, (Object)null, error);
            }
        }

        try {
            return (Logger)((CallSite)linked.getValue()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(1, MethodHandles.lookup().findStatic(StatusCheck.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = StatusCheck.CallLinkage.use(1, (Object)null, StatusCheck.CallLinkage.wrapReflectiveOperationException(error));
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.getValue();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType loggerType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Logger.class, parameters);
    }

    private static String textOf(Object value) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(2, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.getValue()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType stringType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String asString(Object value) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(3, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.getValue()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static StringBuilder append(Object builder, Object value) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(4, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(4, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)linked.getValue()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType builderType() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static Logger getStateLogger() {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(5, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(5, (Object)null, error);
            }
        }

        try {
            return (Logger)((CallSite)linked.getValue()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static boolean matches(Object expected, Object value) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(6, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(6, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.getValue()).getTarget().invokeExact(expected, value);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType booleanType() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static void applyActive(Object target, Object value, int flag) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(7, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", objectObjectIntType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(7, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.getValue()).getTarget().invokeExact(target, value, flag);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType objectObjectIntType() {
        Class[] parameters = new Class[]{Object.class, Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void applyActiveFlag(Object target, int flag) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(8, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", objectIntType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(8, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.getValue()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType objectIntType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void showMessage(Object target, Object caption, Object text, Object messageType) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(9, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", fourObjectsType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(9, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.getValue()).getTarget().invokeExact(target, caption, text, messageType);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType fourObjectsType() {
        Class[] parameters = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void clearFirst(Object target, int flag) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(10, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", objectIntType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(10, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.getValue()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static void clearSecond(Object target, int flag) {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(11, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", objectIntType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(11, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.getValue()).getTarget().invokeExact(target, flag);
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    private static Logger getErrorLogger() {
        StatusCheck.CallLinkage linked = (StatusCheck.CallLinkage)StatusCheck.CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = StatusCheck.CallLinkage.use(12, StatusCheck.CallLinkage.bindCallSite((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", loggerType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = StatusCheck.CallLinkage.use(12, (Object)null, error);
            }
        }

        try {
            return (Logger)((CallSite)linked.getValue()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw StatusCheck.CallLinkage.sneakyThrow(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError err;

        CallLinkage(Object value, LinkageError err) {
            this.value = value;
            this.err = err;
        }

        static CallLinkage use(int cell, Object value, LinkageError err) {
            cells.compareAndSet(cell, null, new CallLinkage(value, err));
            return (CallLinkage)cells.get(cell);
        }

        Object getValue() {
            if (this.err != null) {
                throw this.err;
            } else {
                return this.value;
            }
        }

        static Object bindCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object bindConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError wrapReflectiveOperationException(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object replacement = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    replacement = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    replacement = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    replacement = new NoSuchFieldError(thrown.getMessage());
                }

                LinkageError error = (LinkageError)replacement;
                ((Throwable)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
