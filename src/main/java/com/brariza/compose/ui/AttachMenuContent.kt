/*
 * Builds the five items of the attach dropdown. Each item pairs a text label with an action
 * object, and that object receives the states and launchers held by this class. The caller owns
 * showAttachMenu, pendingCamFile and showPollDlg and hands them to the actions, so the menu keeps
 * no state of its own.
 */
package com.brariza.compose.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

/**
 * Содержимое меню вложений: файл, медиа из галереи, фото с камеры, видео с камеры и опрос.
 */
class AttachMenuContent(
    private val onPickFile: () -> Unit,
    private val showAttachMenu: MutableState<Boolean>,
    private val mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val ctx: Context,
    private val takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val vm: BerlogaViewModel,
    private val pendingCamFile: MutableState<File?>,
    private val recordVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val showPollDlg: MutableState<Boolean>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The remember is keyed on onPickFile, so a new PickFileAction is built only when that
        // lambda changes. Otherwise the same instance is reused across recompositions.
        val onFileClick = remember(onPickFile) { PickFileAction(onPickFile, showAttachMenu) }
        DropdownMenuItem(
            { Text("Файл") },
            onFileClick
        )
        DropdownMenuItem(
            { Text("Фото или видео") },
            PickMediaAction(mediaPickerLauncher, showAttachMenu)
        )
        // Both camera items get the same ctx, vm and pendingCamFile state, so the photo and video
        // actions share one slot for the captured file.
        DropdownMenuItem(
            { Text("Сделать фото") },
            TakePhotoAction(ctx, takePhotoLauncher, vm, showAttachMenu, pendingCamFile)
        )
        DropdownMenuItem(
            { Text("Снять видео") },
            RecordVideoAction(ctx, recordVideoLauncher, vm, showAttachMenu, pendingCamFile)
        )
        // This remember has no keys, so the first OpenPollAction and the two states it captured
        // are reused for the life of this composition.
        val onPollClick = remember { OpenPollAction(showAttachMenu, showPollDlg) }
        DropdownMenuItem(
            { Text("Опрос") },
            onPollClick
        )
    }
}
