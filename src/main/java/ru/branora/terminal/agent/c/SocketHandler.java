package ru.branora.terminal.agent.c;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketHandler extends Thread {

  private final Socket socket;
  private static final Logger LOG = LoggerFactory.getLogger(SocketHandler.class);
  private final Monitor service;

  public SocketHandler(Socket socket, Monitor service) {
    this.socket = socket;
    this.service = service;
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      InputStream in = openInput(socket);
      Throwable inputFailure = null;
      try {
        try {
          OutputStream out = openOutput(socket);
          Throwable outputFailure = null;
          try {
            try {
              BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8192);
              StringBuilder builder = new StringBuilder();
              int ch;
              int count = 0;

              while (count < 8192 && (ch = readChar(reader)) != -1 && ch != 13 && ch != 10) {
                appendChar(builder, (char) ch);
                count++;
              }

              String raw = builderToString(builder);
              String line = normalize(raw);
              LOG.debug(e$e.r(""), line);

              PrintStream stream = new PrintStream(out, false, e$e.r(""));

              // string switch: hash first, then an equality check
              int command = -1;
              switch (lineHash(line)) {
                case 3179:
                  if (matchesCommand3(line, e$e.r(""))) {
                    command = 3;
                  }
                  break;
                case 110987:
                  if (matchesCommand1(line, e$e.r(""))) {
                    command = 1;
                  }
                  break;
                case 3540994:
                  if (matchesCommand0(line, e$e.r(""))) {
                    command = 0;
                  }
                  break;
                case 1306758824:
                  if (matchesCommand4(line, e$e.r(""))) {
                    command = 4;
                  }
                  break;
                case 1841374025:
                  if (matchesCommand5(line, e$e.r(""))) {
                    command = 5;
                  }
                  break;
                case 2039141159:
                  if (matchesCommand2(line, e$e.r(""))) {
                    command = 2;
                  }
                  break;
                default:
                  break;
              }

              switch (command) {
                case 0:
                  runCommand0(service, stream, socket);
                  break;
                case 1:
                  sendCommand1(stream);
                  break;
                case 2:
                  sendCommand2(stream);
                  break;
                case 3:
                  sendCommand3(stream);
                  break;
                case 4:
                  sendWithFlag(stream, true);
                  break;
                case 5:
                  sendWithFlagOff(stream, false);
                  break;
                default:
                  replyUnknown(line, stream);
                  break;
              }
              closeSocket(socket);
            } catch (Throwable t) {
              outputFailure = t;
              throw t;
            }
          } catch (Throwable t) {
            if (out != null) {
              if (outputFailure != null) {
                try {
                  closeOutput(out);
                } catch (Throwable closeFailure) {
                  addSuppressed(outputFailure, closeFailure);
                }
              } else {
                closeOutputQuietly(out);
              }
            }
            throw t;
          }
          if (out != null) {
            closeOutputFinal(out);
          }
        } catch (Throwable t) {
          inputFailure = t;
          throw t;
        }
      } catch (Throwable t) {
        if (in != null) {
          if (inputFailure != null) {
            try {
              closeInputQuietly(in);
            } catch (Throwable closeFailure) {
              addSuppressedInput(inputFailure, closeFailure);
            }
          } else {
            closeInput(in);
          }
        }
        throw t;
      }
      if (in != null) {
        closeInputFinal(in);
      }
    } catch (Exception e) {
      LOG.debug(e$e.r(""), e);
    }
  }

  /* ===================== bootstrap for dynamic call-sites ===================== */

  private static Object XC(
      final Object caller, final Object nt, final Object type, final Object info) {
    char[] ca = null;
    int cg, cs, cw, cy;
    Object st = null;
    int round = 0;
    Exception err = null;
    while (round == 0) {
      MethodHandle target;
      try {
        round = 2;
        cg = cs = cw = cy = 0;
        int[] buf = new int[4];
        int st0 = 0;
        char[] ka = null;
        for (; ; ) {
          if (st0 != 0) {
            err = null;
            ka = ((String) nt).toCharArray();
            break;
          }
          try {
            st0 = 2;
            ka = (char[]) nt;
            break;
          } catch (Exception e) {
            err = e;
          }
        }
        buf[0] = ka[1] << 16 | ka[0];
        buf[1] = ka[3] << 16 | ka[2];
        buf[2] = ka[5] << 16 | ka[4];
        buf[3] = ka[7] << 16 | ka[6];
        int st1 = 0;
        err = null;
        char[] dk = null;
        for (; ; ) {
          if (st1 != 0) {
            err = null;
            dk = ((String) info).toCharArray();
            break;
          }
          try {
            st1 += 2;
            dk = (char[]) info;
            break;
          } catch (Exception e) {
            err = e;
          }
        }
        int limit = dk.length;
        for (int pos = 0; pos < limit; pos++) {
          if (pos % 8 == 0) {
            for (int r = 0; r <= 47; r++) {
              cs += cg + ((cg << 6) ^ (cg >> 8)) + (buf[(r % 4)] + r);
              cg += cs + ((cs << 6) ^ (cs >> 8)) + (buf[(r % 4)] + r);
              cy += cw + ((cw << 6) ^ (cw >> 8)) + (buf[(r % 4)] + r);
              cw += cy + ((cy << 6) ^ (cy >> 8)) + (buf[(r % 4)] + r);
            }
          }
          switch (pos % 8) {
            case 0:
            case 4:
              dk[pos] = (char) ((cg >> 16) ^ dk[pos]);
              break;
            case 1:
            case 5:
              dk[pos] = (char) (cs ^ dk[pos]);
              break;
            case 2:
            case 6:
              dk[pos] = (char) ((cw >> 16) ^ dk[pos]);
              break;
            case 3:
            case 7:
              dk[pos] = (char) (cy ^ dk[pos]);
              break;
          }
        }
        Class<?> owner = Class.forName(new String(dk, 2, dk[1]));
        MethodHandle mh;
        switch (dk[0]) {
          case 184:
            mh =
                ((MethodHandles.Lookup) caller)
                    .findStatic(
                        owner,
                        new String(dk, dk[1] + 3, dk[dk[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(dk, dk[1] + dk[dk[1] + 2] + 3, dk.length - (dk[1] + dk[dk[1] + 2] + 3)),
                            SocketHandler.class.getClassLoader()));
                break;
          default:
            mh =
                ((MethodHandles.Lookup) caller)
                    .findVirtual(
                        owner,
                        new String(dk, dk[1] + 3, dk[dk[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(dk, dk[1] + dk[dk[1] + 2] + 3, dk.length - (dk[1] + dk[dk[1] + 2] + 3)),
                            SocketHandler.class.getClassLoader()));
                break;
        }
        target = mh.asType((MethodType) type);
      } catch (Exception e) {
        err = e;
        continue;
      }
      return new ConstantCallSite(target);
    }
    throw new BootstrapMethodError();
  }

  /* ===================== dynamic invoke surface ===================== */

  private static InputStream openInput(Object recv) {
    CallLinkage link = CallLinkage.cells.get(0);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                0,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    openInputType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(0, null, e);
      }
    }
    try {
      return (InputStream) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallLinkage link = CallLinkage.cells.get(1);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                1, MethodHandles.lookup().findStatic(SocketHandler.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        link = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        link = CallLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        Object.class, Object.class, Object.class, Object.class, Object.class);
  }

  private static MethodType openInputType() {
    return MethodType.methodType(InputStream.class, Object.class);
  }

  private static OutputStream openOutput(Object recv) {
    CallLinkage link = CallLinkage.cells.get(2);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                2,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    openOutputType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(2, null, e);
      }
    }
    try {
      return (OutputStream) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType openOutputType() {
    return MethodType.methodType(OutputStream.class, Object.class);
  }

  private static int readChar(Object recv) {
    CallLinkage link = CallLinkage.cells.get(3);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                3,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    intOfType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(3, null, e);
      }
    }
    try {
      return (int) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType intOfType() {
    return MethodType.methodType(int.class, Object.class);
  }

  private static StringBuilder appendChar(Object recv, char ch) {
    CallLinkage link = CallLinkage.cells.get(4);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                4,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    appendCharType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(4, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(recv, ch);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType appendCharType() {
    return MethodType.methodType(StringBuilder.class, Object.class, char.class);
  }

  private static String normalize(Object recv) {
    CallLinkage link = CallLinkage.cells.get(5);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                5,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, Object.class);
  }

  private static String builderToString(Object recv) {
    CallLinkage link = CallLinkage.cells.get(6);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                6,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static int lineHash(Object recv) {
    CallLinkage link = CallLinkage.cells.get(7);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                7,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    intOfType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(7, null, e);
      }
    }
    try {
      return (int) ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static boolean matchesCommand3(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(8);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                8,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(8, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType booleanType() {
    return MethodType.methodType(boolean.class, Object.class, Object.class);
  }

  private static boolean matchesCommand1(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(9);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                9,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(9, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static boolean matchesCommand0(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(10);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                10,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(10, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static boolean matchesCommand4(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(11);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                11,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(11, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static boolean matchesCommand5(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(12);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                12,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(12, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static boolean matchesCommand2(Object recv, Object arg) {
    CallLinkage link = CallLinkage.cells.get(13);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                13,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(13, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(recv, arg);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void runCommand0(Object a0, Object a1, Object a2) {
    CallLinkage link = CallLinkage.cells.get(14);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                14,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType3(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(14, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(a0, a1, a2);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType voidType3() {
    return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
  }

  private static void sendCommand1(Object recv) {
    CallLinkage link = CallLinkage.cells.get(15);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                15,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(15, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType voidType() {
    return MethodType.methodType(void.class, Object.class);
  }

  private static void sendCommand2(Object recv) {
    CallLinkage link = CallLinkage.cells.get(16);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                16,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(16, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void sendCommand3(Object recv) {
    CallLinkage link = CallLinkage.cells.get(17);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                17,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(17, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void sendWithFlag(Object recv, boolean flag) {
    CallLinkage link = CallLinkage.cells.get(18);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                18,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidBooleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(18, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv, flag);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType voidBooleanType() {
    return MethodType.methodType(void.class, Object.class, boolean.class);
  }

  private static void sendWithFlagOff(Object recv, boolean flag) {
    CallLinkage link = CallLinkage.cells.get(19);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                19,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidBooleanType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(19, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv, flag);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void replyUnknown(Object line, Object out) {
    CallLinkage link = CallLinkage.cells.get(20);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                20,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType2(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(20, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(line, out);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static MethodType voidType2() {
    return MethodType.methodType(void.class, Object.class, Object.class);
  }

  private static void closeSocket(Object recv) {
    CallLinkage link = CallLinkage.cells.get(21);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                21,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(21, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(recv);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeOutput(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(22);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                22,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(22, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void addSuppressed(Object primary, Object secondary) {
    CallLinkage link = CallLinkage.cells.get(23);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                23,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType2(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(23, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(primary, secondary);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeOutputQuietly(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(24);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                24,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(24, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeOutputFinal(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(25);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                25,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(25, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeInputQuietly(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(26);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                26,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(26, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void addSuppressedInput(Object primary, Object secondary) {
    CallLinkage link = CallLinkage.cells.get(27);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                27,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType2(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(27, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(primary, secondary);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeInput(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(28);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                28,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(28, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  private static void closeInputFinal(Object closeable) {
    CallLinkage link = CallLinkage.cells.get(29);
    if (link == null) {
      try {
        link =
            CallLinkage.keep(
                29,
                CallLinkage.bootstrapSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    voidType(),
                    ""),
                null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(29, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(closeable);
    } catch (Throwable t) {
      throw CallLinkage.rethrowUnchecked(t);
    }
  }

  /* ===================== internal helpers ===================== */

  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(30);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
    }
  }
}
