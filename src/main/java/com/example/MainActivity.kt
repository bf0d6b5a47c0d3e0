/*
 * Builds the vault screen in code and binds it to a VaultViewModel in both directions. User input
 * calls into the view model or writes its MutableStateFlows: typing, clicks, the checkbox, the
 * spinner and document picks. Coroutines on a MainScope collect the view model's flows to update
 * views, rebuild the entry list, open the delete dialog and show toasts. All collectors start in
 * onCreate and stop when onDestroy cancels the scope. Export and import go through the system
 * document picker, and its results come back in onActivityResult, keyed by request code.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.example.model.PasswordEntry
import com.example.viewmodel.VaultViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The app's one screen: the vault's search, form and list, bound to [VaultViewModel]. */
class MainActivity : Activity() {
    /**
     * Collectors launched here run on the main thread, so they may touch views; onDestroy cancels
     * the scope, which stops them.
     */
    private val scope = MainScope()
    /**
     * Kept for onActivityResult and the list's Edit and Delete buttons, which run outside
     * onCreate's local vm.
     */
    private lateinit var viewModel: VaultViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = VaultViewModel(application).also { viewModel = it }

        val search = EditText(this).apply { hint = "Search" }
        // Each edit, including text set by code, pushes the whole current text as the search
        // query.
        search.addTextChangedListener(onText { vm.setSearchQuery(it) })
        val addButton = button("Add") { vm.toggleFormVisibility() }
        val top = row(
            addButton,
            button("Export") { pickDocument(Intent.ACTION_CREATE_DOCUMENT, REQUEST_EXPORT) },
            button("Import") { pickDocument(Intent.ACTION_OPEN_DOCUMENT, REQUEST_IMPORT) }
        )

        val usernameCheck = CheckBox(this).apply { text = "Username" }
        usernameCheck.setOnCheckedChangeListener { _, checked -> vm.toggleUsernameEnabled(checked) }
        val username = field("Username", vm.username)
        // Spinner positions index COLORS, so picking position 1 stores "red".
        val colorSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, COLORS)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    vm.selectedColor.value = COLORS[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        val form = column(
            field("Title", vm.title),
            usernameCheck,
            username,
            row(field("Password", vm.password), button("Generate") { vm.generateRandomPassword() }),
            field("Notes", vm.notes),
            colorSpinner,
            row(button("Save") { vm.submitForm() }, button("Cancel") { vm.resetForm() })
        )
        val list = column()
        val logo = ImageView(this).apply { setImageResource(R.drawable.logo_vaultify) }
        setContentView(ScrollView(this).apply { addView(column(logo, search, top, form, list)) })

        scope.launch {
            vm.isFormVisible.collect {
                form.visibility = if (it) View.VISIBLE else View.GONE
                addButton.text = if (it) "Close" else "Add"
            }
        }
        scope.launch {
            vm.usernameEnabled.collect {
                usernameCheck.isChecked = it
                username.isEnabled = it
            }
        }
        scope.launch {
            // A color not in COLORS gives index -1 and leaves the spinner where it is.
            vm.selectedColor.collect { color ->
                COLORS.indexOf(color).takeIf { it >= 0 }?.let { colorSpinner.setSelection(it) }
            }
        }
        // Each new filtered list replaces every row of the list view.
        scope.launch { vm.filteredPasswords.collect { showEntries(list, it) } }
        scope.launch {
            // A null id means no delete is pending, so a dialog opens only for a non-null id.
            // Dismissal follows either button as well as cancelling, so cancelDeleteEntry also
            // runs after confirmDeleteEntry.
            vm.deleteConfirmationId.filterNotNull().collect {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage("Delete this password?")
                    .setPositiveButton("Delete") { _, _ -> vm.confirmDeleteEntry() }
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener { vm.cancelDeleteEntry() }
                    .show()
            }
        }
        scope.launch {
            vm.toastEvent.collect {
                // Errors stay on screen longer than other messages.
                val length = if (it.isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                Toast.makeText(this@MainActivity, it.message, length).show()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or a result without a Uri changes nothing.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            // If the resolver returns a null stream, nothing is written; use closes the stream on
            // success and on exception.
            REQUEST_EXPORT -> contentResolver.openOutputStream(uri)?.use {
                it.write(viewModel.getExportEncryptedPayload().toByteArray())
            }
            REQUEST_IMPORT -> contentResolver.openInputStream(uri)?.use {
                viewModel.importEncryptedPayload(it.bufferedReader().readText())
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun pickDocument(action: String, requestCode: Int) {
        // Offers only openable text/plain documents; the pick comes back to onActivityResult with
        // this requestCode.
        val intent = Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
        startActivityForResult(intent, requestCode)
    }

    private fun showEntries(list: LinearLayout, entries: List<PasswordEntry>) {
        list.removeAllViews()
        for (entry in entries) {
            val row = LinearLayout(this)
            // Color.parseColor throws on names it does not know, so "default" gets no 12-pixel
            // stripe while "red" does.
            runCatching { Color.parseColor(entry.color) }.getOrNull()?.let {
                row.addView(View(this).apply { setBackgroundColor(it) }, LinearLayout.LayoutParams(12, MATCH_PARENT))
            }
            val texts = column()
            // Empty fields are skipped, so an entry with only a title shows a single line.
            listOf(entry.title, entry.username, entry.password, entry.notes)
                .filter { it.isNotEmpty() }
                .forEach { texts.addView(TextView(this).apply { text = it }) }
            // Width 0 with weight 1 lets the texts fill the space left over by the stripe and the
            // two buttons.
            row.addView(texts, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            row.addView(button("Edit") { viewModel.onEditEntry(entry) })
            row.addView(button("Delete") { viewModel.requestDeleteEntry(entry.id) })
            list.addView(row)
        }
    }

    /** An EditText that writes [flow] as it is typed in and follows it back. */
    private fun field(hint: String, flow: MutableStateFlow<String>): EditText {
        val edit = EditText(this)
        edit.hint = hint
        edit.addTextChangedListener(onText { flow.value = it })
        // The comparison keeps a flow value that already matches the text from calling setText.
        // Without it, every keystroke would fire the watcher again and move the cursor.
        scope.launch { flow.collect { if (edit.text.toString() != it) edit.setText(it) } }
        return edit
    }

    private fun onText(action: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Only the final text is used, and this also fires for setText called from code.
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        // Each child gets width 0 and weight 1, so a row splits its width equally among its
        // children.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
    }

    private companion object {
        /**
         * These codes tell export results apart from import results in onActivityResult.
         */
        const val REQUEST_EXPORT = 1
        const val REQUEST_IMPORT = 2
        /**
         * The order matters, because spinner positions map to these names in both directions.
         */
        val COLORS = listOf("default", "red", "green", "blue", "purple")
    }
}
