/*
 * Shows onboarding or the shell, and ties playback and downloads to the activity's lifecycle. Root
 * turns the profiles view model's loaded state into profilesLoaded, profiles and loadedProfileId.
 * It derives shellReady from them and keeps a providerLoginRequired flag that its effects set and
 * clear. The Box then shows nothing, Onboarding or OwnTVShell over an optional blurred backdrop.
 * onStop and onDestroy stop and free the players only when the activity really leaves, not when it
 * is recreated. produceBlurredBackdrop decodes and shrinks the background picture off the main
 * thread.
 */
package tv.own.owntv

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel
import tv.own.owntv.features.profiles.ProfilesViewModel
import tv.own.owntv.features.setup.Onboarding
import tv.own.owntv.features.setup.PanelProviderSync
import tv.own.owntv.features.shell.OwnTVShell
import tv.own.owntv.features.shell.ShellViewModel
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngines
import tv.own.owntv.ui.theme.BlurredBackdrop
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageZoom

/** The launcher activity: onboarding while setup or the provider login is needed, otherwise the shell. */
class MainActivity : ComponentActivity() {
    /** Set once the first destination has drawn. */
    var contentReady = false

    private val localeStore: LocaleStore by lazy(LocaleStoreInjector(this, null, null))
    private val shellVm: ShellViewModel by lazy(ShellViewModelFactory(this, null, null, null))
    private val player: OwnTVPlayer by lazy(OwnTVPlayerInjector(this, null, null))
    private val heroPreview: HeroPreviewEngine by lazy(HeroPreviewEngineInjector(this, null, null))
    private val livePreview: LivePreviewEngine by lazy(LivePreviewEngineInjector(this, null, null))
    private val engines: PlaybackEngines by lazy(PlaybackEnginesInjector(this, null, null))

    // The app's own language, when the user chose one, applies to everything the activity shows.
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so this first read of localeStore is where its
        // lazy initializer runs, and every resource lookup afterwards goes through the wrapped
        // context.
        super.attachBaseContext(localeStore.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both launches belong to lifecycleScope, so they are cancelled if the activity is
        // destroyed before they finish.
        lifecycleScope.launch { probeWriterConnection(this@MainActivity) }
        lifecycleScope.launch { appStartedAfterDelay() }
        // savedInstanceState is null only on a fresh creation, so a recreation after a
        // configuration change does not check for updates again.
        if (savedInstanceState == null) get<UpdateManager>().checkOnStart()
        // Text that gives no colour of its own reads in the stage's text colour.
        setContent { CompositionLocalProvider(LocalContentColor provides StageColors.text) { Root(get()) } }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so each return to the foreground triggers it, not only the first
        // launch.
        get<PanelProviderSync>().onForeground()
    }

    // Leaving the app (Home, another app) stops what plays; nothing plays behind the launcher.
    override fun onStop() {
        super.onStop()
        // During a configuration change the activity is recreated, and playback is left running
        // across it.
        if (!isChangingConfigurations) {
            player.stop()
            heroPreview.stop()
            livePreview.stop()
        }
    }

    // Closing the app frees the main player's decoder.
    override fun onDestroy() {
        super.onDestroy()
        // Only a finishing activity releases the engine; a recreation for a configuration change
        // keeps the decoder.
        if (isFinishing) engines.exo.release()
    }

    @Composable
    private fun Root(settings: SettingsRepository) {
        val profilesVm: ProfilesViewModel = koinViewModel()
        val gateSession: ProfileGateSessionViewModel = koinViewModel()
        val loaded by profilesVm.loaded.collectAsState()
        val profilesLoaded = loaded != null
        val profiles = loaded?.profiles.orEmpty()
        val loadedProfileId = loaded?.loadedProfileId
        // singleOrNull gives the id only when there is exactly one profile; with none or with
        // several it is null.
        val singleAccountId = profiles.singleOrNull()?.id
        // remember keeps these flags across recompositions but not across a recreation of the
        // activity, which starts them at false again.
        val providerLoginRequired = remember { mutableStateOf(false) }
        val providerLoginFinished = remember { mutableStateOf(false) }
        val animationLevel = settings.animationLevel.collectAsState()
        val uiZoom by settings.uiZoom.collectAsState()
        val bgImagePath = settings.backgroundPicture.collectAsState()
        val activeProfileId = settings.activeProfileId.collectAsState()
        val rootSizePx = remember { mutableStateOf(Size.Zero) }
        // Queried once per composition; a missing ActivityManager counts as not supporting the
        // extra blurs.
        val supportsFrostPyramid = remember { getSystemService(ActivityManager::class.java)?.isLowRamDevice == false }
        // The loaded profile must also be in the list: for example, loadedProfileId 7 with
        // profiles 3 and 5 keeps the shell not ready.
        val shellReady = profilesLoaded && profiles.any { it.id == loadedProfileId }
        val destinationReady = profilesLoaded
        // The producer restarts whenever the path or the measured size changes, and the previous
        // backdrop stays shown until the new one is set.
        val backdrop by produceState<BlurredBackdrop?>(null, bgImagePath.value, rootSizePx.value) {
            produceBlurredBackdropState(bgImagePath.value.isNotEmpty(), supportsFrostPyramid, rootSizePx, bgImagePath)
        }

        // The screen stays on while onboarding runs, as an import can take a while.
        val keepAwake = profilesLoaded && providerLoginRequired.value

        // Runs after every successful recomposition, so the zoom follows the setting, for example
        // 125 becomes a scale of 1.25.
        SideEffect {
            StageZoom.scale = uiZoom / 100f
            stampDestinationReady(destinationReady)
        }
        LaunchedEffect(animationLevel.value) { applySplashTheme(animationLevel) }
        LaunchedEffect(keepAwake) { applyKeepAwake(keepAwake) }
        LaunchedEffect(profilesLoaded) { stampProfilesLoaded(profilesLoaded) }
        LaunchedEffect(loadedProfileId) {
            stampProfileIdLoaded(loadedProfileId)
            invalidateProfileGate(gateSession, loadedProfileId)
        }
        // Both calls run in order in one coroutine, so the single-account check happens before the
        // login flag is recomputed; a change to any key cancels and restarts them.
        LaunchedEffect(profilesLoaded, loadedProfileId, profiles) {
            checkSingleAccountSwitch(profilesLoaded, loadedProfileId, singleAccountId, profiles, providerLoginRequired, profilesVm)
            updateProviderLoginRequired(profilesLoaded, loadedProfileId, profiles, providerLoginRequired)
        }
        // Restarts when onboarding reports done or the shell becomes ready, so the flag can be
        // cleared once both allow it.
        LaunchedEffect(providerLoginFinished.value, shellReady) {
            clearProviderLoginRequired(shellReady, providerLoginFinished, providerLoginRequired)
        }
        // Each profile that becomes active gets its due playlist refreshes.
        LaunchedEffect(shellReady, activeProfileId.value) {
            // Nothing is refreshed before the shell is ready, and the effect runs again whenever
            // the active profile changes.
            if (shellReady) refreshIfProfileActive(shellVm, activeProfileId)
        }

        // The measured size feeds rootSizePx, which is a key of the backdrop producer, so a new
        // size produces a new backdrop.
        Box(Modifier.fillMaxSize().onSizeChanged { rootSizePx.value = Size(it.width.toFloat(), it.height.toFloat()) }) {
            // Drawn first, so everything chosen below sits on top of it.
            backdrop?.let { Image(it.image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            when {
                // Until profiles have loaded nothing is shown, so neither onboarding nor the shell
                // appears on stale data.
                !profilesLoaded -> Unit
                providerLoginRequired.value -> Onboarding(
                    // Fixed when onboarding opens, so the profile it creates does not restart the wizard.
                    firstRun = remember { profiles.isEmpty() },
                    onDone = { providerLoginFinished.value = true },
                    onCancel = { finish() },
                )
                else -> OwnTVShell(
                    vm = shellVm,
                    onSelectSection = ShellSectionSelector(shellVm),
                    onSetAvatar = AvatarSetter(shellVm),
                    onClearCustomAvatar = CustomAvatarClearer(shellVm),
                    onSetUiZoom = UiZoomSetter(shellVm),
                    onSetFontCustomization = FontCustomizationSetter(shellVm),
                    onSetActivePlaylist = ActivePlaylistSetter(shellVm),
                    profiles = profiles,
                    onSwitchProfile = profilesVm::switchTo,
                    // Downloads stop with the app; they resume from where they were.
                    onExit = {
                        lifecycleScope.launch {
                            // pauseActiveDownloads completes before finish runs, because both run
                            // in order in the same coroutine.
                            pauseActiveDownloads()
                            finish()
                        }
                    },
                )
            }
        }
    }
}

/** The still (unanimated) launch theme for an app icon; every icon shares one here. */
fun stillLaunchTheme(icon: AppIcon): Int = R.style.Theme_OwnTV_Launch_Still

/**
 * The blurred app background: the picture at [path] shrunk to a sixteenth of [size] (drawn
 * stretched, which blurs it), plus two stronger blurs when [supportsFrostPyramid].
 */
suspend fun produceBlurredBackdrop(path: String, size: Size, supportsFrostPyramid: Boolean): BlurredBackdrop? =
    withContext(Dispatchers.IO) {
        // A missing or undecodable file gives no backdrop at all.
        val picture = BitmapFactory.decodeFile(path) ?: return@withContext null
        // coerceAtLeast(1) keeps createScaledBitmap from getting a zero size, which it rejects; a
        // zero root size yields a 1×1 bitmap.
        fun shrink(by: Int) = Bitmap.createScaledBitmap(
            picture,
            (size.width / by).toInt().coerceAtLeast(1),
            (size.height / by).toInt().coerceAtLeast(1),
            true,
        ).asImageBitmap()
        // For a 1920×1080 root the three bitmaps are 120×67, 60×33 and 30×16, each stretched to
        // full size, so each smaller one is blurrier.
        BlurredBackdrop(shrink(16), if (supportsFrostPyramid) listOf(shrink(32), shrink(64)) else emptyList())
    }
