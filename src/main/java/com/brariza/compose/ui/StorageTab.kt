/*
 * The storage archive: listing, navigation, folders, upload, previews and share links.
 */
package com.brariza.compose.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.brariza.compose.data.StorageItem
import com.brariza.compose.ui.theme.BerlogaColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds every dialog flag in remembered MutableState objects. The action and card classes write
 * those objects, and the dialogs below the Column render whenever their state is non-null. The
 * dialogs come after the Column in the same composable, so they sit on top of the listing. Closing
 * a dialog means setting its state back to null or false. The listing itself and the share link
 * live in the view model, so they outlast this composable.
 */
@Composable
fun StorageTab(vm: BerlogaViewModel, onPickStorageFile: () -> Unit) {
    // This scope is tied to this composition and is cancelled when the tab leaves it. It is passed
    // to the cards, so text preview fetches started from a card run in it.
    val scope = rememberCoroutineScope()
    // Each preview state opens its own dialog while it is non-null. A card's open action sets one
    // of them, and the matching Clear action resets it to null.
    val previewImgUrl = remember { mutableStateOf<String?>(null) }
    val previewVideoUrl = remember { mutableStateOf<String?>(null) }
    val previewTextPair = remember { mutableStateOf<Pair<String, String>?>(null) }
    // First is the name passed to DeleteStorageItemAction and shown in the title, second picks the
    // folder or file warning text.
    val confirmDeleteTarget = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The new folder dialog shows while this is true, and newDirName holds its text field value.
    val showNewDir = remember { mutableStateOf(false) }
    val newDirName = remember { mutableStateOf("") }
    // Keyed on Unit, so this runs once each time the tab enters composition. It reloads whatever
    // path the view model still holds, so returning to the tab refreshes the same folder.
    LaunchedEffect(Unit) { vm.loadStorage(vm.storagePath.value) }
    // An empty path is the root, and it is shown as "/".
    val path = vm.storagePath.value
    // toList copies the state list, so the count, keys and content types below all index the same
    // copy during this composition. The List<Any?> type is why the key and content type lambdas
    // cast back to StorageItem.
    val items: List<Any?> = vm.storageItems.toList()

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The parent of "a/b/c" is "a/b". A single segment such as "a" has no '/', so
            // substringBeforeLast returns the "" default, which is the root. The button is hidden
            // at the root itself.
            if (path.isNotEmpty()) TextButton(onClick = { vm.loadStorage(path.substringBeforeLast('/', "")) }, content = ParentFolderLabel.content)
            // weight(1f) lets the path take only the width left over, and the ellipsis cuts long
            // paths so the four buttons stay visible.
            Text("/$path", color = BerlogaColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton(onClick = { vm.loadStorage(path) }, content = RefreshIcon.content)
            // The name is cleared before the dialog opens, so text typed for an earlier folder
            // does not carry over.
            IconButton(onClick = { newDirName.value = ""; showNewDir.value = true }, content = NewFolderIcon.content)
            IconButton(onClick = onPickStorageFile, content = UploadIcon.content)
        }
        // Read once per recomposition, so the label and the bar below show the same snapshot.
        val tp = vm.transferProgress.value
        // A running transfer takes priority: while it is active, the indeterminate busy bar is not
        // shown even if storageBusy is set.
        if (tp.active) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // String.format here uses the default locale, so the decimal separator may be
                    // a comma. Example: "clip.mp4  42%  12.5 / 30.0 МБ • 1.25 МБ/с".
                    Text("${tp.label}  ${tp.pct}%  " + String.format("%.1f / %.1f МБ • %.2f МБ/с", tp.loadedMb, tp.totalMb, tp.speedMbPerSec),
                        color = BerlogaColors.textPrimary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    LinearProgressIndicator(progress = TransferFraction(tp), modifier = Modifier.fillMaxWidth(), color = BerlogaColors.accent)
                }
                TextButton(onClick = CancelActiveTransferAction(vm), content = CancelLabel.content)
            }
        } else if (vm.storageBusy.value) {
            // Called without a progress value, so this bar is indeterminate while storageBusy
            // holds.
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = BerlogaColors.accent)
        }
        // The busy check keeps "Пусто" from flashing while a folder is still loading and the list
        // is empty.
        if (items.isEmpty() && !vm.storageBusy.value) Text("Пусто", color = BerlogaColors.textMuted, fontSize = 12.sp)
        // Called, not passed: the class lacks the generic invoke a lambda slot calls at run time.
        val card = StorageItemCard(items, vm, scope, previewImgUrl, previewVideoUrl, previewTextPair, confirmDeleteTarget)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are addressed by index into the copied list. The keys from
            // StorageItemKeyMapper must be unique within one folder, because LazyColumn rejects
            // duplicate keys. The content type separates folders from files so that composition
            // reuse only happens between items of the same kind.
            items(
                items.size,
                key = { StorageItemKeyMapper(items[it] as StorageItem) },
                contentType = StorageItemContentType({ (it as StorageItem).isDir }, items)
            ) { card(this, it) }
        }
    }

    // The Create button is enabled only for a non-blank name. Dismissing from outside and the
    // Cancel button both go through StorageTabDismissNewDir.
    if (showNewDir.value) AlertDialog(
        onDismissRequest = StorageTabDismissNewDir(showNewDir),
        title = { Text("Новая папка") },
        text = { OutlinedTextField(value = newDirName.value, onValueChange = StorageTabSetFn(newDirName), label = { Text("Имя папки") }, singleLine = true) },
        confirmButton = { TextButton(onClick = CreateStorageFolder(vm, newDirName, showNewDir), enabled = newDirName.value.isNotBlank()) { Text("Создать") } },
        dismissButton = { TextButton(onClick = StorageTabDismissNewDir(showNewDir), content = CancelLabel.content) }
    )
    // The pair is destructured so the dialog can use the name and the isDir flag directly.
    confirmDeleteTarget.value?.let { (name, isDir) ->
        AlertDialog(
            onDismissRequest = ClearConfirmDeleteTarget(confirmDeleteTarget),
            title = { Text("Удалить «$name»?") },
            text = { Text(if (isDir) "Папка удалится со всем содержимым." else "Файл удалится из архива насовсем.") },
            confirmButton = { TextButton(onClick = DeleteStorageItemAction(vm, name, confirmDeleteTarget)) { Text("Да, удалить", color = BerlogaColors.red, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = ClearConfirmDeleteTarget(confirmDeleteTarget), content = CancelLabel.content) }
        )
    }
    // Setting usePlatformDefaultWidth to false lets the black preview fill the whole screen
    // instead of the platform's default dialog width.
    previewImgUrl.value?.let { url ->
        Dialog(onDismissRequest = ClearPreviewImgUrl(previewImgUrl), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The zoom and pan state is remembered inside the dialog content, so each newly opened
            // preview starts at scale 1 with no offset.
            val scale = remember { mutableStateOf(1f) }
            val ox = remember { mutableStateOf(0f) }
            val oy = remember { mutableStateOf(0f) }
            // The pointerInput key is Unit, so detectPinchZoom is installed once per dialog and
            // keeps writing the same three states.
            Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectPinchZoom(scale, ox, oy) }) {
                // graphicsLayer applies the scale and offset when drawing, without a new layout.
                // The model goes through vm.authedUrl, as the text fetch does.
                AsyncImage(
                    model = vm.authedUrl(url), contentDescription = "Просмотр", contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale.value, scaleY = scale.value, translationX = ox.value, translationY = oy.value)
                )
                // Declared after the image in the Box, so it is drawn above it and stays reachable
                // at any zoom.
                TextButton(onClick = ClearPreviewImgUrl(previewImgUrl), modifier = Modifier.align(Alignment.TopEnd), content = CloseLabel.content)
            }
        }
    }
    // The video dialog has the same full-screen layout as the image preview, with a poster frame
    // laid over the player until it is prepared.
    previewVideoUrl.value?.let { url ->
        Dialog(onDismissRequest = ClearPreviewVideoUrl(previewVideoUrl), properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The first frame covers the player until it is ready to play.
            val prepared = remember(url) { mutableStateOf(false) }
            // produceState is keyed on url, so a new URL starts a new frame fetch. The fetch runs
            // on the IO dispatcher, and poster stays null until videoFrame returns.
            val poster by produceState<Bitmap?>(null, url) { value = withContext(Dispatchers.IO) { videoFrame(vm.authedUrl(url)) } }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The factory runs once when the view is created. The prepared listener flips
                // prepared, which removes the poster on the next recomposition.
                AndroidView(
                    factory = { c -> StorageVideoViewFactory(vm, url)(c).apply { setOnPreparedListener { prepared.value = true } } },
                    modifier = Modifier.fillMaxSize().align(Alignment.Center)
                )
                // The poster is shown only while the player is not yet prepared and a frame
                // exists. As a later child of the Box it covers the player.
                if (!prepared.value) poster?.let {
                    Image(it.asImageBitmap(), contentDescription = "Кадр", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // Declared last in the Box, so the close button stays above both the player and
                // the poster.
                TextButton(onClick = ClearPreviewVideoUrl(previewVideoUrl), modifier = Modifier.align(Alignment.TopEnd), content = CloseLabel.content)
            }
        }
    }
    // Opens for the name and text pair that StorageItemOpenAction publishes, whether the text is
    // the file's contents or its error message.
    previewTextPair.value?.let { (name, text) ->
        AlertDialog(
            onDismissRequest = ClearPreviewTextPair(previewTextPair),
            title = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                SelectionContainer {
                    // Capped at 420dp with its own scroll, so a preview of up to 32000 characters
                    // does not push the dialog's buttons off screen. SelectionContainer lets the
                    // user copy parts of the text.
                    Text(text, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                        modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()))
                }
            },
            confirmButton = { TextButton(onClick = ClearPreviewTextPair(previewTextPair), content = CloseLabel.content) }
        )
    }
    // The link comes from the view model, so this dialog stays open across recompositions until
    // ClearShareLinkResult clears it.
    vm.shareLinkResult.value?.let { link ->
        val clipboard = LocalClipboardManager.current
        // CopyShareLinkAction receives the clipboard, the link and vm; dismissing and Close both
        // go through ClearShareLinkResult.
        AlertDialog(
            onDismissRequest = ClearShareLinkResult(vm),
            title = { Text("Ссылка для доступа") },
            text = { SelectionContainer { Text(link, fontSize = 12.sp) } },
            confirmButton = { TextButton(onClick = CopyShareLinkAction(clipboard, link, vm)) { Text("Копировать") } },
            dismissButton = { TextButton(onClick = ClearShareLinkResult(vm), content = CloseLabel.content) }
        )
    }
}

/** Body of one entry's card; name is its path from the storage root. */
internal class StorageItemCardBody(
    private val item: StorageItem,
    private val name: String,
    private val vm: BerlogaViewModel,
    private val confirmDeleteTarget: MutableState<Pair<String, Boolean>?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Lays out one entry as a row: the type icon, the name with its size and date, then the
     * per-entry action buttons.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // There is padding only at the start, top and bottom, because the 36dp buttons at the end
        // already leave room on the right.
        Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The content description is null because the entry's name is read out from the text
            // next to it.
            Icon(if (item.isDir) Icons.Default.Folder else Icons.Default.Description, contentDescription = null,
                tint = if (item.isDir) BerlogaColors.amber else BerlogaColors.accent, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name and details the width left after the fixed-size buttons,
            // and long names get an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(item.name, color = BerlogaColors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Sizes use steps of 1024. For example, 512 gives "512 Б", 1536 gives "1.5 КБ",
                // and 5242880 gives "5.0 МБ". The number format follows the default locale.
                val size = when {
                    item.isDir -> "папка"
                    item.size < 1024 -> "${item.size} Б"
                    item.size < 1024 * 1024 -> String.format("%.1f КБ", item.size / 1024.0)
                    else -> String.format("%.1f МБ", item.size / (1024.0 * 1024.0))
                }
                // A zero or negative mtime shows no date. Date reads mtime as milliseconds since
                // the epoch.
                val date = if (item.mtime > 0) " • " + SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(Date(item.mtime)) else ""
                Text(size + date, color = BerlogaColors.textMuted, fontSize = 10.sp)
            }
            // Folders get the zip button and files the download button; both receive name, the
            // path from the storage root.
            if (item.isDir) IconButton(onClick = StorageTabDownloadZip(name, vm, item), modifier = Modifier.size(36.dp), content = ZipIcon.content)
            else IconButton(onClick = StorageTabDownload(name, vm, item), modifier = Modifier.size(36.dp), content = DownloadIcon.content)
            // The share request also uses the path from the root, not the bare item name.
            IconButton(onClick = StorageTabShare(vm, name), modifier = Modifier.size(36.dp), content = ShareIcon.content)
            // This only fills confirmDeleteTarget. The actual delete happens in the confirmation
            // dialog that StorageTab shows.
            IconButton(onClick = StorageTabConfirmDelete(item, confirmDeleteTarget), modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = BerlogaColors.red, modifier = Modifier.size(18.dp))
            }
        }
    }
}
