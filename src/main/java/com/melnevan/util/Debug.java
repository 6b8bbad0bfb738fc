/*
 * Sends debug text and exception traces to standard error and, when a file is set, to a
 * PrintWriter, all through static state shared by every caller. The out overloads funnel into two
 * writers: out(int, Object) for plain messages, gated by the ON flag, the per-level switches and
 * quiet, and out(String, Throwable) for traces, gated only by quiet. setDebugOn, setQuiet,
 * setDebugFile and setDebugThreadOn change that shared state, and the change takes effect on the
 * next call. The asserted methods check conditions only while debugging or the assert switch is
 * on.
 */
package com.melnevan.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Debug is a class for displaying Debug messages to the console.
 *
 * To use a static method call reference on any of the methods.
 * <br>ie: Debug.isDebugOn()
 * <p>
 *
 * <b>Features:</b><br>
 * 1. Writes debug messages to stderr and, optionally, to a file.<br>
 * 2. Provides a flag for turning off/on the debugger.<br>
 * 3. Provides debug levels (ALWAYS, MIN, MAX).<br>
 * 4. Java's thread information is taken into consideration<br>
 *    so that when thread information is switched on<br>
 *    debug information will be prefixed with the thread name.<br>
 *
 * <br>
 * Example:
 * <pre><code>
 *    Debug.setDebugOn(true);
 *    Debug.setDebugThreadOn(true);
 *    Debug.out("Adding the test string");
 * </code></pre>
 */

public class Debug {

/**
 * While true, each message and trace header is prefixed with the current thread name.
 */
static boolean  debugThread = true;
public static boolean ON = false;
static final boolean DEBUG	= true;
/**
 * When true, out(int, Object) and out(String, Throwable) return at once, which silences every out
 * overload and printStackTrace; println does not check it.
 */
static boolean _quiet = false;
static boolean	ASSERT	= false;
/**
 * Governs only the standard-error copy in out(int, Object); the file copy, println and the trace
 * writer ignore it.
 */
static boolean debugOut = true;

static String	debugFileName = null;
public static PrintWriter debugFile = null;

/**
 * One switch per level, indexed by level number, so any level passed to out or setDebugOn must lie
 * in 0..9.
 */
static boolean[] debugLevel = new boolean[10];

static {
    // Level ALWAYS starts enabled; MIN and MAX start off until setDebugOn turns them on.
    debugLevel[0] = true;
}

public static final int ALWAYS = 0;
public static final int MIN    = 1;
public static final int MAX    = 2;
/**
 * Allows the debugging output to be toggled on/off.
 * Also sets the MIN level. Debugging defaults to off.
 * @param OnOff A boolean value indicating if the Debugger is being turned on/off.
 */
static public void setDebugOn(boolean OnOff)
{
    ON = OnOff;
    // Ties MIN to the master flag, so out(Object), which logs at MIN, follows setDebugOn(boolean)
    // unless MIN is later changed on its own.
    debugLevel[MIN] = OnOff;
}

static public void setDebugOut(boolean OnOff)
{
    debugOut = OnOff;
}

static public boolean getDebugOut()
{
    return debugOut;
}

static public void setQuiet(boolean OnOff)
{
    _quiet = OnOff;
}

/**
 * Allows a set of debugging levels to be set.  Setting the MAX
 * level sets all levels from MAX upward. Turning any level on
 * also turns debugging on.
 * @param level The level being set: Debug.ALWAYS Debug.MIN
 * Debug.MAX or a higher level
 * @param OnOff
 *         true  - on
 *         false - off
 */
static public void setDebugOn(int level, boolean OnOff)
{
    // MAX acts as a range: setDebugOn(MAX, true) sets indices 2 through 9, so a later out(5, ...)
    // passes; any other level touches only its own slot.
    if (level == MAX) {
        for (int i=MAX; i<10; i++)
            debugLevel[i] = OnOff;
	}
	else
        debugLevel[level] = OnOff;
	// Turning a level on also sets ON, but turning one off never clears ON.
	if (OnOff == true)
        ON = OnOff;
}

/**
  * Is Debugging turned on.
  */
static public boolean isDebugOn()
{
	return ON;
}

/**
 * Allows the thread debugging output to be toggled on/off.
 * Thread debugging defaults to true when the class is first loaded.
 * <p>
 * This method turns on/off thread debugging.
 * If set off, it does not display the thread name in the debug
 * output.
 * @param OnOff A boolean value indicating if thread debugging is being turned on/off.
 */
static public void setDebugThreadOn(boolean OnOff)
{
    debugThread = OnOff;
}

/**
 * Allows the assert facility to be turned on/off.
 * (assertions are also done when the Debugger is running.)
 * The assert facility defaults to off.
 * <p>
 * If the assert facility and the Debugger are both off then
 * the asserted methods won't trigger.
 * @param OnOff A boolean value indicating if the assert facility is being turned on/off.
 */
static public void setAssert(boolean OnOff)
{
    ASSERT = OnOff;
}

static public void setDebugFile(String filename)
{
	BufferedOutputStream	bos;

    // Asking again for the open file's name returns early, so the file is not reopened and
    // truncated; a null name never matches here and falls through to the branch that detaches the
    // file.
    if ((debugFile != null) && (debugFileName.equals(filename)))
	{
		// same Debug file. Ignore request
		return;
	}
	// The file open until now is closed before it is detached or replaced.
	if (debugFile != null)
	{
		debugFile.close();
	}
	if (filename == null)
	{
		debugFileName = null;
		debugFile = null;
		return;
	}
	debugFileName = filename;
	// FileOutputStream overwrites an existing file; if opening fails, the exception is caught as
	// an IOException, file output is dropped and only standard error is written, while
	// debugFileName keeps the failed name.
	try {
		bos = new BufferedOutputStream(new FileOutputStream(filename));
        debugFile = new PrintWriter(bos);
	}
	catch (IOException e) {
        debugFile = null;
		System.err.println("Unable to setup Debug output file");
	}
}

/**
 * Outputs an Object at the MIN level. Throwables are always
 * output with their stack trace.
 *
 * Refer to Debug.out(int, Object)
 */
static public void out(Object debugobj)
{
	// Throwables skip the ON check and go out at ALWAYS, so their traces print even with debugging
	// off, unless quiet is set.
	if (debugobj instanceof Throwable) {
        out(ALWAYS, "Exception", (Throwable) debugobj);
		return;
	}
    if (!ON) return;
    out(MIN, debugobj);
}

static public void println(String line)
{
	// Writes unconditionally: ON, levels, quiet and debugOut are not consulted.
	System.err.println(line);
	if (debugFile != null) {
		debugFile.println(line);
		// Flushing after each line keeps the buffered file current even if the program stops
		// without closing it.
		debugFile.flush();
	}
}

/**
 * Allows Object to be turned into a string and output
 * if the given level is enabled.
 * @param level The debug level of the message.
 * @param debugobj The object to be output.
 */
static public void out(int level, Object debugobj)
{
	String	type;
	String	strobj;
	String	t;

    // ALWAYS passes even with ON false, while quiet blocks every level.
    if ((!ON && level != ALWAYS) | _quiet) return;
    // Example: with ON true and only MIN enabled, out(2, x) reads debugLevel[2], finds false and
    // returns.
    if (!(level == ALWAYS || debugLevel[level])) return;
	if (debugobj instanceof Throwable) {
        out(level, "Exception", (Throwable) debugobj);
		return;
	}
	if (debugobj instanceof String)
		strobj = (String) debugobj;
	else {
		// Non-string objects print as class name, "=", and toString(); null prints as Object=null,
		// so getClass is never called on null.
		if (debugobj == null)
            strobj = "Object=null";
		else {
			type = debugobj.getClass().getName();
            strobj = type + "=" + debugobj.toString();
		}
	}
	if (debugThread) {
        t = Thread.currentThread().getName() +
            ": " + strobj;
	}
	else
        t = strobj;
	if (debugOut) System.err.println(t);
    if (debugFile != null) {
		debugFile.println(t);
		debugFile.flush();
	}
}

/**
 * Outputs a <b>primitive</b> value as a String.
 *
 * boolean
 */
static public void out(boolean primitive)
{
	// Concatenation with an empty string turns the value into a String, which then takes the
	// out(Object) path at MIN.
	out(""+primitive);
}

/**
 * char
 */
static public void out(char primitive)
{
	out(""+primitive);
}

/**
 * byte
 */
static public void out(byte primitive)
{
	out(""+primitive);
}

/**
 * short
 */
static public void out(short primitive)
{
	out(""+primitive);
}

/**
 * int
 */
static public void out(int primitive)
{
	out(""+primitive);
}

/**
 * long
 */
static public void out(long primitive)
{
	out(""+primitive);
}

/**
 * float
 */
static public void out(float primitive)
{
	out(""+primitive);
}

/**
 * double
 */
static public void out(double primitive)
{
	out(""+primitive);
}

/**
 * Allows a String plus an exception stack trace to be output
 * to the Debugger.
 * <p>
 * Output happens whether or not debugging is on, unless quiet
 * is set. It also writes to the logger.
 * @param debugmsg The string of text to be output.
 * @param e The exception whose stack trace is output.
 */
static public void out(String debugmsg, Throwable e)
{
	String t;
    // Ignores ON and levels; callers such as out(int, String, Throwable) do that gating.
    if (_quiet) return;
    if (debugThread) {
        t = Thread.currentThread().getName() +
            ": " + debugmsg;
	}
	else
        t = debugmsg;
	System.err.println(t);
    // The trace goes to standard error regardless of debugOut, and again into the file after the
    // header line.
    e.printStackTrace();
    if (debugFile != null) {
		debugFile.println(t);
        e.printStackTrace(debugFile);
		debugFile.flush();
	}
    // The throwable is also handed to Log.out after the local writes.
    Log.out("Exception", e);
}

/**
 * Allows a String plus an exception stack trace to be output
 * to the Debugger.
 * <p>
 * Output happens if the Debugger is on and the level is enabled,
 * or if the level is ALWAYS.
 * @param level The debug level of the message.
 * @param debugmsg The string of text to be output.
 * @param e The exception whose stack trace is output.
 */
static public void out(int level, String debugmsg, Throwable e)
{
    // ALWAYS prints on either branch, so its traces appear even with ON false.
    if (ON && debugLevel[level]) {
        out(debugmsg, e);
	}
    else if (level == ALWAYS)
        out(debugmsg, e);
}

/**
 * Allows a stack trace of the current location to be output
 * to the Debugger.
 *
 * Only if debugging is turned on.
 * @param debugmsg The string of text to be output.
 */
static public void printStackTrace(String debugmsg)
{
	Exception e;

	if (ON) {
		try {
			// Throwing and catching fills the exception's stack trace with the current call chain,
			// which out(String, Throwable) then prints under debugmsg.
			throw new Exception("Debug");
		} catch (Exception exc) {
			e = exc;
		}
        out(debugmsg, e);
	}
}

static public void environment()
{
	String	version, os, userdir, compiler;

	if (!ON)
		return;

    // Each property goes out at MIN; an unset property prints as the text null through string
    // concatenation.
    version = System.getProperty("java.version");
    out("java.version="+version);
    os = System.getProperty("os.name");
    out("os.name="+os);
    userdir = System.getProperty("user.dir");
    out("user.dir="+userdir);
    compiler = System.getProperty("java.compiler");
    out("java.compiler="+compiler);
	return;
}

/**
 * Asserts an Exception/Condition using the boolean value as
 * the condition to check.
 * <p>
 * If debugging or the assert facility is on and the condition
 * is false, it throws a RuntimeException("Assertion Failed").
 * @param asserted A boolean value representing the condition
 * to be checked.
 */
static public void asserted(boolean asserted)
{

	// Checks run if either ON or ASSERT is set; with both off even a false condition passes
	// silently.
	if ((!ON) && (!ASSERT))
		return;

	if (asserted)
		return;
	throw new RuntimeException("Assertion Failed");
}

/**
 * Asserts an Exception/Condition using boolean as the condition
 * to check and displays a debugging message to the console
 * if the assert fails.
 * <p>
 * Only checked if debugging or the assert facility is on.
 * @param asserted A boolean value representing the condition to be checked.
 * @param debugmsg A String of text to be displayed if the condition checks is false.
 */
static public void asserted(boolean asserted, String debugmsg)
{
	if ((!ON) && (!ASSERT))
		return;

	if (asserted)
		return;
    // A failed check here only prints at ALWAYS, still subject to quiet, and never throws.
    out(ALWAYS, debugmsg);
}

/**
 * Asserts an Exception/Condition using boolean as the condition
 * to check and displays a debugging message to the console
 * if the assert fails.
 * <p>
 * If fail is set, it throws a RuntimeException("Assertion Failed").
 * @param asserted A boolean value representing the condition to be checked.
 * @param debugmsg A String of text to be displayed if the condition checks is false.
 * @param fail     A boolean to indicate if a failure is to be thrown
 */
static public void asserted(boolean asserted, String debugmsg, boolean fail)
{
	if ((!ON) && (!ASSERT))
		return;

	if (asserted)
		return;
    out(ALWAYS, debugmsg);
	// Throwing is opt-in: with fail false this behaves like the two-argument form.
	if (fail)
		throw new RuntimeException("Assertion Failed");
}

/**
 * Exercises each switch in turn and prints lines whose text says whether they should appear; it
 * writes debug.txt in the working directory and ends by throwing the RuntimeException from the
 * last asserted call.
 */
static public void main(String argv[])
{
	Thread	tobj;
    int test;
	String	testthrow;

    setDebugOn(true);
	if (isDebugOn())
        out("Testing the Debug class");

	// created debug file. Debug output also goes to the file.
    setDebugFile("debug.txt");
    out("Test Debug output to File");
    printStackTrace("test StackTrace");

	environment();
    out("Generate IndexOutOfBounds Exception");
	try {
		testthrow = "test";
		// "test" has length 4, so substring(5) throws StringIndexOutOfBoundsException.
		testthrow = testthrow.substring(5);
	}
	catch (Exception exc) {
        out("Catch expected StringIndexOutOfBounds");
        out(exc);
        out("Caught an exception", exc);
	}

	tobj = null;
	// A null Thread matches no instanceof test and prints as Object=null.
	out(tobj);

	tobj = new Thread();
	out(tobj);

    out("test OK");
    // Turn off debug output
    setDebugOn(false);
    // turn off debug file
    setDebugFile(null);
    out("Should not show up");
    setDebugOn(false);
    out(ALWAYS, "ALWAYS test should be displayed.");
    setDebugOn(true);
    // only turn on MIN
    setDebugOn(MIN, true);
    out(MIN, "min test1");
    out(MAX, "MAX - Should not show up");
    out(5, "Level 5 - Should not show up");
    // now setup MAX only
    setDebugOn(MIN, false);
    setDebugOn(MAX, true);
    out(MIN, "min test2");
    out(MAX, "max test");
    out(5, "level 5 test OK");
    // Clears ON and MIN; levels 2..9 stay set, but the ON check in out(int, Object) blocks them.
    setDebugOn(false);
    out("Should not appear");
    out(ALWAYS, "This should appear");
    if (ON)
        out(ALWAYS, "This should not appear");
    setDebugOn(true);
    // With quiet set, even ALWAYS messages and exception traces are suppressed.
    setQuiet(true);
    out(ALWAYS,"This message should not appear");
    out("Generate IndexOutOfBounds Exception. Should not appear");
	try {
		testthrow = "test";
		testthrow = testthrow.substring(5);
	}
	catch (Exception exc) {
        out(exc);
        out("Caught an exception", exc);
	}
    setQuiet(false);

    out(ALWAYS, "Test the assert method");
    test = 5;
    asserted(test == 5);
    asserted(test == 6, "Assert triggered. testit="+test);
    out("We should fail with an \"Assert Failure\" on the next stmt");
    // test is 5, so this prints the message and then throws.
    asserted((test == 6), "Assert Failure: testit="+test, true);
}
}
