/*
 * Drives MainActivity under Robolectric through its view tree. Each test seeds VaultStorage and
 * starts the activity, then finds views by hint or label to click or type. It idles the main
 * looper so the activity's coroutines deliver state, then asserts on shown text, toasts, dialogs
 * or storage. Document picks are answered by feeding a file Uri back as the activity result.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.example.model.PasswordEntry
import com.example.util.VaultStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    private fun start(vararg stored: PasswordEntry) {
        // Written before the activity exists, so its view model loads these entries.
        VaultStorage(RuntimeEnvironment.getApplication()).savePasswords(stored.toList())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun entry(title: String, username: String = "", notes: String = "") =
        PasswordEntry(title, title, username, "", notes, "default", "t", "t")

    /**
     * Runs queued main-looper work, where the activity's collectors resume; without this the views
     * lag behind the view model.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(root: View = activity.findViewById<View>(android.R.id.content)!!): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
        } ?: emptyList())

    /**
     * single fails when no field, or more than one, has this hint.
     */
    private fun field(hint: String) = views().filterIsInstance<EditText>().single { it.hint == hint }

    private fun click(label: String, root: View? = null) {
        (if (root == null) views() else views(root))
            .filterIsInstance<Button>().first { it.text == label && it.isShown }.performClick()
        idle()
    }

    private fun type(hint: String, text: String) {
        field(hint).setText(text)
        idle()
    }

    /** The innermost view holding both the title and an Edit button: the entry's row. */
    private fun rowOf(title: String) = views().last { row ->
        views(row).any { it is TextView && it.text == title } && views(row).any { it is Button && it.text == "Edit" }
    }

    /**
     * Keeps visible plain TextViews and leaves out buttons, checkboxes, inputs and spinner items,
     * so what remains are the entry lines.
     */
    private fun listed() = views()
        .filter { it is TextView && it !is Button && it !is EditText && it.parent !is Spinner && it.isShown }
        .map { (it as TextView).text.toString() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startListsStoredEntriesWithAppResources() {
        start(PasswordEntry("1", "Bank", "alice", "s3cret", "pin", "red", "t", "t"))
        assertEquals(listOf("Bank", "alice", "s3cret", "pin"), listed())
        // Checks the app label, theme, a color value and the logo from the app's resources.
        assertEquals("Security", activity.actionBar!!.title)
        assertEquals(activity.getString(R.string.app_name), activity.actionBar!!.title)
        assertEquals(R.style.Theme_MyApplication, activity.applicationInfo.theme)
        assertEquals(0xFF6200EE.toInt(), activity.getColor(R.color.purple_500))
        assertNotNull(activity.getDrawable(R.drawable.logo_vaultify))
    }

    @Test
    fun addsAnEntryOnlyWithATitle() {
        start()
        click("Add")
        click("Save")
        assertEquals("Title is required", toast())
        // The rejected save adds nothing to the list.
        assertEquals(emptyList<String>(), listed())

        type("Title", "Mail")
        click("Username")
        type("Username", "bob")
        type("Password", "pw")
        type("Notes", "work")
        // Position 1 of the activity's color list, which is stored as "red" below.
        views().filterIsInstance<Spinner>().single().setSelection(1)
        idle()
        click("Save")
        assertEquals("Password added successfully", toast())
        assertEquals(listOf("Mail", "bob", "pw", "work"), listed())
        assertEquals("red", VaultStorage(activity).loadPasswords().single().color)
    }

    @Test
    fun editsAnEntry() {
        start(entry("Bank"), entry("Mail"))
        // Edit loads the entry into the form, and saving updates it in place, keeping its position
        // in the list.
        click("Edit", rowOf("Mail"))
        assertEquals("Mail", field("Title").text.toString())
        type("Title", "Webmail")
        click("Save")
        assertEquals("Password updated successfully", toast())
        assertEquals(listOf("Bank", "Webmail"), listed())
    }

    @Test
    fun deletesOnlyOnConfirmation() {
        start(entry("Bank"), entry("Mail"))
        click("Delete", rowOf("Bank"))
        // Cancel dismisses the dialog without deleting.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("Bank", "Mail"), listed())

        click("Delete", rowOf("Bank"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Mail"), listed())
        // A confirmed delete also reaches storage.
        assertEquals(listOf("Mail"), VaultStorage(activity).loadPasswords().map { it.title })
    }

    private fun dialog(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete this password?", shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun searchNarrowsAndOrdersByScore() {
        start(entry("Mainframe login"), entry("Bank", notes = "no match"), entry("Gmail"))
        type("Search", "mail")
        // Bank has no match, and the expected order puts Gmail ahead of Mainframe login.
        assertEquals(listOf("Gmail", "Mainframe login"), listed())
    }

    @Test
    fun generateFillsTwelveCharacters() {
        start()
        click("Add")
        click("Generate")
        // Generate must write a 12-character password into the form's Password field.
        assertEquals(12, field("Password").text.length)
    }

    @Test
    fun untickingUsernameClearsIt() {
        start()
        click("Add")
        click("Username")
        type("Username", "bob")
        // Unticking must clear the typed username and disable the field.
        click("Username")
        assertEquals("", field("Username").text.toString())
        assertFalse(field("Username").isEnabled)
    }

    @Test
    fun exportThenImportRestoresTheVault() {
        start(entry("Bank", username = "alice"))
        val file = File(activity.cacheDir, "vault.txt")
        // Exports before deleting, so the file still holds the entry.
        pick("Export", Intent.ACTION_CREATE_DOCUMENT, file)
        click("Delete", rowOf("Bank"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), listed())

        pick("Import", Intent.ACTION_OPEN_DOCUMENT, file)
        assertEquals("Data imported successfully", toast())
        assertEquals(listOf("Bank", "alice"), listed())

        // The added prefix spoils the payload, and the failed import must leave the list
        // unchanged.
        file.writeText("damaged" + file.readText())
        pick("Import", Intent.ACTION_OPEN_DOCUMENT, file)
        assertEquals("Failed to import data. Invalid file.", toast())
        assertEquals(listOf("Bank", "alice"), listed())
    }

    private fun pick(label: String, action: String, file: File) {
        click(label)
        // Takes the intent the button started and checks its action, then returns the file as the
        // picked document.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }
}
