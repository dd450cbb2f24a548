#!/usr/bin/env python3
"""Stand-in for FileMaker Pro and its native plug-in shim, which can't run here.

It does FileMaker's part of the pipe to a Java plug-in and no more: starts `java com.nortetix.fmkit.PipeChild`,
reads IMALIVE, sends init, answers the function registrations, sends each call of the call file as doFunction,
answers the plug-in's callbacks and ends with shutdown; it fails if the plug-in process does not end then.
Calculations it can't evaluate: it answers them with an error.

    python3 stubs/filemaker_host.py CALLFILE [OUTDIR]

The class path is $CLASSPATH, else target/classes and the jars in target/classpath.txt. One call a line, as in a
FileMaker calculation: PieChartCreate ( "Sales" ; 1 ), with ¶ for a return inside a text; lines starting with // are comments.
Lines starting with @ send FileMaker's events instead: @configure (the Configure button of the plug-in preferences),
@showErrorDialog ( "plug-in name" ; "error" ; level ; expired 0/1 ), @sessionEnded, @fileShutdown,
@threadEnded ( thread id ), @guiToBack and @doIdle ( idle state ); "finished" is printed when the plug-in has answered.
Text results are printed; a container result (a chart PNG) goes to a file in OUTDIR (default target/charts), whose
path is printed. The plug-in's log is OUTDIR/3CHR.log.
"""
import os, struct, subprocess, sys

PLUGIN_ID, THREAD, API_VERSION, APP_TYPE = "3CHR", 1, 62, 1  # FileMaker Pro 19
EVALUATE_ERROR = 3  # FileMaker's "Command is unavailable"
SHUTDOWN, SESSION_ENDED, FILE_SHUTDOWN, THREAD_ENDED, CALLBACK_RESULT, DO_IDLE, SHOW_ERROR_DIALOG, DO_FUNCTION, \
    GUI_TO_BACK, CONFIGURE, INIT = range(11)  # CodeToChild ordinals
FINISHED, REGISTER, GET_PARAMETER, SET_RESULT, EVALUATE, GET_WINDOW_HANDLE = range(6)  # CodeToParent ordinals
TEXT, NUMBER, CONTAINER = 1, 2, 3  # FMType codes
# The @ lines: the code and the message body made of the line's parameters; the plug-in answers the first three
EVENTS = {"@configure": (CONFIGURE, lambda: struct.pack(">?", False)),
          "@showerrordialog": (SHOW_ERROR_DIALOG, lambda name, error, level, expired: utf16(name) + utf16(error)
                               + struct.pack(">i?", int(level), expired != "0")),
          "@doidle": (DO_IDLE, lambda state: struct.pack(">b?", int(state), False)),
          "@sessionended": (SESSION_ENDED, lambda: b""),
          "@fileshutdown": (FILE_SHUTDOWN, lambda: b""),
          "@guitoback": (GUI_TO_BACK, lambda: b""),
          "@threadended": (THREAD_ENDED, lambda thread: struct.pack(">q", int(thread)))}


def utf16(s):
    return struct.pack(">i", len(s.encode("utf-16-be")) // 2) + s.encode("utf-16-be")


def read(fmt):
    data = child.stdout.read(struct.calcsize(fmt))
    if len(data) < struct.calcsize(fmt):
        sys.exit("The plug-in process ended; see its log")
    return struct.unpack(fmt, data)[0]


def read_utf16():
    return child.stdout.read(2 * read(">i")).decode("utf-16-be")


def send(code, body=b""):
    child.stdin.write(struct.pack(">qqqh", THREAD, 1, 1, code) + utf16(PLUGIN_ID) + body + b"\xff")
    child.stdin.flush()


def until_finished(params=(), result=None):
    """Answers the plug-in's callbacks until it sends finished."""
    while True:
        read(">q"), read(">b")
        code, reply = read(">h"), b""
        if code == FINISHED:
            value = read(">i")
            read(">b")
            return value
        if code == REGISTER:
            fid, name, prototype, least, most = read(">h"), read_utf16(), read_utf16(), read(">h"), read(">h")
            functions[name.lower()] = (fid, name, least, most)
            reply = struct.pack(">i", 0)
        elif code == GET_PARAMETER:
            reply = utf16(params[read(">q")])
        elif code == SET_RESULT:
            read(">q")
            kind = read(">h")
            if kind in (TEXT, NUMBER):
                result.append(read_utf16())
            elif kind == CONTAINER:
                name, stream = read_utf16(), read_utf16()
                result.append((name, child.stdout.read(read(">i"))))
        elif code == EVALUATE:
            read_utf16()
            reply = struct.pack(">i", EVALUATE_ERROR) + utf16("")
        elif code == GET_WINDOW_HANDLE:
            reply = struct.pack(">q", 0)
        read(">b")
        send(CALLBACK_RESULT, reply)


def parse(line):
    """'Name ( "text" ; 12 )' as the name and the values of its parameters."""
    name, _, rest = line.partition("(")
    inner, args, current, quoted = rest.strip()[:-1], [], "", False
    for c in inner:
        if c == '"':
            quoted = not quoted
        if c == ";" and not quoted:
            args.append(current)
            current = ""
        else:
            current += c
    args += [current] if inner.strip() else []
    return name.strip(), [a.strip()[1:-1].replace("¶", "\r") if a.strip().startswith('"') else a.strip() for a in args]


call_file = sys.argv[1]
out_dir = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "target/charts")
os.makedirs(out_dir, exist_ok=True)
class_path = os.environ.get("CLASSPATH") or "target/classes:" + open("target/classpath.txt").read().strip()
java = os.path.join(os.environ["JAVA_HOME"], "bin", "java") if "JAVA_HOME" in os.environ else "java"
log = open(os.path.join(out_dir, PLUGIN_ID + ".log"), "wb")
child = subprocess.Popen([java, "-cp", class_path, "com.nortetix.fmkit.PipeChild"], stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=log)
functions = {}

if child.stdout.read(read(">H")) != b"IMALIVE":
    sys.exit("The plug-in did not start")
send(INIT, struct.pack(">h", API_VERSION) + utf16("FileMaker Pro 19.0 stand-in") + struct.pack(">q?", 1, False)
     + utf16(os.getcwd()) + utf16(out_dir) + struct.pack(">hi", APP_TYPE, os.getpid()))
if until_finished() != API_VERSION:
    sys.exit("The plug-in refused to start; see " + log.name)

for number, line in enumerate(open(call_file, encoding="utf-8"), 1):
    line = line.strip()
    if not line or line.startswith("//"):
        continue
    name, args = parse(line)
    if name.lower() in EVENTS:
        code, body = EVENTS[name.lower()]
        try:
            send(code, body(*args))
        except (TypeError, ValueError, struct.error):
            print(line, "->", "? wrong parameters")
            continue
        answered = code in (CONFIGURE, SHOW_ERROR_DIALOG, DO_IDLE)
        if answered:
            until_finished()
        print(line, "->", "finished" if answered else "sent")
        continue
    if name.lower() not in functions:
        print(line, "->", "? no such function")
        continue
    fid, name, least, most = functions[name.lower()]
    if len(args) < least or (most >= 0 and len(args) > most):
        print(line, "->", "? takes %d to %s parameters" % (least, most if most >= 0 else "any"))
        continue
    result = []
    send(DO_FUNCTION, struct.pack(">hi", fid, len(args)) + b"".join(struct.pack(">q", n) for n in range(len(args)))
         + struct.pack(">q??", number, False, False))
    until_finished(args, result)
    value = result[0] if result else ""
    if isinstance(value, tuple):
        path = os.path.join(out_dir, "%d-%s" % (number, value[0]))
        with open(path, "wb") as f:
            f.write(value[1])
        value = "container " + value[0] + " written to " + path
    print(line, "->", value.replace("\r", "¶"))

send(SHUTDOWN, struct.pack(">?", False))
until_finished()
try:
    child.wait(10)
except subprocess.TimeoutExpired:
    child.kill()
    sys.exit("The plug-in process did not end after shutdown")
child.stdin.close()
