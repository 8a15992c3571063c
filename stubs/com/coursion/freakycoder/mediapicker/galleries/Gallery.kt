// Stand-in for the media picker activity com.coursion.freakycoder.mediapicker.galleries.Gallery,
// which no registry here serves. Started for a result with the extras "title", "mode" (1: pictures
// and videos, 2: pictures only, 3: videos only) and "maxSelection"; it lists the matching files in
// the device's media store and returns RESULT_OK with the picked absolute paths in the
// string-array-list extra "result".
package com.coursion.freakycoder.mediapicker.galleries

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class Gallery : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val maxSelection = intent.getIntExtra("maxSelection", Int.MAX_VALUE)
        val sources = when (intent.getIntExtra("mode", 1)) {
            2 -> listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            3 -> listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            else -> listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        }
        val paths = sources.flatMap { mediaPaths(it) }

        val list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@Gallery, android.R.layout.simple_list_item_multiple_choice, paths)
            setOnItemClickListener { _, _, position, _ ->
                // A pick beyond the limit is undone.
                if (checkedItemCount > maxSelection) setItemChecked(position, false)
            }
        }
        val confirm = Button(this).apply {
            text = "OK"
            setOnClickListener {
                val checked = list.checkedItemPositions
                val picked = ArrayList(paths.filterIndexed { i, _ -> checked[i] })
                setResult(RESULT_OK, Intent().putStringArrayListExtra("result", picked))
                finish()
            }
        }
        val header = TextView(this).apply { text = intent.getStringExtra("title").orEmpty() }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(confirm)
        })
    }

    /** Absolute file paths of the media in [uri], newest first; none if storage cannot be read. */
    @Suppress("DEPRECATION") // DATA still holds the file path the caller needs.
    private fun mediaPaths(uri: Uri): List<String> = try {
        contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns.DATA), null, null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            val paths = mutableListOf<String>()
            while (cursor.moveToNext()) cursor.getString(0)?.let { paths += it }
            paths
        } ?: emptyList()
    } catch (e: SecurityException) {
        emptyList()
    }
}
