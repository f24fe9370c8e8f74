/*
 * Stores each note as a text file in a chosen charset, with the title on the first line and the
 * body after it. saveNote checks free space before overwriting the file, and loadNote splits the
 * file back into a title and a body. Both show a toast on failure instead of throwing. deleteNote
 * removes the file, and only if that succeeds drops the entries keyed by its name from four
 * stores.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import android.widget.Toast
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class NoteFileStore {
    @Suppress("UNUSED")
    fun saveNote(context: Context, savePath: String, fileName: String, title: String, content: String, charaCode: String) : Boolean{
        try{
            val saveDir = File(savePath)
            val saveFile = File(savePath, fileName)
            val minSpace = 1000000
            // Free space is counted in bytes. For example, with 5,000,000 bytes free, up to
            // 4,000,000 may be written, and a 4,000,001-byte note is refused.
            val freeSpace = saveDir.freeSpace - minSpace
            // The note must fit into the free space minus a reserved margin. It is measured before
            // the write, which would already replace the existing file.
            val noteSize = (title + System.lineSeparator() + content).toByteArray(charset(charaCode)).size
            if (noteSize > freeSpace) {
                Toast.makeText(
                    context, R.string.msg_no_space, Toast.LENGTH_LONG
                ).show()
                return false
            }
            FileOutputStream(saveFile).use { fileOutputStream ->
                OutputStreamWriter(fileOutputStream, charaCode).use { outputStreamWriter ->
                    BufferedWriter(outputStreamWriter).use { bufferedWriter ->
                        bufferedWriter.write(title)
                        bufferedWriter.newLine()
                        bufferedWriter.write(content)
                        bufferedWriter.flush()
                    }
                }
            }
            return true
        }catch(_: Exception){
            Toast.makeText(context, R.string.msg_error_save, Toast.LENGTH_LONG).show()
        }
        return false
    }

    fun loadNote(context: Context, savePath: String, fileName: String, charaCode: String) : Pair<String, String>{
        var title = ""
        var body = ""
        try {
            val loadFile = File(savePath + "/" + fileName)
            FileInputStream(loadFile).use { fileInputStream ->
                InputStreamReader(fileInputStream, charaCode).use { inputStreamReader ->
                    BufferedReader(inputStreamReader).use { bufferedReader ->
                        title = bufferedReader.readLine()
                        val text = bufferedReader.readText()
                        // Trimming drops leading and trailing whitespace, including blank lines,
                        // so the loaded body can differ from what was saved.
                        body = text.trim()
                    }
                }
            }
        }catch(_:Exception){
            Toast.makeText(context, R.string.msg_error_read, Toast.LENGTH_LONG).show()
        }
        return title to body
    }

    fun deleteNote(context: Context, savePath: String, fileName: String) {
        val deleteFile = File(savePath, fileName)
        if(deleteFile.delete()) {
            LockPrefs().removeLock(context, fileName)
            DirectoryPrefs().removeDirectory(context, fileName)
            OrderPrefs().removeOrder(context, fileName)
            ColorStore().removeColor(context, fileName)
        }
    }
}
