package zw.co.zimbiz

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import com.google.zxing.client.android.Intents
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow
import zw.co.zimbiz.stubs.FolderProvider
import zw.co.zimbiz.stubs.PairedPrinter
import zw.co.zimbiz.stubs.PdfWriter
import zw.co.zimbiz.stubs.PrintSpooler

/**
 * The start command (see README): Android's start of the app inside Robolectric — BizApplication,
 * then MainActivity — then the steps in -Dsteps, separated by ';':
 * `type:Label=text` puts text into the field with that label (split at the last `=`), `click:Text`
 * clicks what shows that text (or is described by it), in the open dialog first; `pick:path` answers
 * the open document picker with that file (or folder), `scan:code` the barcode scanner with that
 * code, `biometric:ok` or `biometric:cancel` the biometric prompt; `shot:name` writes a screenshot.
 * After each step the screen's text is printed, then what the paired stand-in printer printed (kept
 * in target/printer.bin), then what the app handed on to other apps or to the print service (files
 * copied to target/shared); the last screen is written to target/screens/screen.png. Permissions
 * that a step asks for are granted, as the user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi", shadows = [PdfWriter::class, PrintSpooler::class])
class LaunchApp {
    // The manifest's androidx-startup provider, which Robolectric doesn't start: on a device it
    // starts WorkManager when the process starts, before the activity.
    init { Robolectric.setupContentProvider(InitializationProvider::class.java) }

    /**
     * The rule starts MainActivity before start() runs, so the init block has already set up the
     * startup provider.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Every output goes under -Dzimbiz.out, or "target" when it is not set.
     */
    private val target = File(System.getProperty("zimbiz.out", "target"))
    private val out = File(target, "screens")
    private val printed = File(target, "printer.bin")
    private val shared = File(target, "shared").also { PrintSpooler.folder = it }
    private lateinit var printer: PairedPrinter
    /**
     * Robolectric keeps the last permission request after it is answered, so this holds the one
     * already answered and allow() skips it by identity.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * How many bytes of printer.bin have already been printed.
     */
    private var shown = 0

    /**
     * Lets work that the step started off the main thread (saving, PIN hashing, loading) and the
     * main thread's timers (Robolectric's clock only moves when told) reach the screen: waits until
     * the screen's text has stayed the same for 1.5 s, at most 15 s.
     */
    private fun settle() {
        var last = screenText()
        var still = 0
        val deadline = System.currentTimeMillis() + 15_000
        // Six unchanged polls of 250 ms make 1.5 s, and any change resets the count. The 15 s
        // deadline ends a screen that keeps changing, such as a clock.
        while (still < 6 && System.currentTimeMillis() < deadline) {
            // The real sleep lets background threads run, and idleFor moves the main looper's
            // clock by the same 250 ms.
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            val now = screenText()
            if (now == last) still++ else { still = 0; last = now }
        }
    }

    private fun shot(name: String) {
        // Settling first means the shot shows the finished screen, not one frame mid-update.
        settle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // The open dialogs' windows over the page, the page dimmed behind them as the screen shows it.
        for (window in WindowManagerGlobal.getInstance().windowViews.filter { it !== view && it.isShown }) {
            // The dim is drawn before the dialog's own window, so only what lies behind it
            // darkens. A dimAmount of 0.6 is 60% black.
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            // Placed by its gravity on the screen, as the window manager places it.
            val at = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, view.width, view.height), it) }
            // Save and restore undo this window's translate, so the next window is placed from the
            // origin again.
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT $file")
    }

    private fun screenText(): List<String> {
        // Waiting for idle lets pending recomposition reach the semantics tree before it is read.
        rule.waitForIdle()
        // The unmerged tree lists each Text on its own, not folded into its parent. A field's text
        // shows in brackets, and empty fields are left out.
        return rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" })
        }
    }

    /**
     * The first node that [matcher] finds in the open dialog, or on the page when the dialog has none;
     * a list that shows only part of its items (a list box's) is scrolled to it first.
     */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Only when nothing matches: a lazy list does not compose its off-screen items, so each
        // scrollable list is asked to bring the item in. A list that does not hold it throws,
        // which is ignored.
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
        }
        // The dialog comes first, so a label found both in the dialog and on the page behind it
        // hits the dialog.
        return rule.onAllNodes(matcher and hasAnyAncestor(isDialog())).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.onFirst()
            ?: rule.onAllNodes(matcher).onFirst()
    }

    /**
     * Answers the activity that the app started for a result (a document picker, the barcode
     * scanner) as the device's would.
     */
    private fun answer(result: (request: Intent) -> Intent) {
        val activity = shadowOf(rule.activity)
        // Fails the step when the app has started nothing for a result.
        val request = checkNotNull(activity.nextStartedActivityForResult) { "Nothing waits for an answer" }.intent
        // The result is delivered on the main thread, where the activity's result callbacks run.
        rule.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, result(request)) }
    }

    /** The picker's answer: [file]'s folder, through the folder stand-in, or the file itself. */
    private fun picked(request: Intent, file: File): Uri {
        if (request.action == Intent.ACTION_OPEN_DOCUMENT_TREE) return FolderProvider.install(file.apply { mkdirs() })
        file.parentFile?.mkdirs()
        // A plain file URI has no streams in Robolectric's content resolver. Registering both lets
        // the app read an imported file and write an exported one.
        return Uri.fromFile(file).also { uri ->
            shadowOf(rule.activity.contentResolver).apply {
                registerInputStreamSupplier(uri) { FileInputStream(file) }
                registerOutputStreamSupplier(uri) { FileOutputStream(file) }
            }
        }
    }

    /** Grants the permissions that the step asked for, as the user taps Allow on a device. */
    private fun allow() {
        val request = shadowOf(rule.activity).lastRequestedPermission?.takeIf { it !== answered } ?: return
        answered = request
        // Granting on the application makes permission checks pass. The callback below then gives
        // the app the answer as a device would.
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
    }

    /** Prints the screen's text, then the text of what the printer printed since it was last shown. */
    private fun printScreen(title: String) {
        settle()
        println("---- $title ----\n" + screenText().joinToString("\n"))
        val bytes = printed.readBytes()
        // With 120 bytes in the file and shown at 80, bytes 80 to 119 are printed.
        if (bytes.size > shown) println("---- printer ----\n" + PairedPrinter.text(bytes.copyOfRange(shown, bytes.size)))
        shown = bytes.size
        handedOn()
    }

    /**
     * Does the other app's part of what the app handed on since the last step: prints each started
     * intent's action, type, data and text (a chooser's inner intent's), copies a file that it carries
     * into target/shared, and prints what the print service stand-in printed.
     */
    private fun handedOn() {
        // Each call takes the next started intent until none is left, so every intent is handled
        // once.
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        if (started.isEmpty() && PrintSpooler.jobs.isEmpty()) return
        println("---- handed on ----")
        for (outer in started) {
            val intent = if (outer.action == Intent.ACTION_CHOOSER) outer.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else outer
            println(listOfNotNull(intent.action, intent.type, intent.data).joinToString(" "))
            // A WhatsApp link carries its message in the link's text.
            (intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.data?.takeIf { it.isHierarchical }?.getQueryParameter("text"))?.let(::println)
            // Only a stream extra or a content: data URI is copied; anything else is just printed.
            val file = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: intent.data?.takeIf { it.scheme == "content" } ?: continue
            // The copy is named by the URI's last segment, so a later file with the same name
            // replaces it.
            val copy = File(shared.apply { mkdirs() }, file.lastPathSegment!!)
            rule.activity.contentResolver.openInputStream(file)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            println("file $copy")
        }
        PrintSpooler.jobs.forEach(::println)
        // Clearing leaves the next step to print only its own print jobs.
        PrintSpooler.jobs.clear()
    }

    @Test
    fun start() {
        // Built here, because the paired printer needs the launched activity.
        printer = PairedPrinter(rule.activity, printed)
        // A device with a strong biometric enrolled, whose prompt `biometric:` answers.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        printScreen("start")
        // An empty or unset -Dsteps gives only the start screen and the final screenshot.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Only the first ':' splits, so an argument may contain ':'. A step with no ':' gets
            // an empty argument.
            val (command, argument) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            printer.connect()
            // For type, "Price=5" fills the field labelled "Price" with "5". A label may contain
            // '=', the text may not.
            when (command) {
                "type" -> find(hasSetTextAction() and hasText(argument.substringBeforeLast('=')))
                    .apply { runCatching { performScrollTo() } }.performTextReplacement(argument.substringAfterLast('='))
                // A click goes to the node's own click action where it has one, as a screen reader's does, so
                // that a message bar over the node doesn't take it.
                "click" -> find(hasText(argument) or hasContentDescription(argument)).apply { runCatching { performScrollTo() } }.run {
                    if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
                }
                "pick" -> answer { Intent().setData(picked(it, File(argument).absoluteFile)) }
                "scan" -> answer { Intent().putExtra(Intents.Scan.RESULT, argument) }
                // The owner's finger, or the prompt's negative button ("Use PIN"), as the device reports it.
                "biometric" -> when (argument) {
                    "ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON, ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText.toString(),
                    )
                    else -> error("Unknown step $step")
                }
                "shot" -> shot(argument.ifEmpty { "step" })
                else -> error("Unknown step $step")
            }
            // Permissions are granted before the screen is printed, so the print shows what the
            // app did once allowed.
            allow()
            printScreen(step)
        }
        // The last screen is always written as screen.png.
        shot("screen")
    }
}
