package com.nortetix.fmkit;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.shared.CaseInsensitiveMap;
import com.nortetix.shared.StringUtils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin developers extend this class by annotating whatever functions in the subclass
 * that should be exposed to FileMaker Pro and implementing the methods needed to fulfill
 * the abstract methods of this class.
 */
public abstract class Plugin
{
	private final static Logger log = Logger.getLogger(Plugin.class.getName());
    private Throwable lastError;
	private Short applicationType;
	private final LinkedList<PluginFunction> currentFunctions = new LinkedList<PluginFunction>();
	private PluginBridge2 pluginBridge;
	private boolean errorCapture = false;
	private boolean windowManagementEnabled = true;
	final Deque<PluginContext> currentContextStack = new ArrayDeque<PluginContext>();
	final LinkedList<FileMakerOperation> operationQueue = new LinkedList<FileMakerOperation>();
	Exception lastOperationStackTrace = null;
	Throwable lastErrorComplainedAbout = null;
	boolean isErrorVisible = false;
	private JDialog dialogForFocus = null;
	private Window frame = null;

	/**
	 * Get the 4-character identifier of this plugin.
	 */
	public abstract QuadChar getShortId();
	/**
	 * Get the simple name of this plugin.
	 */
	public abstract String getName();
	/**
	 * Get the help text used to describe this plugin.
	 */
	public abstract String getHelpText();

	/**
	 * Get the version of this plugin.
	 */
	protected abstract VersionInfo getVersion();

	/**
	 * Get the context on top of the current context stack.
	 * @return The top context from the current context stack, or null if there are currently no active
	 *         contexts.
	 */
	public final PluginContext getContext()
	{
		return currentContextStack.peek();
	}

	/**
	 * Get the PluginBridge2 provided by the native code environment.  The PluginBridge2 provides access
	 * to a few low-level operations that are not otherwise exposed through the context.
	 */
	@NotNull
	public PluginBridge2 getPluginBridge()
	{
		PluginBridge2 pluginBridge = this.pluginBridge;
		// Throws IllegalStateException instead of returning null, so callers can rely on the
		// @NotNull contract.
		if (pluginBridge == null) reportNullReturn(0);
		return pluginBridge;
	}

	final void init(PluginBridge2 pluginBridge, boolean firstInstance)
	{
		// The bridge is stored before the null check. The subclass init(boolean) below only runs
		// once a non-null bridge is set.
		this.pluginBridge = pluginBridge;

		if (pluginBridge == null)
		{
			String msg = "Plugin Bridge is null. How is this possible?";
			log.severe(msg);
			throw new RuntimeException(msg);
		}

		log.config("Created new plugin instance: " + getClass().getName() + " named " + getName() +
		           " on thread: " + Thread.currentThread().getName() + "; version: " + getVersion().stringVersion);

		// Defer to the overridable method so subclass implementations always get to
		// perform their initializations after the plugin bridge is set.
		init(firstInstance);
	}

	/**
	 * Get the function that is currently being invoked.
	 */
	public final PluginFunction getCurrentFunction() {
		// Throws NoSuchElementException when no function is being invoked.
		return currentFunctions.getLast();
	}

	/**
	 * Build a copy of the parameters suitable for logging: parameters whose names contain "noLog" are hidden,
	 * and named parameters found in replacementParameters get the replacement value.
	 */
	public final Object[] maskParameters(Object[] parameters, HashMap<?,?> replacementParameters)
	{
		Map<Object, Object> requiredMap = new LinkedHashMap<Object, Object>();
		Map<String, Object> additionalMap = new CaseInsensitiveMap<>();

		String prototype = getCurrentFunction().getPrototype();
		// Names come from the prototype text before the first "{", with spaces removed and split
		// on ";". They are matched to non-array parameters by position; extra parameters beyond
		// the names are dropped.
		int indexOfAdditional = prototype.indexOf("{");
		String[] arguments;
		if (indexOfAdditional >= 0) {
			arguments = prototype.substring(0, indexOfAdditional).replace(" ", "").split(";");
		} else {
			arguments = prototype.replace(" ", "").split(";");
		}

		// Matches "noLog" anywhere in a name and in any case, for example "NOLOGpassword".
		Pattern noLogPattern = Pattern.compile(".*noLog.*", Pattern.CASE_INSENSITIVE);

		for (int i = 0; i < parameters.length; i++) {
			Object parameter = parameters[i];
			if (parameter instanceof Object[]) {
				Object[] additionalParameters = (Object[]) parameter;
				for (Object additionalParameter : additionalParameters) {
					// Only entries of the form "name=value" are kept. "a=b=c" splits into 3 parts
					// and "a=" into 1 (trailing empty strings are dropped), so both are left out
					// of the result.
					String[] nameValuePair = String.valueOf(additionalParameter).split("=");
					if (nameValuePair.length == 2) {
						if (nameValuePair[0] != null && nameValuePair[1] != null && noLogPattern.matcher(nameValuePair[0]).matches()) {
							nameValuePair[1] = "<NOT_LOGGED>";
						}
						// The map ignores case, so a later pair whose name differs only in case
						// replaces the earlier one.
						additionalMap.put(
								nameValuePair[0],
								nameValuePair[0] + "=" + nameValuePair[1]
						);
					}
				}
			} else if (i < arguments.length) {
				String requiredParameterName = arguments[i];
				if(noLogPattern.matcher(requiredParameterName).matches()){
					requiredMap.put(requiredParameterName, "<NOT_LOGGED>");
				}else{
					requiredMap.put(requiredParameterName, parameter);
				}
			}
		}

		// A replacement only overrides a name already collected. For additional pairs the key is
		// compared as its string form.
		for (Object replacementParameter : replacementParameters.keySet()) {
			if (requiredMap.containsKey(replacementParameter)){
				requiredMap.put(replacementParameter, replacementParameters.get(replacementParameter));
			}
			if (additionalMap.containsKey(String.valueOf(replacementParameter))) {
				additionalMap.put(
						String.valueOf(replacementParameter),
						replacementParameter + "=" + replacementParameters.get(replacementParameter)
				);
			}
		}

		// The result has the input's length. Required values fill from index 0, the additional
		// pairs go right after them as one array, and any remaining slots stay null. For example,
		// 2 named values plus 1 array of pairs gives [v1, v2, [pairs]].
		Object[] result = new Object[parameters.length];
		int i = 0;
		for (Object requiredParameter : requiredMap.values()) {
			result[i++] = requiredParameter;
		}
		if (!additionalMap.isEmpty()) {
			result[i] = additionalMap.values().toArray();
		}
		return result;
	}

	/**
	 * Perform any needed initializations for an instance of subclass of this class.  This method is
	 * called after the plugin bridge has been set, so {@link #getPluginBridge()} may be used.
	 * @param isFirstInstance Whether this is the first plugin instance being created.
	 */
	public void init(boolean isFirstInstance)
	{
		// Do nothing by default.  Subclasses shall override if need be.
	}

	public boolean customizeFunction(StaticFunction eachFunction) {
		return true;
	}

	/**
	 * Decides what result an exception becomes. The default stores the error and returns
	 * failureValue().
	 */
	protected FMType handleException(Throwable e, Object[] params) {
		return handleExceptionByStoringError(e, params);
	}

	public final void invokeFunctionNoErrors(
			final PluginFunction whichFunction,
			PluginContext context,
			Object[] convertedParams,
			final Exception paramConvertException,
			GuiMode guiMode
	)
	{
		// Functions that read the stored error keep it, so a call such as "...LastError" can
		// report the failure of the previous call. Every other function clears it before running.
		if (!(whichFunction.getName().endsWith("LastError")
				|| whichFunction.getName().endsWith("LastErrorMessage")
				|| whichFunction.getName().endsWith("LastStackTrace"))) {
			lastError = null;
		}

		try {
			// This push is paired with removeLast in the finally block. getCurrentFunction,
			// maskParameters and setLastError read the last entry, so handleException must run
			// before that removal, which is why it sits inside this try.
			currentFunctions.addLast(whichFunction);

			if (paramConvertException != null)
                throw paramConvertException;

            if (log.isLoggable(Level.FINER)) {
                List<String> paramsForLogging = new ArrayList<String>(convertedParams.length);
                for (Object parameter : convertedParams) {
                    String eachParam = String.valueOf(parameter);
					if (eachParam.length() > 1024) // Prevent the log file from ballooning out of proportion with huge tables, for example.
						eachParam = eachParam.substring(0, 1024) + "...";

                    paramsForLogging.add(eachParam);
                }
                log.log(Level.CONFIG, "PluginFunction {0} invoked with converted args {1}", new Object[]{this, paramsForLogging});
            }

			try
			{
				if (guiMode == GuiMode.Swing) {
					FutureTask<FMType> invokePluginFunctionTask = new FutureTask<FMType>(
							new Callable<FMType>() {
								public FMType call() throws Exception
								{
									FMType t;
									try {
										initFrame();
										t = invokeFunction(whichFunction, convertedParams);
									} catch (HeadlessException e) {
										throw new RuntimeException("Dialog windows cannot be shown while running in this environment: " + e.getMessage(), e);
									} finally {
										disposeFrame();
									}
									return t;
								}
							}
					);
					// The task runs on the Swing event thread while this thread blocks in get()
					// until it finishes. This method must not itself be called on the event
					// thread, because get() would then wait for a task queued behind it.
					SwingUtilities.invokeLater(invokePluginFunctionTask);
					try
					{
						context.setFunctionResult(invokePluginFunctionTask.get());
					}
					catch (ExecutionException e)
					{
						// A failure inside invokeFunction arrives as an InvocationTargetException
						// wrapped in an ExecutionException. Rethrowing the cause lets the catch
						// below unwrap it a second time, so handleException sees the plugin's own
						// throwable.
						throw e.getCause();
					}
				} else {
					FMType result = invokeFunction(whichFunction, convertedParams);
					context.setFunctionResult(result);
				}
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		}
		catch (ThreadDeath e)
		{
			throw e;
		}
		catch (Throwable e2)
		{
			context.setFunctionResult(handleException(e2, convertedParams));
		}
		finally
		{
			currentFunctions.removeLast();
		}
	}

	protected FMType invokeFunction(final PluginFunction whichFunction, final Object[] convertedParams)
			throws Exception
	{
		return (FMType)whichFunction.invoke(this, convertedParams);
	}

	/**
	 * Shut down this plugin in order to release resources.
	 */
	public void shutdown() throws IOException {
		// Do nothing by default...
	}

	public void onSessionEnd() {
	}

	public void onSessionBegin() {
	}

	public void onFileClose(long fileId) {
	}

	/**
	 * Get whether the specified plugin API version and application type are compatible with this plugin.
	 * Returning false from this method will prevent the plugin from loading at all.
	 *
	 * @return true by default.
	 */
	public boolean isVersionCompatible(short apiVersion, short applicationType)
	{
		return true;
	}

	/**
	 * Set the last error to be the specified error and log it.
	 * @param t the error; must not be null
	 * @param parameters arguments that were provided to the plugin function as it would see them; any arguments for a dynamic parameter list will be inside an object array itself nested inside this parameter object array itself.
	 */
	protected void setLastError(Throwable t, Object[] parameters) {
        if (t == null)
            throw new IllegalArgumentException("lastError throwable must not be null.");
        // Like getCurrentFunction, this requires a function invocation to be in progress.
        PluginFunction f = currentFunctions.getLast();
		lastError = t;
        if (parameters == null) {
            log.log(Level.SEVERE, "PluginFunction " + f + " got an error", t);
        } else {
            List<Object> paramList = new ArrayList<Object>(parameters.length);
            for (Object parameter : parameters) {
                if (parameter instanceof Object[]) {
                    paramList.add(Arrays.asList((Object[]) parameter));
                } else {
                    paramList.add(parameter);
                }
            }
			log.log(Level.SEVERE, "PluginFunction " + f + " got an error with converted args " + paramList, t);
        }
	}

	/**
	 * Get the last error that was stored with {@link #setLastError(Throwable, Object[])}.
	 * @return the last error, or null if none is set
	 */
	protected Throwable getLastError() {
		return lastError;
	}

	/**
	 * This method performs the default processing for a function that retrieves the last error.
	 * Returns null when no error has been set.
	 */
	protected FMText defaultLastError()
	{
		String result = getLastErrorString();
		return result == null ? null : new FMText(getContext(), result);
	}

	/**
	 * This method performs the default processing for a function that retrieves the last error text as a string instead
	 * of just a plugin text.
	 * Returns null when no error has been set.
	 */
	protected String getLastErrorString()
	{
		String result;
		Throwable t = getLastError();
		if (t == null)
			result = null;
		else if (t instanceof Error || t instanceof RuntimeException || t.getMessage() == null)
			result = t.toString();
		else
			result = t.getLocalizedMessage();
		return result;
	}

	/**
	 * This method performs the default processing for the version function.  It will normally be invoked when an
	 * annotated method of a plugin implementation calls this method with no parameters.
	 */
	protected FMType defaultVersion() {
		return new FMText(getContext(), getVersion().stringVersion);
	}

	/**
	 * This method performs the default processing for the error capture setting function.
	 */
	protected void defaultSetErrorCapture(boolean errorCapture) {
		log.info("errorCapture set to " + errorCapture);
		this.errorCapture = errorCapture;
	}

	/**
	 * This method performs the default processing for the window management setting function.
	 */
	protected void defaultSetWindowManagement(boolean windowManagementEnabled) {
		// The context is switched before the flag is updated, so if the context call throws, the
		// flag keeps its previous value.
		if (!windowManagementEnabled) {
			getContext().disableWindowManagement();
		} else {
			getContext().enableWindowManagement();
		}
		this.windowManagementEnabled = windowManagementEnabled;
	}

	/**
	 * Stores the throwable as the last error and returns the failure value.
	 * @param t The throwable that caused the function to fail.
	 * @param parameters Parameters that were passed to the plugin function.
	 * @return the failure value, or "ERROR" if storing the error failed
	 */
	protected FMText handleExceptionByStoringError(Throwable t, Object[] parameters) {
		// A failure while storing or building the result must not escape, because this runs from
		// the catch of invokeFunctionNoErrors. The fallback builds "ERROR" directly rather than
		// calling failureValue() again.
		try {
			setLastError(t, parameters);
			return failureValue();
		} catch(Exception e) {
			log.log(Level.SEVERE, "There was an error in the error handler itself!", e);
			return new FMText(getContext(), "ERROR");
		}
	}

	protected void reportProblem(String emailAddress, String problemDescription, String phoneNumber, Integer orderId, String licenseInfo, boolean includeLog) throws IOException
	{
		// Get the connection
		String bugReportUrl = System.getProperty("com.nortetix.fmkit.reportProblemUrl", "https://bugreporter.example/BugReporter/Plugin");
		HttpURLConnection urlConnection = (HttpURLConnection)new URL(bugReportUrl).openConnection();
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);
		urlConnection.setDoOutput(true);

		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()), "utf-8");
		try {
			// Pack in all the details
        	sendData(writer, "email", emailAddress, true);
			sendData(writer, "phone", phoneNumber, false);
			sendData(writer, "problemReport", problemDescription, false);
			sendData(writer, "pluginName", getName(), false);
			sendData(writer, "pluginVersion", getVersion().toString(), false);
			if (getPluginBridge() != null) {
				String systemEnvironment = LogUtils.getSystemInfo(true, true, true);
				try {
					final DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
					systemEnvironment += "\n\n" + deploymentInfo.getSummary() + " " + deploymentInfo.getURL();
				} catch(Exception e) {
					// ignore
				}
				// Get the FileMaker version string
				try {
					String filemakerVersion = getContext().evaluateExpression("Get(ApplicationVersion)").getStringData(getContext());
					systemEnvironment += "\nFileMaker version:" + filemakerVersion;
					log.info("Successfully retrieved fileMaker version during configure: " + filemakerVersion);
				} catch(FmCalculationException e) {
					if (e.getErrorCode() == 100) {
						log.warning("Couldn't get FileMaker version because there is no file open.");
					} else {
						log.warning("Couldn't get FileMaker version: " + e.toString());
					}
				}
				sendData(writer, "systemEnvironment", systemEnvironment, false);
			}
			if (licenseInfo != null) {
				if (orderId > 0) sendData(writer, "orderId", "" + orderId, false); // only positive order ids are sent
				sendData(writer, "licenseInfo", licenseInfo, false);
			}
			if (includeLog && getPluginBridge().getLogFile().exists()) {
				// The log is written as the last field by hand, encoding it one 8192-character
				// chunk at a time so the whole file is never held in memory.
				writer.write("&log=");
				Reader logReader = new FileReader(getPluginBridge().getLogFile());
				final char[] buff = new char[8192];
				try {
					int rc;
					while ((rc = logReader.read(buff)) != -1)
					{
						final String s = new String(buff, 0, rc);
						writer.write(URLEncoder.encode(s, "utf-8"));
					}
				} finally {
					logReader.close();
				}
			}
		} finally {
			writer.close();
		}

		// Get the response code (this is what actually sends the data)
		// Throw an exception if this didn't succeed.
		if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
			// Unexpected response code; read the error stream and throw an exception with its data in the message.
			InputStream err = urlConnection.getErrorStream();
			// Without an error stream, the only detail available for the failure is the status
			// code.
			if (err == null) throw new IllegalStateException("Response code " + urlConnection.getResponseCode());
			try {
				final String s = new String(err.readAllBytes());
				throw new IllegalStateException(s);
			} finally {
				err.close();
			}
		}
	}

	private void sendData(Writer writer, String key, String value, boolean isFirst) throws IOException
	{
		if (!isFirst)
			writer.write("&");
		// Both key and value are form-encoded as UTF-8, so value must not be null.
		writer.write(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
	}

	protected FMText failureValue() {
		return new FMText(getContext(), "ERROR");
	}

	protected void setApplicationType(Short applicationType) {
		this.applicationType = applicationType;
	}

	protected Short getApplicationType() {
		return applicationType;
	}

	/**
	 * Build the 11-character option string of this plugin.
	 */
	String getOptionString() {
		// The short id is expected to be 4 characters, followed by 7 flag characters, 11 in total.
		// For id "ABCD" on a Configurable plugin that is not an IdleHandler, the result is
		// "ABCD1YnYnYn".
		StringBuilder buffer = new StringBuilder(11);
		buffer.append(getShortId().toString());
		buffer.append("1");
		buffer.append(this instanceof Configurable ? "Y" : "n");
		buffer.append("n");
		buffer.append("Y");
		buffer.append(this instanceof IdleHandler ? "Y" : "n");
		buffer.append("Y");
		buffer.append("n");
		String result = buffer.toString();
		assert (result.length() == 11);
		return result;
	}
	/**
	 * Set the plugin bridge used to access the native code environment.
	 *
	 * @param pluginBridge the plugin bridge
	 */
	public void setPluginBridge(PluginBridge2 pluginBridge) {
		this.pluginBridge = pluginBridge;
	}

	/**
	 * Getter for error capture setting
	 */
	public boolean isErrorCapture() {
		return errorCapture;
	}

	/**
	 * Getter for window management setting
	 */
	public boolean isWindowManagementEnabled() {
		return windowManagementEnabled;
	}

	/**
	 * Push a context onto the context stack.  Calling this method requires the calling code to eventually
	 * pop that same context off the stack with {@link #popContext()}.
	 *
	 * @param pluginContext the context to push
	 */
	public void pushContext(PluginContext pluginContext)
	{
		// A non-empty stack is only reported, never refused; the new context is still pushed and
		// becomes the one getContext() returns.
		if (currentContextStack.size() > 0)
			{
				List<PluginFunction> previousCalls = new ArrayList<PluginFunction>(currentContextStack.size());
				for (PluginContext context : currentContextStack)
						{
							previousCalls.add(context.getWhichFunction());
						}
				log.log(Level.WARNING, "pushContext called with function (" + pluginContext.getWhichFunction() + ") when stack size is " + currentContextStack.size() + "; this either means it was called re-entrantly, an idle handler was called without waiting for a return from a previous call, or pop was not called from last invocation. Current thread: " +
				                       Thread.currentThread().getName() + StringUtils.CR + "Previous calls: " + previousCalls);
				if (log.isLoggable(Level.FINE))
						log.log(Level.FINE, "Here is the first operation on the context stack", lastOperationStackTrace);
			} else {
			// The trace is captured only when FINE logging is on, and is logged later if another
			// push finds the stack non-empty.
			if (log.isLoggable(Level.FINE))
					lastOperationStackTrace = new RuntimeException("First item on context queue is plugin function: " + pluginContext.getWhichFunction());
		}
		currentContextStack.push(pluginContext);
	}

	public void popContext()
	{
		try
		{
			PluginContext context = currentContextStack.pop();

			if (context.getWhichFunction() != null)
			{
				log.fine("Popped context for function " + context.getWhichFunction());
			}
			// The queue is copied and cleared before anything runs. An operation that queues
			// another operation adds it to the fresh queue, to run at a later pop, instead of
			// changing the list being iterated. Operations receive the popped context explicitly,
			// while getContext() already returns the one below it.
			LinkedList<FileMakerOperation> queueCopy = new LinkedList<FileMakerOperation>(operationQueue);
			operationQueue.clear();

			for (FileMakerOperation eachOperation : queueCopy)
				try
				{
					eachOperation.run(context);
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, "Unexpected error while calling queued FileMakerOperation", e);
				}
		}
		catch (NoSuchElementException e)
		{
			log.log(Level.WARNING, "popContext was called with an empty currentContextStack. Current thread: " + Thread.currentThread().getName(), e);
		}
	}

	public void initFrame() {
		// With window management off, no frame is created; disposeFrame checks the same flag.
		if (!windowManagementEnabled) return;
		log.info("Initiating Frame for platform: " + Platform.current.toString());
		if (Platform.isWin()) {
			long windowHandle = getContext().getWindowHandle();
			// Any earlier frame is disposed first so only one frame exists at a time.
			if (frame != null) {
				frame.dispose();
				frame = null;
			}
			frame = new java.awt.Frame();
			((java.awt.Frame)frame).setUndecorated(true);
			((java.awt.Frame)frame).setType(Window.Type.UTILITY);
			frame.setVisible(true);
			frame.setAutoRequestFocus(true);

			// The frame is made a child of the native window whose handle the context returned,
			// and FileMaker windows are disabled while the function runs.
			WinDef.HWND existingWindowHandle = new WinDef.HWND(Pointer.createConstant(windowHandle));
			WinDef.HWND pluginWindowHandle = new WinDef.HWND(Native.getComponentPointer(frame));
			WinDef.HWND hwnd = User32.INSTANCE.SetParent(pluginWindowHandle, existingWindowHandle);
			log.log(Level.INFO, "SetParent returned: " + hwnd);
			getContext().disableFmWindows();
		} else {
			frame = new javax.swing.JFrame();
			// Create an invisible, focusable "dialog for focus" that uses the frame as its parent.
			dialogForFocus = new JDialog(((JFrame) frame));
			dialogForFocus.setUndecorated(true);
			// Zero opacity keeps the 50x50 dialog invisible while it can still receive focus.
			dialogForFocus.setOpacity(0);
			dialogForFocus.setBounds(0, 0, 50, 50);
			dialogForFocus.setAutoRequestFocus(true);
			dialogForFocus.setFocusableWindowState(true);
			dialogForFocus.setModalityType(javax.swing.JDialog.ModalityType.MODELESS);
			dialogForFocus.setVisible(true);
			getContext().disableFmWindows();
			getContext().enableFmWindows();
		}
	}

	public Window getFrame() {
		return frame;
	}

	public void disposeFrame() {
		if (frame != null && windowManagementEnabled) {
			if (Platform.isWin()){
				// FileMaker windows are re-enabled and the native window brought to the front
				// before the frame goes away.
				getContext().enableFmWindows();
				long windowHandle = getContext().getWindowHandle();
				WinDef.HWND existingWindowHandle = new WinDef.HWND(Pointer.createConstant(windowHandle));
				User32.INSTANCE.SetForegroundWindow(existingWindowHandle);
			}
			if (dialogForFocus != null) {
				dialogForFocus.dispose();
				dialogForFocus = null;
			}
			frame.dispose();
			frame = null;
		}
	}

	public String toString() {
		// The identity hash tells apart instances that share a name.
		return "Plugin " + getName() + " / id " + System.identityHashCode(this);
	}

	private static void reportNullReturn(int code)
	{
		String s = String.format("@NotNull method %s.%s must not return null",
		                         "com/nortetix/fmkit/Plugin",
		                         "getPluginBridge");
		throw new IllegalStateException(s);
	}

}
