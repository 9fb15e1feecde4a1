/*
 * The app's start. It creates the view model, shows the login form until a session exists and
 * then the Bento or Terminal screen, as BuildConfig.UI_STYLE says, inside BerlogaTheme. It owns
 * what only an Activity can do and hands the results to the view model: the file pickers for
 * chat, storage and P2P, the screen-capture consent, speech input for the assistant and the proxy
 * browser.
 */
package com.brariza.compose

import android.Manifest
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.brariza.compose.network.BerlogaClient
import com.brariza.compose.ui.BentoAppScreen
import com.brariza.compose.ui.BerlogaViewModel
import com.brariza.compose.ui.TerminalAppScreen
import com.brariza.compose.ui.theme.BerlogaColors
import com.brariza.compose.ui.theme.BerlogaTheme

class MainActivity : ComponentActivity() {

    private val vm: BerlogaViewModel by viewModels()

    /** The peer chosen in the P2P list while its file picker is open. */
    private var p2pTarget: String? = null

    private val pickChatFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.uploadChatUri(it) }
    }
    private val pickStorageFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.uploadStorageUri(it) }
    }
    private val pickP2pFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val peer = p2pTarget
        if (uri != null && peer != null) vm.sendP2pFile(peer, uri)
    }
    private val screenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == RESULT_OK && data != null) vm.startScreenStream(r.resultCode, data)
    }
    private val voiceInput = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?.takeIf { it.isNotBlank() }?.let { vm.sendAiPrompt(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rank icons are SVG (the login rewrites .png to .svg).
        Coil.setImageLoader(ImageLoader.Builder(this).components { add(SvgDecoder.Factory()) }.build())
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), 1)
        setContent {
            BerlogaTheme(vm.colorScheme.value, vm.fontScaleMode.value) {
                when {
                    !vm.isLoggedIn.value -> LoginForm(vm)
                    BuildConfig.UI_STYLE == "terminal" -> TerminalAppScreen(
                        vm, ::onPickChatFile, ::onPickStorageFile, ::onPickP2pFile,
                        ::onRequestScreenShare, ::onVoiceInputAi, ::onOpenProxyBrowser
                    )
                    else -> BentoAppScreen(
                        vm, ::onPickChatFile, ::onPickStorageFile, ::onPickP2pFile,
                        ::onRequestScreenShare, ::onVoiceInputAi, ::onOpenProxyBrowser
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        vm.voiceEngine.isForeground = true
    }

    override fun onStop() {
        vm.voiceEngine.isForeground = false
        super.onStop()
    }

    private fun onPickChatFile() = pickChatFile.launch(arrayOf("*/*"))

    private fun onPickStorageFile() = pickStorageFile.launch(arrayOf("*/*"))

    private fun onPickP2pFile(peerId: String) {
        p2pTarget = peerId
        pickP2pFile.launch(arrayOf("*/*"))
    }

    private fun onRequestScreenShare() {
        val mgr = getSystemService(MediaProjectionManager::class.java) ?: return
        screenCapture.launch(mgr.createScreenCaptureIntent())
    }

    private fun onVoiceInputAi() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        try {
            voiceInput.launch(intent)
        } catch (e: Exception) {
            vm.showToast("Голосовой ввод недоступен")
        }
    }

    private fun onOpenProxyBrowser() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BerlogaClient.BASE_URL)))
        } catch (e: Exception) {
            vm.showToast("Нет браузера для прокси")
        }
    }
}

/** Username and password; the button stays off until both are filled and no login is running. */
@Composable
private fun LoginForm(vm: BerlogaViewModel) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(BerlogaColors.bgDark).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("BEERLOGA KPK", color = BerlogaColors.accent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(
            value = username, onValueChange = { username = it }, label = { Text("Логин") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = { vm.login(username, password) },
            enabled = username.isNotBlank() && password.isNotEmpty() && !vm.isLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Войти") }
        if (vm.isLoading.value) CircularProgressIndicator()
        vm.authError.value?.let { Text(it, color = BerlogaColors.red, fontSize = 13.sp) }
    }
}
