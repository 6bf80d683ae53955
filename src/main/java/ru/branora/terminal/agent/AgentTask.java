package ru.branora.terminal.agent;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

final class AgentTask implements Runnable {
  @Override
  public final void run() {
    try {
      AgentTask.logStart().debug(b$l.r(""));
      if (!Agent.taskEnabled) {
        AgentTask.logNotEnabled().debug(b$l.r(""));
        return;
      }

      if (isBusy() && isIdle()) {
        AgentTask.logBusy().debug(b$l.r(""));
        return;
      }
      AgentTask.logCheck().debug(b$l.r(""));
      if (Agent.actionArmed == false) {
        AgentTask.logFirstRun().debug(b$l.r(""));
        Agent.actionArmed = true;
        return;
      }
      if (Agent.actionArmed == true) {
        AgentTask.logSecondRun().debug(b$l.r(""));
        performAction();
        Agent.actionArmed = false;
      }
    } catch (Throwable x) {
      AgentTask.logError().error(b$l.r(""),
                                 x);
    }
  }
   // Resolves a call site from an encoded descriptor: the first eight chars of the
   // name seed a keystream that decodes the owner class, method name and method type;
   // a leading 184 selects a static method, anything else a virtual one.
   private static Object bootstrap(Object caller, Object invokedName, Object invokedType, Object descriptor) {
    boolean done = false;
    int s_1;
    int s_2;
    int s_3;
    int s_4;
    int[] key;
    char[] name;
    char[] data;
    int i;
    int j;

    while (!done) {
      MethodHandle handle;
      try {
        done = true;
        s_1 = (int) 0;
        s_2 = (int) 0;
        s_3 = (int) 0;
        s_4 = (int) 0;
        key = new int[4];
        try {
          name = (char[]) invokedName;
        } catch (Exception ex) {
          name = ((String) invokedName).toCharArray();
        }
        int enc1 = name[0] | (name[1] << 16);
        int enc2 = name[2] | (name[3] << 16);
        int enc3 = name[4] | (name[5] << 16);
        int enc4 = name[6] | (name[7] << 16);
        key[0] = enc1;
        key[1] = enc2;
        key[2] = enc3;
        key[3] = enc4;
        try {
          data = (char[]) descriptor;
        } catch (Exception ex) {
          data = ((String) descriptor).toCharArray();
        }
        int len = data.length;
        for (i = 0; i < len; i++) {
          if (i % 8 == 0) {
            short iterations = 47;
            for (j = 0; j <= iterations; j++) {
              s_2 += s_1 + ((s_1 << 6) ^ (s_1 >> 8)) + (key[(j % 4)] + j);
              s_1 += s_2 + ((s_2 << 6) ^ (s_2 >> 8)) + (key[(j % 4)] + j);
              s_4 += s_3 + ((s_3 << 6) ^ (s_3 >> 8)) + (key[(j % 4)] + j);
              s_3 += s_4 + ((s_4 << 6) ^ (s_4 >> 8)) + (key[(j % 4)] + j);
            }
          }
          switch (i % 8) {
            case 0:
            case 4: {
              data[i] = (char) (data[i] ^ (s_1 >> 16));
              break;
            }
            case 1:
            case 5: {
              data[i] = (char) (data[i] ^ s_2);
              break;
            }
            case 2:
            case 6: {
              data[i] = (char) (data[i] ^ (s_3 >> 16));
              break;
            }
            case 3:
            case 7:
              data[i] = (char) (data[i] ^ s_4);
              break;
            default:
          }
        }
        Class<?> owner = Class.forName((new String(data,
                                                   2,
                                                   data[1])));
        switch (data[0]) {
          case 184: {
            handle = ((Lookup) caller).findStatic(owner,
                                                  (new String(data,
                                                              (data[1] + 3),
                                                              data[(data[1] + 2)])),
                                                  MethodType.fromMethodDescriptorString((new String(data,
                                                                                                    ((data[1] + data[(data[1] + 2)]) + 3),
                                                                                                    (data.length - ((data[1] + data[(data[1] + 2)]) + 3)))),
                                                                                        (AgentTask.class.getClassLoader())));
            break;
          }
          default:
            handle = ((Lookup) caller).findVirtual(owner,
                                                   (new String(data,
                                                               (data[1] + 3),
                                                               data[(data[1] + 2)])),
                                                   MethodType.fromMethodDescriptorString((new String(data,
                                                                                                     ((data[1] + data[(data[1] + 2)]) + 3),
                                                                                                     (data.length - ((data[1] + data[(data[1] + 2)]) + 3)))),
                                                                                         (AgentTask.class.getClassLoader())));
        }
        handle = handle.asType (((MethodType) invokedType));
      }
      catch (Exception ex) {
        // a failed lookup ends the loop and is reported below
        continue;
      }
      return (new ConstantCallSite(handle));
    }
    throw new BootstrapMethodError();
  }
   private static Logger logStart() {
    Linkage hlp_1 = Linkage.cells.get(0);
    if (hlp_1 == null) {
      try {
        hlp_1 = Linkage.keep(0,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_1 = Linkage.keep(0,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_1.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static MethodHandle bootstrapHandle() {
    Linkage hlp_1 = Linkage.cells.get(1);
    if (hlp_1 == null) {
      try {
        hlp_1 = Linkage.keep(1,
                             MethodHandles.lookup().findStatic(AgentTask.class,
                                                               (new String("")),
                                                               bootstrapType()),
                             null);
      }
      catch (ReflectiveOperationException err) {
        hlp_1 = Linkage.keep(1,
                             null,
                             Linkage.failure(err));
      }
      catch (LinkageError err) {
        hlp_1 = Linkage.keep(1,
                             null,
                             err);
      }
    }
 return ((MethodHandle) hlp_1.get());
  }
   private static MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[] { Object.class,
                                       Object.class,
                                       Object.class,
                                       Object.class };
    return (MethodType.methodType(Object.class,
                                  types));
  }
   private static MethodType loggerType() {
    Class<?>[] types = new Class<?>[] { };
    return (MethodType.methodType(Logger.class,
                                  types));
  }
   private static Logger logNotEnabled() {
    Linkage hlp_2 = Linkage.cells.get(2);
    if (hlp_2 == null) {
      try {
        hlp_2 = Linkage.keep(2,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_2 = Linkage.keep(2,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_2.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static boolean isBusy() {
    Linkage hlp_3 = Linkage.cells.get(3);
    if (hlp_3 == null) {
      try {
        hlp_3 = Linkage.keep(3,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          booleanType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_3 = Linkage.keep(3,
                             null,
                             err);
      }
    }
    try { return ((boolean) ((CallSite) hlp_3.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static MethodType booleanType() {
    Class<?>[] types = new Class<?>[] { };
    return (MethodType.methodType(boolean.class,
                                  types));
  }
   private static boolean isIdle() {
    Linkage hlp_4 = Linkage.cells.get(4);
    if (hlp_4 == null) {
      try {
        hlp_4 = Linkage.keep(4,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          booleanType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_4 = Linkage.keep(4,
                             null,
                             err);
      }
    }
    try { return ((boolean) ((CallSite) hlp_4.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static Logger logBusy() {
    Linkage hlp_5 = Linkage.cells.get(5);
    if (hlp_5 == null) {
      try {
        hlp_5 = Linkage.keep(5,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_5 = Linkage.keep(5,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_5.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static Logger logCheck() {
    Linkage hlp_6 = Linkage.cells.get(6);
    if (hlp_6 == null) {
      try {
        hlp_6 = Linkage.keep(6,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_6 = Linkage.keep(6,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_6.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static Logger logFirstRun() {
    Linkage hlp_7 = Linkage.cells.get(7);
    if (hlp_7 == null) {
      try {
        hlp_7 = Linkage.keep(7,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_7 = Linkage.keep(7,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_7.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static Logger logSecondRun() {
    Linkage hlp_8 = Linkage.cells.get(8);
    if (hlp_8 == null) {
      try {
        hlp_8 = Linkage.keep(8,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          loggerType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_8 = Linkage.keep(8,
                             null,
                             err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_8.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static void performAction() {
    Linkage hlp_9 = Linkage.cells.get(9);
    if (hlp_9 == null) {
      try {
        hlp_9 = Linkage.keep(9,
                             Linkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          (new String("")),
                                          voidType(),
                                          (new String(""))),
                             null);
      }
      catch (LinkageError err) {
        hlp_9 = Linkage.keep(9,
                             null,
                             err);
      }
    }
    try { ((CallSite) hlp_9.get()).getTarget().invokeExact();
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
   private static MethodType voidType() {
    Class<?>[] types = new Class<?>[] { };
    return (MethodType.methodType(void.class,
                                  types));
  }
   private static Logger logError() {
    Linkage hlp_10 = Linkage.cells.get(10);
    if (hlp_10 == null) {
      try {
        hlp_10 = Linkage.keep
            (10,
             Linkage.site(bootstrapHandle(),
                          MethodHandles.lookup(),
                          (new String("")),
                          loggerType(),
                          (new String(""))),
             null);
      }
      catch (LinkageError err) {
        hlp_10 = Linkage.keep(10,
                              null,
                              err);
      }
    }
    try { return ((Logger) ((CallSite) hlp_10.get()).getTarget().invokeExact());
    }
    catch (Throwable x) { throw Linkage.<RuntimeException>pass(x);
    }
  }
  private static final class Linkage {
     final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
    final Object value;
    final LinkageError error;
     Linkage(Object value,
                   LinkageError error) {
      this.value = value;
      this.error = error;
    }
     static Linkage keep(int i,
                              Object value,
                              LinkageError error) {
      cells.compareAndSet(i,
                          null,
                          new Linkage(value,
                                      error));
      return (cells.get(i));
    }
     Object get() {
      if (this.error != null) throw this.error;
      return (this.value);
    }
     static Object site(MethodHandle boot,
                               Object... args) {
      try {
        Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw (new ClassCastException());
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw (new WrongMethodTypeException());
        return (site);
      }
      catch (Error x) { throw x;
      }
      catch (Throwable x) { throw (new BootstrapMethodError(x));
      }
    }
     static Object constant(MethodHandle boot,
                                  Object... args) {
      try {
        if ((boot.type().parameterCount() < 2) || (boot.type().parameterType(0) != Lookup.class)) throw (new BootstrapMethodError());
        return (MethodHandles.identity(((Class<?>) args[2])).invoke(boot.invokeWithArguments(args)));
      }
      catch (Error x) { throw x;
      }
      catch (Throwable x) { throw (new BootstrapMethodError(x));
      }
    }
     static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return ((LinkageError) cause.getCause());
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause((cause.getCause() != null ? cause.getCause() : cause));
      return (error);
    }
    @SuppressWarnings("unchecked")
     static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw ((T) x);
    }
  }
}
