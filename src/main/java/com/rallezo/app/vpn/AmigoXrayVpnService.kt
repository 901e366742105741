/*
 * Runs a libbox tunnel core inside an Android VpnService and reaches every libbox type only
 * through reflection, trying several method names and parameter shapes for each call. A start
 * intent launches startup on an IO coroutine scope. startCoreInternal prepares a working
 * directory, runs libbox setup, then tries a CommandServer and, if that fails, a direct service;
 * both get a dynamic proxy that answers PlatformInterface calls. When the core calls openTun, the
 * service builds the Android TUN interface, hands the detached descriptor to the core and only
 * then sets the shared running flag. Stop intents, permission revocation, core stop callbacks and
 * onDestroy all end in the synchronized stopCoreInternal.
 */
package com.rallezo.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.rallezo.app.MainActivity
import com.rallezo.app.R
import com.rallezo.app.logging.LogRepository
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AmigoXrayVpnService : VpnService() {
    companion object {
        const val ACTION_START = "com.rallezo.app.vpn.AmigoXrayVpnService.START"
        const val ACTION_STOP = "com.rallezo.app.vpn.AmigoXrayVpnService.STOP"
        const val EXTRA_PROFILE_NAME = "profile_name"
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_STOP_REASON = "stop_reason"

        private const val NOTIFICATION_ID = 8303
        private const val CHANNEL_ID = "rallezo_xray_vless"
        private const val INVALID_OWNER_UID = -1

        /**
         * Process-wide state kept in the companion, so every caller in the module sees the same
         * flag whichever service instance set it; only markRunning sets it to true and only
         * stopCoreInternal clears it.
         */
        internal val running = AtomicBoolean(false)
        /**
         * Holds an empty string when there is no error; each start command and clearLastError
         * reset it to empty.
         */
        internal val lastErrorRef = AtomicReference("")

        fun isRunning(): Boolean = running.get()
        fun lastError(): String = lastErrorRef.get()
        fun clearLastError() {
            lastErrorRef.set("")
        }
    }

    /**
     * SupervisorJob keeps one failed start or stop coroutine from cancelling the others; onDestroy
     * cancels the whole scope after its own synchronous stop.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.IO)
    /**
     * Typed as Any because the libbox CommandServer class is only resolved at runtime; set by
     * tryStartViaCommandServer and taken and cleared by stopCoreInternal.
     */
    private var commandServer: Any? = null
    private var boxService: Any? = null
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Raw descriptor handed to the core by openTun after detaching it; -1 means no descriptor is
     * owned, and stopCoreInternal closes any value of 0 or more.
     */
    private var tunRawFd: Int = -1
    /**
     * Set by stopCoreInternal for every reason except "reload_before_start" and cleared on each
     * start command; while true, markRunning does nothing, so a TUN opened during teardown cannot
     * report RUNNING.
     */
    internal val stopping = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        // The channel is created on every onCreate; creating a channel that already exists with
        // the same ID is a no-op on Android.
        createChannel()
        LogRepository.log("Stealth VPN service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra becomes an empty string rather than null, so the startup block
                // always receives a non-null config.
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()
                val profileName = intent.getStringExtra(EXTRA_PROFILE_NAME).orEmpty().ifBlank { "RalleZo Stealth" }
                // Clearing the error and the stopping flag before the launch lets a restart after
                // a stop mark the runtime running again.
                lastErrorRef.set("")
                stopping.set(false)
                // Do not call startForeground() for the internal Stealth Android VPN interface.
                LogRepository.log("Stealth internal VPN service started silently; RalleZo client notification remains primary")
                // The startup block is built from the config and this service and runs on the IO
                // dispatcher, so the reflective libbox calls stay off the main thread.
                serviceScope.launch(block = AmigoXrayCoreStart(configJson, this@AmigoXrayVpnService))
                // Only a start request returns START_STICKY. If the system restarts the service it
                // delivers a null intent, which matches no branch and returns START_NOT_STICKY
                // without starting anything.
                return Service.START_STICKY
            }
            ACTION_STOP -> {
                // A missing or blank reason falls back to "client_disconnect", which only appears
                // in the stop log.
                val reason = intent.getStringExtra(EXTRA_STOP_REASON).orEmpty().ifBlank { "client_disconnect" }
                serviceScope.launch {
                    // Teardown runs before stopSelf, so onDestroy's own stopCoreInternal call
                    // finds the fields already cleared and does not log a second stop.
                    stopCoreInternal(reason)
                    stopSelf()
                }
            }
        }
        return Service.START_NOT_STICKY
    }

    override fun onRevoke() {
        // Called when the user or system withdraws VPN permission; teardown is pushed to the IO
        // scope instead of running on the calling thread.
        serviceScope.launch {
            stopCoreInternal("vpn_permission_revoked")
            stopSelf()
        }
        super.onRevoke()
    }

    override fun onDestroy() {
        // Runs synchronously before the scope is cancelled. Because stopCoreInternal is
        // synchronized, this waits for any stop already running on the IO scope.
        stopCoreInternal("service_destroy")
        serviceJob.cancel()
        LogRepository.log("Stealth VPN service destroyed")
        super.onDestroy()
    }

    internal fun startCoreInternal(configJson: String) {
        // Setup failures are only logged inside setupLibboxIfAvailable, so startup continues even
        // if setup was skipped.
        setupLibboxIfAvailable(prepareLibboxWritableWorkingDirectory())
        // One PlatformInterface proxy is shared by whichever start path succeeds; its openTun is
        // the only place the TUN interface is created.
        val platformInterface = createPlatformInterfaceProxy()

        // Primary path: libbox CommandServer driven by a CommandServerHandler proxy.
        if (tryStartViaCommandServer(configJson, platformInterface)) return

        // Fallback: direct service created from the config and the platform interface.
        if (tryStartViaDirectService(configJson, platformInterface)) return

        // The activate path always returns false, so reaching this line means both earlier paths
        // failed, and the exception goes to whoever ran startCoreInternal.
        if (!tryStartViaActivate(configJson, platformInterface)) {
            throw IllegalStateException("libbox runtime API could not start Stealth TUN service")
        }
    }

    private fun tryStartViaActivate(configJson: String, @Suppress("UNUSED_PARAMETER") platformInterface: Any?): Boolean {
        LogRepository.log("Stealth activate(String) path skipped: it does not establish Android TUN")
        return false
    }

    private fun validateConfigIfAvailable(libbox: Class<*>, configJson: String) {
        // Validation is optional: when libbox has no static checkConfig(String), the config goes
        // to the start path unchecked.
        val checkMethod = findStaticMethod(libbox, setOf("checkConfig", "CheckConfig"), configJson) ?: return
        runCatching { invokeStatic(checkMethod, configJson) }
            .onSuccess { result ->
                val text = result?.toString().orEmpty().trim()
                // Any non-blank result is logged, cut to 300 characters, and start continues; only
                // a thrown exception stops the start.
                if (text.isNotBlank()) LogRepository.log("Stealth config check: ${text.take(300)}")
            }
            .onFailure { throwable ->
                LogRepository.log("Stealth config check failed before start: ${describeThrowable(throwable)}")
                // Rethrowing makes tryStartViaCommandServer's runCatching catch it, so an invalid
                // config makes that path return false and the direct-service path is tried next.
                throw throwable
            }
    }

    private fun tryStartViaCommandServer(configJson: String, platformInterface: Any?): Boolean {
        // Tracks the server created in this attempt only, so cleanup on failure never closes a
        // server left over from an earlier start.
        var startedServer: Any? = null
        return runCatching {
            val libbox = findLibboxClass()
            validateConfigIfAvailable(libbox, configJson)
            val handlerClass = findLibboxClass("CommandServerHandler")
            // Every call the CommandServer makes on its handler goes into
            // handleCommandServerCallback, which dispatches by method name.
            val handler = Proxy.newProxyInstance(
                handlerClass.classLoader,
                arrayOf(handlerClass)
            ) { _, method, args ->
                handleCommandServerCallback(method, args)
            }
            val server = createCommandServer(libbox, handler, platformInterface)
            startedServer = server
            // Stored before start is invoked so stopCoreInternal can close the server even while
            // start or reload is still in progress.
            commandServer = server
            // start() is optional; startOrReloadCommandServer is required and throws if no
            // matching method exists.
            invokeNoArgIfExists(server, "start")
            startOrReloadCommandServer(server, configJson)
            LogRepository.log("Stealth libbox CommandServer startOrReloadService invoked; Android TUN must be established before RUNNING")
            true
        }.getOrElse { throwable ->
            val server = startedServer
            // Cleared only if the field still points at this attempt's server; a concurrent stop
            // may already have taken and nulled it.
            if (commandServer === server) commandServer = null
            runCatching { if (server != null) invokeNoArgIfExists(server, "closeService") }
            runCatching { if (server != null) invokeNoArgIfExists(server, "close") }
            LogRepository.log("Stealth CommandServer start path unavailable: ${describeThrowable(throwable)}")
            false
        }
    }

    private fun startOrReloadCommandServer(server: Any, configJson: String) {
        // With OverrideOptions available the arguments are (config, options), otherwise (config)
        // alone. Both method names below are matched against the same list, so when
        // OverrideOptions exists only two-parameter variants qualify.
        val callArgs = createOverrideOptionsOrNull()?.let { arrayOf<Any?>(configJson, it) } ?: arrayOf<Any?>(configJson)
        // The method name is matched case-insensitively; startOrReloadService wins over
        // startService when both fit.
        val method = allMethods(server.javaClass).firstOrNull { method ->
            method.name.equals("startOrReloadService", ignoreCase = true) &&
                areParamsCompatible(method.parameterTypes, callArgs)
        } ?: allMethods(server.javaClass).firstOrNull { method ->
            method.name.equals("startService", ignoreCase = true) &&
                areParamsCompatible(method.parameterTypes, callArgs)
        } ?: throw IllegalStateException(
            "CommandServer.startOrReloadService method not found. Instance methods: " +
                allMethods(server.javaClass).map { method ->
                    "${method.name}(${method.parameterTypes.joinToString(",") { it.simpleName }})"
                }.distinct().sorted().joinToString("; ").take(900)
        )
        invokeMethod(method, server, *coerceArgs(method.parameterTypes, callArgs))
    }

    private fun createOverrideOptionsOrNull(): Any? {
        // A missing OverrideOptions class returns null without logging; only a failure to
        // construct or configure an instance is logged.
        val optionsClass = runCatching { findLibboxClass("OverrideOptions") }.getOrNull() ?: return null
        return runCatching {
            optionsClass.getDeclaredConstructor().newInstance().also { options ->
                // Keep libbox autoRedirect disabled.
                setFieldOrSetterIfExists(options, "autoRedirect", false)
            }
        }.onFailure { throwable ->
            LogRepository.log("Stealth OverrideOptions unavailable: ${describeThrowable(throwable)}")
        }.getOrNull()
    }

    private fun tryStartViaDirectService(configJson: String, platformInterface: Any?): Boolean {
        return runCatching {
            val libbox = findLibboxClass()
            val service = createBoxService(libbox, configJson, platformInterface)
            // invokeNoArg throws when start is missing, unlike the CommandServer path, so a
            // service without start() counts as a failed path.
            invokeNoArg(service, "start")
            // Assigned only after start returns, so stopCoreInternal only sees services whose
            // start succeeded.
            boxService = service
            LogRepository.log("Stealth libbox started via direct BoxService")
            true
        }.getOrElse { throwable ->
            LogRepository.log("Stealth direct service start path unavailable: ${describeThrowable(throwable)}")
            false
        }
    }

    private fun setupLibboxIfAvailable(workDir: File) {
        runCatching {
            val libbox = findLibboxClass()
            // Which branch runs depends only on whether a SetupOptions class exists: without it,
            // the positional static setup is used.
            val setupOptionsClass = runCatching { findLibboxClass("SetupOptions") }.getOrNull()
            // Base files live in no-backup storage and temp files in the cache directory; mkdirs
            // does nothing if the directories already exist.
            val baseDir = File(noBackupFilesDir, "xray-vless-base").apply { mkdirs() }
            val tempDir = File(cacheDir, "xray-vless-tmp").apply { mkdirs() }

            if (setupOptionsClass == null) {
                val setupMethod = allMethods(libbox)
                    .firstOrNull { it.name.equals("setup", ignoreCase = true) && Modifier.isStatic(it.modifiers) }
                    ?: throw IllegalStateException("Libbox.setup method not found")
                // Arguments are filled by parameter type and position. For example, setup(String,
                // String, String, boolean) gets the base, work and temp paths and false, and an
                // int parameter gets this process's UID.
                val args = setupMethod.parameterTypes.mapIndexed { index, type ->
                    when (type) {
                        String::class.java -> when (index) {
                            0 -> baseDir.absolutePath
                            1 -> workDir.absolutePath
                            2 -> tempDir.absolutePath
                            else -> packageName
                        }
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> android.os.Process.myUid()
                        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
                        else -> null
                    }
                }.toTypedArray()
                invokeStatic(setupMethod, *args)
                LogRepository.log("Stealth libbox setup completed with legacy setup(${setupMethod.parameterTypes.size} args) work_dir=${workDir.absolutePath}")
            } else {
                // Each property below is set only if SetupOptions has a matching field or setter;
                // absent ones are skipped silently.
                val setupOptions = setupOptionsClass.getDeclaredConstructor().newInstance()
                setFieldOrSetterIfExists(setupOptions, "basePath", baseDir.absolutePath)
                setFieldOrSetterIfExists(setupOptions, "workingPath", workDir.absolutePath)
                setFieldOrSetterIfExists(setupOptions, "tempPath", tempDir.absolutePath)
                setFieldOrSetterIfExists(setupOptions, "username", packageName)
                setFieldOrSetterIfExists(setupOptions, "packageName", packageName)
                setFieldOrSetterIfExists(setupOptions, "isTVOS", false)
                setFieldOrSetterIfExists(setupOptions, "fixAndroidStack", true)
                // Matched by argument type, so only a static setup whose single parameter accepts
                // a SetupOptions instance qualifies.
                val setupMethod = findStaticMethod(libbox, setOf("setup"), setupOptions)
                    ?: throw IllegalStateException("Libbox.setup(SetupOptions) method not found")
                invokeStatic(setupMethod, setupOptions)
                LogRepository.log("Stealth libbox setup completed with SetupOptions work_dir=${workDir.absolutePath}")
            }
        }.onFailure { throwable ->
            LogRepository.log("Stealth libbox setup skipped: ${describeThrowable(throwable)}")
        }
    }

    private fun prepareLibboxWritableWorkingDirectory(): File {
        val workDir = File(noBackupFilesDir, "xray-vless-work").apply { mkdirs() }
        // Removes a socket file and a log file left in the work directory by an earlier run before
        // libbox is set up again.
        File(workDir, "command.sock").delete()
        File(workDir, "box.log").delete()

        runCatching {
            // Points the JVM property and the PWD environment variable at the work directory; this
            // does not change the process's real working directory, which
            // changeNativeWorkingDirectory tries separately.
            System.setProperty("user.dir", workDir.absolutePath)
            Os.setenv("PWD", workDir.absolutePath, true)
        }.onFailure { throwable ->
            LogRepository.log("Stealth libbox cwd env setup failed: ${describeThrowable(throwable)}")
        }

        if (changeNativeWorkingDirectory(workDir)) {
            LogRepository.log("Stealth libbox native cwd set: ${workDir.absolutePath}")
        } else {
            LogRepository.log("Stealth libbox native cwd not changed; work_dir=${workDir.absolutePath}")
        }
        // The directory is returned even when the native chdir failed, so setup still gets an
        // absolute working path.
        return workDir
    }

    private fun changeNativeWorkingDirectory(workDir: File): Boolean {
        return runCatching {
            // Reaches the platform's internal libcore OS object through reflection; any failure,
            // including a missing class, field or method, is logged and yields false.
            val coreClass = Class.forName("libcore.io.Libcore")
            val osField = coreClass.getDeclaredField("os").apply { isAccessible = true }
            val os = osField.get(null) ?: throw IllegalStateException("libcore.io.Libcore.os is null")
            // Public methods are searched first, then declared ones, so a chdir(String) that is
            // not public can still be found.
            val chdirMethod = os.javaClass.methods.firstOrNull { method ->
                method.name == "chdir" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0] == String::class.java
            } ?: os.javaClass.declaredMethods.firstOrNull { method ->
                method.name == "chdir" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0] == String::class.java
            } ?: throw IllegalStateException("libcore os.chdir(String) method not found")
            chdirMethod.isAccessible = true
            // Changes the working directory of the whole process, which affects every relative
            // path opened afterwards in any thread.
            chdirMethod.invoke(os, workDir.absolutePath)
            true
        }.onFailure { throwable ->
            LogRepository.log("Stealth libbox native cwd set failed: ${describeThrowable(throwable)}")
        }.getOrDefault(false)
    }

    private fun createBoxService(libbox: Class<*>, configJson: String, platformInterface: Any?): Any {
        // The method is matched by value, so with a null platformInterface any non-primitive
        // second parameter qualifies.
        val serviceMethod = findStaticMethod(libbox, setOf("newService", "NewService"), configJson, platformInterface)
            ?: throw IllegalStateException(
                "Libbox.NewService(config, platform) method not found. Static methods: " +
                    allMethods(libbox)
                        .filter { Modifier.isStatic(it.modifiers) }
                        .map { method ->
                            "${method.name}(${method.parameterTypes.joinToString(",") { it.simpleName }})"
                        }
                        .distinct()
                        .sorted()
                        .joinToString("; ")
                        .take(900)
            )
        // A null result from the factory is treated the same as a missing factory.
        return invokeStatic(serviceMethod, configJson, platformInterface) ?: throw IllegalStateException("Libbox.NewService returned null")
    }

    private fun createCommandServer(libbox: Class<*>, handler: Any, platformInterface: Any?): Any {
        // Try the static factories first, then the CommandServer constructors.
        findStaticMethod(libbox, setOf("newCommandServer", "NewCommandServer"), handler, platformInterface)?.let { method ->
            return invokeStatic(method, handler, platformInterface) ?: throw IllegalStateException("Libbox.NewCommandServer returned null")
        }

        // The Int 512 also matches a primitive long parameter; coerceArgs then converts it before
        // the call.
        findStaticMethod(libbox, setOf("newCommandServer", "NewCommandServer"), handler, 512)?.let { method ->
            return invokeStatic(method, handler, 512) ?: throw IllegalStateException("Libbox.NewCommandServer returned null")
        }

        findStaticMethod(libbox, setOf("newCommandServer", "NewCommandServer"), filesDir.absolutePath, handler, 512)?.let { method ->
            return invokeStatic(method, filesDir.absolutePath, handler, 512) ?: throw IllegalStateException("Libbox.NewCommandServer returned null")
        }

        val commandServerClass = findLibboxClass("CommandServer")
        commandServerClass.constructors.firstOrNull { constructor ->
            constructor.parameterTypes.size == 2 && areParamsCompatible(constructor.parameterTypes, arrayOf(handler, platformInterface))
        }?.let { constructor ->
            return constructor.newInstance(handler, platformInterface)
        }

        commandServerClass.constructors.firstOrNull { constructor ->
            constructor.parameterTypes.size == 2 && areParamsCompatible(constructor.parameterTypes, arrayOf(handler, 512))
        }?.let { constructor ->
            return constructor.newInstance(handler, 512)
        }

        throw IllegalStateException("CommandServer constructor/factory not found")
    }

    private fun markRunning(reason: String, profileName: String = "") {
        // Checked before the compare-and-set so a TUN opened during or after a stop never reports
        // RUNNING.
        if (stopping.get()) return
        // compareAndSet makes onServiceStarted and the RUNNING log happen once per run, even if
        // openTun is called again.
        if (running.compareAndSet(false, true)) {
            AmigoXrayManager.onServiceStarted()
            val suffix = if (profileName.isBlank()) "" else " profile=$profileName"
            LogRepository.log("Stealth runtime RUNNING: reason=$reason$suffix")
        }
    }

    /**
     * Synchronized so onDestroy and the coroutine stops cannot tear down the same server or
     * descriptor at the same time.
     */
    @Synchronized
    internal fun stopCoreInternal(reason: String) {
        // A reload keeps stopping as it is, so a start that follows can still be marked running.
        if (reason != "reload_before_start") stopping.set(true)
        // getAndSet returns the old value, so the final log can tell whether anything was running.
        val wasRunning = running.getAndSet(false)
        deactivateLibboxIfAvailable()

        // Each reference is read and nulled before it is closed, so a second call finds nothing
        // left to close.
        val server = commandServer
        commandServer = null
        if (server != null) {
            // Each close step has its own runCatching, so a failing or missing method does not
            // skip the steps after it.
            runCatching { invokeNoArgIfExists(server, "closeService") }
            runCatching { invokeNoArgIfExists(server, "stop") }
            runCatching { invokeNoArgIfExists(server, "close") }
        }

        val service = boxService
        boxService = null
        if (service != null) {
            runCatching { invokeNoArg(service, "stop") }
            runCatching { invokeNoArg(service, "close") }
        }

        val parcelFd = tunFd
        tunFd = null
        // tunFd is nulled by openTun after establish, so this path only closes a descriptor that
        // was never detached.
        runCatching { parcelFd?.close() }

        val rawFd = tunRawFd
        tunRawFd = -1
        // adoptFd wraps the raw int in a ParcelFileDescriptor that owns it, and closing the
        // wrapper closes the descriptor the core received.
        if (rawFd >= 0) runCatching { ParcelFileDescriptor.adoptFd(rawFd).close() }

        // Called on every stop, even when nothing was running.
        AmigoXrayManager.onServiceStopped()
        // The stop is logged only if something was actually torn down, so repeated stops stay
        // quiet.
        if (wasRunning || service != null || server != null || parcelFd != null || rawFd >= 0) {
            LogRepository.log("Stealth runtime stopped: reason=$reason")
        }
    }

    /**
     * Stops and then closes a service, and each call's failure is ignored on its own.
     */
    private fun closeBoxService(service: Any?) {
        if (service == null) return
        runCatching { invokeNoArg(service, "stop") }
        runCatching { invokeNoArg(service, "close") }
    }

    private fun deactivateLibboxIfAvailable() {
        runCatching {
            val libbox = findLibboxClass()
            // A missing deactivate method is not an error; the whole lookup and call are inside
            // runCatching, so failures are swallowed too.
            val deactivateMethod = findStaticMethod(libbox, setOf("deactivate", "Deactivate")) ?: return
            invokeStatic(deactivateMethod)
        }
    }

    private fun findLibboxClass(simpleName: String = "Libbox"): Class<*> {
        // Tried in this order; the first class that loads wins, and every load failure is
        // swallowed until the final exception.
        val names = listOf(
            "io.nekohasekai.libbox.$simpleName",
            "libbox.$simpleName"
        )
        for (name in names) {
            try {
                return Class.forName(name)
            } catch (_: Throwable) {
            }
        }
        throw IllegalStateException("libbox class not found: ${names.joinToString()}")
    }

    /**
     * Joins public methods, including inherited ones, with all methods declared on the class
     * itself, including private ones; a duplicate is kept once, keyed by name and parameter type
     * names.
     */
    private fun allMethods(clazz: Class<*>): List<Method> =
        (clazz.methods.toList() + clazz.declaredMethods.toList())
            .distinctBy { method -> method.name + method.parameterTypes.joinToString(",") { it.name } }

    /**
     * The name match ignores case, so one call covers both the lowerCamel and UpperCamel spellings
     * of a binding.
     */
    private fun findStaticMethod(clazz: Class<*>, names: Set<String>, vararg args: Any?): Method? =
        allMethods(clazz).firstOrNull { method ->
            names.any { method.name.equals(it, ignoreCase = true) } &&
                Modifier.isStatic(method.modifiers) &&
                areParamsCompatible(method.parameterTypes, args)
        }

    private fun areParamsCompatible(types: Array<out Class<*>>, args: Array<out Any?>): Boolean {
        // Arity must match exactly; there is no varargs or default-argument handling.
        if (types.size != args.size) return false
        return types.indices.all { index -> isParamCompatible(types[index], args[index]) }
    }

    private fun isParamCompatible(type: Class<*>, arg: Any?): Boolean {
        // null fits any reference parameter but never a primitive.
        if (arg == null) return !type.isPrimitive
        if (type.isPrimitive) {
            return when (type) {
                // Any Number is accepted for numeric primitives; for example, a Long for an int
                // parameter is allowed here and narrowed by coerceArgs before the call.
                Int::class.javaPrimitiveType -> arg is Int || arg is Number
                Long::class.javaPrimitiveType -> arg is Long || arg is Number
                Boolean::class.javaPrimitiveType -> arg is Boolean
                Float::class.javaPrimitiveType -> arg is Float || arg is Number
                Double::class.javaPrimitiveType -> arg is Double || arg is Number
                else -> true
            }
        }
        // A boxed numeric parameter such as Integer also accepts any Number, but coerceArgs only
        // converts values for primitive parameters.
        return type.isInstance(arg) || Number::class.java.isAssignableFrom(type) && arg is Number
    }

    private fun invokeStatic(method: Method, vararg args: Any?): Any? {
        // Arguments are coerced against the method's own parameter types before invoking with no
        // target object.
        return invokeMethod(method, target = null, *coerceArgs(method.parameterTypes, args))
    }

    /**
     * Looks up the first method with a case-insensitive name and compatible arguments; it throws
     * if there is none, and the invoked method's result is dropped.
     */
    private fun invokeInstance(target: Any, methodName: String, vararg args: Any?) {
        val method = allMethods(target.javaClass).firstOrNull {
            it.name.equals(methodName, ignoreCase = true) && areParamsCompatible(it.parameterTypes, args)
        } ?: throw IllegalStateException("${target.javaClass.simpleName}.$methodName method not found")
        invokeMethod(method, target, *coerceArgs(method.parameterTypes, args))
    }

    private fun invokeNoArg(target: Any, methodName: String) {
        val method = allMethods(target.javaClass).firstOrNull {
            it.name.equals(methodName, ignoreCase = true) && it.parameterTypes.isEmpty()
        } ?: throw IllegalStateException("${target.javaClass.simpleName}.$methodName method not found")
        invokeMethod(method, target)
    }

    /**
     * Same lookup as invokeNoArg, but a missing method is a silent no-op instead of an error.
     */
    private fun invokeNoArgIfExists(target: Any, methodName: String) {
        val method = allMethods(target.javaClass).firstOrNull {
            it.name.equals(methodName, ignoreCase = true) && it.parameterTypes.isEmpty()
        } ?: return
        invokeMethod(method, target)
    }

    private fun invokeMethod(method: Method, target: Any?, vararg args: Any?): Any? {
        // Needed so methods that are not public, which allMethods may return, can be invoked.
        method.isAccessible = true
        return try {
            method.invoke(target, *args)
        } catch (invocationTarget: InvocationTargetException) {
            // Unwraps the reflection wrapper so callers and describeThrowable see the exception
            // the library actually threw.
            throw invocationTarget.targetException ?: invocationTarget
        }
    }

    /**
     * Only primitive int, long, float and double parameters are converted; for example, 512
     * becomes 512L for a long parameter, and every other argument passes through unchanged.
     */
    private fun coerceArgs(types: Array<out Class<*>>, args: Array<out Any?>): Array<Any?> =
        args.mapIndexed { index, arg ->
            val type = types[index]
            when {
                arg is Number && (type == Int::class.javaPrimitiveType) -> arg.toInt()
                arg is Number && (type == Long::class.javaPrimitiveType) -> arg.toLong()
                arg is Number && (type == Float::class.javaPrimitiveType) -> arg.toFloat()
                arg is Number && (type == Double::class.javaPrimitiveType) -> arg.toDouble()
                else -> arg
            }
        }.toTypedArray()

    private fun describeThrowable(throwable: Throwable): String {
        val actual = (throwable as? InvocationTargetException)?.targetException ?: throwable
        // Falls back to the exception's toString when the message is blank, so the log line is
        // never just a class name and a colon.
        val message = actual.message.orEmpty().ifBlank { actual.toString() }
        return "${actual.javaClass.simpleName}: $message"
    }

    /**
     * Every PlatformInterface call from the core goes into handlePlatformCall; this proxy holds no
     * state of its own.
     */
    private fun createPlatformInterfaceProxy(): Any {
        val platformInterfaceClass = findLibboxClass("PlatformInterface")
        return Proxy.newProxyInstance(
            platformInterfaceClass.classLoader,
            arrayOf(platformInterfaceClass)
        ) { _, method, args ->
            handlePlatformCall(method, args)
        }
    }

    private fun handlePlatformCall(method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "openTun", "OpenTun" -> openTun(args?.firstOrNull())
        "writeLog", "WriteLog", "writeDebugMessage" -> {
            args?.firstOrNull()?.toString().orEmpty().takeIf { it.isNotBlank() }?.let {
                LogRepository.log("Stealth core: $it")
            }
            null
        }
        "useProcFS", "UseProcFS" -> Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        "underNetworkExtension", "includeAllNetworks", "UnderNetworkExtension", "IncludeAllNetworks", "isNetworkExtension" -> false
        "usePlatformAutoDetectInterfaceControl", "UsePlatformAutoDetectInterfaceControl" -> true
        "protect", "protectSocket", "protectFd", "autoDetectInterfaceControl", "Protect", "ProtectFd", "ProtectSocket", "platformAutoDetectInterfaceControl", "AutoDetectInterfaceControl" -> {
            // A missing or non-numeric first argument becomes -1, which is never passed to protect
            // and yields false.
            val fd = (args?.firstOrNull() as? Number)?.toInt() ?: -1
            // VpnService.protect keeps the core's own socket outside the tunnel, so its traffic is
            // not routed back into the TUN.
            val result = fd >= 0 && protect(fd)
            if (fd >= 0) LogRepository.log("Stealth protected core socket fd=$fd ok=$result callback=${method.name}")
            // The result is returned only for Boolean return types; other signatures get null.
            if (method.returnType == Boolean::class.javaPrimitiveType || method.returnType == Boolean::class.javaObjectType) result else null
        }
        "packageNameByUid", "PackageNameByUid", "getPackageNameByUid" -> packageNameByUid((args?.firstOrNull() as? Number)?.toInt() ?: 0)
        "uidByPackageName", "UIDByPackageName", "getUidByPackageName" -> uidByPackageName(args?.firstOrNull()?.toString().orEmpty())
        "findConnectionOwner", "FindConnectionOwner" -> findConnectionOwner(args, method.returnType)
        "getInterfaces", "GetInterfaces" -> emptyIteratorProxy(method.returnType)
        "SystemCertificates", "systemCertificates" -> emptyIteratorProxy(method.returnType)
        "clearDNSCache", "ClearDNSCache", "reset", "readWIFIState", "ReadWIFIState", "sendNotification", "SendNotification", "startDefaultInterfaceMonitor", "closeDefaultInterfaceMonitor", "StartDefaultInterfaceMonitor", "CloseDefaultInterfaceMonitor", "localDNSTransport", "LocalDNSTransport", "getSystemProxyStatus" -> null
        else -> defaultReturnValue(method.returnType)
    }

    private fun handleCommandServerCallback(method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "serviceStop", "postServiceClose", "PostServiceClose" -> {
            LogRepository.log("Stealth core requested service stop: callback=${method.name}")
            // Teardown runs on the IO scope so the core's callback returns at once instead of
            // waiting for the core to be stopped from inside its own callback.
            serviceScope.launch {
                stopCoreInternal("core_service_stop_callback")
                stopSelf()
            }
            null
        }
        "serviceReload", "ServiceReload" -> null
        "writeLog", "WriteLog", "writeDebugMessage" -> {
            args?.firstOrNull()?.toString().orEmpty().takeIf { it.isNotBlank() }?.let {
                LogRepository.log("Stealth core: $it")
            }
            null
        }
        "getSystemProxyStatus", "GetSystemProxyStatus", "setSystemProxyEnabled", "SetSystemProxyEnabled", "triggerNativeCrash", "TriggerNativeCrash" -> null
        "connectSSHAgent", "ConnectSSHAgent" -> -1
        else -> defaultReturnValue(method.returnType)
    }

    private fun openTun(options: Any?): Int {
        // A non-null Intent from prepare means the user has not granted VPN consent; the exception
        // is thrown back into the core's openTun call.
        if (prepare(this) != null) {
            throw IllegalStateException("android: missing VPN permission")
        }

        // The first getter that yields a number or a numeric string wins; with no options or no
        // such getter the MTU is 1280.
        val mtu = readIntOption(options, 1280, "getMtu", "GetMTU", "mtu", "MTU")
        LogRepository.log("Stealth openTun requested: mtu=$mtu")

        val builder = Builder()
            .setSession("RalleZo Stealth")
            .setMtu(mtu)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Keeps this app's own traffic, including the core's outbound connections, out of the TUN,
        // so it does not loop back into the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
            .onSuccess { LogRepository.log("Stealth Android VPN excludes own package from TUN to prevent core routing loop: $packageName") }
            .onFailure { throwable -> LogRepository.log("Stealth own-package TUN exclusion failed: ${throwable.javaClass.simpleName}: ${throwable.message}") }

        val addedIpv4 = addIpPrefixes(
            builder = builder,
            iterator = iteratorOption(options, "getInet4Address", "inet4Address", "getInet4AddressIterator"),
            address = true
        )
        // A fixed /30 address is used only when the core supplied no usable IPv4 address, since
        // establish needs at least one address.
        if (!addedIpv4) {
            builder.addAddress("172.19.0.1", 30)
        }

        addDnsServers(
            builder = builder,
            iterator = iteratorOption(options, "getDnsServerAddress", "dnsServerAddress", "getDNSServerAddress", "DNSServerAddress")
        )

        val addedRoute = addIpPrefixes(
            builder = builder,
            iterator = iteratorOption(options, "getInet4RouteAddress", "inet4RouteAddress", "getInet4RouteRange", "inet4RouteRange"),
            address = false
        )
        // Without core-supplied routes the all-IPv4 default route is added, so all IPv4 traffic of
        // the other apps enters the tunnel.
        if (!addedRoute) {
            builder.addRoute("0.0.0.0", 0)
        }

        // establish returns null when the app is no longer the prepared VPN app; this surfaces to
        // the core as an openTun failure.
        val fd = builder.establish() ?: throw IllegalStateException("android: VPN permission was revoked")
        tunFd = null
        // detachFd passes ownership of the raw descriptor to the caller; the wrapper no longer
        // closes it, so stopCoreInternal must close tunRawFd itself.
        val detachedFd = fd.detachFd()
        tunRawFd = detachedFd
        LogRepository.log("Stealth Android TUN established: detached_fd=$detachedFd")
        // RUNNING is reported only after the TUN exists, so the core starting alone never marks
        // the service running.
        markRunning("android_tun_established")
        return detachedFd
    }

    private fun addDnsServers(builder: Builder, iterator: Any?) {
        // Collects the iterator's items and, separately, any value or getValue result from the
        // iterator object itself; blanks and duplicates are dropped.
        val dnsServers = collectIteratorValues(iterator)
            .mapNotNull { it.toString().trim().takeIf { value -> value.isNotBlank() } }
            .plus(readStringOption(iterator, "", "value", "Value", "getValue", "GetValue").trim().takeIf { it.isNotBlank() })
            .filterNotNull()
            .distinct()
        // A fixed DNS server is added when the core gave none.
        if (dnsServers.isEmpty()) {
            builder.addDnsServer("172.19.0.2")
            return
        }
        dnsServers.forEach { dnsServer ->
            runCatching { builder.addDnsServer(dnsServer) }
        }
    }

    /**
     * Shared by addresses and routes; the result is true only if at least one add succeeded, which
     * tells openTun whether to apply its fallback.
     */
    private fun addIpPrefixes(builder: Builder, iterator: Any?, address: Boolean): Boolean {
        var added = false
        collectIteratorValues(iterator).forEach { prefix ->
            val value = readStringOption(prefix, "", "address", "getAddress")
            val length = readIntOption(prefix, -1, "prefix", "getPrefix")
            // Entries with a blank address or a negative prefix length (the -1 default when no
            // prefix getter answers) are skipped without an error.
            if (value.isNotBlank() && length >= 0) {
                runCatching {
                    if (address) builder.addAddress(value, length) else builder.addRoute(value, length)
                    added = true
                }
            }
        }
        return added
    }

    private fun findConnectionOwner(args: Array<out Any?>?, returnType: Class<*>): Any? {
        val uid = resolveConnectionOwnerUid(args)
        return when (returnType) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> uid
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> uid.toLong()
            // For a String return type the UID is turned into the first package name for that UID,
            // or an empty string when no owner was found.
            String::class.java -> if (uid >= 0) packageNameByUid(uid) else ""
            else -> defaultReturnValue(returnType)
        }
    }

    private fun resolveConnectionOwnerUid(args: Array<out Any?>?): Int {
        // getConnectionOwnerUid exists only from Android Q, so older versions always report no
        // owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return INVALID_OWNER_UID

        // Arguments are read by position: protocol, source address, source port, destination
        // address, destination port.
        val ipProtocol = normalizeProtocol(args?.getOrNull(0))
        val sourceAddress = args?.getOrNull(1)?.toString().orEmpty().trim()
        val sourcePort = (args?.getOrNull(2) as? Number)?.toInt() ?: -1
        val destinationAddress = args?.getOrNull(3)?.toString().orEmpty().trim()
        val destinationPort = (args?.getOrNull(4) as? Number)?.toInt() ?: -1
        if (ipProtocol <= 0 || sourceAddress.isBlank() || destinationAddress.isBlank()) return INVALID_OWNER_UID
        // Both ports must be in 1..65535; a missing port arrives as -1 and fails this check.
        if (sourcePort !in 1..65535 || destinationPort !in 1..65535) return INVALID_OWNER_UID

        return runCatching {
            val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return@runCatching INVALID_OWNER_UID
            val local = InetSocketAddress(InetAddress.getByName(sourceAddress.stripAddressBrackets()), sourcePort)
            val remote = InetSocketAddress(InetAddress.getByName(destinationAddress.stripAddressBrackets()), destinationPort)
            // Any failure, such as an unparsable address or a security exception, turns into
            // INVALID_OWNER_UID through getOrDefault.
            connectivityManager.getConnectionOwnerUid(ipProtocol, local, remote)
        }.getOrDefault(INVALID_OWNER_UID)
    }

    private fun normalizeProtocol(value: Any?): Int {
        if (value is Number) return value.toInt()
        if (value is String) {
            // Names are trimmed and lower-cased, so " TCP " maps to IPPROTO_TCP; a numeric string
            // is passed through as is, and anything else becomes -1, which the caller rejects.
            return when (value.trim().lowercase(Locale.US)) {
                "tcp", "ipproto_tcp" -> OsConstants.IPPROTO_TCP
                "udp", "ipproto_udp" -> OsConstants.IPPROTO_UDP
                else -> value.toIntOrNull() ?: -1
            }
        }
        return -1
    }

    /**
     * Removes the brackets around a bracketed IPv6 literal so InetAddress.getByName can parse it.
     */
    private fun String.stripAddressBrackets(): String = removePrefix("[").removeSuffix("]")

    /**
     * Returns the first non-null result among the candidate no-arg getters, in the order given.
     */
    private fun iteratorOption(target: Any?, vararg names: String): Any? {
        if (target == null) return null
        names.forEach { name ->
            callNoArg(target, name)?.let { return it }
        }
        return null
    }

    private fun collectIteratorValues(iterator: Any?): List<Any> {
        if (iterator == null) return emptyList()
        // Plain Java iterables are used directly with nulls removed; anything else is treated as
        // an object with hasNext and next methods.
        if (iterator is Iterable<*>) return iterator.filterNotNull()
        val result = mutableListOf<Any>()
        // Stops after 512 items, or earlier when hasNext is false or not a Boolean or next returns
        // null, so a faulty iterator cannot loop forever.
        repeat(512) {
            val hasNext = callNoArg(iterator, "hasNext") as? Boolean ?: return result
            if (!hasNext) return result
            val value = callNoArg(iterator, "next") ?: return result
            result.add(value)
        }
        return result
    }

    private fun emptyIteratorProxy(returnType: Class<*>): Any? {
        // Only interfaces can be proxied, so any class return type gets null.
        if (!returnType.isInterface) return null
        // hasNext always reports false, so the core sees an empty sequence; any other method falls
        // back to defaultReturnValue.
        return Proxy.newProxyInstance(returnType.classLoader, arrayOf(returnType)) { _, m, _ ->
            when (m.name) {
                "hasNext" -> false
                "next" -> null
                else -> defaultReturnValue(m.returnType)
            }
        }
    }

    private fun callNoArg(target: Any, name: String): Any? {
        val method = allMethods(target.javaClass).firstOrNull {
            it.name.equals(name, ignoreCase = true) && it.parameterTypes.isEmpty()
        } ?: return null
        // A failing getter is reported as null, the same as a missing one, so option readers
        // simply move on to the next name.
        return runCatching { invokeMethod(method, target) }.getOrNull()
    }

    private fun readStringOption(target: Any?, defaultValue: String, vararg names: String): String {
        if (target == null) return defaultValue
        for (name in names) {
            val value = callNoArg(target, name)?.toString()?.trim()
            // Blank results count as absent and the next name is tried.
            if (!value.isNullOrBlank()) return value
        }
        return defaultValue
    }

    private fun readIntOption(target: Any?, defaultValue: Int, vararg names: String): Int {
        if (target == null) return defaultValue
        for (name in names) {
            when (val value = callNoArg(target, name)) {
                is Number -> return value.toInt()
                is String -> value.toIntOrNull()?.let { return it }
            }
        }
        return defaultValue
    }

    private fun readBooleanOption(target: Any?, defaultValue: Boolean, vararg names: String): Boolean {
        if (target == null) return defaultValue
        for (name in names) {
            when (val value = callNoArg(target, name)) {
                is Boolean -> return value
                is String -> return value.equals("true", ignoreCase = true) || value == "1"
            }
        }
        return defaultValue
    }

    private fun packageNameByUid(uid: Int): String =
        runCatching { packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty() }.getOrDefault("")

    private fun uidByPackageName(name: String): Int {
        // Blank or unknown names give 0; other exceptions from the package manager propagate to
        // the proxy caller.
        if (name.isBlank()) return 0
        return try {
            packageManager.getApplicationInfo(name, 0).uid
        } catch (_: PackageManager.NameNotFoundException) {
            0
        }
    }

    private fun setFieldOrSetterIfExists(target: Any, name: String, value: Any?) {
        // Builds the UpperCamel form, for example "autoRedirect" becomes "AutoRedirect", to match
        // Go-style binding names.
        val capitalized = name.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(Locale.US) else char.toString()
        }
        val candidates = listOf(name, capitalized)
        for (candidateName in candidates) {
            runCatching {
                val field = target.javaClass.runCatching {
                    // Public fields, including inherited ones, are tried first; then fields
                    // declared on the class itself, matched ignoring case.
                    getField(candidateName)
                }.getOrNull() ?: target.javaClass.declaredFields.firstOrNull { it.name.equals(candidateName, ignoreCase = true) }
                if (field != null) {
                    field.isAccessible = true
                    field.set(target, coerceSingleValue(field.type, value))
                    // Returning from inside runCatching ends the whole function; a failed set is
                    // swallowed and the next candidate is tried.
                    return
                }
            }
        }

        // Setters are tried only when no field could be set; if neither exists, the call does
        // nothing.
        for (candidateName in listOf("set$capitalized", "Set$capitalized")) {
            val method = allMethods(target.javaClass).firstOrNull { method ->
                method.name.equals(candidateName, ignoreCase = true) &&
                    method.parameterTypes.size == 1 &&
                    isParamCompatible(method.parameterTypes[0], value)
            } ?: continue
            runCatching {
                val paramType = method.parameterTypes[0]
                invokeMethod(method, target, coerceSingleValue(paramType, value))
                return
            }
        }
    }

    private fun coerceSingleValue(type: Class<*>, value: Any?): Any? = when (type) {
        // Booleans pass through; the strings "true" or "1" give true, and anything else, including
        // null, gives false.
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: (value as? String)?.let { it.equals("true", ignoreCase = true) || it == "1" } ?: false
        // null or an unparsable value gives 0, because null.toString() is the text "null", which
        // does not parse.
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as? Number)?.toInt() ?: value.toString().toIntOrNull() ?: 0
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number)?.toLong() ?: value.toString().toLongOrNull() ?: 0L
        else -> value
    }

    private fun defaultReturnValue(type: Class<*>): Any? = when {
        // Both void and Kotlin Unit return types get null.
        type == Void.TYPE || type == Unit.javaClass -> null
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> false
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> 0
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> 0L
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> 0f
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> 0.0
        type == String::class.java -> ""
        // Every interface return type, not just iterators, gets the empty proxy, whose own methods
        // again fall back here.
        type.isInterface -> emptyIteratorProxy(type)
        else -> runCatching { type.getDeclaredConstructor().newInstance() }.getOrNull()
    }

    private fun startAsForeground(profileName: String) {
        val notification = createNotification(profileName)
        // From Android 14 the special-use foreground type is passed; older versions pass type 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, 0)
        }
    }

    private fun createNotification(profileName: String): Notification {
        // Tapping the notification opens MainActivity; the pending intent is immutable, and an
        // existing one for request code 0 is updated.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle("RalleZo Stealth")
            .setContentText(profileName.ifBlank { "VPN подключен" })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .build()
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "RalleZo Stealth",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

}
